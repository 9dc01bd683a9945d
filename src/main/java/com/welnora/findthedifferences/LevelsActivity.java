/*
 * Shows the levels screen in one of two modes, Offline and Daily. Each switch puts a new
 * LevelFragment into a frame and marks one of two buttons as activated. The mode lives in a static
 * field, so it carries over between instances. It is taken from the launch intent, or from saved
 * state, before the first fragment is shown. Side buttons open settings, stats, sharing and a
 * ranking view. The rank button's visibility is read on a background thread and then applied on
 * the UI thread. Results from the child screens come back through onActivityResult, which hides
 * the loading overlay, refreshes the rank button and may start a chosen level. Click handlers and
 * background tasks reach the activity through weak references, which onDestroy clears.
 */
package com.welnora.findthedifferences;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnora.findthedifferences.logging.ErrorLogger;
import com.welnora.findthedifferences.util.ViewUtils;

import me.drakeet.support.toast.ToastCompat;

import java.lang.ref.WeakReference;

public class LevelsActivity extends BaseActivity implements LevelsView {

	/**
	 * Holds whatever fragment the last showMode created; onActivityResult calls onLayoutChanged
	 * and refreshLevels on it.
	 */
	LevelAdapter levelFragment;
	AppSettings settings;
	ProgressBar progressBar;
	FrameLayout loadingLayout;
	AppCompatTextView remainingText;
	AppCompatButton dailyButton;
	AppCompatButton offlineButton;
	/**
	 * Set in onCreate and set back to null in onDestroy. loadSettings, applyRankButtonState and
	 * onRankClick check for null before using it.
	 */
	private WeakReference<LevelsActivity> activityRef;
	private WeakReference<FloatingActionButton> rankButtonRef;
	/**
	 * Static so that the mode survives across instances. Its ordinal is the value passed as
	 * "lv_mode".
	 */
	static Mode currentMode = Mode.Offline;
	FragmentManager fragmentManager;

	/**
	 * Kept so that cancelToast can dismiss the previous toast before a new one appears.
	 */
	Toast toast = null;

