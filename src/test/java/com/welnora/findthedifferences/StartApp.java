/*
 * Runs the app end to end under Robolectric with native graphics. It starts StandInServer, points
 * the app at it through a system property, and runs the start-up job. It then opens the level
 * list, waits for it to fill, and draws the window into a PNG. The server is stopped in the
 * finally block even when the list never loads or an assertion fails.
 */
package com.welnora.findthedifferences;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welnora.findthedifferences.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): the app as this host runs it, from the launcher activity, with the
 * stand-in server running; leaves a picture of the level list in target/levels.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException, InterruptedException {
        int port = StandInServer.start(StandInServer.DEFAULT_PORT);
        // The URL is built from the port that start returns, not from DEFAULT_PORT.
        System.setProperty("cytevio.url", "http://127.0.0.1:" + port + "/cyteVio/3.json");
        try {
            AppHost.runStartAppJob();
            BaseActivity activity = AppHost.startAtLevels();
            RecyclerView list = activity.findViewById(R.id.levels_recycle_view);
            View loading = activity.findViewById(R.id.levels_loading);
            // Polls at most 100 times, 50 ms apart, which is about five seconds. Between sleeps
            // the main looper runs queued work. Polling ends once the list has rows and the
            // loading view is no longer visible.
            for (int i = 0; i < 100 && (list.getChildCount() == 0 || loading.getVisibility() == View.VISIBLE); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("the level list shows its rows", list.getChildCount() > 0);
            View screen = activity.getWindow().getDecorView();
            // A bitmap the size of the decor view; with the NATIVE graphics mode the draw call
            // renders real pixels into it.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File file = new File("target/levels.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("The level list is shown: " + file);
        } finally {
            StandInServer.stop();
        }
    }
}
