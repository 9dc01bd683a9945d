// Stand-in for Play Games saved games (com.google.android.gms:play-services-games, not served here):
// SnapshotContents. Reads the stored file until bytes are written; commitAndClose stores them.
package com.google.android.gms.games.snapshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * This is a class here, while the real SnapshotContents is an interface.
 */
public class SnapshotContents {

    private final File file;
    private byte[] written;

    SnapshotContents(File file) {
        this.file = file;
    }

    public byte[] readFully() throws IOException {
        if (written != null) return written.clone();
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    public boolean writeBytes(byte[] content) {
        written = content.clone();
        return true;
    }
}
