/*
 * Launches BaseActivity under Robolectric through AppHost and checks the screen flow: splash to
 * level list, settings and back, the shown screen kept across a destroy and rebuild, and the music
 * service following the music setting. Each test builds its own activity, and waitFor idles the
 * main looper until the expected fragment shows.
 */
package com.welnora.findthedifferences;

import static com.welnora.findthedifferences.AppHost.shown;
import static com.welnora.findthedifferences.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.welnora.findthedifferences.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.screens.LevelsFragment;
import app.screens.SettingsFragment;
import app.screens.SplashFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void opensOnTheSplashAndReachesTheLevelList() throws InterruptedException {
        BaseActivity activity = AppHost.launch().get();
        // Checked before anything idles the looper, so the splash's delay hasn't run yet.
        assertTrue(shown(activity) instanceof SplashFragment);
        waitFor(activity, LevelsFragment.class);
    }

    @Test
    public void backFromSettingsReturnsToTheLevels() throws InterruptedException {
        BaseActivity activity = AppHost.startAtLevels();
        activity.showSettings();
        waitFor(activity, SettingsFragment.class);
        activity.onBackPressed();
        waitFor(activity, LevelsFragment.class);
    }

    @Test
    public void theScreenSurvivesARecreation() throws InterruptedException {
        ActivityController<BaseActivity> controller = AppHost.launch();
        waitFor(controller.get(), LevelsFragment.class);
        controller.get().showSettings();
        // Idling commits the pending fragment change, so the saved state already holds the
        // settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        // setup(saved) hands the bundle to onCreate, as the system does when it re-creates an
        // activity.
        BaseActivity again = Robolectric.buildActivity(BaseActivity.class).setup(saved).get();
        waitFor(again, SettingsFragment.class);
    }

    @Test
    public void musicPausesAndResumesWithTheMusicSetting() throws InterruptedException {
        // Registered before the activity is built, so the activity's bind returns this instance,
        // as the equality check confirms.
        MusicService service = AppHost.registerMusicService();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        waitFor(activity, LevelsFragment.class);
        assertEquals(service, activity.getMusicService());

        activity.setMusicEnabled(true);
        assertTrue(playing(service));
        activity.setMusicEnabled(false);
        assertFalse(playing(service));
        assertFalse(AudioController.getInstance().isMusicEnabled(activity));
        activity.setMusicEnabled(true);
        assertTrue(playing(service));
    }

    private static boolean playing(MusicService service) {
        // Read by reflection; it is null until music has first started.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        return player != null && player.isPlaying();
    }
}
