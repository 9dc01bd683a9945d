/*
 * Builds the dialogs and toasts shown while a level pack downloads. showDownloadDialog inflates
 * the progress layout into a dialog that back presses and outside taps cannot close. Once the
 * dialog is shown, its cancel button is rewired to call the downloader's cancelPending through a
 * weak reference instead of closing the dialog; the downloader dismisses it later.
 * showCellularWarning asks a yes/no question and runs the callback only on yes. The static
 * listenerAttached flag is shared by every dialog built here and is reset before each new dialog
 * is shown.
 */
package download.levels;

import app.util.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;

import com.welnora.findthedifferences.R;
import com.welnora.findthedifferences.AdGate;

import java.lang.ref.WeakReference;

import logging.ErrorLogger;

public class DownloadDialogs {

    /**
     * Reset to false in showDownloadDialog just before show and set to true in onDialogShown, so
     * the cancel handler is attached at most once even if the show listener fires again; being
     * static, it is shared by all dialogs made here.
     */
    public static boolean listenerAttached;

    public static AlertDialog showDownloadDialog(Activity activity,
                                    LevelPackDownloader downloader) {
           // The cancel handler reaches the downloader only through this weak reference, so the
           // open dialog does not keep the downloader reachable.
           WeakReference<LevelPackDownloader> weakDownloader = new WeakReference<>(downloader);
        try {
            String text = activity.getResources().getString(R.string.dlmlv_message_text_title);
            String cancel_text = activity.getResources().getString(R.string.button_cancel);

            // The activity's levels root is used only as the layout parent during inflation;
            // attachToRoot is false, so the view goes into the dialog rather than the activity.
            ViewGroup vg = activity.findViewById(R.id.activity_levels);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView =
                    inflater.inflate(R.layout.levels_slot_download_levels, vg, false);
            final AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(activity, R.style.DialogTheme);
            ContentLoadingProgressBar progressBar =
                    dialogView.findViewById(R.id.levels_slot_download_level_progressBar);
            // The no-op handler just makes AlertDialog create the negative button; its real click
            // behaviour is installed in onDialogShown.
            alertDialogBuilder
                    .setTitle(text)
                    .setView(dialogView)
                    .setNegativeButton(cancel_text, DownloadDialogs::noOp)
                    .setCancelable(false);
            final AlertDialog alertDialog = alertDialogBuilder.create();
            listenerAttached = false;
            // AlertDialog creates its buttons only when first shown, so getButton works from the
            // show listener but would return null before show().
            alertDialog.setOnShowListener(dialog -> onDialogShown(alertDialog, weakDownloader, dialog));
            alertDialog.show();
            return alertDialog;
        } catch (final Exception e) {
            ErrorLogger.log(e);
            Log.e("lvdmess: ", "error trying showing lv download message");
            return null;
        }
    }

    private static void noOp(DialogInterface dialog, int which) {

    }

    /**
     * Does nothing if the downloader has already been collected; otherwise it asks the downloader
     * to cancel, leaving the dialog open until the downloader's state check closes it.
     */
    private static void onCancelClicked(WeakReference<LevelPackDownloader> weakDownloader, View v) {
        if(weakDownloader == null) return;

        final LevelPackDownloader levelPackDownloader = weakDownloader.get();
        if(levelPackDownloader == null) return;

        levelPackDownloader.cancelPending();

    }

    /**
     * Each toast helper here shows a string resource as a long toast through AppUtils.
     */
    public static void showStorageError(final Context context) {
        AppUtils.showToastRes(context, R.string.error_storage_error,
                Toast.LENGTH_LONG);
    }

    public static void showCancelling(final Context context) {
        AppUtils.showToastRes(context, R.string.dlmlv_toast_pack_cancelling,
                Toast.LENGTH_LONG);
    }

    public static void showDownloadError(final Context context) {
        AppUtils.showToastRes(context, R.string.error_downloading_pack,
                Toast.LENGTH_LONG);
    }

    // the cancel button gets its own click listener so that pressing it does not close the dialog
    private static void onDialogShown(AlertDialog dialog, WeakReference<LevelPackDownloader> weakDownloader, DialogInterface dialog1) {
        if(listenerAttached == false) {
            final Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(v -> onCancelClicked(weakDownloader, v));
            listenerAttached = true;
        }

    }


    /**
     * Both buttons go to onConfirmResult, and AlertDialog closes the dialog after either press;
     * setCancelable(false) forces the user to choose one.
     */
    public static void showCellularWarning(Activity activity, AdGate.Callback callback) {

        String text = activity.getResources().getString(R.string.dlmlv_celular_data);
        String negText = activity.getResources().getString(R.string.button_no);
        String posText = activity.getResources().getString(R.string.button_yes);
        final AlertDialog.Builder warningBuilder =
                new AlertDialog.Builder(activity, R.style.DialogTheme);

        warningBuilder
                .setMessage(text)
                .setPositiveButton(posText,
                        (dialog, which) -> onConfirmResult(callback, dialog, which))
                .setNegativeButton(negText, (dialog, which) -> onConfirmResult(callback, dialog, which))
                .setCancelable(false);
        final AlertDialog warningDialog = warningBuilder.create();
        warningDialog.show();

    }


    /**
     * Only the positive button runs the callback; "no" just lets the dialog close.
     */
    private static void onConfirmResult(AdGate.Callback callback, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callback.run();
        }
    }


}
