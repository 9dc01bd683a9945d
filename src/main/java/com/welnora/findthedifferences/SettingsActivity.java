/*
 * Settings screen with five toggles (music, sound, vibration, double tap, counters) and a set of
 * buttons (tutorial, more games, feedback e-mail, rank, audio themes, game data, back). onCreate
 * must run first. It loads each stored value into its toggle, then attaches a handler that writes
 * changes back and shows a toast. It then uses the stored rank, the hidden and locked flags and a
 * remote-config threshold to decide whether to show the rank button, and finally wires a hidden
 * debug button. A -100 result from the game-data screen is passed on to this screen's own caller
 * when it closes.
 */
package com.welnora.findthedifferences;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifferences.analytics.ErrorLogger;
import com.welnora.findthedifferences.debug.DebugFlags;
import com.welnora.findthedifferences.util.RemoteKeys;
import com.welnora.findthedifferences.util.ViewUtils;

public class SettingsActivity extends BaseActivity {

    /**
     * Set when the game-data screen returns -100; onBackPressed then sets -100 as this screen's
     * result.
     */
    private boolean resultChanged = false;
    /**
     * The hidden button turns debug mode on when debugTapCount reaches exactly this value, e.g. on
     * the fifth tap with the default 5.
     */
    int debugTapTarget = 5;
    int debugTapCount = 0;

    /**
     * Called after most button and audio-toggle actions; its body is empty, so those calls change
     * nothing unless an override supplies behaviour.
     */
    public void onSettingsChanged(){ }

    /**
     * Persists the double-tap choice through the shared AppSettings instance and confirms it with
     * a toast. Unlike the music and sound handlers, it does not call onSettingsChanged.
     */
    private void onDoubleTapToggled(CompoundButton compoundButton, boolean enabled) {
        AppSettings.getInstance(this.getApplicationContext()).setDoubleTapEnabled(enabled, getApplicationContext());
        ViewUtils.showToast(this.getApplicationContext(), this.getString(enabled ?
                R.string.settings_doubleTap_active : R.string.settings_doubleTap_inactive));
    }

    /**
     * Same pattern as the double-tap handler, applied to the counters setting.
     */
    private void onCountersToggled(CompoundButton compoundButton, boolean enabled) {
        AppSettings.getInstance(this.getApplicationContext()).setCountersEnabled(enabled, getApplicationContext());
        ViewUtils.showToast(this.getApplicationContext(), this.getString(enabled ?
                R.string.settings_counters_active : R.string.settings_counters_inactive));
    }

    private void onHelpClicked(View view) {
        Intent intent = new Intent(SettingsActivity.this, TutorialActivity.class);
        SettingsActivity.this.startActivity(intent);
        SettingsActivity.this.onSettingsChanged();
    }

    private void onMoreGamesClicked(View view) {
        GameLinks.openMoreGames(SettingsActivity.this);
        onSettingsChanged();
    }

