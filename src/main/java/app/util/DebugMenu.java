/*
 * Runs a hidden debug menu. maybeShowDebugDialog counts calls and, on every seventh, opens a
 * dialog with four checkboxes. Each tick writes at once into DebugFlags.enabled or into the static
 * altScreen, tapSystem or fragmentScreen flag. Pressing OK only shows a toast with the current
 * flags, SDK level and version code. All this state is static, so every caller shares the flags
 * and the call count.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.welnora.findthedifferences.R;

import app.util.AppUtils;
import debug.DebugFlags;
import logging.ErrorLogger;

public class DebugMenu {

    /**
     * Index i of these labels matches the flag that setOption writes when which == i, so the order
     * must stay in step with both methods.
     */
    static final String[] optionLabels = {"DEBUG MODE", "ALT. SCREEN", "TAP SYSTEM", "FRAGMENT SCREEN"};
    /**
     * It is never reset, so the dialog opens at calls 7, 14, 21 and so on.
     */
    static int clickCount = 0;
    public static boolean altScreen = false;
    public static boolean tapSystem = false;
    public static boolean fragmentScreen = false;

    public static void sendDebugInfo(Context context) {
        // This stays empty when the package lookup fails, and the toast then ends with "BUILD: ".
        String versionCode = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.report(e);
            e.printStackTrace();
        }
        AppUtils.showToast(context, "TEST: " + altScreen + " DEBUG: " + DebugFlags.enabled + " SDK: " + Build.VERSION.SDK_INT + " BUILD: " + versionCode);
    }

    public static void showDebugDialog(Activity activity) {
        String[] options = optionLabels;
        // The checked states are seeded from the live flags, so the dialog shows what is set right
        // now.
        boolean[] selectedOptions = new boolean[options.length];
        selectedOptions[0] = DebugFlags.enabled;
        selectedOptions[1] = altScreen;
        selectedOptions[2] = tapSystem;
        selectedOptions[3] = fragmentScreen;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("SELECT: ");
        // Changes apply on each tick, before OK is pressed; OK only reports them.
        builder.setMultiChoiceItems(options, selectedOptions, (dialog, which, isChecked) -> setOption(dialog, which, isChecked))
                .setPositiveButton(activity.getString(R.string.button_ok), (dialog, which) -> onOptionConfirmed(activity, dialog, which))
        ;
        // Back presses and outside taps cannot dismiss the dialog, so OK is its only exit.
        builder.setCancelable(false);
        builder.create().show();
    }
    
    private static void setOption(DialogInterface dialog, int which, boolean isChecked) {
        if (which == 0) {
            DebugFlags.enabled = isChecked;
        } else if (which == 1) {
            altScreen = isChecked;
        } else  if (which == 2) {
            tapSystem = isChecked;
        } else {
            fragmentScreen = isChecked;
        }
    }

    private static void onOptionConfirmed(Activity activity, DialogInterface dialog, int which) {
        sendDebugInfo(activity);
    }

    // Opens the debug dialog on every seventh call.
    public static void maybeShowDebugDialog(Activity activity) {
        clickCount++;
        if (clickCount % 7 == 0) {
            showDebugDialog(activity);
        }
    }
}
