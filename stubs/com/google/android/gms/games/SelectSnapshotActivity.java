// Stand-in for the Play Games saved-games picker (com.google.android.gms:play-services-games, not served
// here): lists the snapshots kept on this device; a tap answers with EXTRA_SNAPSHOT_METADATA, the
// "new" row (when allowed) with EXTRA_SNAPSHOT_NEW, as the real picker does.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectSnapshotActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        boolean allowAdd = getIntent().getBooleanExtra("allowAdd", false);
        List<String> rows = new ArrayList<>();
        if (allowAdd) rows.add("+");
        String[] names = SnapshotsClient.folder(this).list();
        if (names != null) rows.addAll(Arrays.asList(names));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            if (allowAdd && position == 0) {
                result.putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true);
            } else {
                // The metadata carries only the file name, while real picker metadata also has a
                // title, description, cover image and played time.
                result.putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, new SnapshotMetadata(rows.get(position)));
            }
            setResult(RESULT_OK, result);
            finish();
        });
        setContentView(list);
    }
}
