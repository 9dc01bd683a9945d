/*
 * Shows error feedback to the player in two ways: modal dialogs for level-restore, bitmap and
 * out-of-memory failures, and toasts on the application context for the other failures. Each
 * dialog entry point logs a warning, checks that the activity is non-null and not finishing, and
 * posts to the UI thread with runOnUiThread. The builder methods check the activity again before
 * building, because the posted runnable can run after the activity has started finishing. Both
 * dialogs leave the screen through the activity's back action when OK is pressed; the picture
 * dialog also requests garbage collection before it opens and again when OK is pressed.
 */
package com.welnora.findthedifferences;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import app.util.AppUtils;

public class ErrorsController {

    /**
     * Ends in the same restore dialog as postRestoreError and showBitmapError, so all three look
     * identical to the player and differ only in the warning they log.
     */
    public static void showRestoringLevelError(final Activity activity) {
        Log.w("ErrorsController ", "restoringLevelErrorMessage");
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> runRestoreErrorDialog(activity));
        }
    }

    /**
     * Unlike the other dialog entry points, this one writes nothing to the log before posting.
     */
    static void postRestoreError(final Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> runRestoreError(activity));
        }
    }

    public static void showBitmapError(final Activity activity) {
        Log.w("ErrorsController ", "couldNotGetBitmapImage");
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showBitmapErrorDialog(activity));
        }
    }

    static void showOutOfMemoryError(final Activity activity) {
        Log.w("ErrorsController ", "outOfMemoryErrorMessage");
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> runOutOfMemoryDialog(activity));
        }
    }

    private static void showBitmapErrorDialog(Activity activity) {
        showRestoreErrorDialog(activity);
    }

    private static void runRestoreError(Activity activity) {
        showRestoreErrorDialog(activity);
    }

    private static void runRestoreErrorDialog(Activity activity) {
        showRestoreErrorDialog(activity);
    }

    /**
     * The dialog uses the generic error text as its message and the restoring error as its title.
     */
    private static void showRestoreErrorDialog(final Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.DialogThemeGame);
            builder.setMessage(R.string.error_generic);
            builder.setTitle(R.string.error_restoring);
            builder.setPositiveButton(R.string.button_ok, (dialog, which) -> goBack(activity, dialog, which));
            // A second finishing check right before show, since showing a dialog whose activity
            // window is going away can fail with a window token error.
            if (!activity.isFinishing()) {
                builder.create().show();
            }
        }
    }

    private static void runOutOfMemoryDialog(Activity activity) {
        showPictureErrorDialog(activity);
    }

    private static void showPictureErrorDialog(final Activity activity) {
        // Only a hint to the runtime; memory may not be freed before the dialog is built.
        System.gc();
        if (activity != null && !activity.isFinishing()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.DialogThemeGame);
            builder.setMessage(R.string.error_loading_picture);
            builder.setTitle(R.string.error_generic);
            builder.setPositiveButton(R.string.button_ok, (dialog, which) -> gcAndGoBack(activity, dialog, which));
            if (!activity.isFinishing()) {
                builder.create().show();
            }
        }
    }

    /**
     * The dialog and which arguments are unused and exist only to match the click listener's
     * signature.
     */
    private static void goBack(Activity activity, DialogInterface dialog, int which) {
        activity.onBackPressed();
    }

    private static void gcAndGoBack(Activity activity, DialogInterface dialog, int which) {
        System.gc();
        activity.onBackPressed();
    }

    /**
     * The toast helpers are given the application context, so a toast never keeps the calling
     * activity alive.
     */
    public static void showGenericError(Context context) {
        AppUtils.showToast(context.getApplicationContext(), R.string.error_generic);
    }

    public static void showDatabaseError(Context context) {
        // Shows fixed literal text instead of a string resource, so this message is not
        // translated.
        AppUtils.showToastText(context.getApplicationContext(), "ERROR CREATING DATABASE");
    }

    public static void showMusicLoadError(Context context) {
        AppUtils.showToast(context.getApplicationContext(), R.string.error_loading_music);
    }

    public static void showReviewError(Activity activity) {
        AppUtils.showToast(activity.getApplicationContext(), R.string.levels_ask_error_review);
    }

    public static void showLicenseError(Activity activity) {
        AppUtils.showToast(activity.getApplicationContext(), R.string.picture_info_error_view_license);
    }

    public static void showPlayError(Activity activity) {
        AppUtils.showToast(activity.getApplicationContext(), R.string.error_generic);
    }

    public static void showRestoreError(Context context) {
        AppUtils.showToast(context.getApplicationContext(), R.string.error_restoring);
    }

    public static void showDataError(Activity activity) {
        AppUtils.showToast(activity.getApplicationContext(), R.string.error_generic);
    }
}
