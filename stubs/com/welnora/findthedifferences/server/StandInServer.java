// Stand-in for the game's own servers (the house-ad config CyteVio.loadCyteVio fetches with its two
// images, and the score service of app.adapters.ScoreClient). JVM only (tests and the start command):
// it uses the JDK's com.sun.net.httpserver and nothing in the app refers to it. Listens on 127.0.0.1 only.
//   GET  /cyteVio/3.json          house-ad JSON naming the two images below
//   GET  /images/icon.png, /images/header.png   solid-colour placeholders kept next to this file
//   POST /score                   level=..&score=..&hints=..&lives=.. (form), kept in memory
//   GET  /score/<level>.html, /score/<level>-<sub>.html   average score of the level (0 when none)
// Settings: port = first argument or system property standin.port (default 18089); image folder =
// system property standin.images (default the folder of this file, from the project root).
package com.welnora.findthedifferences.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    public static final int DEFAULT_PORT = 18089;

    private static final Pattern AVERAGE = Pattern.compile("/score/(-?\\d+)(-\\d+)?\\.html");

    private static HttpServer server;
    private static final Map<Integer, List<Integer>> scores = new HashMap<>();

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns its port. */
    public static synchronized int start(int port) throws IOException {
        if (server != null) return server.getAddress().getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cyteVio/", StandInServer::houseAd);
        server.createContext("/images/", StandInServer::image);
        server.createContext("/score", StandInServer::score);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        synchronized (scores) {
            scores.clear();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT);
        System.out.println("Stand-in server on http://127.0.0.1:" + start(port) + "/");
    }

    private static void houseAd(HttpExchange exchange) throws IOException {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";
        String json = "{\"version\":\"1\","
                + "\"app_uri\":\"market://details?id=com.example.standin.houseapp\","
                + "\"app_title\":\"Placeholder Game\","
                + "\"app_desc\":\"A house ad served by the local stand-in server.\","
                + "\"app_cta_text\":\"Install\","
                + "\"app_rating\":\"4.5\","
                + "\"app_price\":\"Free\","
                + "\"app_icon\":\"" + base + "icon.png\","
                + "\"app_header_image\":\"" + base + "header.png\"}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        File folder = new File(System.getProperty("standin.images", "stubs/com/welnora/findthedifferences/server"));
        File file = new File(folder, name);
        if (!name.matches("[a-z]+\\.png") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private static void score(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            try (InputStream in = exchange.getRequestBody()) {
                for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            try {
                int level = Integer.parseInt(form.get("level"));
                int value = Integer.parseInt(form.get("score"));
                synchronized (scores) {
                    scores.computeIfAbsent(level, k -> new ArrayList<>()).add(value);
                }
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } catch (NumberFormatException | NullPointerException e) {
                send(exchange, 400, "text/plain", new byte[0]);
            }
            return;
        }
        Matcher m = AVERAGE.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long sum = 0;
        int count;
        synchronized (scores) {
            List<Integer> list = scores.getOrDefault(Integer.parseInt(m.group(1)), new ArrayList<>());
            for (int s : list) sum += s;
            count = list.size();
        }
        String average = String.valueOf(count == 0 ? 0 : Math.round((double) sum / count));
        send(exchange, 200, "text/html", average.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
