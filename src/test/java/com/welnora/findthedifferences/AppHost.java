package com.welnora.findthedifferences;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.welnora.findthedifferences.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.screens.LevelsFragment;

/**
 * What Android gives the app and Robolectric does not: the bound music service and playable sounds.
 * Then the app as the launcher starts it, and waits for its screens.
 */
public final class AppHost {

    private AppHost() {
    }

    public static MusicService registerMusicService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        Application app = RuntimeEnvironment.getApplication();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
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
        for (int i = 0; i < 100 && !screen.isInstance(shown(activity)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.getSimpleName() + " is shown", screen.isInstance(shown(activity)));
        return screen.cast(shown(activity));
    }
}
