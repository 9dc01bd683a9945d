/*
 * Drives the download of the next level pack through Play Asset Delivery's AssetPackManager while
 * a progress dialog is on screen. The constructor, or attach for a new activity, shows the dialog
 * and derives the pack name from the stored device level. It then keeps weak or soft references to
 * the activity, context, dialog and its views, and calls startDownload. startDownload queries the
 * pack state and registers the state listener. The state callback requests the fetch, and later
 * updates arrive in onStateUpdate, which moves the progress bar, reports errors or, on completion,
 * raises the device level and restarts the activity. Dismissing the dialog unregisters the
 * listener.
 */
package download.levels;

import app.util.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.welnora.findthedifferences.GameSettings;
import com.welnora.findthedifferences.R;

import debug.DebugFlags;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import logging.ErrorLogger;

public class LevelPackDownloader {

    private static final String LOGTAG = "SARAZA";

    AssetPackManager assetPackManager;
    String packName;
    /**
     * Soft reference to this object; onStatusChecked requests the fetch only while it still
     * resolves.
     */
    SoftReference<LevelPackDownloader> selfRef;
    WeakReference<AssetPackManager> managerRef;
    WeakReference<AppCompatTextView> textRef;
    WeakReference<ContentLoadingProgressBar> progressBarRef;
    /**
     * May be cleared under memory pressure; the progress, transfer and completion paths check it
     * for null before using the activity.
     */
    SoftReference<Activity> activityRef;
    WeakReference<Context> contextRef;
    /**
     * Dismissing this dialog also unregisters the state listener, through the dismiss listener set
     * in startDownload.
     */
    WeakReference<AlertDialog> dialogRef;
    /**
     * Notified through onPackReady and showMessage once the pack has installed.
     */
    SoftReference<DownloadListener> listenerRef;

    /**
     * Names passed to fetch by requestDownload; startDownload appends the current pack on every
     * call and nothing removes entries, so repeated starts list the name again.
     */
    List<String> pendingPacks = new ArrayList<>();
    /**
     * One listener instance for the object's life, so registerListener and the dismiss listener
     * always add and remove the same object.
     */
    AssetPackStateUpdateListener assetUpdateListener = this::onStateUpdate;

    public LevelPackDownloader(Activity activity, DownloadListener listener) {

        // The dialog is shown before the fields are set; by the time findViewById runs below, the
        // dialog's content view is already inflated.
        final AlertDialog alertDialog = DownloadDialogs.showDownloadDialog(activity, this);

        selfRef = new SoftReference<>(this);
        assetPackManager = AssetPackManagerFactory.getInstance(activity.getApplicationContext());
        managerRef = new WeakReference<>(assetPackManager);
        activityRef = new SoftReference<>(activity);
        listenerRef = new SoftReference<>(listener);

        // The pack covers the level after the current one: device level 0 gives packNameFor(1),
        // which is "apack100"; level 99 gives packNameFor(100), which is "apack200".
        packName = currentPackName(activity.getApplicationContext());

        contextRef = new WeakReference<>(activity.getApplicationContext());


        ContentLoadingProgressBar progressBar = alertDialog.findViewById(R.id.levels_slot_download_level_progressBar);


        AppCompatTextView textView = alertDialog.findViewById(R.id.levels_slot_download_level_text);


        progressBarRef = new WeakReference(progressBar);
        textRef = new WeakReference(textView);
        dialogRef = new WeakReference<>(alertDialog);

        // Starts the content-loading bar; showTransferring later fills and hides it.
        progressBar.show();

        startDownload();

    }

    /**
     * Names a pack by nextHundred of the level: 99 gives "apack100", while 100 and 150 both give
     * "apack200".
     */
    public static String packNameFor(int deviceLevel) {
        return "apack" + nextHundred(deviceLevel);
    }

    /**
     * Returns true for any level without consulting the asset pack manager.
     */
    public static boolean isPackAvailable(int deviceLevel) {
        return true;
    }

    public static String currentPackName(Context context) {
       int deviceLevel = GameSettings.getInstance(context).getDeviceLevel(context);
         return packNameFor(deviceLevel + 1);
    }

    public interface DownloadListener {
        void onPackReady();
        void showMessage(String txt);
    }
    /**
     * Integer division truncates to the current hundred, then 100 is added: 0 gives 100, 199 gives
     * 200, 200 gives 300; -50 truncates toward zero to 0 and gives 100.
     */
    public static int nextHundred(int deviceLevel) {
        return ((deviceLevel / 100) * 100)  + 100;
    }

