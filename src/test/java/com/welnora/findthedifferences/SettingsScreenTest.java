/*
 * Drives the settings screen in a Robolectric-hosted app, reaching it as a player does from the
 * level list. Each test checks that a control both writes SharedPreferences and changes behaviour:
 * music playback, sound, vibration, double tap, colour mode, audio themes, the store link,
 * progress reset, the rank button and the hidden debug switch. AppHost starts the activity, waits
 * for fragments and settles the main looper. Private playback state is read through the
 * MusicService "player" field by reflection.
 */
package com.welnora.findthedifferences;

import static com.welnora.findthedifferences.AppHost.settle;
import static com.welnora.findthedifferences.AppHost.shown;
import static com.welnora.findthedifferences.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.welnora.findthedifferences.services.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.screens.LevelsFragment;
import app.screens.SettingsFragment;
import debug.DebugFlags;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Raw preferences, read alongside GameSettings, so each test can check both the stored key and
     * the value the game acts on.
     */
    private final SharedPreferences prefs = GameSettings.getPreferences(context);

    /**
     * Runs both before and after every test, so settings left by one test never reach the next,
     * whatever the run order.
     */
    @Before
    @After
    public void asNewlyInstalled() {
        AppHost.forgetSettings();
    }

    /** The level list's settings button, as a player reaches the settings. */
    private static View openSettings(BaseActivity activity) throws InterruptedException {
        shown(activity).requireView().findViewById(R.id.levels_button_settings).performClick();
        // waitFor returns once SettingsFragment is the shown fragment; requireView throws if that
        // fragment has no view.
        return waitFor(activity, SettingsFragment.class).requireView();
    }

    private static boolean playing(MusicService service) {
        // A null player counts as not playing, so music that was never started reads the same as
        // music that was stopped.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        return player != null && player.isPlaying();
    }

    private boolean vibratesOnATap() {
        VibrationHelper.vibrateShort(context);
        // The shadow vibrator is queried right after the short vibration. Idling the main looper
        // for a second then runs whatever that vibration scheduled before the next check.
        boolean vibrating = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return vibrating;
    }

    @Test
    public void eachToggleIsStoredAtOnceAndTakesEffect() throws InterruptedException {
        BaseActivity activity = AppHost.startAtLevels();
        MusicService music = activity.getMusicService();
        View screen = openSettings(activity);
        GameSettings settings = GameSettings.getInstance(context);
        // Two passes flip each toggle one way and then back, so both directions are checked
        // whatever the starting state is.
        for (int i = 0; i < 2; i++) {
            ToggleButton toggle = screen.findViewById(R.id.settings_toggleButton_music);
            toggle.performClick();
            // The default given to getBoolean is the opposite of the toggle, so this only passes
            // if the key was actually written.
            assertEquals(toggle.isChecked(), prefs.getBoolean("music_setting", !toggle.isChecked()));
            assertEquals(toggle.isChecked(), playing(music));

            toggle = screen.findViewById(R.id.settings_toggleButton_sound);
            toggle.performClick();
            assertEquals(toggle.isChecked(), prefs.getBoolean("sound_setting", !toggle.isChecked()));
            assertEquals(toggle.isChecked(), AudioController.getInstance().isSoundEnabled(context));

            toggle = screen.findViewById(R.id.settings_toggleButton_vibration);
            toggle.performClick();
            assertEquals(toggle.isChecked(), prefs.getBoolean("vibration_setting", !toggle.isChecked()));
            assertEquals(toggle.isChecked(), vibratesOnATap());

            toggle = screen.findViewById(R.id.settings_toggleButton_doubleTap);
            toggle.performClick();
            assertEquals(toggle.isChecked(), prefs.getBoolean("dbl_tap", !toggle.isChecked()));
            assertEquals(toggle.isChecked(), settings.getDoubleTapEnabled(context));

            toggle = screen.findViewById(R.id.settings_toggleButton_counters);
            toggle.performClick();
            assertEquals(toggle.isChecked(), prefs.getBoolean("cmode", !toggle.isChecked()));
            assertEquals(toggle.isChecked(), settings.getColorMode(context));
        }
    }

    @Test
    public void theThemePickerChangesTheSoundThemeAndTheMusicTrack() throws InterruptedException {
        BaseActivity activity = AppHost.startAtLevels();
        // Music is forced on first, so the theme change can be seen replacing a player that is
        // already playing.
        activity.setMusicEnabled(true);
        MusicService music = activity.getMusicService();
        MediaPlayer before = ReflectionHelpers.getField(music, "player");
        GameSettings settings = GameSettings.getInstance(context);

        openSettings(activity).findViewById(R.id.settings_button_audio_theme).performClick();
        settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        TextView sound = picker.findViewById(R.id.settings_theme_sound_selector_text);
        // From Classic, previous goes to Kids; two nexts then pass back through Classic to Relax,
        // which the settings and the stored key both record as 1.
        assertEquals("Classic", sound.getText().toString());
        picker.findViewById(R.id.settings_theme_sound_selector_previous).performClick();
        assertEquals("Kids", sound.getText().toString());
        picker.findViewById(R.id.settings_theme_sound_selector_next).performClick();
        picker.findViewById(R.id.settings_theme_sound_selector_next).performClick();
        assertEquals("Relax", sound.getText().toString());
        assertEquals(1, settings.getSoundTheme(context));
        assertEquals(1, prefs.getInt("soundthemepref", -1));

        picker.findViewById(R.id.settings_theme_music_selector_next).performClick();
        assertEquals(1, settings.getMusicTheme(context));
        // A music-theme change must create a new MediaPlayer rather than reuse the old one, and
        // leave the new one playing.
        assertNotSame(before, ReflectionHelpers.getField(music, "player"));
        assertTrue(playing(music));
    }

    @Test
    public void moreGamesOpensTheStoreAndBackLeadsToTheLevels() throws InterruptedException {
        BaseActivity activity = AppHost.startAtLevels();
        View screen = openSettings(activity);

        screen.findViewById(R.id.settings_button_moreGames).performClick();
        // Robolectric records the started intent instead of launching it, so its action and data
        // can be checked here.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("developer"));

        screen.findViewById(R.id.settings_button_back).performClick();
        waitFor(activity, LevelsFragment.class);
    }

    @Test
    public void theFeedbackDialogsYesResetsTheProgress() throws Exception {
        GameSettings settings = GameSettings.getInstance(context);
        // Progress is created first, one game counted and AppHost.played for level 0, so the reset
        // has something to clear.
        settings.incrementGamesPlayed(context);
        AppHost.played(0, true);
        BaseActivity activity = AppHost.startAtLevels();
        openSettings(activity).findViewById(R.id.settings_button_feedback).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, settings.getGamesPlayed(context));
        // The -1 default makes sure the key was written as 0 rather than removed.
        assertEquals(0, prefs.getInt("gamesPlayed", -1));
        assertFalse(settings.getLevels(context).get(0).isFinished());
    }

    @Test
    public void theRankButtonShowsOnlyAfterMoreGamesThanTheRemoteThreshold() throws InterruptedException {
        GameSettings settings = GameSettings.getInstance(context);
        // With ten games played the rank button stays hidden, and an eleventh shows it. The
        // threshold seen here is therefore ten, passed only by a greater count.
        for (int i = 0; i < 10; i++) settings.incrementGamesPlayed(context);
        BaseActivity activity = AppHost.startAtLevels();
        View rank = openSettings(activity).findViewById(R.id.settings_button_rank);
        assertEquals(View.GONE, rank.getVisibility());

        settings.incrementGamesPlayed(context);
        // The screen is left and reopened, so the new game count is read on a freshly built
        // settings view.
        activity.onBackPressed();
        waitFor(activity, LevelsFragment.class);
        rank = openSettings(activity).findViewById(R.id.settings_button_rank);
        assertEquals(View.VISIBLE, rank.getVisibility());
        rank.performClick();
        settle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.rank_message_ratingBar) != null);
    }

    @Test
    public void fiveTapsOnTheHiddenButtonTurnOnDebugMode() throws InterruptedException {
        BaseActivity activity = AppHost.startAtLevels();
        View secret = openSettings(activity).findViewById(R.id.settings_button_test);
        // Four taps must not be enough: debug mode turns on only at the fifth.
        for (int i = 0; i < 4; i++) secret.performClick();
        assertFalse(DebugFlags.enabled);
        secret.performClick();
        assertTrue(DebugFlags.enabled);
    }
}
