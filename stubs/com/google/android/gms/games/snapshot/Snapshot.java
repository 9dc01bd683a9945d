// Stand-in for Play Games saved games (com.google.android.gms:play-services-games, not served here):
// Snapshot, an opened snapshot kept as a file on this device.
package com.google.android.gms.games.snapshot;

import java.io.File;

/**
 * This is a class here, while the real Snapshot is an interface.
 */
public class Snapshot {

    private final SnapshotMetadata metadata;
    private final File file;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, File file) {
        this.metadata = metadata;
        this.file = file;
        this.contents = new SnapshotContents(file);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    /** Where SnapshotsClient.commitAndClose writes the contents. */
    public File file() {
        return file;
    }
}
