// Stand-in for Play Games saved games (com.google.android.gms:play-services-games, not served here):
// SnapshotsClient. Each named snapshot is a file in the app's files dir (snapshots/<name>), so a save
// followed by a load gives back the saved bytes. Tasks are the served gms Tasks, already complete.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SnapshotsClient {

    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";
    /** GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND */
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;

    private final Context context;

    SnapshotsClient(Context context) {
        this.context = context;
    }

    static File folder(Context context) {
        File dir = new File(context.getFilesDir(), "snapshots");
        dir.mkdirs();
        return dir;
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        File file = new File(folder(context), fileName);
        if (!file.exists() && !createIfNotFound) {
            return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
        }
        // The conflictPolicy is ignored and a conflict never arises; an absent file is created
        // only when commitAndClose writes it.
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(fileName), file)));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        try (FileOutputStream out = new FileOutputStream(snapshot.file())) {
            // The metadataChange is ignored, so no description is stored.
            out.write(snapshot.getSnapshotContents().readFully());
            return Tasks.forResult(snapshot.getMetadata());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Opens the device's saved-games list (SelectSnapshotActivity), which answers with the same extras as the real picker. */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        // The allowDelete and maxSnapshots arguments are ignored.
        Intent intent = new Intent(context, SelectSnapshotActivity.class)
                .putExtra("title", title)
                .putExtra("allowAdd", allowAddButton);
        return Tasks.forResult(intent);
    }

    /**
     * This lacks the real isConflict and getConflict, so it always holds data.
     */
    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }
}
