/*
 * Drives the game-data dialog (ProgressFragment) with a signed-in Google account: saving to a
 * snapshot, resetting progress, loading it back through the library's snapshot picker and signing
 * out. It then checks the error paths and the remote switch that hides the cloud buttons.
 * forgetSettings runs before and after every test, so no stored progress or setting carries over.
 * The dialog is reached by clicking through the level list and settings. Saves and loads finish on
 * other threads, so their results are awaited as toasts.
 */
package com.welnora.findthedifferences;

import static com.welnora.findthedifferences.AppHost.settle;
import static com.welnora.findthedifferences.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.SelectSnapshotActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifferences.fragments.ProgressFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import app.adapters.LevelsAdapter;
import app.screens.LevelsFragment;
import app.screens.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class GameDataDialogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Also runs after each test, so a failing test leaves nothing behind for the next one.
     */
    @Before
    @After
    public void asNewlyInstalled() {
        AppHost.forgetSettings();
    }

    /**
     * The test's own setup, as the library's sign-in screen leaves it: an account stored as signed in
     * that was granted the scopes the dialog asks for (zaa is the library's factory of createDefault,
     * the only public one that takes granted scopes; zbn.zbe is what a finished sign-in calls, which
     * stores the account and also replaces the one the library keeps in memory from an earlier test).
     */
    private void signIn() {
        // Games sign-in options plus the Drive app-folder scope, which the account below is
        // granted.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER).build();
        GoogleSignInAccount account = GoogleSignInAccount.zaa(null, null, "player", null, null, null, null, 0L, "player",
                new HashSet<>(Arrays.asList(options.getScopeArray())));
        zbn.zbc(context).zbe(options, account);
    }

    private static View openGameData(BaseActivity activity) throws InterruptedException {
        // The real buttons are clicked, so the route a player takes is the one exercised.
        waitFor(activity, LevelsFragment.class).requireView().findViewById(R.id.levels_button_settings).performClick();
        waitFor(activity, SettingsFragment.class).requireView().findViewById(R.id.settings_button_gameData).performClick();
        // settle lets the dialog's fragment transaction commit before the lookup by tag.
        settle();
        return gameData(activity).requireView();
    }

    private static void waitForToast(int text) throws InterruptedException {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // Up to 40 settles, about 8 s, for a toast set from a worker's result.
        for (int i = 0; i < 40 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) settle();
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /** Whether the level list, shown anew with all its levels, shows the level as finished. */
    private static boolean listShowsFinished(BaseActivity activity, int level) throws InterruptedException {
        // Back leaves settings for a new level list, which loads its levels off the main thread;
        // hence the wait until slot 1 holds a level.
        activity.onBackPressed();
        View screen = waitFor(activity, LevelsFragment.class).requireView();
        RecyclerView list = screen.findViewById(R.id.levels_recycle_view);
        for (int i = 0; i < 40 && ((LevelsAdapter) list.getAdapter()).getLevelAt(1) == null; i++) settle();
        screen.findViewById(R.id.levels_text_selector_all).performClick();
        settle();
        LevelsAdapter levels = (LevelsAdapter) list.getAdapter();
        for (int slot = 0; slot < levels.getItemCount(); slot++) {
            // Only rows of view type 1 are read as levels.
            if (levels.getItemViewType(slot) == 1 && levels.getLevelAt(slot).getId() == level) {
                return levels.getLevelAt(slot).isFinished();
            }
        }
        throw new AssertionError("level " + level + " is listed");
    }

    @Test
    public void savesResetsAndLoadsTheProgressBack() throws InterruptedException {
        signIn();
        BaseActivity activity = AppHost.startAtLevels();
        // One won level gives the played count that the load is checked against below.
        AppHost.winLevel(activity, 0);
        // Back from the finish screen to the level list and its settings button.
        activity.findViewById(R.id.game_finish_button_back).performClick();
        View dialog = openGameData(activity);
        // The stored account makes the dialog show sign-out instead of sign-in.
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_gameData_button_sign_in).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progress_gameData_button_sign_out).getVisibility());

        dialog.findViewById(R.id.progress_gameData_button_save).performClick();
        waitForToast(R.string.progress_toast_saved_game);

        dialog.findViewById(R.id.progress_gameData_button_reset).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // The reset closes the dialog, so openGameData below builds a new one.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("progressDialogFragment"));
        assertEquals(0, GameSettings.getInstance(context).getStatistics(context).getLevelsPlayed());
        assertFalse(listShowsFinished(activity, 0));

        dialog = openGameData(activity);
        dialog.findViewById(R.id.progress_gameData_button_load).performClick();
        settle();
        // Load starts the library's snapshot picker for a result, and the test runs that picker
        // itself.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(SelectSnapshotActivity.class, pick).setup().get();
        ListView rows = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking row 0 sets the picker's result intent, which the next line reads.
        rows.performItemClick(null, 0, 0);
        // Delivers the picker's result to the activity as the system would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitForToast(R.string.progress_toast_loaded_game);
        // Back to one played level: the snapshot restored what the reset cleared.
        assertEquals(1, GameSettings.getInstance(context).getStatistics(context).getLevelsPlayed());
        dialog.findViewById(R.id.progress_gameData_button_sign_out).performClick();
        settle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progress_gameData_button_sign_in).getVisibility());
        // Signing out also clears the stored account.
        assertEquals(null, GoogleSignIn.getLastSignedInAccount(context));
        dialog.findViewById(R.id.progress_gameData_button_back).performClick();
        settle();
        assertTrue(listShowsFinished(activity, 0));
    }

    /** The stand-in keeps a snapshot as a file; a folder in its place can be opened but not read or written. */
    private void snapshotFolderInPlaceOf(String name) {
        // mkdirs returns false for a path that already exists, so leftovers from an earlier test
        // fail the assertion.
        assertTrue(new File(context.getFilesDir(), "snapshots/" + name).mkdirs());
    }

    private static ProgressFragment gameData(BaseActivity activity) {
        // The tag the activity shows the dialog under; the lookup returns null while the dialog
        // isn't shown.
        return (ProgressFragment) activity.getSupportFragmentManager().findFragmentByTag("progressDialogFragment");
    }

    @Test
    public void aFailedCommitShowsAnErrorAndNoSavedToast() throws InterruptedException {
        signIn();
        BaseActivity activity = AppHost.startAtLevels();
        View dialog = openGameData(activity);
        // Put in place after the dialog opens, so it is the save that meets it.
        snapshotFolderInPlaceOf(ProgressFragment.defaultSnapshotName);
        dialog.findViewById(R.id.progress_gameData_button_save).performClick();
        waitForToast(R.string.error_generic);
        // The loading view ends INVISIBLE after the error rather than staying on.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.levels_loading).getVisibility());
    }

    @Test
    public void aSnapshotThatFailsToOpenForSavingShowsAnErrorAndEndsTheLoading() throws InterruptedException {
        signIn();
        BaseActivity activity = AppHost.startAtLevels();
        View dialog = openGameData(activity);
        // saveGame is called by reflection with a snapshot name no save has made, and false for
        // its flag.
        ReflectionHelpers.callInstanceMethod(gameData(activity), "saveGame",
                ClassParameter.from(String.class, "missing"), ClassParameter.from(boolean.class, false));
        waitForToast(R.string.error_generic);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.levels_loading).getVisibility());
    }

    @Test
    public void aSnapshotThatCannotBeReadShowsAnErrorAndLoadsNothing() throws InterruptedException {
        signIn();
        BaseActivity activity = AppHost.startAtLevels();
        View dialog = openGameData(activity);
        snapshotFolderInPlaceOf("picked");
        // loadGame is called directly with the folder's name, skipping the picker.
        gameData(activity).loadGame("picked");
        waitForToast(R.string.error_generic);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.levels_loading).getVisibility());
    }

    @Test
    public void theCloudButtonsHideWhenTheRemoteKeyGameDataIsOff() throws InterruptedException {
        BaseActivity activity = AppHost.startAtLevels();
        // The remote config's value map is changed in place by reflection, so the dialog reads
        // game_data as false.
        Map<String, String> remote = ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "values");
        remote.put("game_data", "false");
        try {
            View dialog = openGameData(activity);
            for (int button : new int[]{R.id.progress_gameData_button_save, R.id.progress_gameData_button_load,
                    R.id.progress_gameData_button_sign_in, R.id.progress_gameData_button_sign_out}) {
                assertEquals(View.INVISIBLE, dialog.findViewById(button).getVisibility());
            }
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.progress_gameData_button_reset).getVisibility());
        } finally {
            // Restored in finally, because the config instance outlives the test.
            remote.put("game_data", "true");
        }
    }
}