    /**
     * Shared by both dialog buttons; only the positive button sends the e-mail, and the negative
     * one just lets the dialog close.
     */
    private void onFeedbackConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE){
            sendCommentEmail(this);
        }
    }

    /**
     * Asks for confirmation before opening the e-mail chooser. Any failure while building or
     * showing the dialog is logged and swallowed, and onSettingsChanged runs either way.
     */
    private void onFeedbackClicked(View view) {
        DialogInterface.OnClickListener dialogClickListener = this::onFeedbackConfirmed;
        try {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setTitle(R.string.settings_feedback_title);
            builder.setMessage(R.string.settings_feedback_message);
            builder.setPositiveButton(R.string.button_yes, dialogClickListener);
            builder.setNegativeButton(R.string.button_no, dialogClickListener);

            builder.create().show();
        }catch (Exception e) {
            ErrorLogger.logError(e);
            Log.e("onClick: ", "error reseting");
        }


        onSettingsChanged();
    }

    private void onRankClicked(View view) {
        onSettingsChanged();
        GameLinks.openRank(SettingsActivity.this);
    }

    /**
     * Same as AppUtils.sendFeedbackEmail, except that " comment: " is appended to the subject.
     */
    public static void sendCommentEmail(Activity activity) {
        // Wraps a plain-text ACTION_SEND with a fixed recipient in a chooser titled from
        // resources. If starting it throws, e.g. when no activity can take it, the error is logged
        // and a toast is shown instead.
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@games.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getPackageName() + " comment: ");
            String text = activity.getResources().getString(R.string.levels_ask_email);
            activity.startActivity(Intent.createChooser(intent, text));
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
            Context context = activity.getApplicationContext();
            String text = activity.getResources().getString(R.string.levels_ask_error_email);
            Toast.makeText( context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts every tap, but the check is an equality. Only the tap that reaches debugTapTarget
     * sets DebugFlags.enabled and shows the toast; later taps just keep counting.
     */
    private void onHiddenButtonTapped(View view) {
        debugTapCount++;
        if (debugTapCount == debugTapTarget){
            DebugFlags.enabled = true;
            ViewUtils.showToast(this.getApplicationContext(), "DEBUG MODE ON!");
        }
    }

    /**
     * Attaches the tap counter to the optional hidden image view, with click sounds off so taps
     * are silent. A missing view is skipped, and a failing lookup or cast is logged.
     */
    public void setupTestButton() {
        try {
            AppCompatImageView testButton = (AppCompatImageView) findViewById(R.id.settings_button_test);
            if (testButton != null) {
                testButton.setSoundEffectsEnabled(false);
                testButton.setOnClickListener(this::onHiddenButtonTapped);
            }
        }
        catch (Exception e){
            ErrorLogger.logError(e);
        }
    }

    /**
     * Audio changes go through the inherited setMusicEnabled and setSoundEnabled, then call
     * onSettingsChanged, unlike the vibration, double-tap and counters handlers.
     */
    private void onMusicToggled(CompoundButton compoundButton, boolean enabled) {
        setMusicEnabled(enabled);
        ViewUtils.showToast(this.getApplicationContext(), this.getString(enabled ?
                R.string.settings_music_active : R.string.settings_music_inactive));
        onSettingsChanged();
    }

    private void onSoundToggled(CompoundButton compoundButton, boolean enabled) {
        setSoundEnabled(enabled);
        ViewUtils.showToast(this.getApplicationContext(), this.getString(enabled ?
                R.string.settings_sound_active : R.string.settings_sound_inactive));
        onSettingsChanged();
    }

    private void onAudioThemeClicked(View view) {
        onSettingsChanged();

        SoundManager.getInstance().showAudioThemes(SettingsActivity.this);
    }

    private void onGameDataClicked(View view) {
        onSettingsChanged();

        Intent intent = new Intent(SettingsActivity.this, ProgressActivity.class);
        // Request code 100 is matched in onActivityResult to detect a -100 result from this
        // screen.
        startActivityForResult(intent, 100);
    }

    /**
     * onBackPressed sets any pending result and finishes before onSettingsChanged runs.
     */
    private void onBackClicked(View view) {
        onBackPressed();
        onSettingsChanged();
    }

    private void onVibrationToggled(CompoundButton compoundButton, boolean enabled) {
        // Writes through VibrationHelper rather than AppSettings, matching onCreate, which reads
        // the initial state from VibrationHelper.isEnabled().
        VibrationHelper.setEnabled(enabled, getApplicationContext());
        ViewUtils.showToast(getApplicationContext(), getString(enabled ?
                R.string.settings_vibration_active : R.string.settings_vibration_inactive));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a -100 result for request 100 counts; other codes such as RESULT_OK (-1) or
        // RESULT_CANCELED (0) are ignored. On a match this screen closes itself at once so the
        // signal reaches its own caller.
        if (requestCode == 100 && resultCode == -100){
            resultChanged = true;
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed(){
        // The result must be set before super.onBackPressed() finishes the activity, or the caller
        // would not receive it. While resultChanged is false no result is set here.
        if (resultChanged){
            Intent resultIntent = new Intent();
            setResult(-100, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // settings
        ToggleButton toggleButton = (ToggleButton) findViewById(R.id.settings_toggleButton_music);
        // setChecked runs before the listener is attached, so restoring the stored state does not
        // fire a handler or show a toast; every toggle below keeps the same order.
        toggleButton.setChecked(SoundManager.getInstance().isMusicEnabled(this.getApplicationContext()));
        toggleButton.setOnCheckedChangeListener((button, enabled) -> onMusicToggled(button, enabled));

        toggleButton = (ToggleButton) findViewById(R.id.settings_toggleButton_sound);
        toggleButton.setChecked(SoundManager.getInstance().isSoundEnabled(this.getApplicationContext()));
        toggleButton.setOnCheckedChangeListener((button, enabled) -> onSoundToggled(button, enabled));

        toggleButton = (ToggleButton) findViewById(R.id.settings_toggleButton_vibration);
        toggleButton.setChecked(VibrationHelper.isEnabled());
        toggleButton.setOnCheckedChangeListener((button, enabled) -> onVibrationToggled(button, enabled));

        toggleButton = (ToggleButton) findViewById(R.id.settings_toggleButton_doubleTap);
        toggleButton.setChecked(AppSettings.getInstance(this.getApplicationContext()).isDoubleTapEnabled(this.getApplicationContext()));
        toggleButton.setOnCheckedChangeListener((button, enabled) -> onDoubleTapToggled(button, enabled));

        toggleButton = (ToggleButton) findViewById(R.id.settings_toggleButton_counters);
        toggleButton.setChecked(AppSettings.getInstance(this.getApplicationContext()).isCountersEnabled(this.getApplicationContext()));
        toggleButton.setOnCheckedChangeListener((button, enabled) -> onCountersToggled(button, enabled));

        AppCompatButton appCompatButton = (AppCompatButton) findViewById(R.id.settings_button_help);
        appCompatButton.setOnClickListener(view -> onHelpClicked(view));
        appCompatButton = (AppCompatButton) findViewById(R.id.settings_button_moreGames);
        appCompatButton.setOnClickListener(view -> onMoreGamesClicked(view));
        appCompatButton = (AppCompatButton) findViewById(R.id.settings_button_feedback);
        appCompatButton.setOnClickListener(view -> onFeedbackClicked(view));
        // Kept in its own variable because the rank logic below changes its visibility and reads
        // its parent layout.
        AppCompatButton rankButton = (AppCompatButton) findViewById(R.id.settings_button_rank);
        rankButton.setOnClickListener(view -> onRankClicked(view));
        appCompatButton = (AppCompatButton) findViewById(R.id.settings_button_audio_theme);
        appCompatButton.setOnClickListener(view -> onAudioThemeClicked(view));
        appCompatButton = (AppCompatButton) findViewById(R.id.settings_button_gameData);
        appCompatButton.setOnClickListener(view -> onGameDataClicked(view));
        appCompatButton = (AppCompatButton) findViewById(R.id.settings_button_back);
        appCompatButton.setOnClickListener(view -> onBackClicked(view));

        FirebaseAnalytics mAnalytics =
                FirebaseAnalytics.getInstance(this.getApplicationContext());
        ErrorLogger.setupAnalytics(mAnalytics);
        // The defaults mean "do not show". If any read throws, rank is reset to -1 and the method
        // returns before the rank check.
        int rank = -1;
        boolean hide_rank = true;
        boolean lock_rank = true;
        try {
            rank = AppSettings.getInstance(this.getApplicationContext()).getRank(this.getApplicationContext());
            hide_rank = AppSettings.getInstance(this.getApplicationContext()).isRankHidden(this.getApplicationContext());
            lock_rank = AppSettings.getInstance(this.getApplicationContext()).isRankLocked(this.getApplicationContext());
        }catch (Exception e){
            Log.e("setButtonRank"," error");
            rank = -1;
        }

        // This early return also skips setupTestButton at the end of onCreate, so with rank -1 the
        // hidden debug button gets no listener.
        if (-1 == rank){
            return;
        }

        // The rank button is shown only when all three conditions hold: rank above the
        // remote-config threshold, not hidden and not locked. The comparison is against a double,
        // so rank 12 against 10.0 passes and 10 against 10.0 does not.
        if (rank > FirebaseRemoteConfig.getInstance().getDouble(RemoteKeys.rankKey)){
            if (!hide_rank){
                if (!lock_rank) {
                    rankButton.setVisibility(View.VISIBLE);
                    ConstraintSet cs = new ConstraintSet();
                    // The cast requires the rank button's parent to be a ConstraintLayout. Cloning
                    // copies its current constraints, so only the help button's links change.
                    ConstraintLayout layout = (ConstraintLayout) rankButton.getParent();
                    cs.clone(layout);
                    // Outside landscape, help's start and end are both tied to the middle
                    // guideline with margin 8, centring it there. In landscape the cloned
                    // constraints are reapplied unchanged.
                    if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        cs.connect(R.id.settings_button_help, ConstraintSet.END, R.id.settings_guideline_middle, ConstraintSet.END, 8);
                        cs.connect(R.id.settings_button_help, ConstraintSet.START, R.id.settings_guideline_middle, ConstraintSet.START, 8);
                    }
                    cs.applyTo(layout);
                }
            }
        }
        setupTestButton();
    }

}
