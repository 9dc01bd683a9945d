/*
 * Runs one level of a find-the-differences game. It restores or picks the level to play, binds the
 * board views and buttons, creates the helper managers once, and hands level loading to
 * GameNavigator. Touches on the differences container go through TouchListener, which feeds a
 * ScaleGestureDetector and a GestureDetector; a confirmed single tap is mapped to image
 * coordinates and scored as a found or missed difference, and then level completion is checked.
 * The status field gates input, so buttons, touches and the timer act only while PLAYING. Pause,
 * timer ticks, ads, saved progress and orientation changes are handled across the lifecycle
 * callbacks, and a rotation rebuilds the layout in place instead of recreating the activity.
 */
package com.welnora.findthedifferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifferences.debug.DebugFlags;
import com.welnora.findthedifferences.exceptions.LoadException;
import com.welnora.findthedifferences.logging.ErrorLogger;
import com.welnora.findthedifferences.utils.DebugTools;
import com.welnora.findthedifferences.utils.RemoteKeys;
import com.welnora.findthedifferences.utils.ViewUtils;
import com.welnora.findthedifferences.viewCustom.DifferenceImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements GameTimer.GameTimerListener so that each timer tick advances lives, hint cooldown and
 * level time from one place, in onTick.
 */
public class GameActivity extends BaseActivity implements GameTimer.GameTimerListener {
    /**
     * These keys are read from both the saved instance state and the launching intent's extras;
     * PARAM_LV_SCROLL is also passed on to LevelsActivity by exitToLevelList.
     */
    private final static String PARAM_SELECTED_LEVEL = "LEVEL_SELECTED";
    private final static String PARAM_PAUSED = "paused";
    private final static String PARAM_LV_STATE = "level_finished_state";
    private final static String PARAM_LV_SCROLL = "lv_scroll";
    //UI Elements
    public AppCompatTextView zoomText;
    /**
     * Orientation last handled, cached so onConfigurationChanged and onResume rebuild the layout
     * only when it has really changed.
     */
    int orientation;
    DataStore dataStore;
    /**
     * Click handlers and initDataStore reach the activity through this reference; onDestroy clears
     * it and sets it to null.
     */
    WeakReference<GameActivity> weakActivity;
    AppCompatButton backButton;
    AppCompatButton hintButton;
    AppCompatButton pauseButton;
    AppCompatButton zoomButton;
    AppCompatImageView differencesCounter;
    AppCompatImageView livesCounter;
    FrameLayout rootLayout;
    ConstraintLayout differencesContainer;
    ConstraintLayout boardLayout;
    DifferenceImageView firstImage;
    DifferenceImageView secondImage;
    FrameLayout loadingLayout;
    ProgressBar progressBar;
    /**
     * The managers below are created once in onCreate; on rotation they keep their state and are
     * only given the new views, except BoardController, which is replaced.
     */
    LivesManager livesManager;
    GameTimer gameTimer;
    HintManager hintManager;
    DifferenceAnimator differenceAnimator;
    PauseManager pauseManager;
    OverlayManager overlayManager;
    BoardController boardController;
    InterstitialAd interstitialAd;
    RewardedAd rewardedAd;
    AdState adState;
    ExecutorService executor;
    //Level control
    LevelProgress currentLevel;
    //Level selectionControl
    Integer selectedLevel;
    /**
     * Null unless restored from a bundle; exitToLevelList forwards it only when it is non-null.
     */
    Integer levelsScroll = null;
    /**
     * Pinch distance in pixels that maps to the full zoom range in ScaleListener.onScale; a span
     * change of this size reaches the clamp of plus or minus one.
     */
    int pinchSpan;
    Toast toast = null;
    /**
     * Gates canInteract, startTimer and TouchListener.onTouch, so the board and buttons respond
     * only while this is PLAYING.
     */
    GameStatus status = GameStatus.NONE;
    /**
     * Holds the last load action chosen by retryLevel or goToNextLevel, so retryCurrentLevel
     * reloads in the same mode.
     */
    LoadAction startMode = LoadAction.STARTING;
    //Gesture detection
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    TouchListener touchListener;
    TouchMode touchMode = TouchMode.NONE;
    /**
     * Keeps the mode that was active before the latest setTouchMode call.
     */
    TouchMode previousTouchMode = touchMode;
    /**
     * Wall-clock time of the last player action; exitToLevelList compares it with the current time
     * to decide whether the level counts as abandoned.
     */
    public long lastActionTime = 0;
    /**
     * Set only in onDestroy and read through wasDestroyed, which makes canInteract false and makes
     * onConfigurationChanged return early.
     */
    private boolean destroyed = false;