    /**
     * Reached from the dialog's cancel button. It cancels the current pack, shows the cancelling
     * toast, then queries the state again; onCancelChecked closes the dialog only if that state
     * reads CANCELED or FAILED.
     */
    public void cancelPending(){
        List<String> packToCancel = new ArrayList<>();
        packToCancel.add(packName);

        if(assetPackManager != null) {
            assetPackManager.cancel(packToCancel);
        }

        final Context context = contextRef.get();
        DownloadDialogs.showCancelling(context);
        assetPackManager.getPackStates(Collections.singletonList(packName))
                .addOnCompleteListener(task -> onCancelChecked(task))
                .addOnFailureListener(e -> onFailure(e));

    }

    /**
     * A failed task makes getResult throw, and a missing entry makes state null; both end in the
     * catch, which logs and leaves the dialog open.
     */
    private void onCancelChecked(Task task) {
        try {
            AssetPackStates states = (AssetPackStates) task.getResult();
            AssetPackState state = states.packStates().get(packName);
            if (state.status() == AssetPackStatus.CANCELED || state.status() == AssetPackStatus.FAILED) {
                if(dialogRef != null) {
                    final AppCompatDialog alertDialog = dialogRef.get();
                    if (alertDialog != null) {
                        if (DebugFlags.enabled)
                            Log.d(LOGTAG, "onCompleteCancel: alert dialog dissmiseed insideif");
                        alertDialog.dismiss();
                    }
                }
            }
        } catch (final Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Unregistering first keeps a second startDownload, as after attach, from registering the same
     * listener twice.
     */
    public void registerListener(){
        assetPackManager.unregisterListener(assetUpdateListener);
        assetPackManager.registerListener(assetUpdateListener);
    }

    /**
     * Needs dialogRef and assetPackManager set, so it runs last in the constructor and in attach.
     * The fetch is not started here but in onStatusChecked, once the state query returns.
     */
    public void startDownload() {

        // Captured so the callback looks up the name this call asked about, even if attach later
        // changes packName.
        final String packNameLocal = packName;
        final AlertDialog alertDialog = dialogRef.get();
        alertDialog.show();
        assetPackManager
                .getPackStates(Collections.singletonList(packNameLocal))
                .addOnCompleteListener(task -> onStatusChecked(packNameLocal, task))
                .addOnFailureListener(e -> onError(e));
       pendingPacks.add(packNameLocal);
       // The same listener object each call, so the constructor followed by attach leaves one
       // registered; it is taken off when the dialog closes, as every end of the download does.
       alertDialog.setOnDismissListener(dialog -> assetPackManager.unregisterListener(assetUpdateListener));
       registerListener();

    }

    /**
     * Fetches every name in pendingPacks; progress then comes back through onStateUpdate.
     */
    public void requestDownload() {
        assetPackManager.fetch(pendingPacks);
    }


    /**
     * Handles a failed state query from cancelPending: it shows the exception message, marks the
     * pack as canceled in settings and closes the dialog.
     */
    private void onFailure(Exception e) {
        ErrorLogger.log(e);
        final Context context = contextRef.get();
        AppUtils.showToast(context, e.getMessage(), Toast.LENGTH_LONG);
        GameSettings.getInstance(context).setPackCanceled(true, context);
        if (DebugFlags.enabled) Log.d(LOGTAG, "onFailure: alert dialog dissmiseed");
        dialogRef.get().dismiss();

    }

    /**
     * The same handling for a failed state query started by startDownload, without the debug log.
     */
    private void onError(Exception e) {
        ErrorLogger.log(e);
        final Context context = contextRef.get();
        AppUtils.showToast(context, e.getMessage(), Toast.LENGTH_LONG);
        GameSettings.getInstance(context).setPackCanceled(true, context);
        dialogRef.get().dismiss();

    }

    private void onStatusChecked(final String packNameLocal, final Task task) {
        try {
            final AssetPackStates states = (AssetPackStates) task.getResult();
            AssetPackState state = states.packStates().get(packNameLocal);
            int status = state.status();

            if (DebugFlags.enabled)
                Log.d(LOGTAG, "status: " + status
                        + ", name: " + state.name()
                        + ", errorCode: " + state.errorCode()
                        + ", bytesDownloaded: " + state.bytesDownloaded()
                        + ", totalBytesToDownload: " + state.totalBytesToDownload()
                        + ", transferProgressPercentage: " + state.transferProgressPercentage());

            // Error code -10 is reported as a storage error and ends the attempt without any
            // fetch.
            if (state.errorCode() == -10) {
                DownloadDialogs.showStorageError(contextRef.get());
                dialogRef.get().dismiss();
                return;
            }


            // While the soft self reference still resolves, the status check ends by handing
            // pendingPacks to requestDownload and returns without dismissing. The dialog is
            // dismissed here only once that reference has been cleared.
            SoftReference<LevelPackDownloader> selfref = selfRef;
            if (selfref != null) {
                final LevelPackDownloader lvDownloader = selfref.get();
                if (lvDownloader != null) {
                    lvDownloader.requestDownload();
                    return;
                }
            }
            dialogRef.get().dismiss();


        } catch (final Exception e) {
            ErrorLogger.log(e);
        }
    }


    /**
     * The progress update is posted to the UI thread through the activity; if the soft reference
     * has been cleared, the update is dropped.
     */
    private void onDownloading(AssetPackState state) { //2
        if (activityRef != null) {
            final Activity activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(() -> updateProgress(state));
            }
        }
        if (DebugFlags.enabled) Log.d(LOGTAG, "onStateUpdate: DOWNLOADING");
    }

    private void onTransferring() { //3
        if (activityRef != null) {
            final Activity activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(() -> showTransferring());
            }
        }
        if (DebugFlags.enabled) Log.d(LOGTAG, "onStateUpdate: TRANSFERRING");
    }

