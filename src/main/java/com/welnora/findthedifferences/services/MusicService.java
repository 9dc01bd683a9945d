/*
 * Keeps at most one looping MediaPlayer. resumeMusic creates it from the track AudioController
 * picks, pauseMusic only pauses it, and changeMusicTheme and onDestroy release it. Activities
 * reach this instance through ServiceBinder, and onStartCommand starts playback only while the
 * music setting is on.
 */
package com.welnora.findthedifferences.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.welnora.findthedifferences.AudioController;

/**
 * Started and bound by BaseActivity: loops the music theme's background track while music is on.
 */
public class MusicService extends Service {

    private final IBinder binder = new ServiceBinder();
    private MediaPlayer player;

    public class ServiceBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AudioController.getInstance().isMusicEnabled(getApplicationContext())) {
            resumeMusic();
        }
        // Not sticky: after the process is killed, the system doesn't restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    public void pauseMusic() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void resumeMusic() {
        if (player == null) {
            player = MediaPlayer.create(this, AudioController.getInstance().getBackgroundMusicRes(this));
            // create returns null when the track can't be prepared. Nothing plays then, and the
            // next resumeMusic call tries again.
            if (player == null) return;
            player.setLooping(true);
        }
        if (!player.isPlaying()) {
            player.start();
        }
    }

    /** Swaps to the current theme's track, playing on if the old one was playing. */
    public void changeMusicTheme() {
        // Read before release, because releasing nulls the player and loses whether it was
        // playing.
        boolean playing = player != null && player.isPlaying();
        releasePlayer();
        if (playing) {
            resumeMusic();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
