// Stand-in for Google Drive (com.google.android.gms:play-services-drive, not served here): only the
// app-folder scope constant, built from the served basement's Scopes.DRIVE_APPFOLDER.
package com.google.android.gms.drive;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Scope SCOPE_APPFOLDER = new Scope(Scopes.DRIVE_APPFOLDER);

    private Drive() {
    }
}
