package app.adapters;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LevelFiles {
    /**
     * Ids of 10000 and above are data (bonus) levels, kept as files.
     */
    public static boolean isDataLevel(int levelId) {
        return levelId >= 10000;
    }

    public static File getImageFile(int levelId, String suffix) {
        // Example: id 12 with suffix ".png" gives the relative file "level_12.png", with no
        // directory.
        String filename = String.format("level_%1$s%2$s", levelId, suffix);
        return new File(filename);
    }

    public static InputStream openLevelStream(Context context, int levelId) throws IOException {
        // "level_<id>.dat" is read from the database directory.
        String filename = context.getDatabasePath("level_" + levelId + ".dat").getPath();
        return new FileInputStream(filename);
    }
}
