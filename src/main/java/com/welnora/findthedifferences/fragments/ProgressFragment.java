/*
 * Lets the player back up and restore level progress through Google Play Games saved-game
 * snapshots, sign in and out, and reset local stats, all inside a dialog. Clicks wired in
 * bindButtons go to handlers that start interactive sign-in (request 9001), open the saved-games
 * picker (request 9002), or call saveGame; onActivityResult then turns the picker's answer into a
 * load or a save. Saving turns the GameSettings level list into JSON bytes and commits them to a
 * snapshot, and loading reads snapshot bytes back, parses them into a LevelGroup list and stores
 * it. Sign-in state lives in signedIn, account and snapshotsClient, which onResume,
 * updateSignInButtons and clearSnapshotClient keep in step. setLoading shows the loading views
 * around each cloud operation and hides them again.
 */
package com.welnora.findthedifferences.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welnora.findthedifferences.GameSettings;
import com.welnora.findthedifferences.R;
import com.welnora.findthedifferences.data.LevelGroup;

import app.util.AdConfigKeys;
import app.util.AppUtils;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import debug.DebugFlags;
import exceptions.LevelException;
import logging.ErrorLogger;

/**
 * A DialogFragment whose handlers reach the live instance through fragmentRef, so they rely on the
 * fragment being between onCreate and onDestroy.
 */
public class ProgressFragment extends DialogFragment {

    /**
     * Set to true by markDataChanged after a reset or after a loaded snapshot replaces local
     * progress; nothing in this class sets it back to false.
     */
    private boolean dataChanged = false;

    /**
     * tempSnapshotName is static, so all instances share it; openDefaultSnapshot and the 9002
     * branch of onActivityResult overwrite it before passing it to saveGame or loadGame.
     */
    public static String
        tempSnapshotName = "snapshotTemp",
        defaultSnapshotName = "SnapshotDef";

    /**
     * Created in onCreate and cleared and nulled in onDestroy; click, dialog and async handlers
     * dereference it, so calling them outside that span would fail.
     */
    WeakReference<ProgressFragment> fragmentRef;
    View rootView;
    FrameLayout loadingLayout;
    ProgressBar progressBar;
    GoogleSignInClient signInClient; // Sign in google play services
    /**
     * Built in onCreate; onResume checks the last account against its scope array, so a cached
     * account without the app-folder scope counts as signed out.
     */
    GoogleSignInOptions signInOptions;
    /**
     * Set by onSignedIn, onResume and a successful 9001 result; showSavedGamesList builds its
     * snapshots client from it.
     */
    GoogleSignInAccount account;

    /**
     * Built lazily by fetchSnapshotBytes and saveGame when null, replaced by showSavedGamesList,
     * and nulled by clearSnapshotClient, so the next cloud call builds one for the current
     * account.
     */
    private SnapshotsClient snapshotsClient = null;
    private GoogleApiClient apiClient = null;

    /**
     * The activated state, not the enabled state, carries sign-in: updateSignInButtons toggles it
     * and onSaveClick and onLoadClick read it to decide whether to start sign-in first.
     */
    AppCompatButton saveButton, loadButton;

    public ProgressFragment() {
        // Required empty public constructor
    }

    /**
     * Continuation of the open task in fetchSnapshotBytes: takes the snapshot out of the
     * DataOrConflict result and returns its whole contents; if the open task failed, getResult
     * throws and the returned task fails too.
     */
    private static byte[] readSnapshotBytes(Task task) throws IOException {
        // When the snapshot contents cannot be read, the error is logged and thrown, so the
        // returned task fails.
        byte[] toReturn = null;
        Snapshot snapshot = (Snapshot) ((SnapshotsClient.DataOrConflict) task.getResult()).getData();
        try {
            toReturn = snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            Log.e("FirebaseRemoteConfig", "Error while reading Snapshot.", e);
            e.printStackTrace();
            throw e;
        }
        return toReturn;
    }