    /**
     * Restores the level to play, with saved state taking precedence over intent extras, then
     * creates the managers and detectors and starts loading the level.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null when neither bundle exists, so the pause toggle at the end is skipped.
        Boolean paused = null;
        orientation = getResources().getConfiguration().orientation;
        setContentView(R.layout.activity_game);
        weakActivity = new WeakReference<>(this);
        // Fetches the DataStore singleton on a background thread; the code below calls
        // DataStore.getInstance directly instead of using the field, so it does not wait for this
        // task.
        AsyncTask.execute(this::initDataStore);
        bindViews();
        bindClickListeners();
        progressBar.setProgress(0);
        selectedLevel = null;
        int levelFinishState = 0;
        // Bundle.getInt returns 0 for a missing key, so once either bundle exists selectedLevel is
        // non-null and the DataStore fallback below is skipped.
        if (savedInstanceState != null) {
            selectedLevel = savedInstanceState.getInt(PARAM_SELECTED_LEVEL);
            paused = savedInstanceState.getBoolean(PARAM_PAUSED);
            levelsScroll = savedInstanceState.getInt(PARAM_LV_SCROLL);
            levelFinishState = savedInstanceState.getInt(PARAM_LV_STATE);
        } else {
            Bundle restoreState = getIntent().getExtras();
            if (restoreState != null) {
                selectedLevel = restoreState.getInt(PARAM_SELECTED_LEVEL);
                paused = restoreState.getBoolean(PARAM_PAUSED);
                levelsScroll = restoreState.getInt(PARAM_LV_SCROLL);
                levelFinishState = restoreState.getInt(PARAM_LV_STATE);
            }
        }

        // Converts the stored int into a LevelState; it is 0 when no bundle supplied one.
        LevelProgress.LevelState levelEndState = LevelProgress.finishStateOf(levelFinishState);
        // With no level supplied, this plays the current level, or the next one if the current
        // level is finished; a negative next level means there is none, so play stays on the
        // current level.
        if (selectedLevel == null) {
            selectedLevel = DataStore.getInstance(getApplicationContext()).getCurrentLevel(getApplicationContext());
            try {
                if (DataStore.getInstance(getApplicationContext()).getLevel(selectedLevel, getApplicationContext()).isFinished()) {
                    selectedLevel = DataStore.getInstance(getApplicationContext()).getNextLevel(getApplicationContext());
                    if (selectedLevel < 0) {
                        selectedLevel = DataStore.getInstance(getApplicationContext()).getCurrentLevel(getApplicationContext());
                    }
                }
            } catch (LoadException e) {
                Log.e("restoreLevelData", "cant load data exception after couldnt get i data");
                ErrorLogger.log(e);
                // On a load failure the level data goes to LevelCleaner for recovery, and setup
                // continues.
                LevelCleaner.recoverFromLoadError(weakActivity.get());
            }
        }

        executor = Executors.newSingleThreadExecutor();

        hintManager = new HintManager(hintButton);
        livesManager = new LivesManager(this, livesCounter);
        differenceAnimator = new DifferenceAnimator();
        pauseManager = new PauseManager(this);
        overlayManager = new OverlayManager(this);
        // The board controller gets both images and their container, because taps, zoom and pan
        // all act on this pair.
        boardController = new BoardController(this, firstImage, secondImage, differencesContainer);
        gestureDetector = new GestureDetector(this, new TapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        touchListener = new TouchListener();
        // All board input comes through this listener; the container starts invisible while the
        // level is loaded.
        differencesContainer.setOnTouchListener(touchListener);
        differencesContainer.setVisibility(View.INVISIBLE);
        GameNavigator.startLevel(this, LoadAction.STARTING, levelEndState);
        prepareAds();
        // When the restored state says paused, togglePause moves from not paused to PAUSED, stops
        // the timer and shows the pause overlay.
        if (paused != null && paused && pauseManager != null) togglePause();
    }

    /**
     * Rebuilds the screen for a new orientation without recreating the activity, keeping the
     * level, managers and pause state.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other configuration changes return here and keep the current views.
        if (orientation == getResources().getConfiguration().orientation) {
            return;
        }
        orientation = getResources().getConfiguration().orientation;

        if (wasDestroyed()) {
            return;
        }
        // A fresh layout is inflated, so the old view fields point at detached views; their
        // listeners are cleared and the fields nulled before bindViews fetches the new ones.
        setContentView(R.layout.activity_game);

        //Rebind listeners - Cleanup prior to prevent memory leaks

        if (hintButton != null) {
            hintButton.setOnClickListener(null);
            hintButton = null;
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(null);
            pauseButton = null;
        }
        if (zoomButton != null) {
            zoomButton.setOnClickListener(null);
            zoomButton = null;
        }
        if (differencesCounter != null) {
            differencesCounter.setOnClickListener(null);
            differencesCounter = null;
        }
        if (livesCounter != null) {
            livesCounter.setOnClickListener(null);
            livesCounter = null;
        }

        bindViews();
        bindClickListeners();
        // The managers keep their counters and timers and are only pointed at the new views.
        hintManager.setHintButton(hintButton);
        livesManager.setCounterView(livesCounter);
        differenceAnimator.bindCounter(this, currentLevel, differencesCounter);
        pauseManager.rebind(this);
        overlayManager.rebind(this);
        // The old controller is released and a new one is built around the new images and
        // container.
        boardController.release();
        boardController = new BoardController(this, firstImage, secondImage, differencesContainer);
        differencesContainer.setOnTouchListener(touchListener);
        // Posting the reload defers it until the current main-thread work is done and the new
        // container is attached; it reloads with RELOADING and the level's current finish state.
        differencesContainer.post(new Runnable() {
            @Override
            public void run() {
                GameNavigator.startLevel(GameActivity.this, LoadAction.RELOADING, currentLevel.getFinishState());
            }
        });

        loadingLayout = findViewById(R.id.game_loading);
        progressBar = findViewById(R.id.game_progressBar);
        progressBar.setProgress(0);
        // The pause overlay belongs to the old layout, so it is shown again on the new one when
        // the game is paused.
        if (pauseManager.isPaused()) {
            pauseManager.show(this);
        }
    }

    /**
     * Tears down in a fixed order: it marks the activity destroyed, stops the executor, drops the
     * ad and weak references, releases each manager, clears the view listeners, unbinds drawables
     * and clears Glide's memory cache.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onDestroy() {
        super.onDestroy();

        gestureDetector = null;
        scaleDetector = null;
        // After this flag is set, canInteract returns false, so any button tap still delivered is
        // ignored.
        destroyed = true;
        dataStore = null;
        // shutdown stops new tasks from being accepted but lets tasks already queued finish.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        toast = null;
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        if (rewardedAd != null) {
            rewardedAd = null;
        }

        weakActivity.clear();
        weakActivity = null;

        // Each manager is null-checked before release, so teardown also works if creation stopped
        // partway.
        if (livesManager != null) {
            livesManager.release(this);
            livesManager = null;
        }
        if (gameTimer != null) {
            gameTimer.release();
            gameTimer = null;
        }
        if (hintManager != null) {
            hintManager.release(this);
            hintManager = null;
        }
        if (differenceAnimator != null) {
            differenceAnimator.release(this);
            differenceAnimator = null;
        }
        if (pauseManager != null) {
            pauseManager.release();
            pauseManager = null;
        }
        if (overlayManager != null) {
            overlayManager.release(this);
            overlayManager = null;
        }
        if (boardController != null) {
            boardController.release();
            boardController = null;
        }


        if (zoomText != null) {
            zoomText = null;
        }
        if (backButton != null) {
            backButton.setOnClickListener(null);
            backButton = null;
        }
        if (hintButton != null) {
            hintButton.setOnClickListener(null);
            hintButton = null;
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(null);
            pauseButton = null;
        }
        if (zoomButton != null) {
            zoomButton.setOnClickListener(null);
            zoomButton = null;
        }
        if (differencesCounter != null) {
            differencesCounter.setOnClickListener(null);
            differencesCounter = null;
        }
        if (livesCounter != null) {
            livesCounter.setOnClickListener(null);
            livesCounter = null;
        }
        if (rootLayout != null) {
            rootLayout = null;
        }
        if (differencesContainer != null) {
            differencesContainer.setOnTouchListener(null);
            differencesContainer = null;
        }
        if (boardLayout != null) {
            boardLayout = null;
        }
        if (firstImage != null) {
            firstImage = null;
        }
        if (secondImage != null) {
            secondImage = null;
        }
        if (loadingLayout != null) {
            loadingLayout = null;
            loadingLayout = null;
        }
        if (progressBar != null) {
            progressBar = null;
            progressBar = null;
        }
        try {
            // Drawables under the root layout are unbound; a failure is logged and does not stop
            // the remaining cleanup.
            ViewUtils.unbindDrawables(findViewById(R.id.activity_game));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("onDestroy: ", "error unbinding game drawables");
        }
        Glide.get(getApplicationContext()).clearMemory();
        System.gc();
    }

    /**
     * Stops the timer before saving, so the level time does not advance while hint time and lives
     * are copied into the level and progress is written.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
        try {
            currentLevel.setHintTime(hintManager.getHintTime());
            currentLevel.setLives(livesManager.getLives());
            GameNavigator.saveProgress(getApplicationContext(), currentLevel);
        } catch (NullPointerException e) {
            ErrorLogger.log(e);
            Log.e("onpause", "onPause: Error saving");
        }
    }

    /**
     * startTimer does nothing unless the status is PLAYING, so a paused game stays paused when the
     * activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
        //Orientation changed while away: rebuild the layout
        if (orientation != getResources().getConfiguration().orientation) {
            // onConfigurationChanged checks the cached orientation again, and because they differ
            // here it passes its early return and rebuilds.
            onConfigurationChanged(getResources().getConfiguration());
        }
    }

    /**
     * PARAM_PAUSED is true only for PAUSED, and the finish state is written only when a level
     * exists; the scroll position is not saved, so a restore reads it as 0.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_SELECTED_LEVEL, selectedLevel);
        outState.putBoolean(PARAM_PAUSED, status == GameStatus.PAUSED);
        if (currentLevel != null) {
            outState.putInt(PARAM_LV_STATE, currentLevel.getFinishStateValue());
        }
    }

    /**
     * Back while paused only resumes the game. Otherwise a remote config flag decides whether the
     * exit goes through AdHelper or straight to the level list.
     */
    @Override
    public void onBackPressed() {
        if (status == GameStatus.PAUSED) {
            togglePause();
            return;
        }
        if (DebugFlags.enabled)
            Log.d("SARAZA", "onBackPressed: ALLOW?: "
                    + FirebaseRemoteConfig.getInstance().getBoolean(RemoteKeys.BACK_PRESS_ADS_ENABLED));
        if (FirebaseRemoteConfig.getInstance().getBoolean(RemoteKeys.BACK_PRESS_ADS_ENABLED)) {
            AdHelper.handleBackPressed(this);
        } else {
            exitToLevelList();
        }
    }

