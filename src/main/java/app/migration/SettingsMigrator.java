/*
 * A process-wide singleton for the settings migration step, which currently moves nothing.
 */
package app.migration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Brings stored settings of an earlier version up to date; the splash runs it before writing its version markers.
 */
public class SettingsMigrator {

    private static SettingsMigrator instance;

    private SettingsMigrator() {
    }

    /**
     * The context is not used. The first call creates the instance, and synchronized keeps two
     * threads from creating two.
     */
    public static synchronized SettingsMigrator getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsMigrator();
        }
        return instance;
    }

    /** No earlier settings format exists in this version, so nothing is moved. */
    public void migrate(Context context, SharedPreferences preferences) {
    }
}
