/*
 * Measures the screen's pixel sizes and dots per inch once, in the constructor, and stores them in
 * public fields. When DebugMenu.altScreen is set on API 30+, both the window and display sizes
 * come from the current window bounds. Otherwise the window size comes from the display's real
 * size, with DisplayMetrics as a fallback when no Display is found. The display size and dpi come
 * from real metrics on API 30+ and from getMetrics before that.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

/**
 * Size and density of the activity's screen.
 */
public class ScreenMetrics {
    /**
     * The window and display fields are in pixels, and xdpi and ydpi are physical dots per inch
     * along each axis.
     */
    public int windowHeight;
    public int windowWidth;
    public int displayWidth;
    public int displayHeight;
    public float xdpi;
    public float ydpi;

    public ScreenMetrics(Activity activity) {
        // getCurrentWindowMetrics needs API 30, so below that the altScreen flag has no effect.
        if (DebugMenu.altScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            this.windowHeight = windowMetrics.getBounds().height();
            this.windowWidth = windowMetrics.getBounds().width();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display2 = activity.getDisplay();
            display2.getRealMetrics(displayMetrics);
            this.xdpi = displayMetrics.xdpi;
            this.ydpi = displayMetrics.ydpi;
            // On this path the display size equals the window bounds rather than the physical
            // display.
            this.displayHeight = windowMetrics.getBounds().height();
            this.displayWidth = windowMetrics.getBounds().width();
            // Returning here skips the default measurement below.
            return;
        }

        // This local carries the width (point.x or widthPixels) and ends up in
        // windowWidth.
        int realWidth;
        DisplayMetrics displayMetrics2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            displayMetrics2 = new DisplayMetrics();
            Display display = activity.getDisplay();
            display.getRealMetrics(displayMetrics2);
            Display display2 = activity.getDisplay();
            if (display2 != null) {
                Point point = new Point();
                display2.getRealSize(point);
                this.windowHeight = point.y;
                realWidth = point.x;
            } else {
                // With no Display, the window size falls back to the metrics size.
                this.windowHeight = displayMetrics2.heightPixels;
                realWidth = displayMetrics2.widthPixels;
            }
        } else {
            displayMetrics2 = new DisplayMetrics();
            // getMetrics may leave out system decorations while getRealSize below does not, so
            // windowHeight can exceed displayHeight here.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics2);
            Display display3 = ((WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display3 != null) {
                Point point2 = new Point();
                display3.getRealSize(point2);
                this.windowHeight = point2.y;
                realWidth = point2.x;
            } else {
                this.windowHeight = displayMetrics2.heightPixels;
                realWidth = displayMetrics2.widthPixels;
            }
        }
        this.windowWidth = realWidth;

        this.xdpi = displayMetrics2.xdpi;
        this.ydpi = displayMetrics2.ydpi;
        // displayHeight takes heightPixels and displayWidth takes widthPixels.
        this.displayHeight = displayMetrics2.heightPixels;
        this.displayWidth = displayMetrics2.widthPixels;
    }
}
