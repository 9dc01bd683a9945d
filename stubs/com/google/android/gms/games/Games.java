// Stand-in for Play Games saved games (com.google.android.gms:play-services-games, not served here): Games.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private Games() {
    }

    /** The account is not checked: the snapshots are kept on this device for whoever plays. */
    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
        return new SnapshotsClient(context.getApplicationContext());
    }
}
