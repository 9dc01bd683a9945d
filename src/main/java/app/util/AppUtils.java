/*
 * Stateless static helpers shared across screens. The toast overloads all lead to one method,
 * which moves to the main thread when needed. The Activity variant builds a custom centred toast
 * and cancels the previous one. The rest are independent conversions and checks: dp to pixels,
 * connection type, time and average formatting, stream reading, package lookup, bitmap copying,
 * hit testing, bounded random numbers, interpolation, drawable unbinding, a feedback email chooser
 * and a progress reset handed to GameSettings.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welnora.findthedifferences.GameSettings;
import com.welnora.findthedifferences.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

import logging.ErrorLogger;
import me.drakeet.support.toast.ToastCompat;

/**
 * Small helpers shared by the screens: toasts, sizes, the connection, formatting and a few numbers.
 */
public final class AppUtils {

    public enum ConnectionType {
        Offline,
        Wifi,
        CellularData
    }

    private AppUtils() {
    }

    public static void showToast(Context context, int resId) {
        // The string resource is resolved on the calling thread, before any hand-off to the main
        // thread.
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Callers on a worker thread (a failed save, a download) have the toast shown on the main thread.
     */
    public static void showToast(Context context, String message, int duration) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Posting the same call to the main looper runs this method again there, where the
            // check passes and the toast is shown.
            new Handler(Looper.getMainLooper()).post(() -> showToast(context, message, duration));
            return;
        }
        Toast.makeText(context, message, duration).show();
    }

    public static void showToastRes(Context context, int resId, int duration) {
        showToast(context, context.getString(resId), duration);
    }

    public static void showToastText(Context context, String message) {
        // Differs from showToast(Context, String) only in using the long duration.
        showToast(context, message, Toast.LENGTH_LONG);
    }

    /**
     * The level toast: the custom_toast layout in the middle of the screen, after cancelling the
     * given one, and returns it. Android 7.1 devices use the compat toast.
     */
    public static Toast showToast(Activity activity, Toast previous, String message) {
        if (previous != null) {
            // Cancelling first means a quick series of messages shows only the latest, instead of
            // queuing them.
            previous.cancel();
        }
        Toast toast;
        // The compat toast is used when the SDK is 25 or the release string starts with 7.1; every
        // other device gets the platform toast.
        if (Build.VERSION.SDK_INT != 25 && !Build.VERSION.RELEASE.startsWith("7.1")) {
            toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        } else {
            toast = ToastCompat.makeText(activity, message, Toast.LENGTH_SHORT);
        }
        View toastLayout = LayoutInflater.from(activity).inflate(R.layout.custom_toast,
                (ViewGroup) activity.findViewById(R.id.custom_toast_container));
        TextView text = toastLayout.findViewById(R.id.text);
        text.setText(message);
        // Vertically centred, with no offset.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(toastLayout);
        toast.show();
        return toast;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, e.g. 10 dp at density 2.0 gives 20 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static ConnectionType getConnectionType(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ConnectionType.Offline;
        }
        // Any connected network that is not Wi-Fi, ethernet included, is reported as CellularData.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectionType.Wifi : ConnectionType.CellularData;
    }

    /**
     * Seconds as minutes and seconds, e.g. 75 gives "1:15".
     */
    public static String formatTime(float seconds) {
        // Rounded first, so 74.6 gives 75 and "1:15". Minutes are not wrapped into hours, so 3725
        // gives "62:05".
        int total = Math.round(seconds);
        // Locale.US keeps ASCII digits whatever the device language.
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }

    public static String formatAverage(float value) {
        // One decimal with a dot whatever the locale, e.g. 1.04f gives "1.0".
        return String.format(Locale.US, "%.1f", value);
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads until end of stream, and the caller still closes the stream. Bytes are decoded
        // only once at the end, so a multibyte character split across two buffers stays intact.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // A found package returns true; NameNotFoundException means the package is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Bitmap toMutableBitmap(Bitmap bitmap) {
        // Returns a new drawable-on ARGB_8888 copy.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Whether a point in screen coordinates falls on the view.
     */
    public static boolean isInsideView(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Edges count as inside: a point exactly width pixels right of the left edge still
        // matches.
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }

    /**
     * A whole number from -spread to spread.
     */
    public static int randomSigned(Random random, int spread) {
        // nextInt(2 * spread + 1) gives 0..2*spread, and subtracting spread centres it, so spread
        // 3 gives -3..3. A negative spread makes nextInt throw, while spread 0 always gives 0.
        return random.nextInt(2 * spread + 1) - spread;
    }

    public static int randomPositive(Random random, int spread) {
        // Gives 0..spread inclusive.
        return random.nextInt(spread + 1);
    }

    public static int randomNegative(Random random, int spread) {
        // Gives -spread..0 inclusive.
        return -random.nextInt(spread + 1);
    }

    public static float lerp(int from, int to, float t) {
        // t is not clamped: 0 gives from, 1 gives to, and values outside extrapolate, e.g. from
        // 10, to 20, t 1.5 gives 25.
        return from + (to - from) * t;
    }

    /**
     * Lets go of the drawables of a view tree so that its bitmaps can be collected.
     */
    public static void unbindDrawables(View view) {
        // The recursion stops at null and at leaf views.
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Only background drawables are detached; other drawables, such as an ImageView's
            // image, are not touched.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
        }
    }

    /**
     * Opens a chooser to send an email with the package name as subject. If no app can take it or
     * anything else throws, the error is logged and a short toast is shown instead.
     */
    public static void sendFeedbackEmail(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@games.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getPackageName());
            String text = activity.getResources().getString(R.string.levels_ask_email);
            activity.startActivity(Intent.createChooser(intent, text));
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
            Context context = activity.getApplicationContext();
            String text = activity.getResources().getString(R.string.levels_ask_error_email);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the player's progress: the level store's progress and saved rounds, and the played,
     * lost and last-played counters.
     */
    public static void resetProgress(Activity activity) {
        Context context = activity.getApplicationContext();
        // The whole reset is handed to GameSettings, with the application context.
        GameSettings.getInstance(context).resetStats(context);
    }
}