    /**
     * Creates the fragment with an empty argument Bundle, so getArguments() is non-null from the
     * start.
     */
    public static ProgressFragment newInstance() {
        ProgressFragment fragment = new ProgressFragment();
        fragment.setArguments(new Bundle());
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before the view exists, because every button and dialog handler goes
        // through this reference.
        fragmentRef = new WeakReference<>(this);
        // Games sign-in plus the Drive app-folder scope, which the saved-games snapshot API
        // requires for reading and writing snapshots.
        signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER)
                .build();
    }

    /**
     * Returns the flag cached by updateSignInButtons rather than asking the sign-in service, so it
     * is only as fresh as the last call to that method.
     */
    private boolean isSignedIn() {
        return signedIn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local shadows the field; the field is assigned from it below so later callbacks
        // such as onResume and clearSnapshotClient can reach the views.
        View rootView = inflater.inflate(R.layout.activity_progress, container, false);

        Activity activity = requireActivity();

        // initializing field variables
        this.rootView = rootView;
        loadingLayout = rootView.findViewById(R.id.levels_loading);
        progressBar = rootView.findViewById(R.id.levels_progressBar);
        saveButton = rootView.findViewById(R.id.progress_gameData_button_save);
        loadButton = rootView.findViewById(R.id.progress_gameData_button_load);
        // Must be set before updateSignInButtons two lines down, because that method returns early
        // when game data is disabled and debug is off.
        gamesDisabled = !com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.gameData);
        // Runs after the save and load fields are found, so bindButtons reuses them instead of
        // looking them up again.
        bindButtons(rootView);
        // Starts in the signed-out look; onResume switches to signed in if the cached account
        // already has the needed scopes.
        updateSignInButtons(activity, rootView, false);
        // When remote config disables game data and the debug flag is off, the four cloud buttons
        // are hidden; INVISIBLE keeps their layout space, and back and reset stay usable.
        if(gamesDisabled && !DebugFlags.enabled){
            rootView.findViewById(R.id.progress_gameData_button_save).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.progress_gameData_button_load).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.progress_gameData_button_sign_in).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.progress_gameData_button_sign_out).setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    private void onBackClick(View btn) {
        goBack();
    }

    // attempts to save current game data to the cloud
    private void onSaveClick(View btn) {
        Log.d("FirebaseRemoteConfig", "onClick: HERE!!!");

        // An inactive button shows the sign-in toast and launches interactive sign-in; an active
        // one saves to the default snapshot when signedIn agrees, or asks through showSignInDialog
        // when it does not.
        if (!saveButton.isActivated()) {
            AppUtils.showToast(requireContext().getApplicationContext(), R.string.common_signin_button_text_long);
            fragmentRef.get().startSignIn();
        } else {
            if (isSignedIn()) {
                openDefaultSnapshot();
            } else {
                showSignInDialog();
            }
        }
    }
    /**
     * Points the shared name at defaultSnapshotName and saves with creation allowed, so the save
     * button writes to that one snapshot and creates it on first use.
     */
    private void openDefaultSnapshot(){
        tempSnapshotName = defaultSnapshotName;
        saveGame(tempSnapshotName, true);
    }

    // shows the saved games list to pick game data to load from the cloud.
    private void onLoadClick(View btn) {
        // Same gate as onSaveClick, but the signed-in path opens the saved-games picker, whose
        // answer returns through onActivityResult under request code 9002.
        if (!loadButton.isActivated()) {
            AppUtils.showToast(requireContext().getApplicationContext(), R.string.common_signin_button_text_long);
            fragmentRef.get().startSignIn();
        } else {
            if (isSignedIn()) {
                showSavedGamesList();
            } else {
                showSignInDialog();
            }
        }
    }

    /**
     * Only opens a confirmation dialog; the reset itself runs in onResetDialogClick.
     */
    private void onResetClick(View btn) {
        fragmentRef.get().showResetDialog();
    }

    private void onSignInClick(View btn) {
        fragmentRef.get().startSignIn();
    }

    private void onSignOutClick(View btn) {
        fragmentRef.get().signOut();
    }

    /**
     * Completion callback of startSilentSignIn: success is passed to handleSilentSignIn, failure
     * drops the snapshots client and shows the signed-out buttons.
     */
    private void onSilentSignInResult (ProgressFragment fragment, Task task) {
        if (task.isSuccessful()) handleSilentSignIn(task);
        else fragment.clearSnapshotClient();
    }

    /**
     * Sign-out completion listener whose outcome is not used, since signOut updates the buttons
     * right away.
     */
    private static void ignoreResult (Task task) {}
    private static void startSnapshotPicker (Fragment fragment, Task task) {
        // Started from the fragment, so the 9002 result comes back to its onActivityResult.
        if (task.isSuccessful()) {
            fragment.startActivityForResult((Intent) task.getResult(), 9002);
        } else {
            showError(task.getException(), fragment.requireActivity());
        }
    }

    /**
     * Failure listener of the open task in fetchSnapshotBytes: shows the generic error toast and
     * logs the exception.
     */
    private void reportSnapshotError(Exception e) {
        showError(e, fragmentRef.get().getContext());
        Log.e("FirebaseRemoteConfig", "Error while opening Snapshot.", e);
    }

    /**
     * The one method that writes signedIn and flips the save, load, sign-in and sign-out buttons;
     * when game data is disabled and debug is off it returns at once, leaving signedIn unchanged.
     */
    private void updateSignInButtons(Activity activity, View rootView, boolean isSignedIn){
        if(gamesDisabled && !DebugFlags.enabled) return;
        if(isSignedIn){
            signedIn = true;
            // Save and load are found again when null, because onDestroy nulls both fields.
            if (loadButton == null) loadButton = rootView.findViewById(R.id.progress_gameData_button_load);
            if (saveButton == null) saveButton = rootView.findViewById(R.id.progress_gameData_button_save);
            loadButton.setActivated(true);
            loadButton.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(activity.getResources(), R.color.button_color_text_grey, null));
            saveButton.setActivated(true);
            saveButton.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(activity.getResources(), R.color.button_color_text_grey, null));
            rootView.findViewById(R.id.progress_gameData_button_sign_in).setVisibility(View.GONE);
            rootView.findViewById(R.id.progress_gameData_button_sign_out).setVisibility(View.VISIBLE);
        } else{
            signedIn = false;
            if (loadButton == null) loadButton = rootView.findViewById(R.id.progress_gameData_button_load);
            if (saveButton == null) saveButton = rootView.findViewById(R.id.progress_gameData_button_save);
            loadButton.setActivated(false);
            loadButton.setTextColor(activity.getResources().getColor(R.color.disabled_text_color));
            saveButton.setActivated(false);
            saveButton.setTextColor(activity.getResources().getColor(R.color.disabled_text_color));
            rootView.findViewById(R.id.progress_gameData_button_sign_in).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.progress_gameData_button_sign_out).setVisibility(View.GONE);
        }
    }

    /**
     * signedIn is written only by updateSignInButtons and read through isSignedIn; gamesDisabled
     * is set once per view in onCreateView from remote config.
     */
    boolean
        signedIn = false,    // whether the user is logged in to google play services
        gamesDisabled = false;

    /**
     * Only the positive sign-in button acts; cancel just closes the dialog.
     */
    private void onSignInDialogClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            fragmentRef.get().startSignIn();
        }
    }

    /**
     * showResetDialog gives the reset label to the negative button and cancel to the positive one,
     * so negative triggers the reset: mark data changed, reset stats through GameSettings, then
     * dismiss this dialog.
     */
    private void onResetDialogClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            ProgressFragment self = fragmentRef.get();
            self.markDataChanged();
            GameSettings.getInstance(self.requireContext().getApplicationContext()).resetStats(self.requireContext().getApplicationContext());
            self.goBack();
        }
    }

    /**
     * Builds a client from the last signed-in account if none exists, opens the named snapshot
     * with creation allowed and conflict policy 3, and maps the result to its bytes through
     * readSnapshotBytes; an open failure is reported by reportSnapshotError and also fails the
     * returned task, so callers see it.
     */
    public Task<byte[]> fetchSnapshotBytes(ProgressFragment fragment, String snapshotName) {
        if (snapshotsClient == null) {
            snapshotsClient = Games.getSnapshotsClient(fragment.requireContext(), com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(fragment.requireContext().getApplicationContext()));
        }

        return snapshotsClient
                .open(snapshotName, true, 3)
                .addOnFailureListener(e -> reportSnapshotError(e))
                .continueWith(dataOrConflictTask -> readSnapshotBytes(dataOrConflictTask));
    }

    /**
     * Replaces any existing client with one for the account field, then opens the picker titled
     * SAVED GAMES with adding off and deleting on.
     */
    private void showSavedGamesList() {
        snapshotsClient = Games.getSnapshotsClient(requireContext(), account);
        showSavedGames(this, account, snapshotsClient, "SAVED GAMES", false, true);
    }

    // Handle signing out of user account
    private void signOut(){
        // Signs out through a client built from DEFAULT_GAMES_SIGN_IN rather than signInOptions;
        // the activity-scoped listener is dropped when the activity stops.
        com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(requireContext(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut()
                .addOnCompleteListener(requireActivity(), ProgressFragment::ignoreResult);

        // Drops the client and switches to the signed-out buttons right away, without waiting for
        // the sign-out task.
        clearSnapshotClient();
    }

    /**
     * Saves the current level list to a cloud snapshot.
     *
     * @description converts the LevelGroup list into JSON bytes, then writes
     * those bytes into the opened snapshot
     */
    private void saveGame(String snapshotName, boolean createIfNotFound) {
        // The loading view stays shown until onSaveSuccess, a failed open or the LevelException
        // path hides it.
        setLoading(true);

        // check if the snapshotsClient has been initialized, if not, do it.
        if (snapshotsClient == null) {
            // With no client yet, one is built from the last signed-in account; a
            // NullPointerException while building it is reported as the generic error toast.
            try {
                GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(requireContext().getApplicationContext());
                snapshotsClient = Games.getSnapshotsClient(requireContext(), account);

            } catch (NullPointerException e) {
                showError(e, requireContext().getApplicationContext());
            }
        }

        // Reading the level list and encoding JSON happen off the UI thread; the Task listeners
        // registered below are called on the main thread, which is why they may touch views.
        new Thread() {
            @Override
            public void run() {
                // Taken once when the thread starts and used both by the catch block and by the
                // save callbacks.
                ProgressFragment self = fragmentRef.get();
                try {
                    ArrayList<LevelGroup> levels = GameSettings.getInstance(requireContext().getApplicationContext()).getLevelList(requireContext().getApplicationContext());

                    // convert LevelGroup list to byte[]
                    Gson gson = new Gson();
                    String toSave = gson.toJson(levels);
                    // getBytes uses the platform default charset, UTF-8 on Android, which matches
                    // the new String(data) decode in loadGame.
                    byte[] data = toSave.getBytes();

                    // create new snapshot if needed, and open if found
                    Task task =
                            snapshotsClient.open(snapshotName, createIfNotFound, 3);

                    // on failure handling
                    task.addOnFailureListener(e -> reportError(e)
                    );
                    // on success handling
                    task.addOnCompleteListener(t -> saveSnapshot(task, data, self, t)
                    );
                } catch (LevelException ex) {
                    // A LevelException from reading the level list ends the save before any
                    // snapshot is opened.
                    ErrorLogger.log(ex);
                    // The loading views may only be touched on the UI thread.
                    self.requireActivity().runOnUiThread(() -> {
                        self.setLoading(false);
                        showError(ex, self.requireContext().getApplicationContext());
                    });
                }
            }

            // task and task2 are the same finished open task; on success it writes the JSON bytes
            // into the snapshot, stamps the current time as its description and commits through a
            // client built from the last signed-in account.
            private void saveSnapshot(Task task, byte[] data, ProgressFragment fragment, Task task2) {
                // A failed open was already reported by reportError; there is no snapshot to save.
                if (!task.isSuccessful()) {
                    fragment.setLoading(false);
                    return;
                }
                // get the opened snapshot
                Snapshot snapshot = (Snapshot) ((SnapshotsClient.DataOrConflict) task.getResult()).getData();
                // Calendar's time toString is stored as the snapshot's metadata description.
                String date = Calendar.getInstance().getTime().toString();

                // Set the data payload for the snapshot
                snapshot.getSnapshotContents().writeBytes(data);

                // Create the change operation
                com.google.android.gms.games.snapshot.SnapshotMetadataChange metadataChange = new com.google.android.gms.games.snapshot.SnapshotMetadataChange.Builder().setDescription(date).build();

                // commit the snapshot with its metadata
                SnapshotsClient snapshotsClient = Games.getSnapshotsClient(fragment.requireContext(), com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(requireContext().getApplicationContext()));
                // commitAndClose both writes the change and releases the open snapshot; its
                // outcome goes to onSaveSuccess.
                snapshotsClient.commitAndClose(snapshot, metadataChange)
                        .addOnCompleteListener(task3 -> onSaveSuccess(fragment, task3));
            }

            // Hides the loading views for both outcomes first, then shows either the saved toast
            // or the generic error.
            private void onSaveSuccess(ProgressFragment fragment, Task task3) {
                fragment.setLoading(false);
                if (task3.isSuccessful())
                    AppUtils.showToast(requireContext().getApplicationContext(), R.string.progress_toast_saved_game);
                else
                    showError(task3.getException(), fragment.requireContext());
            }

            // reports a failure to open the snapshot
            private void reportError(Exception e) {
                // Only shows and logs the error; saveSnapshot sees the same failed task and hides
                // the loading views.
                showError(e, fragmentRef.get().requireContext());

                Log.e("FirebaseRemoteConfig", "Error while opening Snapshot.", e);
            }
        }.start();
    }

    /**
     * Shows the loading views, then on a background thread starts fetchSnapshotBytes; failure goes
     * to onLoadError, the bytes go to applyLoadedData, and completion goes to onLoadComplete for
     * the success toast.
     */
    public void loadGame(String snapshotName) {
        setLoading(true);

        new Thread() {
            // Posts the finish handler to the UI thread, since the toast and the loading views
            // must be touched there. A failed load was already handled by onLoadError.
            private void onLoadComplete(Task task) {
                // Failure was already handled by onLoadError, which hid the loading views, so only
                // success continues.
                if (!task.isSuccessful()) return;
                fragmentRef.get().requireActivity().runOnUiThread(() -> onLoadFinished());
            }

            // The TypeToken keeps the generic element type, so Gson builds LevelGroup objects
            // rather than plain maps; the parsed list replaces the stored one through
            // GameSettings, then the data is marked changed.
            private void applyLoadedData(byte[] data) {
                ProgressFragment self = fragmentRef.get();

                // build string from bytes, build Type and map to ArrayList<LevelGroup>
                String jsonString = new String(data);
                Gson gsonBuilder = new Gson();
                java.lang.reflect.Type listType = new TypeToken<ArrayList<LevelGroup>>() {
                }.getType();

                ArrayList<LevelGroup> loadedList = gsonBuilder.fromJson(jsonString, listType);

                // parse and save
                GameSettings.getInstance(self.requireActivity().getApplicationContext()).saveLevelList(loadedList, requireContext().getApplicationContext());
                markDataChanged();
            }

            // Hides the loading views and shows the loaded toast; reached only through
            // onLoadComplete after a successful fetch.
            private void onLoadFinished() {
                ProgressFragment self = fragmentRef.get();
                self.setLoading(false);
                AppUtils.showToast(self.getContext().getApplicationContext(), R.string.progress_toast_loaded_game);
            }

            // Load failure path: hides the loading views and shows the generic error toast.
            private void onLoadError(Exception e) {
                ProgressFragment self = fragmentRef.get();
                self.setLoading(false);
                showError(e, self.requireContext());
            }

            @Override
            public void run() {
                // run only starts the asynchronous fetch and registers listeners; the actual work
                // happens in the Task callbacks.
                fetchSnapshotBytes(ProgressFragment.this, snapshotName)
                        .addOnFailureListener(e -> onLoadError(e))
                        .addOnSuccessListener(data -> applyLoadedData(data))
                        .addOnCompleteListener(task -> onLoadComplete(task));
            }
        }.start();
    }

    /**
     * Stores the account and shows the signed-in buttons only while the fragment is attached,
     * since updateSignInButtons needs the activity and rootView.
     */
    public void onSignedIn (GoogleSignInAccount acct) {
        // games log in listener
        if(account != acct)
            account = acct;

        if(!isDetached() && isAdded())
            updateSignInButtons(requireActivity(), rootView, true);
    }


    /**
     * getResult with ApiException.class rethrows a failed silent sign-in as ApiException; the
     * catch then drops the client and shows the exception message, or the generic error when it is
     * null or empty, in an OK-only dialog.
     */
    public void handleSilentSignIn(Task<GoogleSignInAccount> task) {
        try {
            onSignedIn(task.getResult(com.google.android.gms.common.api.ApiException.class));
        } catch (com.google.android.gms.common.api.ApiException apiException) {

            String message = apiException.getMessage();
            if (message == null || message.isEmpty())
                message = getString(R.string.error_generic);

            apiException.printStackTrace();
            clearSnapshotClient();
            apiException.getStatusCode();

            new androidx.appcompat.app.AlertDialog.Builder(requireContext()).setMessage(message)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();

        }
    }

    /**
     * Nulls the client so the next save or load builds a new one; requireActivity throws
     * IllegalStateException when the fragment is detached, which is logged instead of thrown,
     * since this also runs from async callbacks.
     */
    public void clearSnapshotClient() {
        snapshotsClient = null;
        try {
            updateSignInButtons(requireActivity(), rootView, false);
        }catch (IllegalStateException e){
            ErrorLogger.log(e);
        }
    }

    public void markDataChanged() {
        dataChanged = true;
    }

    /**
     * Each resume checks the last signed-in account against signInOptions' scopes: with them, the
     * signed-in state and account are applied; without them, the signed-out buttons are shown and
     * a silent sign-in is tried, whose result returns to onSilentSignInResult.
     */
    @Override
    public void onResume() {
        super.onResume();
        GoogleSignInAccount acct = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(requireContext());
        if (com.google.android.gms.auth.api.signin.GoogleSignIn.hasPermissions(acct, signInOptions.getScopeArray())) {
            updateSignInButtons(requireActivity(), rootView, true);
            account = acct;
            this.onSignedIn(acct);
        }
        else {
            updateSignInButtons(requireActivity(), rootView, false);
            signInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(requireContext(), signInOptions);
            startSilentSignIn(this, signInClient);
        }
    }

    /**
     * Clears the weak self reference and nulls views and sign-in objects; after this the handlers
     * that go through fragmentRef can no longer run, and a failure while unbinding drawables is
     * only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // prevent memory leaks
        if(fragmentRef != null) {
            fragmentRef.clear();
            fragmentRef = null;
        }
        signInClient = null;
        account = null;

        loadingLayout = null;
        progressBar = null;
        signInOptions = null;

        loadButton = null;
        saveButton = null;
        try{
            AppUtils.unbindDrawables(rootView
                    .findViewById(R.id.activity_settings));
        }catch(Exception e){
            e.printStackTrace();
            Log.e("onDestroy: ","error unbinding levels drawables");
        }

    }


    /**
     * Both buttons share one listener; the positive button is labelled cancel and the negative one
     * reset, and onResetDialogClick acts only on negative; a failure while building the dialog is
     * logged.
     */
    public void showResetDialog() {
        ProgressFragment self = this;
        DialogInterface.OnClickListener listener = (dialog, whichButton) -> self.onResetDialogClick(dialog, whichButton);
        ProgressFragment ref = fragmentRef.get();
        try{
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(ref.requireContext(),
                    R.style.DialogTheme);
            alert.setMessage(R.string.settings_reset_message);
            alert.setTitle(R.string.settings_reset_title);
            alert.setPositiveButton(R.string.button_cancel, listener);
            alert.setNegativeButton(R.string.settings_button_reset, listener);

            alert.create().show();
        }catch(Exception e){
            ErrorLogger.log(e);
            Log.e("onClick: ","error reseting");
        }
    }

    /**
     * The final argument 1 is the maximum number of snapshots the picker lists.
     */
    public static void showSavedGames(Fragment fragment, GoogleSignInAccount account, SnapshotsClient snapshotsClient, String title, boolean allowAddButton, boolean allowDelete) {
        // Passes the title with adding off and deleting on; the result task is routed to
        // startSnapshotPicker, which starts the returned intent under 9002.
        snapshotsClient
                .getSelectSnapshotIntent(title, allowAddButton, allowDelete, 1)
                .addOnCompleteListener(task -> startSnapshotPicker(fragment, task));
    }

    /**
     * Logs the exception and shows the same generic error text whatever it was; the toast uses the
     * application context rather than the given one.
     */
    public static void showError(Exception e, Context context) {
        ErrorLogger.log(e);
        AppUtils.showToastText(context.getApplicationContext(), context.getString(R.string.error_generic));
    }

    /**
     * Reuses the save and load fields when already found; back, reset, sign-in and sign-out are
     * only looked up here, and each listener forwards to its private handler.
     */
    public void bindButtons(View rootView) {
        ProgressFragment self = this;

        AppCompatButton
                backButton,
                resetButton,
                signInButton,
                signOutButton;

        backButton = rootView.findViewById(R.id.progress_gameData_button_back);
        backButton.setOnClickListener(btn -> self.onBackClick(btn));
        if (saveButton == null)
            saveButton = rootView.findViewById(R.id.progress_gameData_button_save);
        saveButton.setOnClickListener(btn -> self.onSaveClick(btn));
        if (loadButton == null)
            loadButton = rootView.findViewById(R.id.progress_gameData_button_load);
        loadButton.setOnClickListener(btn -> self.onLoadClick(btn));
        resetButton = rootView.findViewById(R.id.progress_gameData_button_reset);
        resetButton.setOnClickListener(btn -> self.onResetClick(btn));
        signInButton = rootView.findViewById(R.id.progress_gameData_button_sign_in);
        signInButton.setOnClickListener(btn -> self.onSignInClick(btn));
        signOutButton = rootView.findViewById(R.id.progress_gameData_button_sign_out);
        signOutButton.setOnClickListener(btn -> self.onSignOutClick(btn));
    }

    /**
     * Idempotent show or hide of both loading views, resetting progress to 0 on show and setting
     * 100 on hide; null checks let it run after onDestroy has nulled the views.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            if (progressBar != null) {
                if (!(progressBar.getVisibility() == View.VISIBLE))
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
            if (loadingLayout != null) {
                if (!(loadingLayout.getVisibility() == View.VISIBLE))
                    loadingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (progressBar != null) {
                if (!(progressBar.getVisibility() == View.INVISIBLE))
                    progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(100);
            }
            if (loadingLayout != null) {
                if (!(loadingLayout.getVisibility() == View.INVISIBLE))
                    loadingLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Cancel is the negative button and sign in the positive one; only positive starts sign-in.
     */
    public void showSignInDialog() {
        ProgressFragment self = this;
        DialogInterface.OnClickListener listener = (dialog, whichButton) -> self.onSignInDialogClick(dialog, whichButton);
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setMessage(R.string.progress_signin_message)
                .setNegativeButton(R.string.button_cancel, listener)
                .setPositiveButton(R.string.progress_button_sign_in, listener)
                .show();
    }

    /**
     * Tries sign-in without UI using the cached credentials; the result goes to
     * onSilentSignInResult with the given fragment.
     */
    public void startSilentSignIn(ProgressFragment fragment, GoogleSignInClient signInClient) {
        signInClient.silentSignIn()
                .addOnCompleteListener(task -> onSilentSignInResult(fragment, task));
    }

    /**
     * Dismisses this dialog fragment, which returns to whatever screen opened it.
     */
    public void goBack() {
        // transitioning to the previous fragment
        dismiss();
    }

    /**
     * Rebuilds the client from signInOptions so the request includes the app-folder scope, and
     * starts the sign-in activity from the fragment so request 9001 comes back to
     * onActivityResult.
     */
    public void startSignIn() {
        signInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(requireContext(), signInOptions);
        startActivityForResult(signInClient.getSignInIntent(), 9001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // handles the results of the sign-in and saved games intents

        super.onActivityResult(requestCode, resultCode, intent);
        // 9001 is the request code passed in startSignIn, and 9002 is the one startSnapshotPicker
        // uses for the saved-games screen.
        if (requestCode == 9001) {
            com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            // Success only stores the account; the buttons switch to signed in when onResume runs
            // after the result is delivered.
            if (result.isSuccess()) {
                account = result.getSignInAccount();
            } else {
                result.getStatus().getStatusMessage();
                String message = getString(R.string.error_generic);

                new androidx.appcompat.app.AlertDialog.Builder(requireContext()).setMessage(message)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            }
        }
        else if (requestCode == 9002) {
            // With no returned intent nothing happens; a picked snapshot's unique name is loaded,
            // while the new-snapshot extra saves to the default snapshot, creating it if needed.
            if (intent != null) {
                if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                    // Load a snapshot.
                    SnapshotMetadata snapshotMetadata = intent.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
                    tempSnapshotName = snapshotMetadata.getUniqueName();

                    loadGame(tempSnapshotName);
                } else if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                    tempSnapshotName = defaultSnapshotName;
                    saveGame(tempSnapshotName, true);
                }
            }
        }

    }

}
