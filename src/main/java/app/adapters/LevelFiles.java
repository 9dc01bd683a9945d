package app.adapters;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LevelFiles {
    /**
     * Ids of 10000 and above count as bonus.
     */
    public static boolean isBonusLevel(int levelId) {
        return levelId >= 10000;
    }

    public static File levelFile(int levelId, String suffix) {
        // Example: id 12 with suffix ".png" gives the relative file "level_12.png", with no
        // directory.
        String filename = String.format("level_%1$s%2$s", levelId, suffix);
        return new File(filename);
    }

    public static InputStream openLevelStream(Context context, int levelId) throws IOException {
        // The full database-directory path of "level_<id>.dat" is what is passed to the asset
        // manager.
        String filename = context.getDatabasePath("level_" + levelId + ".dat").getPath();
        return context.getAssets().open(filename);
    }
}
