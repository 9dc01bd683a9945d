// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery, not served here): AssetPackManager.
// A pack is "downloaded" from a folder on this machine: <assetpacks.dir>/<pack name>/ (system property
// assetpacks.dir, default "levelpacks" under the working directory). fetch copies it into the app's
// storage (files/assetpacks/<pack>/assets) on a worker thread and reports PENDING, DOWNLOADING (bytes),
// TRANSFERRING, COMPLETED to the listeners on the main thread; FAILED (PACK_UNAVAILABLE) when the
// folder is missing; CANCELED after cancel. Its tasks are the served gms Tasks.
package com.google.android.play.core.assetpacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager {

    /** AssetPackErrorCode.PACK_UNAVAILABLE */
    private static final int PACK_UNAVAILABLE = -2;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, AssetPackState> states = new ConcurrentHashMap<>();
    private final Set<String> running = ConcurrentHashMap.newKeySet();
    private final Set<String> canceled = ConcurrentHashMap.newKeySet();

    AssetPackManager(Context context) {
        this.context = context;
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        for (String name : packNames) {
            if (running.add(name)) {
                canceled.remove(name);
                report(name, AssetPackStatus.PENDING, 0, 0, size(source(name)), 0);
                new Thread(() -> download(name), "assetpack-" + name).start();
            }
        }
        // The states are taken right after PENDING is reported, so they never show the download's
        // outcome.
        return Tasks.forResult(statesOf(packNames));
    }

    public AssetPackStates cancel(List<String> packNames) {
        for (String name : packNames) {
            // Cancel takes effect only between files in copy, so a file being copied still
            // finishes, and a pack that is not running is left as it is.
            if (running.contains(name)) canceled.add(name);
        }
        return statesOf(packNames);
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        return Tasks.forResult(statesOf(packNames));
    }

    public AssetPackLocation getPackLocation(String packName) {
        File assets = installed(packName);
        return assets.isDirectory() ? new AssetPackLocation(assets.getPath()) : null;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * No network is used, so WAITING_FOR_WIFI is never reported.
     */
    private void download(String name) {
        File source = source(name);
        File target = installed(name);
        File partial = new File(target.getParentFile().getParentFile(), name + ".download");
        long total = size(source);
        try {
            if (target.isDirectory()) {
                // An already copied pack counts as complete without its content being compared
                // with the source.
                report(name, AssetPackStatus.COMPLETED, 0, total, total, 100);
                return;
            }
            if (!source.isDirectory()) {
                report(name, AssetPackStatus.FAILED, PACK_UNAVAILABLE, 0, 0, 0);
                return;
            }
            delete(partial);
            long[] done = {0};
            if (!copy(name, source, partial, done, total)) {
                delete(partial);
                report(name, AssetPackStatus.CANCELED, 0, done[0], total, 0);
                return;
            }
            // The transfer percentage jumps from 0 to 100 with no steps in between.
            report(name, AssetPackStatus.TRANSFERRING, 0, total, total, 0);
            target.getParentFile().mkdirs();
            if (!partial.renameTo(target)) throw new IOException("cannot move " + partial + " to " + target);
            report(name, AssetPackStatus.COMPLETED, 0, total, total, 100);
        } catch (IOException e) {
            delete(partial);
            // Every IOException is reported as PACK_UNAVAILABLE, whatever its cause.
            report(name, AssetPackStatus.FAILED, PACK_UNAVAILABLE, 0, total, 0);
        } finally {
            running.remove(name);
        }
    }

    /** Copies the tree, reporting DOWNLOADING after each file; false once the pack is canceled. */
    private boolean copy(String name, File from, File to, long[] done, long total) throws IOException {
        to.mkdirs();
        File[] children = from.listFiles();
        if (children == null) return true;
        for (File child : children) {
            if (canceled.contains(name)) return false;
            File dest = new File(to, child.getName());
            if (child.isDirectory()) {
                if (!copy(name, child, dest, done, total)) return false;
            } else {
                Files.copy(child.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                done[0] += child.length();
                report(name, AssetPackStatus.DOWNLOADING, 0, done[0], total, 0);
            }
        }
        return true;
    }

    private void report(String name, int status, int errorCode, long bytes, long total, int transfer) {
        AssetPackState state = new AssetPackState(name, status, errorCode, bytes, total, transfer);
        states.put(name, state);
        mainHandler.post(() -> {
            for (AssetPackStateUpdateListener listener : listeners) listener.onStateUpdate(state);
        });
    }

    private AssetPackStates statesOf(List<String> packNames) {
        Map<String, AssetPackState> map = new HashMap<>();
        for (String name : packNames) {
            AssetPackState state = states.get(name);
            if (state == null) {
                // The total comes from the local source folder, so a pack missing there shows 0
                // bytes.
                long total = size(source(name));
                state = installed(name).isDirectory()
                        ? new AssetPackState(name, AssetPackStatus.COMPLETED, 0, total, total, 100)
                        : new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, 0, 0, total, 0);
            }
            map.put(name, state);
        }
        return new AssetPackStates(map);
    }

    private static File source(String name) {
        return new File(System.getProperty("assetpacks.dir", "levelpacks"), name);
    }

    private File installed(String name) {
        return new File(new File(new File(context.getFilesDir(), "assetpacks"), name), "assets");
    }

    private static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