    /**
     * The device level is raised first, so currentPackName now points at the following pack. After
     * 500 ms a Timer thread dismisses the dialog and posts the restart to the UI thread.
     */
    private void onCompleted() { //4
        final Context context = contextRef.get();
        GameSettings.getInstance(context).increaseDeviceLevel(context);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            // Runs only if the listener still resolves. The listener is told the pack is ready and
            // gets the installed message, then the activity is finished and relaunched with its
            // own intent.
            private void restartActivity(Activity activity) {
                final DownloadListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onPackReady();
                    String str = activity.getResources().getString(R.string.dlmlv_toast_pack_installed);
                    listener.showMessage(str);
                    Intent restartIntent = activity.getIntent();
                    activity.finish();
                    activity.startActivity(restartIntent);
                }
            }

            @Override
            public void run() {

                // The timer's only task: cancelling it here lets its thread end after this run.
                timer.cancel();
                if (dialogRef != null) {
                    final AlertDialog alertDialog = dialogRef.get();
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
                if (activityRef != null) {
                    final Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(() -> restartActivity(activity));
                    }
                }

            }
        }, 500);
        if (DebugFlags.enabled) Log.d(LOGTAG, "onStateUpdate: COMPLETED");
    }



    /**
     * The error toast needs a live context. The dialog is closed either way, which also drops the
     * state listener.
     */
    private void onFailed() { //5

        if (contextRef != null) {
            final Context context = contextRef.get();
            if (context != null) {
                DownloadDialogs.showDownloadError(context);
            }
        }

        if (DebugFlags.enabled) Log.d(LOGTAG, "onStateUpdate: FAILED");
        dialogRef.get().dismiss();

    }

    private void onCanceled() { //6
        if (DebugFlags.enabled) Log.d(LOGTAG, "onStateUpdate: CANCELED");
        dialogRef.get().dismiss();

    }

    private void onPending() { // 1
        if (DebugFlags.enabled) Log.i("AssetPackManager", "Pending");
    }

    /**
     * Only logs; because onStateUpdate breaks rather than returns for this state, the dialog is
     * then closed and an error shown.
     */
    private void onWaitingForWifi() { // 7
        if (DebugFlags.enabled) Log.d(LOGTAG, "onStateUpdate: WAITING_FOR_WIFI");
    }

    /**
     * Only logs, and onStateUpdate returns, so the dialog stays open.
     */
    private void onNotInstalled() { //8
        if (DebugFlags.enabled) Log.d(LOGTAG, "onStateUpdate: NOT_INSTALLED");

    }

    private void onUnknown() { //0
        if (DebugFlags.enabled) Log.d(LOGTAG, "onStateUpdate: UNKNOWN");
    }


    /**
     * Progress is a whole percentage. The cast binds to downloadedBytes, so the arithmetic is done
     * in double: 3,500,000 of 10,000,000 bytes gives 35. With a zero total, the int cast turns NaN
     * into 0 and infinity into Integer.MAX_VALUE.
     */
    private void updateProgress(AssetPackState state) {
        if (progressBarRef == null) return;

        final ContentLoadingProgressBar progressBar = progressBarRef.get();
        if (progressBar == null) return;

        long downloadedBytes = state.bytesDownloaded();
        long totalToDownload = state.totalBytesToDownload();

        int progress = (int) (100 * (double) downloadedBytes / totalToDownload);

        progressBar.setProgress(progress);

    }

    /**
     * Replaces the message with the transferring text, then sets the bar to 100 and hides it.
     */
    private void showTransferring() {
        if (textRef != null) {
            AppCompatTextView text = textRef.get();
            if (text != null) {
                text.setText(R.string.dlmlv_message_text_transferring);
            }
        }

        if (progressBarRef != null) {
            ContentLoadingProgressBar progressBar = progressBarRef.get();
            if (progressBar != null) {
                progressBar.setProgress(100);
                progressBar.hide();
            }
        }

    }


    /**
     * Every state update from the registered listener lands here. Progress and end states return
     * after their handler; WAITING_FOR_WIFI and UNKNOWN break instead and reach the code after the
     * switch.
     */
    private void onStateUpdate(AssetPackState state) {
        final int status = state.status();
        switch (status) {
            case AssetPackStatus.PENDING:
                onPending();
                return;
            case AssetPackStatus.DOWNLOADING:
                onDownloading(state);
                return;

            case AssetPackStatus.TRANSFERRING: // 3
                onTransferring();
                return;

            case AssetPackStatus.COMPLETED:
                onCompleted();
                return;

            case AssetPackStatus.FAILED:
                onFailed();
                return;

            case AssetPackStatus.CANCELED:
                onCanceled();
                return;

            case AssetPackStatus.WAITING_FOR_WIFI:
                onWaitingForWifi();
                break;

            case AssetPackStatus.UNKNOWN:
                onUnknown();
                break;

            case AssetPackStatus.NOT_INSTALLED:
                onNotInstalled();
                return;

            // Any status not listed is ignored.
            default:
                return;
        }

        // unknown state or waiting for wifi: close the dialog and report the failure
        dialogRef.get().dismiss();
        DownloadDialogs.showDownloadError(contextRef.get());

    }

    /**
     * Builds an absolute image path inside the level's pack. Card "a" is a .jpg and any other id a
     * .png: level 42, card "b" gives assetsPath + "/level_42b.png" in "apack100". Throws
     * NameNotFoundException when the manager has no location for that pack.
     */
    public static String getLevelPath(AssetPackManager manager, int level, String cardId) throws PackageManager.NameNotFoundException {
        final String pack = packNameFor(level);
        final String ext = cardId.equals("a") ? ".jpg" : ".png";
        final String fileName = "/" + String.format("level_%1$s%2$s", level, cardId) + ext;

        AssetPackLocation location = manager.getPackLocation(pack);
        if (location == null) {
            throw new PackageManager.NameNotFoundException();
        } else {
            return location.assetsPath() + fileName;
        }
    }

    /**
     * Rebinds this downloader to a new activity. It shows a fresh dialog, fills in any missing
     * references, recomputes packName from the current device level and replaces the activity,
     * context, view and dialog references before calling startDownload again. Unlike the
     * constructor, it does not call show on the progress bar.
     */
    public void attach(Activity activity) {

        final AlertDialog alertDialog = DownloadDialogs.showDownloadDialog(activity, this);

        if(selfRef == null) {
            selfRef = new SoftReference<>(this);
        }
        if(assetPackManager == null) {
            assetPackManager = AssetPackManagerFactory.getInstance(activity.getApplicationContext());
        }
        if(managerRef == null) {
            managerRef = new WeakReference<>(assetPackManager);
        }
        packName = currentPackName(activity.getApplicationContext());

        packName = currentPackName(activity.getApplicationContext());
        activityRef = new SoftReference<>(activity);

        contextRef = new WeakReference<>(activity.getApplicationContext());


        ContentLoadingProgressBar progressBar = alertDialog.findViewById(R.id.levels_slot_download_level_progressBar);


        AppCompatTextView textView = alertDialog.findViewById(R.id.levels_slot_download_level_text);


        progressBarRef = new WeakReference(progressBar);
        textRef = new WeakReference(textView);
        dialogRef = new WeakReference<>(alertDialog);

        startDownload();

    }

}
