/*
 * Plays themed sound effects and holds the on/off flags for sound and music in one shared
 * instance. The flags stay null until loadSettings or a setter fills them from GameSettings, and
 * every save also goes back to GameSettings. Each effect gets its own MediaPlayer, which this
 * object releases when playback ends or fails. A settings dialog gets previous/next arrows that
 * cycle the sound and music theme indexes, save them, and pass a music change on to a MusicService
 * when the host has one.
 */
package com.welnora.findthedifferences;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.welnora.findthedifferences.services.MusicService;

import logging.ErrorLogger;

/**
 * Implementing both MediaPlayer callbacks lets this one shared object release every player that
 * playSound creates.
 */
public final class AudioController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built object once
     * another thread has published it.
     */
    private static volatile AudioController instance;

    /**
     * A theme index is used directly as a position here, so a stored sound theme must be 0, 1 or 2
     * or the label lookup throws. The order matches the play methods: 0 picks the def_ resources,
     * 1 rel_, and any other value kid_.
     */
    private final static String[] soundThemes = {"Classic", "Relax", "Kids"};
    /**
     * Only two music themes exist. getBackgroundMusicRes maps 0 to the def_ track and any other
     * index to the rel_ track.
     */
    private final static String[] musicThemes = {"Classic", "Relax"};

    /**
     * Boxed so that null can mean "not read yet". playSound and playClickSound call loadSettings
     * on first use, and the setters fill these fields directly.
     */
    private Boolean soundEnabled = null;
    private Boolean musicEnabled = null;

    private AudioController() {
    }

    /**
     * Picks the clip from the current sound theme, which is read on every call, so a theme change
     * takes effect on the next sound. For example theme 1 gives rel_loose, and 2 or any other
     * value gives kid_loose.
     */
    void playLoseSound(Context context) {
        GameSettings settings = GameSettings.getInstance(context);
        int theme = settings.getSoundTheme(context);
        int loseSoundRes = theme == 0 ? R.raw.def_loose
                : theme == 1 ? R.raw.rel_loose
                : R.raw.kid_loose;
        playSound(context, loseSoundRes);
    }

    public void playMissSound(Context context) {
        GameSettings settings = GameSettings.getInstance(context);
        int theme = settings.getSoundTheme(context);
        int missSoundRes = theme == 0 ? R.raw.def_miss
                : theme == 1 ? R.raw.rel_miss
                : R.raw.kid_miss;
        playSound(context, missSoundRes);
    }

    void playWinSound(Context context) {
        GameSettings settings = GameSettings.getInstance(context);
        int theme = settings.getSoundTheme(context);
        int winSoundRes = theme == 0 ? R.raw.def_win
                : theme == 1 ? R.raw.rel_win
                : R.raw.kid_win;
        playSound(context, winSoundRes);
    }

    /**
     * Creates a fresh player for every call, so overlapping effects can play at once. The
     * listeners set here free each player afterwards. If MediaPlayer.create returns null, the
     * first listener call throws, and the catch logs it and no sound plays.
     */
    private void playSound(final Context context, final int id) {
        if (this.soundEnabled == null)
            loadSettings(context);

        if (this.soundEnabled) {
            try {
                MediaPlayer mediaPlayer = MediaPlayer.create(context, id);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnPreparedListener(AudioController::startPlayer);
                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(100, 100);
                mediaPlayer.start();
            } catch (Exception e) {
                ErrorLogger.logException(e);
                Log.e("AudioController", e.getMessage(), e);
            }
        }
    }

    /**
     * Double-checked locking: the outer check avoids taking the lock once the object exists, and
     * the inner check stops two threads that both saw null from creating two objects.
     */
    public static AudioController getInstance() {
        if (instance == null) {
            synchronized (AudioController.class) {
                if (instance == null) {
                    instance = new AudioController();
                }
            }
        }

        return instance;
    }

    /**
     * Static with a null guard so it fits the OnPreparedListener method reference used in
     * playSound.
     */
    private static void startPlayer(MediaPlayer player) {
        if (player != null) {
            player.start();
        }
    }

    /**
     * The cached field is updated before saving, so isMusicEnabled returns the new value without
     * reading settings again.
     */
    void setMusicEnabled(boolean enabled, Context context) {
        musicEnabled = enabled;
        GameSettings settings = GameSettings.getInstance(context);
        settings.setMusicSetting(this.musicEnabled, context);
    }

    /**
     * Called from onThemeDialogShown, after the dialog's content views exist. Before that, these
     * lookups would return null. The label starts at the saved theme, and each arrow click
     * re-reads the saved value rather than the label.
     */
    public void bindMusicSelector(final SettingsHost host, AlertDialog dialog) {
        final AppCompatImageView previous = dialog.findViewById(R.id.settings_theme_music_selector_previous);
        final AppCompatImageView next = dialog.findViewById(R.id.settings_theme_music_selector_next);
        final AppCompatTextView text =  dialog.findViewById(R.id.settings_theme_music_selector_text);

        // The click listeners capture this application context instead of the activity.
        final Context context = host.getApplicationContext();
        GameSettings gameSettings = GameSettings.getInstance(context);
        int selectedTheme = gameSettings.getMusicTheme(context);
        String selectedThemeName = musicThemes[selectedTheme];
        text.setText(selectedThemeName);

        previous.setOnClickListener(v -> previousMusicTheme(context, host, text, v));

        next.setOnClickListener(v -> nextMusicTheme(context, host, text, v));
    }

    /**
     * Steps the saved index back by one and wraps around. With two themes, 0 becomes -1 and then 1
     * (Relax). The new value is saved before the label changes.
     */
    private void previousMusicTheme(Context context, SettingsHost host, AppCompatTextView text, View v) {
        GameSettings gameSettings = GameSettings.getInstance(context);
        int selectedTheme = gameSettings.getMusicTheme(context);
        selectedTheme--;
        if (selectedTheme < 0) {
            selectedTheme = musicThemes.length - 1;
        }

        // The host may return no service; applyMusicTheme then only saves the index.
        MusicService service = host.getMusicService();
        applyMusicTheme(service, context, selectedTheme);
        text.setText(musicThemes[selectedTheme]);
    }

    /**
     * Steps forward and wraps: 1 becomes 2, which equals the length, so it goes back to 0
     * (Classic).
     */
    private void nextMusicTheme(Context context, SettingsHost host, AppCompatTextView text, View v) {
        GameSettings gameSettings = GameSettings.getInstance(context);
        int selectedTheme = gameSettings.getMusicTheme(context);
        selectedTheme++;
        if (selectedTheme >= musicThemes.length) {
            selectedTheme = 0;
        }

        MusicService service = host.getMusicService();
        applyMusicTheme(service, context, selectedTheme);
        text.setText(musicThemes[selectedTheme]);
    }

    /**
     * Sets the cache first so that playSound and playClickSound use the new value at once, then
     * saves it.
     */
    void setSoundEnabled(boolean enabled, Context context) {
        this.soundEnabled = enabled;
        GameSettings settings = GameSettings.getInstance(context);
        settings.setSoundSetting(this.soundEnabled, context);
    }

    /**
     * Works like bindMusicSelector, except that a sound theme only needs saving, so no
     * MusicService is looked up.
     */
    public void bindSoundSelector(final SettingsHost host, AlertDialog dialog) {
        final AppCompatImageView previous = dialog.findViewById(R.id.settings_theme_sound_selector_previous);
        final AppCompatImageView next = dialog.findViewById(R.id.settings_theme_sound_selector_next);
        final AppCompatTextView text =  dialog.findViewById(R.id.settings_theme_sound_selector_text);

        final Context context = host.getApplicationContext();
        GameSettings gameSettings = GameSettings.getInstance(context);
        int selectedTheme = gameSettings.getSoundTheme(context);
        String selectedThemeName = soundThemes[selectedTheme];
        text.setText(selectedThemeName);

        previous.setOnClickListener(v -> previousSoundTheme(context, text, v));

        next.setOnClickListener(v -> nextSoundTheme(context, text, v));
    }

    /**
     * Wraps backwards over three entries: 0 becomes -1 and then 2 (Kids).
     */
    private void previousSoundTheme(Context context, AppCompatTextView text, View v) {
        GameSettings gameSettings = GameSettings.getInstance(context);
        int selectedTheme = gameSettings.getSoundTheme(context);
        selectedTheme--;
        if (selectedTheme < 0) {
            selectedTheme = soundThemes.length - 1;
        }

        applySoundTheme(context, selectedTheme);
        text.setText(soundThemes[selectedTheme]);
    }

    /**
     * Wraps forwards: 2 becomes 3, which equals the length, so it goes back to 0 (Classic).
     */
    private void nextSoundTheme(Context context, AppCompatTextView text, View v) {
        GameSettings gameSettings = GameSettings.getInstance(context);
        int selectedTheme = gameSettings.getSoundTheme(context);
        selectedTheme++;
        if (selectedTheme >= soundThemes.length) {
            selectedTheme = 0;
        }

        applySoundTheme(context, selectedTheme);
        text.setText(soundThemes[selectedTheme]);
    }

    /**
     * Builds and shows the theme dialog, and binds its arrows once it is on screen. Any exception
     * while building or showing is logged and a generic error is shown instead.
     */
    public void showThemeSelector(final SettingsHost host) {
        try {
            String message = host.getActivity().getResources().getString(R.string.settings_audio_theme_message);
            String btnText = host.getActivity().getResources().getString(R.string.button_ok);

            LayoutInflater inflater = host.getActivity().getLayoutInflater();
            // The activity root is passed only so the inflated views get the right layout
            // parameters; attachToRoot false leaves adding the view to the dialog.
            View layout = inflater.inflate(R.layout.settings_theme_selector, host.getActivity().findViewById(R.id.activity_settings), false);

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(host.getActivity(), R.style.DialogTheme);

            // Empty because each arrow click already saves its change. The button only needs the
            // dialog's default dismiss on click.
            DialogInterface.OnClickListener onBtnClick = (dialogInterface, i) -> {

            };

            builder.setTitle(message).setView(layout)
                    .setPositiveButton(btnText, onBtnClick).setCancelable(true);

            AlertDialog dialog = builder.create();
            // Binding waits for the show event because the dialog's views cannot be found before
            // then.
            dialog.setOnShowListener(dialogInterface -> onThemeDialogShown(host, dialog, dialogInterface));

            dialog.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Log.e("themeSelector: ", "error trying to show theme");
            ErrorsController.showGenericError(host.getApplicationContext());
            e.printStackTrace();
        }
    }

    private void onThemeDialogShown(SettingsHost host, AlertDialog dialog, DialogInterface dialogInterface) {
        bindSoundSelector(host, dialog);
        bindMusicSelector(host, dialog);
    }

    /**
     * Saves the new index before telling the service, so the service is only notified after the
     * value is stored. A null service leaves playback as it is.
     */
    public void applyMusicTheme(MusicService service, Context context, int themeToApply) {
        GameSettings gameSettings = GameSettings.getInstance(context);
        gameSettings.setMusicTheme(themeToApply, context);
        if (service != null) {
            service.changeMusicTheme();
        }
    }

    public void applySoundTheme(Context context, int themeToApply) {
        GameSettings gameSettings = GameSettings.getInstance(context);
        gameSettings.setSoundTheme(themeToApply, context);
    }

    /**
     * Only index 0 gets the def_ track. Every other value, including out-of-range ones, gets the
     * rel_ track.
     */
    public int getBackgroundMusicRes(Context context) {
        GameSettings gameSettings = GameSettings.getInstance(context);
        int theme = gameSettings.getMusicTheme(context);
        if (theme == 0) {
            return R.raw.def_background_theme;

        }
        return R.raw.rel_background_theme;
    }

    /**
     * In silent or vibrate ringer mode, turns off both music and sound, both in the cache and in
     * the saved settings. Normal mode changes nothing, so flags that were turned off are not
     * turned back on here.
     */
    public void checkSilenceMode(Context context) {
        AudioManager audio = null;
        try {
            audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Log.e("checkSilenceMode: ", "could not get audio service");
        }
        if (audio != null) {
            try {
                int ringerMode = audio.getRingerMode();
                switch (ringerMode) {
                    case AudioManager.RINGER_MODE_SILENT:
                    case AudioManager.RINGER_MODE_VIBRATE:
                        getInstance().setMusicEnabled(false, context);
                        getInstance().setSoundEnabled(false, context);
                        break;
                }
            } catch (NullPointerException e){
                ErrorLogger.logException(e);
                Log.e("checkSilenceMode: ", "error setting ringer mode");
            }
        }
    }

    /**
     * Uses the same theme mapping as the other play methods: 0 gives def_found, 1 gives rel_found,
     * and any other value gives kid_found.
     */
    public void playFoundSound(Context context) {
        GameSettings settings = GameSettings.getInstance(context);
        int theme = settings.getSoundTheme(context);
        int foundSoundRes = theme == 0 ? R.raw.def_found
                : theme == 1 ? R.raw.rel_found
                : R.raw.kid_found;
        playSound(context, foundSoundRes);
    }

    /**
     * Theme 0 gives def_difference, 1 gives rel_difference, and any other value gives
     * kid_difference.
     */
    void playDifferenceSound(Context context) {
        GameSettings settings = GameSettings.getInstance(context);
        int theme = settings.getSoundTheme(context);
        int differenceSoundRes = theme == 0 ? R.raw.def_difference
                :theme == 1 ? R.raw.rel_difference
                :R.raw.kid_difference;
        playSound(context, differenceSoundRes);
    }

    /**
     * Theme 0 gives def_hint, 1 gives rel_hint, and any other value gives kid_hint.
     */
    void playHintSound(Context context) {
        GameSettings settings = GameSettings.getInstance(context);
        int theme = settings.getSoundTheme(context);
        int hintSoundRes = theme == 0 ? R.raw.def_hint
                : theme == 1 ? R.raw.rel_hint
                : R.raw.kid_hint;
        playSound(context, hintSoundRes);
}

    /**
     * Plays the system click effect on the given view instead of a themed clip. It follows the
     * same lazily loaded sound flag as playSound.
     */
    public void playClickSound(Context context, View v) {
        if (this.soundEnabled == null)
            loadSettings(context);

        if (this.soundEnabled) {
            v.playSoundEffect(SoundEffectConstants.CLICK);
        }
    }

    /**
     * While the cache is null, this reads the saved setting on each call without storing it, so it
     * does not count as loading the settings.
     */
    public boolean isMusicEnabled(Context context) {
        return (musicEnabled == null) ? GameSettings.getInstance(context).getMusicSetting(context) : musicEnabled;
    }

    public boolean isSoundEnabled(Context context) {
        return (soundEnabled == null) ? GameSettings.getInstance(context).getSoundSetting(context) : soundEnabled;
    }

    /**
     * Resetting and then releasing frees the player's native resources. The object cannot be used
     * afterwards, and nothing else here keeps a reference to it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {

            if (mp != null) {
                mp.reset();
                mp.release();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Log.e("AudioController", e.getMessage(), e);
        }
    }

    /**
     * Returning false marks the error as unhandled, which under the MediaPlayer contract makes the
     * player call onCompletion afterwards; any exception from that second release is caught there.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            if (mp != null) {
                mp.reset();
                mp.release();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Log.e("AudioController", e.getMessage(), e);
        }

        return false;
    }

    /**
     * Fills both cached flags at once, so one lazy load in playSound also settles the music flag.
     */
    public void loadSettings(Context context) {
        this.soundEnabled = GameSettings.getInstance(context).getSoundSetting(context);
        this.musicEnabled = GameSettings.getInstance(context).getMusicSetting(context);
    }

    /**
     * Supplied by the caller of the dialog methods. The activity is used for resources, inflation
     * and the dialog, the application context for settings, and the music service may be null.
     */
    public interface SettingsHost {
        Activity getActivity();

        MusicService getMusicService();

        Context getApplicationContext();
    }
}