    public void openTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
    }

    /**
     * Must run after bindViews. The back button keeps its listener even when the remote flag hides
     * it together with its separator.
     */
    private void bindClickListeners() {
        backButton.setOnClickListener(this::onBackClick);
        if (!FirebaseRemoteConfig.getInstance().getBoolean(RemoteKeys.SHOW_BACK_BUTTON)) {
            backButton.setVisibility(View.GONE);
            findViewById(R.id.game_bar_separator_back).setVisibility(View.GONE);
        }
        hintButton.setOnClickListener(this::onHintClick);
        differencesCounter.setOnClickListener(this::onDifferencesClick);
        livesCounter.setOnClickListener(this::onLivesClick);
        pauseButton.setOnClickListener(this::onPauseClick);
        zoomButton.setOnClickListener(this::onZoomClick);
    }

    /**
     * Every button handler below takes the activity from weakActivity and acts only when
     * canInteract holds, so taps during loading, pause or after destroy do nothing.
     */
    private void onBackClick(View view) {
        GameActivity activity = weakActivity.get();
        if (activity.canInteract()) {
            activity.onBackPressed();
        }
    }

    private void onHintClick(View view) {
        GameActivity activity = weakActivity.get();
        if (activity.canInteract()) {
            // useHint returns false when no hint can be used; the message then shows the remaining
            // cooldown formatted into the string resource.
            if (!activity.hintManager.useHint(activity, activity.boardController, currentLevel)) {
                String raw = activity.getResources().getString(R.string.game_hints_not_available);
                BoardController.showMessage(activity, String.format(raw, activity.hintManager.getHintCooldown()));
            }
        }
    }

    private void onDifferencesClick(View view) {
        GameActivity activity = weakActivity.get();
        if (activity.canInteract()) {
            String raw = activity.getResources().getString(R.string.game_diffs_toast_message);
            // Shows found versus total differences, for example 3 of 7.
            BoardController.showMessage(activity, String.format(raw, activity.currentLevel.getFoundCount(),
                    activity.currentLevel.getTotalCount()));
        }

    }

    /**
     * The lives counter also turns off debug mode. When debug is on, a tap disables it, hides both
     * tagged debug views and resets the debug backgrounds to black; otherwise it shows current and
     * maximum lives.
     */
    private void onLivesClick(View v) {
        GameActivity activity = weakActivity.get();
        if (activity.canInteract()) {
            if (DebugFlags.enabled) {
                DebugFlags.enabled = false;
                TextView debugViewBottom = (AppCompatTextView) activity.rootLayout.findViewWithTag("DEBUG_VIEW_SCREEN");
                TextView debugViewTop = (AppCompatTextView) activity.rootLayout.findViewWithTag("DEBUG_VIEW_START");
                if (debugViewBottom != null) debugViewBottom.setVisibility(View.GONE);
                if (debugViewTop != null) debugViewTop.setVisibility(View.GONE);
                activity.rootLayout.setBackgroundColor(Color.BLACK);
                activity.findViewById(R.id.game_board).setBackgroundColor(Color.BLACK);
                activity.findViewById(R.id.game_diff_frame_first).setBackgroundColor(Color.BLACK);
                activity.findViewById(R.id.game_diff_frame_second).setBackgroundColor(Color.BLACK);
                activity.findViewById(R.id.game_diff_container_first).setBackgroundColor(Color.BLACK);
                activity.findViewById(R.id.game_diff_container_second).setBackgroundColor(Color.BLACK);

                ViewUtils.showToast(activity, "DEBUG OFF");
            } else {
                // Without a loaded level there is nothing to report, so the tap is ignored.
                if (activity.currentLevel == null) return;
                String raw = activity.getResources().getString(R.string.game_lives_toast_message);
                BoardController.showMessage(activity, String.format(raw, activity.currentLevel.getLives(),
                        activity.currentLevel.getMaxLives()));
            }
        }
    }

    private void onPauseClick(View v) {
        GameActivity activity = weakActivity.get();
        if (activity.canInteract()) {
            activity.togglePause();
        }
    }

    private void onZoomClick(View v) {
        GameActivity activity = weakActivity.get();
        if (activity.canInteract()) {
            activity.boardController.toggleZoom(activity);
        }
    }

    /**
     * Buttons and taps are live only while PLAYING and before onDestroy.
     */
    private boolean canInteract() {
        return (status == GameStatus.PLAYING && !wasDestroyed());
    }

    /**
     * Fetches every view from the current content view; it is called after each setContentView, in
     * onCreate and in onConfigurationChanged.
     */
    private void bindViews() {
        firstImage = findViewById(R.id.game_diff_imageview_first);
        secondImage = findViewById(R.id.game_diff_imageView_second);
        //Options menu modifiers configurators
        backButton = findViewById(R.id.game_button_back);
        hintButton = findViewById(R.id.game_button_hint);
        pauseButton = findViewById(R.id.game_button_pause);
        zoomButton = findViewById(R.id.game_button_zoom);
        differencesCounter = findViewById(R.id.game_image_differences_counter);
        livesCounter = findViewById(R.id.game_image_lives_counter);
        //Composite views
        zoomText = findViewById(R.id.game_zoom_text);
        loadingLayout = findViewById(R.id.game_loading);
        progressBar = findViewById(R.id.game_progressBar);
        differencesContainer = findViewById(R.id.game_container_differences);
        boardLayout = findViewById(R.id.game_board);
        rootLayout = findViewById(R.id.activity_game);
    }

    /**
     * Runs on a background thread; it checks both the reference and its target, so it does nothing
     * if the activity was already destroyed.
     */
    private void initDataStore() {
        if (weakActivity == null) return;
        GameActivity ref = weakActivity.get();
        if (ref == null) return;
        Context context = getApplicationContext();
        ref.dataStore = DataStore.getInstance(context);
    }

    /**
     * Restarts the level in RETRY mode after clearing the board; verifyAdsAvailable shows an
     * interstitial whenever one is available, unlike goToNextLevel.
     */
    public void retryLevel() {
        startMode = LoadAction.RETRY;
        if (currentLevel == null) quitGame();
        if (boardController == null) quitGame();
        boardController.clearBoard(this);
        verifyAdsAvailable(startMode);
    }

    /**
     * Adds the level id, found and total counts and rank to the intent; it adds nothing when no
     * level is loaded.
     */
    public void putLevelExtras(Intent intent) {
        if (currentLevel == null) return;
        intent.putExtra("game_level_id", currentLevel.getLevelId());
        intent.putExtra("game_dif_found", currentLevel.getFoundCount());
        intent.putExtra("game_dif_total", currentLevel.getTotalCount());
        intent.putExtra("game_rank", currentLevel.getRank());
    }

    /**
     * Advances in NEXT mode; verifyInterstitialShowable shows an ad only when the level requires
     * one or the played count calls for it.
     */
    public void goToNextLevel() {
        startMode = LoadAction.NEXT;
        if (currentLevel == null) quitGame();
        if (boardController == null) quitGame();
        boardController.clearBoard(this);
        verifyInterstitialShowable(startMode);
    }

    /**
     * Records the time of a player action for the abandonment check in exitToLevelList.
     */
    public void markActionTime() {
        lastActionTime = System.currentTimeMillis();
    }

    /**
     * Showing resets progress to 0 and hiding sets it to 100; the progress bar is updated even
     * when loadingLayout is null and the method returns early.
     */
    void setLoadingVisible(boolean visible) {
        if (visible) {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }
            if (loadingLayout == null) return;
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            if (progressBar != null) {
                progressBar.setProgress(100);
                progressBar.setVisibility(View.GONE);
            }
            if (loadingLayout == null) return;
            loadingLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Saves the outgoing mode into previousTouchMode before switching.
     */
    public void setTouchMode(TouchMode touchMode) {
        this.previousTouchMode = this.touchMode;
        this.touchMode = touchMode;
    }

    /**
     * Which way it toggles is decided by pauseManager.isPaused, not by status. When resuming,
     * status is set first because startTimer returns unless it is PLAYING.
     */
    void togglePause() {
        if (pauseManager.isPaused()) {
            status = GameStatus.PLAYING;
            startTimer();
            pauseManager.hide();
        } else {
            status = GameStatus.PAUSED;
            stopTimer();
            BoardController.onGamePaused(this);
            pauseManager.show(this);
        }
    }

    /**
     * The first call only constructs a GameTimer and returns; later calls resume it only when
     * GameTimer's static running flag is false.
     */
    void startTimer() {
        if (status != GameStatus.PLAYING) return;
        if (gameTimer == null) {
            gameTimer = new GameTimer(this);
            return;
        }
        if (!GameTimer.isRunning()) {
            gameTimer.resume();
        }
    }

    /**
     * Without a timer instance it still clears the static running flag, so GameTimer.isRunning
     * does not report a stale true.
     */
    void stopTimer() {
        if (gameTimer != null) {
            gameTimer.pause();
        } else {
            GameTimer.setRunning(false);
        }
    }

    /**
     * Clears the level data, then leaves unless the activity is already finishing, which avoids a
     * second finish and launch of the level list.
     */
    public void quitGame() {
        LevelCleaner.clearData(getApplicationContext());
        if (!isFinishing()) exitToLevelList();
    }

    /**
     * Reloads the ads, then the level, in the mode stored in startMode.
     */
    public void retryCurrentLevel() {
        prepareAds();
        GameNavigator.loadLevel(this, startMode);
    }

    /**
     * Clears the board before loading, so the new level's differences start on an empty board.
     */
    public void launchFlow(LoadAction loadAction) {
        boardController.clearBoard(this);
        GameNavigator.loadLevel(this, loadAction);
    }

    /**
     * Returns RESULT_OK with rank message 3 and the level extras, finishes this activity and opens
     * LevelsActivity with the same intent.
     */
    public void openLevelsWithResult() {
        Intent intent = new Intent(this, LevelsActivity.class);
        intent.putExtra("lv_rank_msg", 3);
        putLevelExtras(intent);
        setResult(Activity.RESULT_OK, intent);
        finish();
        startActivity(intent);
    }

    /**
     * Passes the elapsed delta to lives, hints and the level, in that order; each is null-checked
     * because onDestroy clears these fields.
     */
    @Override
    public void onTick(float delta) {
        if (livesManager != null) {
            livesManager.onTick(delta);
        }
        if (hintManager != null) {
            hintManager.onTick(delta);
        }
        if (currentLevel != null) {
            currentLevel.onTick(delta);
        }
    }

    /**
     * An ad is shown only if one is available and either the level requires it or
     * AdHelper.shouldShowAd accepts the played count. A NullPointerException here, for example
     * with no current level, counts as needing an ad, so an available ad is shown and the level
     * loads afterwards through AdHelper.
     */
    void verifyInterstitialShowable(LoadAction loadAction) {
        boolean ads = false;
        if (AdHelper.isAdAvailable(this)) {
            try {
                ads = currentLevel.isAdRequired()
                        || AdHelper.shouldShowAd(DataStore.getInstance(getApplicationContext()).getPlayedCount(getApplicationContext()));
            } catch (NullPointerException e) {
                ErrorLogger.log(e);
                ads = true;
            }
        }
        if (ads) {
            AdHelper.showInterstitial(this, loadAction);
        } else {
            GameNavigator.loadLevel(this, loadAction);
        }
    }

    /**
     * Shows an interstitial whenever one is available, without the level or played-count check;
     * otherwise it loads the level directly.
     */
    void verifyAdsAvailable(LoadAction loadAction) {
        if (AdHelper.isAdAvailable(this)) {
            AdHelper.showInterstitial(this, loadAction);
        } else {
            GameNavigator.loadLevel(this, loadAction);
        }

    }

    public void prepareAds() {
        AdHelper.loadAds(this);
    }

    /**
     * Marks the level abandoned only when it is unfinished (NONE) and the last action was more
     * than 7500 ms ago. For example, 8000 ms of idle time registers it, and 5000 ms does not.
     */
    public void exitToLevelList() {
        Intent intent = new Intent(this, LevelsActivity.class);
        if (levelsScroll != null) intent.putExtra(PARAM_LV_SCROLL, levelsScroll);
        if (currentLevel != null) {
            putLevelExtras(intent);
            if (currentLevel.getFinishState() == LevelProgress.LevelState.NONE
                    && System.currentTimeMillis() - lastActionTime > 7500L) {
                DataStore.getInstance(getApplicationContext()).registerAbandonedLevel(getApplicationContext());
            }
        }
        // game_lose is set on every exit through here, whatever the level's state.
        intent.putExtra("game_lose", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
        startActivity(intent);
        // After finishing and starting LevelsActivity, this also runs the default back handling.
        super.onBackPressed();
    }

    /**
     * A miss shows the miss mark, records the miss, updates the level state, notifies AdManager
     * and costs a life, in that order; each part is skipped if its object is null.
     */
    void onDifferenceMissed(int x, int y) {
        if (boardController != null) {
            boardController.showMiss(this, x, y);
        }
        if (currentLevel != null) {
            currentLevel.recordMiss();
            currentLevel.updateState();
            AdManager.getInstance().onMiss(getApplicationContext());
        }
        if (livesManager != null) {
            livesManager.loseLife();
        }
    }

    /**
     * On a first find it marks the difference found, gives back a life only when lives are below
     * the maximum, animates towards the counter and reveals it. Tapping an already found
     * difference only plays a sound and highlights it, with no change to lives.
     */
    void onDifferenceFound(Difference difference, int x, int y) {
        if (!difference.isFound()) {
            AdManager.getInstance().onDifferenceTap(getApplicationContext());
            SoundHelper.playFound(getApplicationContext());
            difference.setFound(true);
            if (currentLevel.getMaxLives() != currentLevel.getLives()) {
                livesManager.addLife();
            }
            differenceAnimator.animateFound(x, y, this, boardLayout, differencesCounter);
            boardController.revealDifference(difference);
        } else {
            AdManager.getInstance().onDifferenceTap(getApplicationContext());
            SoundHelper.playAlreadyFound(getApplicationContext());
            boardController.showAlreadyFound(this, difference);
        }

    }

    boolean wasDestroyed() {
        return destroyed;
    }

    /**
     * Passed through GameNavigator and AdHelper to choose how the next level load starts.
     */
    public enum LoadAction {
        STARTING, RETRY, NEXT, RELOADING
    }

    public enum GameStatus {
        NONE, LOADING, PLAYING, PAUSED, END
    }

    enum AdState {
        LOADING, FAILED, LOADED, DISPLAYED
    }

    enum TouchMode {
        NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM
    }

    /**
     * Maps pinch distance to an absolute scale: target equals baseScale plus scaleRange times the
     * clamped ratio of span change to pinchSpan.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private Float startSpan;
        private Float baseScale;
        private Float scaleRange;

        /**
         * Example: with pinchSpan 400, base 1 and range 3, a span going from 200 to 400 gives a
         * ratio of 0.5 and a scale of 2.5; going to 800 gives 1.5, clamped to 1, so the scale is
         * 4.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float pinchDelta = detector.getCurrentSpan() - startSpan;

            float normalized = pinchDelta / pinchSpan;
            normalized = Math.max(-1.0f, Math.min(1.0f, normalized));

            float targetScale = baseScale + (scaleRange * normalized);
            if (boardController != null) {
                boardController.setScale(targetScale);
            }
            return super.onScale(detector);
        }

        /**
         * Captures the starting span, the current scale and the zoom range, and sets the zoom
         * focus. Without a board controller it falls back to base 1 and range 3.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setTouchMode(TouchMode.ZOOM);
            startSpan = detector.getCurrentSpan();

            if (boardController != null) {
                baseScale = boardController.getScale();
                scaleRange = boardController.zoomRange;

                boardController.setZoomFocus(detector.getFocusX(), detector.getFocusY());

            } else {

                baseScale = 1.0f;
                scaleRange = 3.0f;
            }

            return true;
        }

        /**
         * Setting pendingDown makes the next ACTION_MOVE take a fresh drag anchor, so the finger
         * left after a pinch does not pan from a stale position.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            startSpan = null;
            baseScale = null;
            touchListener.pendingDown = true;
            setTouchMode(TouchMode.NONE);
            boardController.endZoom(GameActivity.this);
            super.onScaleEnd(detector);
        }
    }

    /**
     * Listens for taps and flings on the differences container; confirmed single taps are scored
     * against the level's differences.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Event coordinates are relative to the container. When zoomed they are translated back to
         * unzoomed positions, and a null result means the tap missed the content and is ignored.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            int[] loc = new int[2];
            if (differencesContainer == null)
                differencesContainer = findViewById(R.id.game_container_differences);
            if (differencesContainer == null) return true;
            differencesContainer.getLocationOnScreen(loc);
            if (boardController.zoomState.isZoomed(GameActivity.this)) {
                Point translated = boardController.translatePoint(GameActivity.this, differencesContainer, x, y);
                if (translated == null) return true;
                x = translated.x;
                y = translated.y;
            }
            // Only a tap that lands on one of the two images is scored and followed by the level
            // completion check.
            DifferenceImageView board = boardController.findImageAt(x, y, differencesContainer);
            if (board != null) {
                Point diffPoint = boardController.toImagePoint(differencesContainer, board, new Point(x, y));
                Difference tappedDiff = currentLevel.findDifferenceAt(diffPoint.x, diffPoint.y);
                if (tappedDiff != null) {
                    onDifferenceFound(tappedDiff, x, y);
                } else {
                    // In debug mode a miss only draws a marker and costs no life.
                    if (DebugFlags.enabled) {
                        DebugTools.markTap(GameActivity.this, differencesContainer, x, y);
                    } else {
                        onDifferenceMissed(x, y);
                    }
                }
                GameNavigator.checkLevelComplete(GameActivity.this);
            }
            return true;
        }

        /**
         * Reaches the board controller at once, before onSingleTapConfirmed has ruled out a double
         * tap.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            boardController.onTapUp(GameActivity.this, differencesContainer, (int) event.getX(), (int) event.getY());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            boardController.fling(GameActivity.this, velocityX, velocityY);
            return super.onFling(event1, event2, velocityX, velocityY);
        }
    }

    /**
     * Turns raw touches into panning and tracks one active pointer by id, so that panning keeps
     * following a finger when other fingers lift.
     */
    private class TouchListener implements View.OnTouchListener {
        private int pointerId;
        private int downX = 0;
        private int downY = 0;
        private float lastX = 0, lastY = 0;
        boolean pendingDown = false;

        private boolean hasDown = false;

        /**
         * Every event is consumed, even when not PLAYING. Both detectors see each event before the
         * manual handling, which runs only in NONE, DRAG or FLING mode, so a pinch in ZOOM mode
         * does not also pan.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            view.performClick();
            if (status != GameStatus.PLAYING) return true;
            int action = event.getAction();
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            if (touchMode == TouchMode.NONE || touchMode == TouchMode.DRAG || touchMode == TouchMode.FLING) {
                switch (action & MotionEvent.ACTION_MASK) {
                    // Records the drag anchor and the tracked pointer id for a new gesture.
                    case MotionEvent.ACTION_DOWN: {
                        pendingDown = false;
                        final float x = event.getX();
                        final float y = event.getY();
                        downX = (int) x;
                        downY = (int) y;
                        lastX = x;
                        lastY = y;
                        pointerId = event.getPointerId(0);
                        hasDown = true;
                        setTouchMode(TouchMode.NONE);
                        break;
                    }
                    // The mode returns to NONE only if the first pointer is the tracked one; the
                    // tracked id is cleared either way.
                    case MotionEvent.ACTION_UP:
                        if (event.getPointerId(0) == pointerId) {
                            setTouchMode(TouchMode.NONE);
                        }
                        pointerId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    // Pans by the change since the last position. For example, from 100,100 to
                    // 112,95 the board pans by 12 and minus 5. A pendingDown left by a pinch
                    // reinitialises the anchor first, giving a zero delta.
                    case MotionEvent.ACTION_MOVE: {
                        float x, y;
                        if (pendingDown) {
                            x = event.getX();
                            y = event.getY();
                            downX = (int) x;
                            downY = (int) y;
                            lastX = x;
                            lastY = y;
                            pointerId = event.getPointerId(0);
                            hasDown = true;
                            pendingDown = false;
                        }

                        try {
                            final int pointerIndex = event.findPointerIndex(pointerId);
                            x = event.getX(pointerIndex);
                            y = event.getY(pointerIndex);
                        } catch (IllegalArgumentException e) {
                            //Switch to fail safe mode (if pointer cant be found) which uses
                            //the first pointer index
                            ErrorLogger.log(e);
                            // findPointerIndex returns -1 for an unknown id, and reading with that
                            // index throws, so the first pointer is used instead.
                            Log.e("handleTouch: ", "illegal argument exception");
                            if (event.getPointerCount() < 1) return true;
                            x = event.getX();
                            y = event.getY();
                        }
                        float dx = x - lastX;
                        float dy = y - lastY;

                        boardController.pan(GameActivity.this, dx, dy);
                        setTouchMode(TouchMode.DRAG);
                        lastX = x;
                        lastY = y;
                        break;
                    }
                    // A second finger switches to ZOOM, which blocks manual panning until the mode
                    // is reset.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (event.getPointerCount() == 2) {
                            setTouchMode(TouchMode.ZOOM);
                        }
                        break;
                    // A cancel clears the tracked pointer.
                    case MotionEvent.ACTION_CANCEL:
                        pointerId = MotionEvent.INVALID_POINTER_ID;
                        // continues into the pointer-up handling
                    case MotionEvent.ACTION_POINTER_UP: {
                        // The lifted pointer's index comes from the action bits. If it was the
                        // tracked pointer, tracking moves to index 1 when index 0 lifts, otherwise
                        // to index 0, and the anchor is reset so the next move does not jump.
                        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = event.getPointerId(pointerIndex);

                        if (pointerId == this.pointerId) {
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            if (newPointerIndex == 1 && event.getPointerCount() >= 2) {
                                lastX = event.getX(newPointerIndex);
                                lastY = event.getY(newPointerIndex);
                                this.pointerId = event.getPointerId(newPointerIndex);
                            } else {
                                lastX = event.getX(0);
                                lastY = event.getY(0);
                                this.pointerId = event.getPointerId(0);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            return true;
        }
    }
}
