/*
 * Settings screen fragment. onViewCreated seeds each toggle from AudioController, VibrationHelper
 * or GameSettings and wires every toggle and button to a private handler. It then decides whether
 * to reveal the rating button and finally installs the hidden debug tap target. Several handlers
 * reach the host activity through activityRef, which is set in onViewCreated, so they can only run
 * after it. Toggle handlers store the new state and confirm it with a toast, and most handlers end
 * by calling the onActionDone hook.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import androidx.activity.result.contract.ActivityResultContracts;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnora.findthedifferences.AudioController;
import com.welnora.findthedifferences.BaseActivity;
import com.welnora.findthedifferences.GameSettings;
import com.welnora.findthedifferences.R;
import com.welnora.findthedifferences.AdGate;
import com.welnora.findthedifferences.VibrationHelper;

import debug.DebugFlags;
import logging.ErrorLogger;
import app.util.AdConfigKeys;
import app.util.AppUtils;

import java.lang.ref.WeakReference;

public class SettingsFragment extends BaseFragment {

    /**
     * Becomes true only when an activity started through activityLauncher finishes with result
     * code -100.
     */
    private boolean gameReturned = false;

    /**
     * Weak handle on the host activity, assigned in onViewCreated; handlers that check it skip
     * their main work once it has been cleared.
     */
    WeakReference<BaseActivity> activityRef;

    /**
     * Taps on the hidden debug image needed to enable debug mode. With 5, the fifth tap enables
     * it, and later taps do nothing more because the check is an equality.
     */
    int debugTapTarget = 5;
    int debugTapCount = 0;

    public SettingsFragment() {
        // Registering in the constructor meets the AndroidX rule that result launchers be
        // registered before the fragment is created; registering later throws
        // IllegalStateException.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> { this.onActivityResultReceived(result);
        });
    }

    ActivityResultLauncher<Intent> activityLauncher;

    /**
     * Opens the developer page through AdGate only while the weak activity reference is still
     * live, then calls the hook.
     */
    private void onMoreGamesClicked(BaseActivity activity, View v) {
        BaseActivity activityInstance = activityRef.get();
        if (activityInstance != null) {
            AdGate.openDeveloperPage(activity);
            onActionDone();
        }
    }

    private void onFeedbackConfirmed(DialogInterface dialog, int which) {
        // Only BUTTON_POSITIVE resets progress through AppUtils; the negative button reaches here
        // too but does nothing beyond the dialog closing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Signal reset
            BaseActivity activityInstance = activityRef.get();
            if (activityInstance != null) {
                AppUtils.resetProgress(activityInstance);
                onActionDone();
            }
        }
    }

    private void onFeedbackClicked(View v) {
        // A single listener serves both dialog buttons and branches on the button code in
        // onFeedbackConfirmed.
        DialogInterface.OnClickListener restartListener =  (DialogInterface dialog, int which) -> {
            this.onFeedbackConfirmed(dialog, which);
        };
        // requireActivity throws if the fragment is detached, and building or showing the dialog
        // can also fail; errors are logged and no dialog appears.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.DialogTheme);
            builder.setTitle(R.string.settings_feedback_title);
            builder.setMessage(R.string.settings_feedback_message);

            builder.setPositiveButton(R.string.button_yes, restartListener);
            builder.setNegativeButton(R.string.button_no, restartListener);

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch(Exception e) {
            ErrorLogger.logError(e);
            Log.e("onClick: ", "error reseting");
        }

        // The hook runs as soon as the dialog is shown or has failed, not after the user answers
        // it.
        onActionDone();
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * The tap count lives in this fragment instance, so a new instance starts from zero. Only the
     * tap that makes the count equal debugTapTarget sets the global DebugFlags and shows the
     * toast.
     */
    private void onDebugTapped(View v) {
        debugTapCount++;
        if (debugTapCount == debugTapTarget) {
            DebugFlags.enabled = true;
            AppUtils.showToast(requireContext().getApplicationContext(), "DEBUG MODE ON!");
        }
    }

    private void onActivityResultReceived(ActivityResult result) {
        result.getData();
        int resultCode = result.getResultCode();
        // Any other result code leaves gameReturned unchanged, so once set it stays true for this
        // instance.
        if (resultCode == -100) {
            this.gameReturned = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        return v;
    }

    /**
     * Music is applied through the host activity. If the activity has been collected, the setting
     * is left alone, yet the toast and onActionDone still run.
     */
    private void onMusicToggled(Context context, CompoundButton buttonView, boolean isChecked) {
        BaseActivity activity = activityRef.get();
        if (activity != null) {
            activity.setMusicEnabled(isChecked);
        }
        String msg = this.getString(isChecked ? R.string.settings_music_active : R.string.settings_music_inactive);
        AppUtils.showToast(context, msg);
        onActionDone();
    }

    /**
     * Follows the same flow as music: the setting is skipped when the activity is gone, but the
     * toast and hook still run.
     */
    private void onSoundToggled(Context context, CompoundButton buttonView, boolean isChecked) {
        BaseActivity activity = activityRef.get();
        if (activity != null) {
            activity.setSoundEffectsEnabled(isChecked);
        }

        String msg = this.getString(isChecked ? R.string.settings_sound_active : R.string.settings_sound_inactive);
        AppUtils.showToast(context, msg);
        onActionDone();
    }

    /**
     * Vibration, double tap and counters are stored directly with the application context and need
     * no activity reference.
     */
    private void onVibrationToggled(Context context, CompoundButton buttonView, boolean isChecked) {
        VibrationHelper.setVibrationEnabled(isChecked, context);
        String msg = this.getString(isChecked ? R.string.settings_vibration_active : R.string.settings_vibration_inactive);
        AppUtils.showToast(context, msg);
    }

    private void onDoubleTapToggled(Context context, CompoundButton buttonView, boolean isChecked) {
        GameSettings.getInstance(context).setDoubleTapEnabled(isChecked, context);
        String msg = this.getString(isChecked ? R.string.settings_doubleTap_active : R.string.settings_doubleTap_inactive);
        AppUtils.showToast(context, msg);
    }

    private void onCountersToggled(Context context, CompoundButton buttonView, boolean isChecked) {
        // The counters switch is stored through setColorMode, and onViewCreated reads its initial
        // state back with getColorMode.
        GameSettings.getInstance(context).setColorMode(isChecked, context);
        String msg = this.getString(isChecked ? R.string.settings_counters_active : R.string.settings_counters_inactive);
        AppUtils.showToast(context, msg);
    }

    /**
     * Shows the settings tutorial on the passed activity, gated on the weak reference still being
     * live.
     */
    private void onHelpClicked(BaseActivity activity, View v) {
        BaseActivity activityInstance = activityRef.get();
        if (activityInstance != null) {
            activity.showTutorial(BaseActivity.Screen.SETTINGS, -1, null);
            onActionDone();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast throws ClassCastException if the host is not a BaseActivity. This strong local
        // is captured by the click lambdas below, while handlers also consult activityRef.
        BaseActivity activity = (BaseActivity)requireActivity(); //assumes that the parent activity is used
        activityRef = new WeakReference((BaseActivity) requireActivity());

        // The application context outlives this fragment, so the toggle lambdas that capture it do
        // not hold the activity.
        final Context context = requireContext().getApplicationContext();
        ToggleButton toggleButton = view.findViewById(R.id.settings_toggleButton_music);
        // Each toggle is seeded before its listener is attached, so this setChecked fires no
        // handler or toast.
        toggleButton.setChecked(AudioController.getInstance().isMusicEnabled(context));
        toggleButton.setOnCheckedChangeListener( (buttonView, isChecked) -> {
            SettingsFragment.this.onMusicToggled(context, buttonView, isChecked);
        });

        toggleButton = view.findViewById(R.id.settings_toggleButton_sound);
        toggleButton.setChecked(AudioController.getInstance().isSoundEnabled(context));
        toggleButton.setOnCheckedChangeListener( (buttonView, isChecked) -> {
            SettingsFragment.this.onSoundToggled(context, buttonView, isChecked);
        });

        toggleButton = view.findViewById(R.id.settings_toggleButton_vibration);
        toggleButton.setChecked(VibrationHelper.isVibrationEnabled());
        toggleButton.setOnCheckedChangeListener( (buttonView, isChecked) -> {
            SettingsFragment.this.onVibrationToggled(context, buttonView, isChecked);
        });

        toggleButton = view.findViewById(R.id.settings_toggleButton_doubleTap);
        toggleButton.setChecked(GameSettings.getInstance(context).getDoubleTapEnabled(context));
        toggleButton.setOnCheckedChangeListener( (buttonView, isChecked) -> {
            SettingsFragment.this.onDoubleTapToggled(context, buttonView, isChecked);
        });

        toggleButton = view.findViewById(R.id.settings_toggleButton_counters);
        toggleButton.setChecked(GameSettings.getInstance(context).getColorMode(context));
        toggleButton.setOnCheckedChangeListener( (buttonView, isChecked) -> {
            SettingsFragment.this.onCountersToggled(context, buttonView, isChecked);
        });


        AppCompatButton tempButton = view.findViewById(R.id.settings_button_help);
        tempButton.setOnClickListener( v -> {
            SettingsFragment.this.onHelpClicked(activity, v);
        });


        // The more-games and feedback buttons are looked up in the activity's whole view
        // hierarchy, not in this fragment's inflated view.
        tempButton = activity.findViewById(R.id.settings_button_moreGames);
        tempButton.setOnClickListener( v -> {
            SettingsFragment.this.onMoreGamesClicked(activity, v);
        });

        tempButton = activity.findViewById(R.id.settings_button_feedback);
        tempButton.setOnClickListener( v -> {
            SettingsFragment.this.onFeedbackClicked(v);
        });



        AppCompatButton ratingButton = view.findViewById(R.id.settings_button_rank);
        // The rating button is wired unconditionally, but it is made VISIBLE only below, when the
        // rating conditions hold.
        ratingButton.setOnClickListener( v -> SettingsFragment.this.onRankClicked(v));

        // Audio theme selector button
        AppCompatButton audioThemeButton = view.findViewById(R.id.settings_button_audio_theme);
        audioThemeButton.setOnClickListener( v -> SettingsFragment.this.onAudioThemeClicked(v));

        // Game data button
        AppCompatButton gameDataButton = view.findViewById(R.id.settings_button_gameData);
        gameDataButton.setOnClickListener( v -> SettingsFragment.this.onGameDataClicked(v));



        tempButton = view.findViewById(R.id.settings_button_back);
        tempButton.setOnClickListener( v -> {
            SettingsFragment.this.onBackClicked(activity, v);
        });

        // Analytics log this screen before the rating checks, so an early return below does not skip
        // it.
        ErrorLogger.logSettingsScreen(FirebaseAnalytics.getInstance(context));

        // The defaults treat the user as having already rated, and a failed read resets gameCount
        // to -1, which marks the failure.
        int gameCount = -1;
        boolean settingsRated = true;
        boolean gpRated = true;
        try {
            gameCount = GameSettings.getInstance(context).getGamesPlayed(context);
            settingsRated = GameSettings.getInstance(context).getSettingsRated(context);
            gpRated = GameSettings.getInstance(context).getGooglePlayReviewed(context);
        } catch (Exception e) {
            Log.e("setButtonRank", " error");
            gameCount = -1;
        }
        // On a failed read, or if getGamesPlayed itself returns -1, the method returns here. The
        // rating layout and setupDebugButton are then both skipped.
        if ((-1 == gameCount)) {
            return;
        }

        // Use Firebase configuration to adjust in-app rating
        boolean show_rating = ((gameCount > com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getDouble(AdConfigKeys.feedbackSettings)) && (!settingsRated) && (!gpRated));

        // Rating shows only when games played strictly exceed the remote config threshold and
        // neither rated flag is set. For example, with a threshold of 3.0, 4 games and both flags
        // false it shows, while exactly 3 games does not.
        if (show_rating) {

            ratingButton.setVisibility(View.VISIBLE);

            // Move "Help" button
            ConstraintSet constraints = new ConstraintSet();
            // The cast requires the rating button's parent to be a ConstraintLayout. Cloning
            // copies its current constraints, so only the help button's links change.
            ConstraintLayout constraintLayout = (androidx.constraintlayout.widget.ConstraintLayout) ratingButton.getParent();
            constraints.clone(constraintLayout);
            int currentOrientation = getResources().getConfiguration().orientation;
            // Only outside landscape is help pinned to the middle guideline on both sides with 8
            // px margins; in landscape the cloned constraints are reapplied unchanged.
            if (currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                // Attach help button to the middle guideline
                constraints.connect(R.id.settings_button_help, ConstraintSet.END, R.id.settings_guideline_middle, ConstraintSet.END, 8);
                constraints.connect(R.id.settings_button_help, ConstraintSet.START, R.id.settings_guideline_middle, ConstraintSet.START, 8);
            }

            constraints.applyTo(constraintLayout);



        }

        setupDebugButton();

    }

    /**
     * Sets up the hidden debug button, disabling click sounds and enabling click handling
     */
    public void setupDebugButton() {
        try {
            // Get this button
            AppCompatImageView debugButton = requireActivity().findViewById(R.id.settings_button_test);
            // A layout without the hidden image simply gets no debug feature.
            if (debugButton == null) {
                return;
            }

            // Do not play the click sound on tap
            debugButton.setSoundEffectsEnabled(false);

            // Set up click listener
            debugButton.setOnClickListener(v -> SettingsFragment.this.onDebugTapped(v));

        } catch (Exception ex) {
            // Just log the error, since this only affects the hidden debug feature
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Gets called when the audio theme selector button is clicked.
     * @param v The button view.
     */
    private void onAudioThemeClicked(View v) {
        // The hook runs before the selector opens. The cast below requires the host activity to
        // implement AudioController.SettingsHost, otherwise it throws ClassCastException.
        onActionDone();
        
        // Get the activity
        Activity activity = requireActivity();
        
        // Show the audio theme selector
        AudioController.getInstance().showThemeSelector((AudioController.SettingsHost)activity);
    }

    /**
     * Gets called when the game data button is clicked.
     */
    private void onGameDataClicked(View v) {
        // The hook runs first, and then the host activity is asked to show its progress dialog.
        onActionDone();
        
        // Get the activity and show the progress dialog
        BaseActivity activity = activityRef.get();
        activity.showProgressDialog();
    }

    /**
     * Hands back navigation to the activity's onBackPressed only while the weak reference is live,
     * then calls the hook.
     */
    private void onBackClicked(BaseActivity activity, View v) {
        BaseActivity activityInstance = activityRef.get();
        if (activityInstance != null) {
            activity.onBackPressed();
            onActionDone();
        }
    }

    private void onRankClicked(View v) {
        // The hook runs first; requireActivity throws if the fragment is detached when the rating
        // dialog is requested.
        onActionDone();
        AdGate.showRatingDialog(requireActivity());
    }
}
