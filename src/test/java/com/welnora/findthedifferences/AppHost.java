/*
 * Static helpers the Robolectric tests share. registerMusicService must run before BaseActivity is
 * built, because it installs the instance the activity binds to; launch does both and runs the
 * activity through setup. Robolectric runs the main looper only when asked, so waitFor, settle and
 * the tap helpers idle it, with real sleeps that give worker threads time. played and winLevel
 * record progress, and forgetSettings wipes it.
 */
package com.welnora.findthedifferences;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.welnora.findthedifferences.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.adapters.PointCluster;
import app.screens.GameFragment;
import app.screens.LevelsFragment;

/**
 * What Android gives the app and Robolectric does not: the bound music service and playable sounds.
 * Then the app as the launcher starts it, and waits for its screens.
 */
public final class AppHost {

    private AppHost() {
    }

    public static MusicService registerMusicService() {
        // Every media source reports an 800 ms length and no preparation delay, so
        // MediaPlayer.create succeeds and the player can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        Application app = RuntimeEnvironment.getApplication();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // Any bind to this component receives the service's own binder, so the activity ends up
        // holding this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(null));
        return service;
    }

    public static ActivityController<BaseActivity> launch() {
        registerMusicService();
        return Robolectric.buildActivity(BaseActivity.class).setup();
    }

    public static BaseActivity startAtLevels() throws InterruptedException {
        BaseActivity activity = launch().get();
        waitFor(activity, LevelsFragment.class);
        return activity;
    }

    public static Fragment shown(BaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.base_fragment_frame);
    }

    /** Runs the main looper until the screen shows a fragment of the given class (the splash waits a second). */
    public static <T> T waitFor(BaseActivity activity, Class<T> screen) throws InterruptedException {
        // Up to 100 passes of a 50 ms sleep and a looper idle, about five seconds in all, before
        // the assertion fails.
        for (int i = 0; i < 100 && !screen.isInstance(shown(activity)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.getSimpleName() + " is shown", screen.isInstance(shown(activity)));
        return screen.cast(shown(activity));
    }

    /**
     * As a newly installed app: no stored settings, and the settings kept in static fields (which
     * outlive a test in this JVM) read anew; the debug switch off.
     */
    public static void forgetSettings() {
        Application app = RuntimeEnvironment.getApplication();
        GameSettings.getPreferences(app).edit().clear().commit();
        ReflectionHelpers.setStaticField(GameSettings.class, "prefsLoaded", null);
        GameSettings.load(app);
        ReflectionHelpers.setStaticField(AudioController.class, "instance", null);
        VibrationHelper.loadVibrationSetting(app);
        debug.DebugFlags.enabled = false;
    }

    /** Runs the main looper and lets worker threads (saves, loads) go on for a moment. */
    public static void settle() throws InterruptedException {
        // Four passes of idle then sleep take about 200 ms; the final idle runs work posted during
        // the last sleep.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays a level on the game screen as a player taps it: one miss, then every difference. */
    public static RoundState winLevel(BaseActivity activity, int level) throws InterruptedException {
        activity.showGameAtScroll(level, RoundState.GameMode.Offline, 0);
        GameFragment game = waitFor(activity, GameFragment.class);
        // Each settle takes about 200 ms, so this waits up to about 20 s for the round to accept
        // taps.
        for (int i = 0; i < 100 && !game.isInteractive(); i++) settle();
        RoundState round = game.getLevel();
        tapSecondPicture(activity, 700, 20);
        for (PointCluster region : round.getRegions()) tapSecondPicture(activity, region.getCenterX(), region.getCenterY());
        // Three seconds of looper time let the delayed work after the last find run before the
        // round is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return round;
    }

    private static void tapSecondPicture(BaseActivity activity, int x, int y) {
        View picture = activity.findViewById(R.id.game_diff_imageView_second);
        // The container's scale maps picture pixels to window pixels. For example, at scale 0.5
        // pixel (700, 20) lands 350 and 10 px from the picture's corner.
        float scale = activity.findViewById(R.id.game_diff_container_second).getScaleX();
        int[] at = new int[2];
        picture.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x * scale, at[1] + y * scale, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x * scale, at[1] + y * scale, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the job scheduler does on a device and Robolectric does not: runs the start-up work the splash
     * enqueues (StartAppJobService: caches the house-ad config), here on the calling thread.
     */
    public static void runStartAppJob() {
        com.welnora.findthedifferences.services.StartAppJobService job =
                Robolectric.buildService(com.welnora.findthedifferences.services.StartAppJobService.class).create().get();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(job, "onHandleWork",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent.class, new android.content.Intent()));
    }

    /** What the game stores at the end of a round of the level: won with every difference, or lost. */
    public static void played(int level, boolean won) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameSettings settings = GameSettings.getInstance(app);
        // loadLevel fills a fresh RoundState with the level's regions. Marking them all selected
        // makes checkWin find a win.
        RoundState round = settings.loadLevel(new RoundState(), level, app);
        if (won) {
            for (PointCluster region : round.getRegions()) region.setSelected(true);
            round.checkWin();
            round.setStars(3);
        }
        // When won is false, the round is saved as it was loaded, with no region selected.
        settings.saveLevelProgress(new com.welnora.findthedifferences.data.LevelProgress(round), app);
    }
}