	/**
	 * Builds a toast whose view is the inflated custom layout, with the given text centred
	 * vertically. Any exception during this is logged and not thrown to the caller.
	 */
	@SuppressLint("ShowToast")
	@Override
	public void showLevelToast(String num) {
		try {
			cancelToast();
			// Android 7.1 devices use the compat toast
			if (Build.VERSION.SDK_INT != 25 && !Build.VERSION.RELEASE.startsWith("7.1"))
				toast = Toast.makeText(this, num, Toast.LENGTH_SHORT);
			else
				toast = ToastCompat.makeText(this, num, Toast.LENGTH_SHORT);

			LayoutInflater inflater = getLayoutInflater();
			View toastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_container));
			TextView text = toastLayout.findViewById(R.id.text);
			text.setText(num);

			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(toastLayout);
			toast.show();
		} catch (Exception e) {
			ErrorLogger.logException(e);
			Log.e("toastLevel: ", "could not toast");
		}
	}

	// called before leaving this screen; nothing to prepare here
	public void prepareNavigation()
	{
	}

	public void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	@Override
	public void setRemainingText(String text) {
		remainingText.setVisibility(View.VISIBLE);
		remainingText.setText(text);
	}

	/**
	 * True shows the bar reset to 0 and the overlay. False hides both, sets the progress to 100
	 * and then calls onLoadingFinished. The null checks let this run after onDestroy has cleared
	 * the views.
	 */
	@Override
	public void setLoading(boolean loading) {
		if (loading) {
			if (progressBar != null) {
				if (progressBar.getVisibility() != View.VISIBLE)
					progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
			}
			if (loadingLayout != null)
				if (loadingLayout.getVisibility() != View.VISIBLE)
					loadingLayout.setVisibility(View.VISIBLE);
		} else {
			if (progressBar != null) {
				if (progressBar.getVisibility() != View.INVISIBLE)
					progressBar.setVisibility(View.INVISIBLE);
				progressBar.setProgress(100);
			}
			if (loadingLayout != null)
				if (loadingLayout.getVisibility() != View.INVISIBLE)
					loadingLayout.setVisibility(View.INVISIBLE);
			onLoadingFinished();
		}
	}

	private void onBackClick(View view) {
		LevelsActivity ac = activityRef.get();
		if (ac != null)
			ac.onBackPressed();
	}

	/**
	 * Request code 100 is matched in onActivityResult. A result code of -100 then asks the
	 * fragment to redo its layout.
	 */
	private void onSettingsClick(View view) {
		LevelsActivity ac = activityRef.get();
		if (ac != null) {
			prepareNavigation();
			Intent intent = new Intent(ac, SettingsActivity.class);
			startActivityForResult(intent, 100);
		}
	}

	/**
	 * The loading overlay shown here is hidden in onActivityResult, which calls setLoading(false)
	 * for every returning result.
	 */
	private void onStatsClick(View view) {
		LevelsActivity ac = activityRef.get();
		if (ac != null) {
			prepareNavigation();
			Intent intent = new Intent(ac, StatsActivity.class);
			ac.startActivityForResult(intent, 11);
			ac.setLoading(true);
		}
	}

	/**
	 * The shared text is the game title, a space and the store link. A failure to launch the
	 * chooser is only logged. The share event is logged in every case.
	 */
	private void onShareClick(View view) {

		final String gameName = getString(R.string.title_activity_game);
		final String gameLink = "https://play.google.com/store/apps/details?id=com.example.findthedifferences";
		Uri uri = Uri.parse(gameLink);
		final String gameText = gameName + " " + uri;
		try {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_activity_game));
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, gameText);
			startActivity(Intent.createChooser(shareIntent, ""));
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
		ErrorLogger.logShare(firebaseAnalytics);
	}

	/**
	 * The mode bar include is hidden, and the daily and offline buttons in this layout are used
	 * instead.
	 */
	private void setupButtons() {
		findViewById(R.id.levels_mode_bar_include).setVisibility(View.GONE);
		dailyButton = findViewById(R.id.levels_button_daily);
		dailyButton.setOnClickListener(this::onDailyClick);
		offlineButton = findViewById(R.id.levels_button_offline);
		offlineButton.setOnClickListener(this::onOfflineClick);
		AppCompatButton backButton = findViewById(R.id.levels_button_back);
		backButton.setOnClickListener(this::onBackClick);
		AppCompatButton settingsButton = findViewById(R.id.levels_button_settings);
		settingsButton.setOnClickListener(this::onSettingsClick);
		AppCompatButton statsButton = findViewById(R.id.levels_button_stats);
		statsButton.setOnClickListener(this::onStatsClick);

		AppCompatButton shareButton = findViewById(R.id.levels_button_share);
		shareButton.setOnClickListener(this::onShareClick);
	}

	/**
	 * Runs through AsyncTask.execute, so settings stays null until this background task has
	 * finished.
	 */
	private void loadSettings() {
		if (activityRef == null)
			return;
		LevelsActivity activity = activityRef.get();
		if (activity != null)
			settings = AppSettings.getInstance(getApplicationContext());
	}

	private void hideRankButton() {
		FloatingActionButton btn_rank = rankButtonRef.get();
		if (btn_rank != null)
			btn_rank.hide();
	}

	/**
	 * Runs off the UI thread: it reads the ranking flag there, then posts showRankButton or
	 * hideRankButton to the UI thread. It does nothing once the activity is gone or finishing.
	 */
	private void applyRankButtonState() {
		if (activityRef == null)
			return;
		LevelsActivity currentAC = activityRef.get();
		if (currentAC == null || currentAC.isFinishing()) return;
		currentAC.runOnUiThread(AppSettings.isRankingEnabled(getApplicationContext().getApplicationContext()) ? this::showRankButton : this::hideRankButton);
	}

	/**
	 * The rank button is hidden before the ranking view opens, and the completion callback passed
	 * in is empty.
	 */
	private void onRankClick(View view) {
		if (activityRef == null)
			return;
		LevelsActivity ac = activityRef.get();
		if (ac == null)
			return;
		ac.prepareNavigation();
		FloatingActionButton btn_rank = rankButtonRef.get();
		if (btn_rank != null)
			btn_rank.hide();
		GameLinks.showRanking(ac, () -> {
		});
	}

	/**
	 * The click listener is set again each time the button is shown.
	 */
	private void showRankButton() {
		FloatingActionButton btn_rank = rankButtonRef.get();
		if (btn_rank != null) {
			btn_rank.setOnClickListener(this::onRankClick);
			btn_rank.show();
		}
	}

	/**
	 * An activated button marks the current mode, so tapping the mode already shown does nothing.
	 */
	private void onDailyClick(View view) {
		LevelsActivity ac = activityRef.get();
		if (ac != null) {
			if (!dailyButton.isActivated()) {
				ac.showMode(Mode.Daily);
			}
		}
	}

	private void onOfflineClick(View view) {
		LevelsActivity ac = activityRef.get();
		if (ac != null) {
			if (!offlineButton.isActivated()) {
				ac.showMode(Mode.Offline);
			}
		}
	}

	/**
	 * Every call queues a fresh background check, for example from onCreate and after each
	 * activity result.
	 */
	public void refreshRankButton() {
		AsyncTask.execute(this::applyRankButtonState);
	}

	/**
	 * The ordinal is stored as "lv_mode", with 0 for Offline and 1 for Daily, so reordering the
	 * constants changes which mode a stored value selects.
	 */
	enum Mode {Offline, Daily}

	/**
	 * Creates a new fragment on every call and activates exactly one of the two buttons.
	 * fragmentManager must already be assigned.
	 */
	void showMode(Mode mode) {
		currentMode = mode;
		LevelFragment fragment = new LevelFragment();
		levelFragment = fragment;
		fragmentManager.i().o(R.id.levels_fragment_frame, fragment).h();
		dailyButton.setActivated(mode == Mode.Daily);
		offlineButton.setActivated(mode == Mode.Offline);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_levels);
		activityRef = new WeakReference<>(this);
		AsyncTask.execute(this::loadSettings);
		remainingText = findViewById(R.id.levels_text_remaining);
		loadingLayout = findViewById(R.id.levels_loading);
		progressBar = findViewById(R.id.levels_progressBar);
		rankButtonRef = new WeakReference<>(findViewById(R.id.levels_button_rank));

		setupButtons();
		refreshRankButton();

		// On a fresh start the mode comes from the extras when they exist; a missing key reads as
		// 0, which is Offline. On a restore the saved mode is used only when "lv_rank_msg" is 3;
		// otherwise the static value is kept.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				currentMode = Mode.values()[extras.getInt("lv_mode")];
			}
		} else if (savedInstanceState.getInt("lv_rank_msg") == 3) {
			currentMode = Mode.values()[savedInstanceState.getInt("lv_mode")];
		}
		// Assigned before showMode, which uses it.
		fragmentManager = getSupportFragmentManager();
		showMode(currentMode);
	}

	@Override
	public void onBackPressed() {
		prepareNavigation();
		super.onBackPressed();
	}

	/**
	 * For request 10, a LEVEL_SELECTED of 4 shows the toast text followed by " 5" and starts level
	 * index 4. A missing value defaults to -1, which instead refreshes the fragment with the
	 * stored level progress. The FIRST_TIME extra is removed first, and any failure there is only
	 * logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.setLoading(false);
		this.refreshRankButton();
		if (requestCode == 100 && resultCode == -100) {
			levelFragment.onLayoutChanged();
		}
		if (requestCode == 10 && data != null) {
			try {
				data.removeExtra("FIRST_TIME");
			} catch (Exception e) {
				ErrorLogger.logException(e);
				Log.e("onActivityResult: ", "remove data after first time");
			}
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
			ErrorLogger.logLevelSelectClosed(firebaseAnalytics);
			int levelSelected = data.getIntExtra("LEVEL_SELECTED", -1);
			if (levelSelected > -1) {
				setLoading(true);
				showLevelToast(getResources().getString(R.string.levels_toast_level) + " " + (levelSelected + 1));
				LevelFragment.startLevel(this, levelSelected);

			} else {
				levelFragment.refreshLevels(AppSettings.getInstance(getApplicationContext()).getLevelProgress(getApplicationContext()));
			}
		}
	}

	/**
	 * Clearing activityRef makes later handlers and background tasks find no activity. The views'
	 * drawables are unbound and view references are dropped, and Glide's memory cache is cleared.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (activityRef != null) {
			activityRef.clear();
			activityRef = null;
		}
		try {
			ViewUtils.unbindDrawables(findViewById(R.id.activity_levels));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("onDestroy: ", "error unbinding levels drawables");
		}
		remainingText = null;
		loadingLayout = null;
		progressBar = null;
		toast = null;
		Glide.get(getApplicationContext()).clearMemory();
		settings = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
