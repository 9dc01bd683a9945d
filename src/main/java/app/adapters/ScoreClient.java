/*
 * Two static HTTP helpers whose endpoints come from Firebase Remote Config. fetchAverageScore
 * reads one plain-text integer for a level and returns 0 on any failure, and postScore sends the
 * level, score, hints and lives as form data without reading the reply. Both do blocking network
 * I/O on the calling thread, which Android does not allow on the main thread.
 */
package app.adapters;

import app.util.AdConfigKeys;

import android.util.Log;

import logging.ErrorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ScoreClient {

    public static int fetchAverageScore(int level, int subLevel) {

        int result = 0;
        String address;

        // With base URL B and complexUrl true, level 3, subLevel 2 gives B + "3-2.html"; with
        // complexUrl false it gives B + "3.html" and subLevel is ignored.
        if(com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.complexUrl))
            address = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString(AdConfigKeys.getUrl)
                    + level + "-" + subLevel + ".html";
        else
            address = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString(AdConfigKeys.getUrl)
                    + level + ".html";
        URL url = null;
        URLConnection connection = null;

        try {

            url = new URL(address);
            connection = url.openConnection();
            // Only the connect timeout is set, at one second.
            connection.setConnectTimeout(1000);
        }
        catch (Exception e) {

            ErrorLogger.logError(e);
            Log.e("getAverageScore: ", "Exception");
            // A malformed address returns 0, the same value as a server answer of 0 or a failed
            // read.
            return 0;
        }

        InputStreamReader inputStReader;
        BufferedReader buffReader;

        try {

            inputStReader = new InputStreamReader(connection.getInputStream());
            buffReader = new BufferedReader(inputStReader);

            String line;
            StringBuilder sbud = new StringBuilder();

            while ((line = buffReader.readLine()) != null) {

                sbud.append(line).append("\n");
            }
            String input = sbud.toString();
            // All line breaks are removed before parsing, so a body "42\r\n" yields 42; any other
            // text or spaces raise NumberFormatException, and the result is 0.
            input = input.replace("\n", "").replace("\r","");

            inputStReader.close();
            buffReader.close();

            result = Integer.parseInt(input);
        }
        catch (NumberFormatException | IOException ex) {
            ErrorLogger.logError(ex);
            Log.e("getAverageScore: ", "input or output error");
            result = 0;
        }

        return result;
    }

    public static void postScore(int levelNumber, int score, int hints, int lives) {

        URL url = null;
        // Every value is an int, so the form body needs no URL encoding.
        String postDataParams = "level=" + levelNumber + "&score=" + score + "&hints=" + hints + "&lives="+lives;
        try {

            url = new URL(com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString(AdConfigKeys.postUrl));
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(postDataParams);
            writer.flush();
            writer.close();

            // Opening the input stream completes the request and raises IOException for an HTTP
            // error status; the response body is never read.
            InputStreamReader input = new InputStreamReader(conn.getInputStream());

            input.close();
            writer.close();
            conn.disconnect();
        }
        catch (IOException e) {
            Log.e("postScore", "IOException");
            ErrorLogger.logError(e);
        }
    }
}
