/*
 * Lets a signed-in player back up the locally stored progress records to a Play Games saved-game
 * snapshot, restore them, or reset all progress. onCreate binds the buttons and reads a remote
 * flag. onResume either reuses the last signed-in account or tries a silent sign-in, and
 * updateSignInUi keeps the signedIn flag and the buttons' activated state in step. Saving turns
 * every SaveRecord into JSON with Gson and commits it to a snapshot; loading opens a snapshot
 * chosen in the system picker, parses it back and hands the records to AppSettings. Any change to
 * stored progress sets gameDataChanged, which onBackPressed turns into a result for the calling
 * screen.
 */
package com.welnora.findthedifferences;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welnora.findthedifferences.debug.DebugFlags;
import com.welnora.findthedifferences.exceptions.LoadException;
import com.welnora.findthedifferences.logging.ErrorLogger;
import com.welnora.findthedifferences.stats.SaveRecord;
import com.welnora.findthedifferences.util.RemoteKeys;
import com.welnora.findthedifferences.util.ViewUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Task listeners added without an executor run on the main thread, so they may touch views
 * directly; the worker threads in saveGameData and loadGameData only start the work.
 */
public class ProgressActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against these two
     * values to tell a picker result from a sign-in result.
     */
    private static final int RC_CHOOSE_SNAPSHOT = 9002;
    private static final int RC_SIGN_IN = 9001;

    /**
     * Static, so it is shared by every instance of this activity and survives recreation within
     * the same process; it is set before each save or load and read when the picker asks for a new
     * save.
     */
    public static String snapshotName = "snapshotTemp";

    public static String defaultSnapshotName = "SnapshotDef";

    /**
     * Rebuilt from signInOptions each time startSignIn or onResume needs it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    GoogleSignInClient signInClient;
    GoogleSignInOptions signInOptions;
    /**
     * Used to build the client for the picker; set by a successful sign-in result, onResume or
     * handleSignedIn, and nulled in onDestroy.
     */
    GoogleSignInAccount account;
    @SuppressWarnings("FieldCanBeLocal")
    WeakReference<ProgressActivity> activityRef;
    AppCompatButton saveButton, loadButton;
    FrameLayout loadingLayout;
    ProgressBar progressBar;
    /**
     * Set when local records are replaced or reset and never cleared, so any later back press
     * reports the change.
     */
    private boolean gameDataChanged = false;
    /**
     * signedIn is written only by updateSignInUi, together with the buttons' activated state;
     * featureDisabled comes from remote config in onCreate and, unless the debug flag is on, hides
     * the backup buttons and freezes the sign-in UI.
     */
    boolean signedIn = false, featureDisabled = false;

    /**
     * Created lazily from the last signed-in account by saveGameData, loadSnapshotBytes or
     * openSavedGames; clearSignIn resets it to null.
     */
    private SnapshotsClient snapshotsClient = null;
    private GoogleApiClient apiClient = null;

    public static void launchSnapshotPicker(final ProgressActivity activity,
                                            final GoogleSignInAccount account,
                                            SnapshotsClient sClient,
                                            @SuppressWarnings("SameParameterValue") String title,
                                            boolean allowAddButton,
                                            @SuppressWarnings("SameParameterValue") boolean allowDelete) {

        //noinspection SameParameterValue
        int maxSnapshots = 1;
        // The picker allows one selection at most, and its result Intent comes back to
        // onActivityResult under RC_CHOOSE_SNAPSHOT.
        sClient.getSelectSnapshotIntent(title, allowAddButton, allowDelete, maxSnapshots)
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {
                        // Show the selection UI to allow the player to select a snapshot.
                        if (task.isSuccessful()) {
                            activity.startActivityForResult(task.getResult(), RC_CHOOSE_SNAPSHOT);
                        } else {
                            // If the picker intent cannot be built, no activity starts and the
                            // player only sees the generic error message.
                            reportError(task.getException(), activity);
                        }
                    }
                });
    }

    private void openSavedGames() {
        // Always rebuilds the client for the current account, replacing any cached one; with
        // allowAddButton false and allowDelete true the picker lists existing saves, which can be
        // deleted but not added to.
        snapshotsClient = Games.getSnapshotsClient(this, account);
        String title = "SAVED GAMES";
        launchSnapshotPicker(this, account, snapshotsClient, title, false, true);
    }

    private void signOut() {
        // The signed-out UI is applied at once by clearSignIn below, without waiting for the
        // sign-out task; its completion listener does nothing.
        GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
        clearSignIn();
    }

    /**
     * Saves every SaveRecord as one JSON array into the snapshot named __name, creating it when
     * shouldCreate is true. The loading overlay stays visible until the commit completes, the
     * snapshot fails to open or the records fail to load.
     */
    private void saveGameData(final String __name, final boolean shouldCreate) {
        // The overlay is shown on the main thread before the worker starts, so it is already
        // visible while the records are being read.
        setLoading(true);

        // A NullPointerException while building the client is only reported with the generic
        // message; execution still goes on to the worker thread.
        if (null == snapshotsClient) {
            try {
                final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
                snapshotsClient = Games.getSnapshotsClient(this, account);
            } catch (NullPointerException npe) {
                reportError(npe, getApplicationContext());
            }
        }


        // Reading the records runs off the main thread; the snapshot tasks started from here
        // deliver their callbacks back on the main thread.
        new Thread() {
            @Override
            public void run() {
                final ProgressActivity activity = activityRef.get();
                try {
                    // May throw LoadException, which the catch at the end of run handles by hiding
                    // the overlay and showing the error on the main thread.
                    final ArrayList<SaveRecord> records = AppSettings.getInstance(activity.getApplicationContext()).loadRecords(activity.getApplicationContext());
                    Gson gson = new Gson();
                    final String toJson = gson.toJson(records);
                    // Encoded with the platform default charset, the same one loadGameData decodes
                    // with via new String(data); for example, two records become a two-element
                    // JSON array such as [{...},{...}] stored as its bytes.
                    final byte[] data = toJson.getBytes();
                    final Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask =
                            snapshotsClient.open(__name, shouldCreate, 3);
                    openTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            reportError(e, activityRef.get());
                            Log.e("FirebaseRemoteConfig", "Error while opening Snapshot.", e);
                        }
                    });
                    openTask.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                        @Override
                        public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                            // A failed open was already reported by the failure listener.
                            if (!task.isSuccessful()) {
                                // The overlay must be hidden here as well, because the failure
                                // listener only reports the error.
                                activity.setLoading(false);
                                return;
                            }
                            SnapshotsClient.DataOrConflict<Snapshot> result = openTask.getResult();
                            Snapshot snapshot = result.getData();
                            // The snapshot's description is set to the current local date and time
                            // as text.
                            String timestamp = Calendar.getInstance().getTime().toString();

                            // Replaces the whole snapshot contents with the new JSON; nothing from
                            // the previous save is merged in.
                            snapshot.getSnapshotContents().writeBytes(data);
                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setDescription(timestamp).build();

                            Activity rootActivity = activity;
                            // A fresh client for the last signed-in account commits and closes the
                            // snapshot, so it cannot be written again after this call.
                            Task<SnapshotMetadata> save = Games.getSnapshotsClient(rootActivity,
                                    GoogleSignIn.getLastSignedInAccount(rootActivity.getApplicationContext()))
                                    .commitAndClose(snapshot, metadataChange);
                            save.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                @Override
                                public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                    // The loading overlay is cleared here once the commit ends, or
                                    // in the LoadException handler below.
                                    activity.setLoading(false);
                                    if (task.isSuccessful()) {
                                        ViewUtils.showToast(getApplicationContext(), R.string.progress_toast_saved_game);
                                    } else {
                                        reportError(task.getException(), activity);
                                    }
                                }
                            });
                        }
                    });
                } catch (final LoadException e) {
                    // The error is logged here and again inside reportError.
                    ErrorLogger.logError(e);
                    // The views and the message may only be touched on the main thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.setLoading(false);
                            reportError(e, activity.getApplicationContext());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Logs the exception and shows the generic error text; context must be non-null, because both
     * its strings and its application context are used.
     */
    public static void reportError(Exception e, Context context) {
        ErrorLogger.logError(e);
        ViewUtils.showMessage(context.getApplicationContext(), context.getString(R.string.error_generic));
    }

    private boolean isSignedIn() {
        return signedIn;
    }

    /**
     * Overwrites the static snapshotName, so later readers see the default name; shouldCreate true
     * makes the first save under that name create the snapshot.
     */
    private void saveToDefaultSnapshot() {
        snapshotName = defaultSnapshotName;
        String __name = snapshotName;
        boolean shouldCreate = true;
        saveGameData(__name, shouldCreate);
    }

    private void updateSignInUi(boolean status) {

        // When the feature is off and the debug flag is not set, neither the signedIn flag nor the
        // buttons change, so signedIn stays false.
        if (featureDisabled && !DebugFlags.enabled) return;

        if (status) {
            signedIn = true;
            // The button fields are looked up again if they are null.
            if (loadButton == null)
                loadButton = findViewById(R.id.progress_gameData_button_load);
            if (saveButton == null)
                saveButton = findViewById(R.id.progress_gameData_button_save);
            // The activated state doubles as the signed-in marker that the click handlers in
            // bindButtons check before saving or loading.
            loadButton.setActivated(true);
            loadButton.setTextColor(getResources().getColor(R.color.button_color_text_grey));
            saveButton.setActivated(true);
            saveButton.setTextColor(getResources().getColor(R.color.button_color_text_grey));
            findViewById(R.id.progress_gameData_button_sign_in).setVisibility(View.GONE);
            findViewById(R.id.progress_gameData_button_sign_out).setVisibility(View.VISIBLE);
        } else {
            signedIn = false;
            if (loadButton == null)
                loadButton = findViewById(R.id.progress_gameData_button_load);
            if (saveButton == null)
                saveButton = findViewById(R.id.progress_gameData_button_save);
            loadButton.setActivated(false);
            loadButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
            saveButton.setActivated(false);
            saveButton.setTextColor(getResources().getColor(R.color.disabled_text_color));
            findViewById(R.id.progress_gameData_button_sign_in).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_gameData_button_sign_out).setVisibility(View.GONE);
        }
    }

    public void showSignInDialog() {
        // Only the positive button starts the interactive sign-in; the negative button just closes
        // the dialog.
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    activityRef.get().startSignIn();
                }
            }
        };
        new AlertDialog.Builder(this)
                .setMessage(R.string.progress_signin_message)
                .setNegativeButton(R.string.button_cancel, onClick)
                .setPositiveButton(R.string.progress_button_sign_in, onClick)
                .show();
    }

    /**
     * A failed silent attempt falls back to the signed-out UI through clearSignIn and shows no
     * dialog, unlike handleSignInResult.
     */
    public void silentSignIn(final ProgressActivity activity, GoogleSignInClient signInClient) {
        signInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    // The task has already succeeded here, so handleSignInResult takes its success
                    // path.
                    handleSignInResult(task);
                } else {
                    activity.clearSignIn();
                }
            }
        });
    }

    public void startSignIn() {
        // The client is rebuilt from signInOptions, which include the Drive app-folder scope, and
        // the result comes back to onActivityResult under RC_SIGN_IN.
        signInClient = GoogleSignIn.getClient(this, signInOptions);
        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * The null checks keep this from failing when the views are null. The bar is reset to 0 when
     * shown and set to 100 when hidden: setLoading(true) followed by setLoading(false) leaves the
     * bar and the overlay invisible, with the bar at 100.
     */
    public void setLoading(boolean wait) {
        if (wait) {
            if (progressBar != null) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(0);
            }
            if (loadingLayout != null) {
                if (loadingLayout.getVisibility() != View.VISIBLE) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (progressBar != null) {
                if (progressBar.getVisibility() != View.INVISIBLE)
                    progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(100);
            }
            if (loadingLayout != null) {
                if (loadingLayout.getVisibility() != View.INVISIBLE)
                    loadingLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful interactive sign-in only stores the account here; the buttons are updated
        // by onResume, which runs after onActivityResult when the sign-in screen closes.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result =
                    Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // The signed in account is stored in the result.
                account = result.getSignInAccount();
            } else {
                result.getStatus().getStatusMessage();
                // The status message is not shown; the player sees the generic error instead.
                String message = getString(R.string.error_generic);
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            }
        } else if (requestCode == RC_CHOOSE_SNAPSHOT) {
            // A null Intent ends handling here, with no save or load.
            if (data == null) {
                return;
            }
            // The picker result carries either the metadata of an existing save, which is loaded
            // by its unique name, or a request for a new one, which is saved under the default
            // name with creation allowed.
            if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                // Load a snapshot.
                SnapshotMetadata snapshotMetadata = data.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
                final String __name = snapshotMetadata.getUniqueName();
                snapshotName = __name;
                loadGameData(__name);
            } else if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                // Create a new snapshot under the default name
                snapshotName = defaultSnapshotName;
                final boolean shouldCreate = true;
                saveGameData(snapshotName, shouldCreate);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result code -100 is set only when records were replaced or reset; otherwise the
        // activity finishes with whatever result was set before, RESULT_CANCELED by default.
        if (gameDataChanged) {
            Intent intent = new Intent();
            // Tells the caller that the game data has changed
            setResult(-100, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        loadingLayout = findViewById(R.id.levels_loading);
        progressBar = findViewById(R.id.levels_progressBar);
        saveButton = findViewById(R.id.progress_gameData_button_save);
        loadButton = findViewById(R.id.progress_gameData_button_load);
        activityRef = new WeakReference<>(this);
        // Adds the Drive app-folder scope to the games defaults; onResume checks this same scope
        // array to decide whether the last account can be used directly.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER).build();

        FirebaseRemoteConfig remote = FirebaseRemoteConfig.getInstance();
        // featureDisabled is the negation of the remote flag, so a remote value of true shows the
        // backup buttons and false hides them, unless the debug flag is on.
        featureDisabled = !remote.getBoolean(RemoteKeys.FEATURE_DISABLED_KEY);

        // Listeners are bound before updateSignInUi(false), which leaves the buttons in the
        // signed-out state until onResume checks the account.
        bindButtons();
        updateSignInUi(false);

        // With the feature off, the four account buttons stay in the layout but become invisible;
        // the back and reset buttons remain.
        if (featureDisabled && !DebugFlags.enabled) {
            findViewById(R.id.progress_gameData_button_save).setVisibility(View.INVISIBLE);
            findViewById(R.id.progress_gameData_button_load).setVisibility(View.INVISIBLE);
            findViewById(R.id.progress_gameData_button_sign_in).setVisibility(View.INVISIBLE);
            findViewById(R.id.progress_gameData_button_sign_out).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once cleared, get calls from pending callbacks return null.
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        signInClient = null;
        account = null;
        loadingLayout = null;
        progressBar = null;
        signInOptions = null;
        loadButton = null;
        saveButton = null;
        try {
            // Unbinds drawables starting at the view with id activity_settings; a failure is only
            // logged, so teardown goes on.
            View levelsView = findViewById(R.id.activity_settings);
            ViewUtils.unbindDrawables(levelsView);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("onDestroy: ", "error unbinding levels drawables");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleSignInAccount signedInAccount =
                GoogleSignIn.getLastSignedInAccount(this);
        // The cached account is reused only when it already grants every scope in signInOptions;
        // otherwise a silent sign-in is tried without any UI.
        if (GoogleSignIn.hasPermissions(signedInAccount, signInOptions.getScopeArray())) {
            updateSignInUi(true);
            account = signedInAccount;
            // handleSignedIn stores the same account and repeats the UI update.
            handleSignedIn(account);
        } else {
            updateSignInUi(false);
            signInClient = GoogleSignIn.getClient(this, signInOptions);
            silentSignIn(this, signInClient);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public Task<byte[]> loadSnapshotBytes(ProgressActivity activity, final String __name) {
        // Reuses the cached client when there is one; otherwise builds one for the last signed-in
        // account.
        if (snapshotsClient == null) {
            snapshotsClient = Games.getSnapshotsClient(activity,
                    GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext()));
        }
        boolean createIfNotFound = true;
        // With createIfNotFound true, a missing name yields a new snapshot instead of a failure.
        return snapshotsClient.open(__name, createIfNotFound, 3)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        reportError(e, activityRef.get());
                        Log.e("FirebaseRemoteConfig", "Error while opening Snapshot.", e);
                    }
                }).continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                    @Override
                    public byte[] then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws IOException {
                        try {
                            // If the open task failed, getResult throws and the continuation task
                            // fails too, which reaches the failure listener in loadGameData.
                            Snapshot snapshot = task.getResult().getData();
                            return snapshot.getSnapshotContents().readFully();
                        } catch (IOException e) {
                            Log.e("FirebaseRemoteConfig", "Error while reading Snapshot.", e);
                            e.printStackTrace();
                            // Thrown on, so the returned task fails instead of giving null data.
                            throw e;
                        }
                    }
                });
    }

    /**
     * Reads the snapshot __name, then replaces the stored records with its JSON contents. The
     * failure listener clears the overlay on failure, the completion listener on success.
     */
    public void loadGameData(final String __name) {
        setLoading(true);

        // The worker thread only starts the asynchronous open; the listeners below run on the main
        // thread.
        new Thread() {
            public void run() {
                final ProgressActivity activity = ProgressActivity.this;
                loadSnapshotBytes(activity, __name)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                ProgressActivity activity = activityRef.get();
                                activity.setLoading(false);
                                reportError(e, activity);
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                            @Override
                            public void onSuccess(byte[] data) {
                                Activity activity = activityRef.get();
                                String json = new String(data);
                                // A TypeToken is needed because a plain ArrayList class cannot
                                // carry the element type, and without it Gson would not build
                                // SaveRecord objects.
                                Type t = new TypeToken<ArrayList<SaveRecord>>() {
                                }.getType();
                                Gson gson = new Gson();
                                // A snapshot written by saveGameData that holds a two-element
                                // array yields a list of two SaveRecord objects, which then
                                // replace the stored records.
                                ArrayList<SaveRecord> records = gson.fromJson(json, t);
                                AppSettings.getInstance(activity.getApplicationContext()).restoreRecords(records, getApplicationContext());
                                // Marking the change makes the next back press report it to the
                                // caller.
                                markGameDataChanged();
                            }
                        }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(@NonNull Task<byte[]> task) {
                        // A failure was already handled by the failure listener, which also hid
                        // the overlay.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        ProgressActivity current = activityRef.get();
                        // runOnUiThread keeps the view update on the main thread, whichever thread
                        // delivers the completion callback.
                        current.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressActivity activity = activityRef.get();
                                activity.setLoading(false);
                                ViewUtils.showToast(activity.getApplicationContext(), R.string.progress_toast_loaded_game);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    public void handleSignedIn(GoogleSignInAccount acct) {
        // A reference comparison only; the same object is never assigned again.
        if (account != acct) {
            account = acct;
        }

        updateSignInUi(true);
    }

    public void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult(ApiException.class) rethrows a failed task's ApiException so the catch
            // below handles it; other exception types are not caught here.
            GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
            handleSignedIn(acct);
        } catch (ApiException e) {
            String reason = e.getMessage();
            // Falls back to the generic error text when the exception has no message.
            if (reason == null || reason.isEmpty()) {
                reason = getString(R.string.error_generic);
            }
            e.printStackTrace();
            // clearSignIn runs before the dialog, so the UI already shows signed-out while the
            // message is visible.
            clearSignIn();
            int statusCode = e.getStatusCode();
            new AlertDialog.Builder(this)
                    .setMessage(reason)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
    }

    public void clearSignIn() {
        // Dropping the client makes the next save or load build one for whichever account is
        // signed in by then.
        snapshotsClient = null;
        updateSignInUi(false);
    }

    public void markGameDataChanged() {
        this.gameDataChanged = true;
    }

    public void confirmReset() {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog puts Cancel on the positive button and Reset on the negative one, so
                // only the negative button resets.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    ProgressActivity activity = activityRef.get();
                    // After AppSettings.resetAll, onBackPressed finishes the activity and, because
                    // gameDataChanged is now set, reports the change to the caller.
                    activity.markGameDataChanged();
                    AppSettings.getInstance(activity.getApplicationContext())
                            .resetAll(activity.getApplicationContext());
                    activity.onBackPressed();
                }
            }
        };
        ProgressActivity activity = activityRef.get();
        // If building or showing the dialog throws, the exception is logged and no dialog appears.
        try {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity, R.style.DialogTheme);
            builder
                    .setMessage(R.string.settings_reset_message)
                    .setTitle(R.string.settings_reset_title)
                    .setPositiveButton(R.string.button_cancel, onClick)
                    .setNegativeButton(R.string.settings_button_reset, onClick)
                    .create().show();
        } catch (Exception e) {
            ErrorLogger.logError(e);
            Log.e("onClick: ", "error reseting");
        }
    }

    /**
     * Wires all six buttons; save and load start the interactive sign-in when their button is not
     * activated, and otherwise save to the default snapshot or open the picker.
     */
    @SuppressWarnings({"ConstantConditions"})
    public void bindButtons() {
        AppCompatButton button = findViewById(R.id.progress_gameData_button_back);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (saveButton == null)
            saveButton = findViewById(R.id.progress_gameData_button_save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("FirebaseRemoteConfig", "onClick: HERE!!!");
                // An inactive button means updateSignInUi last set the signed-out state, so a tap
                // goes straight to the sign-in screen after a hint toast.
                if (!saveButton.isActivated()) {
                    ViewUtils.showToast(getApplicationContext(), R.string.common_signin_button_text_long);
                    activityRef.get().startSignIn();
                } else {
                    // isSignedIn reads the flag that is set together with the activation state,
                    // falling back to the confirmation dialog when it is false.
                    if (isSignedIn()) {
                        saveToDefaultSnapshot();
                    } else {
                        showSignInDialog();
                    }
                }
            }
        });

        if (loadButton == null)
            loadButton = findViewById(R.id.progress_gameData_button_load);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loadButton.isActivated()) {
                    ViewUtils.showToast(getApplicationContext(), R.string.common_signin_button_text_long);
                    activityRef.get().startSignIn();
                } else {
                    if (isSignedIn()) {
                        // The chosen snapshot is loaded later, in onActivityResult.
                        openSavedGames();
                    } else {
                        showSignInDialog();
                    }
                }
            }
        });

        button = findViewById(R.id.progress_gameData_button_reset);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is cleared until the reset button in the confirmation dialog is pressed.
                activityRef.get().confirmReset();
            }
        });

        button = findViewById(R.id.progress_gameData_button_sign_in);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().startSignIn();
            }
        });

        button = findViewById(R.id.progress_gameData_button_sign_out);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons switch to the signed-out state at once, even before the sign-out
                // task completes.
                activityRef.get().signOut();
            }
        });
    }
}
