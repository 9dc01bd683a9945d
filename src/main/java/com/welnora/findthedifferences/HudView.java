/*
 * Drives the in-game pause overlay, which lives in one ConstraintLayout found through the
 * GameScreen. show makes the overlay visible and sets paused. On its first call only, show also
 * binds the music, sound and vibration toggles and the back, continue and help controls, and hide
 * reverses the visibility and the flag. Each toggle handler pushes its new value to the screen or
 * to VibrationHelper and then shows a toast naming the new state. The screen is held through a
 * weak reference that cleanUp clears, so the handlers and setters are meant to run between
 * construction and cleanUp.
 */
package com.welnora.findthedifferences;

import android.content.Context;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.lang.ref.WeakReference;

import logging.ErrorLogger;
import game.screen.GameScreen;
import app.screens.GameFragment;

@SuppressWarnings("all")
public class HudView {

    /**
     * Set true by show and false by hide, and read through isPaused.
     */
    public boolean paused;
    /**
     * Guards bindControls so the listeners are attached once per instance, not on every show.
     */
    public boolean controlsBound;
    private ConstraintLayout pauseContainer;
    @SuppressWarnings("Convert2Diamond")
    private WeakReference<HudView>            selfRef;
    @SuppressWarnings("Convert2Diamond")
    private WeakReference<GameScreen>         activityRef;

    /**
     * The pause container is looked up right away, so the activity's view tree must already
     * contain game_pause_container when this runs.
     */
    public HudView(GameScreen activity) {
        paused             = false;
        controlsBound = false;
        activityRef        = new WeakReference<GameScreen>(activity);
        pauseContainer     = (ConstraintLayout) activity.findView(R.id.game_pause_container);
        selfRef            = new WeakReference<HudView>(this);
    }

    private void onMusicToggled(CompoundButton b, boolean checked) {
        GameScreen activity;
        activity = this.activityRef.get();
        // The setting is written to the screen first, and then the matching active or inactive
        // string is toasted.
        activity.setMusicEnabled(checked);
        GameBoard.toastInfo(activity, activity.getApplicationContext().getString(checked ? R.string.settings_music_active : R.string.settings_music_inactive));
    }

    private void onSoundToggled(CompoundButton b, boolean checked) {
        GameScreen activity;
        activity = this.activityRef.get();
        activity.setSoundEnabled(checked);
        GameBoard.toastInfo(activity, activity.getApplicationContext().getString(checked ? R.string.settings_sound_active : R.string.settings_sound_inactive));
    }

    private void onVibrationToggled(CompoundButton b, boolean checked) {
        GameScreen activity;
        activity = this.activityRef.get();
        // Unlike music and sound, vibration goes through the static VibrationHelper, which also
        // stores it in GameSettings.
        VibrationHelper.setVibrationEnabled(checked, activity.getApplicationContext());
        GameBoard.toastInfo(activity, activity.getApplicationContext().getString(checked ? R.string.settings_vibration_active : R.string.settings_vibration_inactive));
    }

    private void onBackLevelsClicked(View v) {
        GameScreen activity;
        activity = this.activityRef.get();
        // The state is set to PLAYING before goBack is called.
        activity.setState(GameFragment.GameState.PLAYING);
        activity.goBack();
    }

    private void onContinueClicked(View v) {
        GameScreen activity;
        activity = this.activityRef.get();
        AudioController ac = AudioController.getInstance();
        // The click sound is played by hand, and only when AudioController reports sound as
        // enabled.
        if (ac.isSoundEnabled(activity.getApplicationContext())) {
            v.playSoundEffect(SoundEffectConstants.CLICK);
        }
        activity.togglePauseMenu();
    }

    private void onHelpClicked(View v) {
        BaseActivity a;

        try {
            AudioController ac = AudioController.getInstance();
            if (ac.isSoundEnabled(this.activityRef.get().getApplicationContext())) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
            }
            // The tutorial is opened on the hosting BaseActivity; if getActivity yields null, the
            // tap does nothing more.
            a = (BaseActivity) this.activityRef.get().getActivity();
            if (a == null) {
                return;
            }
            a.showScreen(BaseActivity.Screen.TUTORIAL);
        } catch (NullPointerException e) {
            ErrorLogger.report(e);
            Log.e("onClick: ", " could not set music");
        }
    }

    public void cleanUp() {

        try {
            // After this the handlers and setters can no longer reach the screen or the container;
            // a second cleanUp hits the null references and is caught below.
            this.activityRef.clear();
            this.activityRef = null;
            this.selfRef.clear();
            this.selfRef = null;
            this.pauseContainer.setOnClickListener(null);
            this.pauseContainer = null;

        } catch (NullPointerException e) {
            ErrorLogger.report(e);
            Log.e("cleanUp: ", "error pause");
        }
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Fills the license line inside the pause container, so it must be called before cleanUp.
     */
    public void setLicenseText(String text) {
        ( (TextView) pauseContainer.findViewById(R.id.game_pause_photography_license_text) )
                .setText(text);
    }


    public void show(GameScreen game) {
        this.paused = true;
        ConstraintLayout pause = this.pauseContainer;
        if (pause != null) {
            pause.setVisibility(View.VISIBLE);
        }

        // listeners are attached only the first time the pause screen is shown
        if (!controlsBound) {
            bindControls(game.getContext());
        }

    }

    public void bindControls(Context context) {
        // The flag is set first, so a later show skips rebinding.
        controlsBound = true;
        ToggleButton sw1 = ( (ToggleButton) pauseContainer.findViewById(R.id.game_pause_toggleButton_music) );
        // Each toggle is set to the stored value before its listener is attached, so this initial
        // setChecked does not run the handler or its toast.
        sw1.setChecked(AudioController.getInstance().isMusicEnabled(context));
        sw1.setOnCheckedChangeListener((buttonView, isChecked) -> onMusicToggled(buttonView, isChecked));
        sw1 = ( (ToggleButton) pauseContainer.findViewById(R.id.game_pause_toggleButton_sound) );
        sw1.setChecked(AudioController.getInstance().isSoundEnabled(context));
        sw1.setOnCheckedChangeListener((buttonView, isChecked) -> onSoundToggled(buttonView, isChecked));
        sw1 = ( (ToggleButton) pauseContainer.findViewById(R.id.game_pause_toggleButton_vibration) );
        sw1.setChecked(VibrationHelper.isVibrationEnabled());
        sw1.setOnCheckedChangeListener((buttonView, isChecked) -> onVibrationToggled(buttonView, isChecked));
        // The three buttons route to the private handlers above.
        pauseContainer.findViewById(R.id.game_pause_button_back_levels).setOnClickListener(v -> onBackLevelsClicked(v));
        pauseContainer.findViewById(R.id.game_pause_continue_touch_area).setOnClickListener(v -> onContinueClicked(v));
        pauseContainer.findViewById(R.id.game_pause_button_help).setOnClickListener(v -> onHelpClicked(v));
    }

    public void setPhotographyByText(String text) {
        ( (TextView) pauseContainer.findViewById(R.id.game_pause_photography_by_text) )
                .setText(text);
    }

    public void hide() {
        // Only the flag and the visibility change; the listeners stay bound for the next show.
        this.paused = false;
        this.pauseContainer.setVisibility(View.GONE);
    }
}
