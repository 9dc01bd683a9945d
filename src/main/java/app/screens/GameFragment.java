/*
 * Runs the screen for one round of a find-the-differences game. It wires the views and helper
 * controllers, then sends touches through a scale detector, a gesture detector and its own drag
 * handler to the GameBoard for pinch zoom, panning, flings and tap hit tests. Taps that land on
 * one of the two images are looked up in the RoundState, followed by found or miss feedback, and
 * then GameFlow.checkLevelEnd runs. A GameState field gates input: click handlers and touch
 * handling do nothing unless the state is PLAYING. Loads, retries and moves to the next level go
 * through GameFlow or InterstitialAds with a stored LoadReason, so a reload after an ad uses the
 * right reason. onCreate and onSaveInstanceState carry the level index, paused flag and outcome
 * across re-creation, and onDestroy tears everything down.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifferences.AudioController;
import com.welnora.findthedifferences.BaseActivity;
import com.welnora.findthedifferences.ErrorsController;
import com.welnora.findthedifferences.FinishScreen;
import com.welnora.findthedifferences.GameBoard;
import com.welnora.findthedifferences.GameFlow;
import com.welnora.findthedifferences.RoundState;
import com.welnora.findthedifferences.GameSettings;
import com.welnora.findthedifferences.HintController;
import com.welnora.findthedifferences.InterstitialAds;
import com.welnora.findthedifferences.HudView;
import com.welnora.findthedifferences.R;
import com.welnora.findthedifferences.AdGate;
import com.welnora.findthedifferences.StarAnimator;
import com.welnora.findthedifferences.VibrationHelper;
import com.welnora.findthedifferences.viewCustom.DifferenceImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapters.GameClock;
import app.adapters.LivesIndicator;
import app.adapters.PointCluster;
import debug.DebugFlags;
import logging.ErrorLogger;
import app.util.AdConfigKeys;
import app.util.AppUtils;
import app.util.HintDrawer;
import game.screen.GameScreen;

/**
 * Implements GameClock.TickListener so the clock drives onTick, and GameScreen, the interface that
 * the helper controllers and GameFlow use to reach views, state and navigation.
 */
public class GameFragment extends BaseFragment implements GameClock.TickListener, GameScreen {
    /**
     * Bundle keys shared by newInstance, onCreate and onSaveInstanceState, so the same key names
     * are written and read back.
     */
    private static final String SCROLL_ARG = "SCROLL";
    private static final String TYPE_ARG = "LEVEL_TYPE";
    private static final String ARG_SELECTED = "LEVEL_SELECTED";
    private static final String ARG_PAUSED = "paused";
    AppCompatButton pauseButton;
    AppCompatButton zoomButton;
    AppCompatImageView differencesCounter;
    AppCompatImageView livesCounter;
    FrameLayout gameRoot;
    ConstraintLayout differencesContainer;
    ConstraintLayout gameBoard;
    DifferenceImageView firstImageView;
    DifferenceImageView secondImageView;
    FrameLayout loadingView;
    ProgressBar progressBar;
    LivesIndicator livesIndicator;
    GameClock gameTimer;
    HintController hintManager;
    StarAnimator starAnimator;
    HudView pauseMenu;
    FinishScreen finishScreen;
    GameBoard boardController;
    InterstitialAd interstitialAd;
    RewardedAd rewardedAd;
    ExecutorService executor;
    RoundState currentLevel;
    RoundState.GameMode levelType;
    /**
     * Divisor that turns a change in pinch span into a zoom factor in ZoomListener.onScale. It is
     * set from outside through setScaleSpan.
     */
    int scaleSpan;
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    TouchHandler touchListener;
    public AppCompatTextView zoomText;
    /**
     * Weak reference to this fragment that the click handlers resolve on each click. onDestroy
     * clears it and sets it to null.
     */
    WeakReference<GameFragment> fragmentRef;
    WeakReference<BaseActivity> activityRef;
    AppCompatButton backButton;
    AppCompatButton hintButton;
    /**
     * List scroll position taken from the arguments and handed back to showLevelsAt when leaving,
     * so the level list can reopen at that position.
     */
    int scrollOffset = 0;
    Toast toast = null;
    /**
     * Boxed level index, filled from the arguments in onCreate and possibly replaced by the
     * saved-state value.
     */
    Integer selectedLevel = null;
    GameState state = GameState.NONE;
    /**
     * Last requested load reason. goToNextLevel and retryLevel set it before any ad is shown, and
     * continueAfterAd reuses it.
     */
    LoadReason loadReason = LoadReason.STARTING;
    /**
     * Current and previous gesture mode. Both are updated together through setTouchState, and
     * TouchHandler reads the current one to decide whether drag handling runs.
     */
    TouchState touchState = TouchState.NONE;
    TouchState previousTouchState = TouchState.NONE;
    /**
     * Wall-clock millis of the last ad, set by updateLastAdTime. It starts at 0, so the 7.5 s
     * check in exitToLevelList passes until an ad has been shown.
     */
    public long lastAdTime = 0;
    /**
     * Pause flag restored from saved state. onViewCreated reads it to reopen the menu, and
     * startClock clears it once.
     */
    boolean paused;
    /**
     * Outcome decoded from saved state in onCreate and handed to GameFlow.startLevelLoad.
     */
    RoundState.Outcome savedOutcome;
    GameSettings gameStorage;
    private boolean released = false;
    /**
     * Orientation recorded in onCreateView. onResume compares the current orientation against it.
     */
    int orientation;

    /**
     * Gesture modes. TouchHandler runs its drag and pointer logic only in NONE, DRAG or FLING; in
     * the other modes events go only to the two detectors.
     */
    public enum TouchState {
        NONE, TOUCH, DRAG, ZOOM, FLING, ANIMATE_ZOOM
    }

    /**
     * Why a level load was requested. The value passes through GameFlow and InterstitialAds and is
     * replayed by continueAfterAd.
     */
    public enum LoadReason {
        STARTING, RETRY, NEXT, RELOADING
    }

    /**
     * Screen phases. Only PLAYING accepts input and lets startClock run.
     */
    public enum GameState {
        NONE, LOADING, PLAYING, PAUSED, END
    }

    /**
     * Resolves every view field from the inflated layout. It must run before onViewCreated,
     * because setClickListeners and the controller constructors read these fields.
     */
    private void bindViews(View v) {
        firstImageView = v.findViewById(R.id.game_diff_imageview_first);
        secondImageView = v.findViewById(R.id.game_diff_imageView_second);
        backButton = v.findViewById(R.id.game_button_back);
        hintButton = v.findViewById(R.id.game_button_hint);
        pauseButton = v.findViewById(R.id.game_button_pause);
        zoomButton = v.findViewById(R.id.game_button_zoom);
        differencesCounter = v.findViewById(R.id.game_image_differences_counter);
        livesCounter = v.findViewById(R.id.game_image_lives_counter);
        zoomText = v.findViewById(R.id.game_zoom_text);

        loadingView = v.findViewById(R.id.game_loading);
        progressBar = v.findViewById(R.id.game_progressBar);
        differencesContainer = v.findViewById(R.id.game_container_differences);
        gameBoard = v.findViewById(R.id.game_board);
        gameRoot = v.findViewById(R.id.activity_game);
    }

    /**
     * Runs on the background thread started in onCreateView. It returns without effect when the
     * weak reference is missing or already cleared; otherwise it stores the GameSettings singleton
     * for this fragment.
     */
    private void initGameStorage() {
        if (fragmentRef == null) {
            return;
        }
        GameFragment t = fragmentRef.get();
        if (t == null) {
            return;
        }
        t.gameStorage = GameSettings.getInstance(getApplicationContext());
    }

    /**
     * The click handlers share one pattern: they resolve the fragment through fragmentRef and
     * ignore the click unless isInteractive, so nothing reacts while loading, paused, finished or
     * released.
     */
    private void onBackButtonClick(View v) {
        GameFragment t = fragmentRef.get();
        if (!t.isInteractive()) {
            return;
        }
        t.goBack();
    }

    private void onHintClick(View v) {
        GameFragment context = fragmentRef.get();
        if (!context.isInteractive()) {
            return;
        }
        // tryUseHint returns false when no hint can be used right now. The toast then fills the
        // string resource's placeholder with the seconds left on the hint cooldown.
        if (!hintManager.tryUseHint(context, boardController, currentLevel)) {
            GameBoard.toastInfo(context, String.format(context.getResources().getString(R.string.game_hints_not_available), hintManager.getRemainingSeconds()));
        }
    }

    private void onDifferencesCounterClick(View v) {
        GameFragment t = fragmentRef.get();
        if (!t.isInteractive()) {
            return;
        }

        // Shows found versus total regions, for example 3 of 7, by formatting the counts into the
        // resource string.
        GameBoard.toastInfo(t, String.format(t.getResources().getString(R.string.game_diffs_toast_message), t.currentLevel.getFoundCount(), t.currentLevel.getRegionCount()));

    }

    /**
     * Completion callback handed to the in-app review flow in onLivesCounterClick; it only writes
     * a debug log line.
     */
    private static void onReviewFlowDone() {
        Log.d("SARAZA", "setOnClickListeners: REVIEW IN APP DONE");
    }

    /**
     * Has two roles. With debug mode on, a tap switches debug mode off: it hides the two tagged
     * debug labels and resets the root, board, frames and containers to black. Otherwise it shows
     * the lives toast and starts the in-app review flow.
     */
    private void onLivesCounterClick(View v) {
        GameScreen t = fragmentRef.get();
        if (!t.isInteractive()) {
            return;
        }

        if (DebugFlags.enabled) {
            // Turns the debug mode off and restores the normal board look
            DebugFlags.enabled = false;
            // Views are looked up through the GameScreen interface here: the root by tag and the
            // frames by id through the activity.
            FrameLayout frameLayout = t.getGameRoot();
            AppCompatTextView first = frameLayout.findViewWithTag("DEBUG_VIEW_SCREEN");
            AppCompatTextView second = frameLayout.findViewWithTag("DEBUG_VIEW_START");
            if (first != null) {
                first.setVisibility(View.GONE);
            }
            if (second != null) {
                second.setVisibility(View.GONE);
            }

            frameLayout.setBackgroundColor(Color.BLACK);

            t.findView(R.id.game_board).setBackgroundColor(Color.BLACK);

            t.findView(R.id.game_diff_frame_first).setBackgroundColor(Color.BLACK);
            t.findView(R.id.game_diff_frame_second).setBackgroundColor(Color.BLACK);
            t.findView(R.id.game_diff_container_first).setBackgroundColor(Color.BLACK);
            t.findView(R.id.game_diff_container_second).setBackgroundColor(Color.BLACK);
            AppUtils.showToast(t.getActivity(), "DEBUG OFF");
        } else {


            RoundState level = t.getLevel();
            // The lives toast is skipped when no level is loaded, but the review flow below still
            // starts.
            if (level != null) {
                GameBoard.toastInfo(t, String.format(t.getActivity().getResources().
                        getString(R.string.game_lives_toast_message), level.getLives(), level.getMaxLives()));
            }
            AdGate.showInAppReview(t.getActivity(), GameFragment::onReviewFlowDone);


        }
    }

    private void onPauseClick(View v) {
        GameFragment t = fragmentRef.get();
        if (!t.isInteractive()) {
            return;
        }
        t.togglePauseMenu();
    }

    private void onZoomClick(View v) {
        GameFragment t = fragmentRef.get();

        if (!t.isInteractive()) {
            return;
        }

        t.boardController.toggleZoom(t);
    }

    /**
     * Each argument is stored only when it is non-null. onCreate then falls back to level -1,
     * scroll 0 and mode code 0 for absent keys.
     */
    public static GameFragment newInstance(Integer selectedLevel, RoundState.GameMode levelMode, Integer scrollPosition) {

        GameFragment fragment = new GameFragment();
        Bundle args = new Bundle();
        if (selectedLevel != null) {
            args.putInt(ARG_SELECTED, selectedLevel);
        }
        if (levelMode != null) {
            args.putInt(TYPE_ARG, levelMode.getCode());
        }
        if (scrollPosition != null) {
            args.putInt(SCROLL_ARG, scrollPosition);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void setClickListeners() {
        GameFragment fragment = this;
        // The back listener is attached even when remote config hides the button. Hiding also
        // removes the bar separator next to it so the layout closes the gap.
        backButton.setOnClickListener(v -> fragment.onBackButtonClick(v));

        if (!FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.gameButtonBack)) {
            backButton.setVisibility(View.GONE);
            findView(R.id.game_bar_separator_back).setVisibility(View.GONE);
        }

        hintButton.setOnClickListener(v -> fragment.onHintClick(v));

        differencesCounter.setOnClickListener(v -> fragment.onDifferencesCounterClick(v));

        livesCounter.setOnClickListener(v -> fragment.onLivesCounterClick(v));

        pauseButton.setOnClickListener(v -> fragment.onPauseClick(v));

        zoomButton.setOnClickListener(v -> fragment.onZoomClick(v));
    }

    /**
     * Saves the level index, whether the state is PAUSED (the pause menu being open), and the
     * level's outcome code when a level exists. onCreate reads all three back on re-creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_SELECTED, selectedLevel);

        outState.putBoolean(ARG_PAUSED, state == GameState.PAUSED);
        if (currentLevel != null) {
            outState.putInt("level_finished_state", currentLevel.getOutcomeCode());
        }
    }

    @Override
    public boolean isReleased() {
        // Reports the released flag, which turns true only in onDestroy.
        return released;
    }

    @Override
    public AppCompatButton getZoomButton() {
        return zoomButton;
    }

    /**
     * Stops the clock first so no tick runs during the save. It then copies the hint cooldown and
     * the life-regain countdown into the level and persists it through GameFlow. A
     * NullPointerException anywhere in this chain is logged instead of propagating out of onPause.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopClock();
        try {
            currentLevel.setHintCooldown(hintManager.getRemaining());
            currentLevel.setLifeRegainTime(livesIndicator.getTimeLeft());
            GameFlow.saveLevel(getApplicationContext(), currentLevel);
        } catch (NullPointerException ex) {
            ErrorLogger.logException(ex);
            Log.e("on pause", "onPause: Error saving");
        }
    }

    @Override
    public void releaseBoard() {
        boardController.release(this);
    }

    @Override
    public AppCompatImageView getDifferencesCounter() {
        return differencesCounter;
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Preloads an interstitial for the current game mode. It runs on view creation and again in
     * continueAfterAd, after each ad.
     */
    public void prepareInterstitial(InterstitialAds.InterstitialHost host, GameScreen context) {
        InterstitialAds.prepareAd(host, context, levelType);
    }

    /**
     * Sets released early, so isInteractive and the tap listener refuse input from then on. It
     * then shuts the executor down and clears the weak self-reference. Each helper gets its own
     * cleanUp or release, after which it is set to null. Click and touch listeners are detached
     * from the views before the view fields are dropped. Finally it clears Glide's memory cache
     * and requests a garbage collection.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onDestroy() {
        super.onDestroy();
        gestureDetector = null;
        scaleDetector = null;
        released = true;
        gameStorage = null;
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
        fragmentRef.clear();
        fragmentRef = null;
        if (livesIndicator != null) {
            livesIndicator.cleanUp(this);
            livesIndicator = null;
        }
        if (gameTimer != null) {
            gameTimer.release();
            gameTimer = null;
        }
        if (hintManager != null) {
            hintManager.cleanUp(this);
            hintManager = null;
        }
        if (starAnimator != null) {
            starAnimator.cleanUp(this);
            starAnimator = null;
        }
        if (pauseMenu != null) {
            pauseMenu.cleanUp();
            pauseMenu = null;
        }

        // FinishScreen.release receives requireActivity(), which throws if the fragment is no
        // longer attached at this point.
        if (finishScreen != null) {
            finishScreen.release(requireActivity());
            finishScreen = null;
        }

        if (boardController != null) {
            boardController.cleanUp();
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
        if (gameRoot != null) {
            gameRoot = null;
        }
        if (differencesContainer != null) {
            differencesContainer.setOnTouchListener(null);
            differencesContainer = null;
        }
        if (gameBoard != null) {
            gameBoard = null;
        }
        if (firstImageView != null) {
            firstImageView = null;
        }
        if (secondImageView != null) {
            secondImageView = null;
        }
        if (loadingView != null) {
            loadingView = null;
        }
        if (progressBar != null) {
            progressBar = null;
        }
        com.bumptech.glide.Glide.get(getApplicationContext()).clearMemory();

        System.gc();
    }

    /**
     * Maps closing onto isRemoving, meaning the fragment is being taken out of its activity.
     */
    @Override
    public boolean isClosing() {
        return isRemoving();
    }

    /**
     * Runs before onViewCreated. It records the orientation and creates both weak references.
     * RoundState comes from a ViewModelProvider scoped to this fragment, so the same instance is
     * returned again after a configuration change.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        orientation = getResources().getConfiguration().orientation;
        fragmentRef = new WeakReference<>(this);
        BaseActivity activity = (BaseActivity) requireActivity();
        activityRef = new WeakReference<>(activity);
        currentLevel = new ViewModelProvider(this).get(RoundState.class);

        // Settings are fetched off the main thread; gameStorage stays null until that thread has
        // assigned it.
        new Thread(this::initGameStorage).start();
        View view = inflater.inflate(R.layout.activity_game, container, false);
        bindViews(view);
        return view;
    }

    /**
     * The order matters here. Controllers need the bound views and listeners, and the touch
     * listener needs both detectors to exist before any event arrives. Loading starts only after
     * all of that is in place.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireActivity throws IllegalStateException when the fragment is detached, so this line
        // acts as an attachment check before the weak activity reference is read.
        requireActivity();
        BaseActivity activity = activityRef.get();
        // Single-thread executor that helpers get through getExecutor; onDestroy shuts it down.
        executor = Executors.newSingleThreadExecutor();
        setClickListeners();
        progressBar.setProgress(0);
        hintManager = new HintController(hintButton);
        livesIndicator = new LivesIndicator(this, livesCounter);
        starAnimator = new StarAnimator();
        pauseMenu = new HudView(this);
        finishScreen = new FinishScreen(this);
        boardController = new GameBoard(this,
                firstImageView, secondImageView, differencesContainer);
        scaleDetector = new ScaleGestureDetector(requireContext(), new ZoomListener());
        gestureDetector = new GestureDetector(requireContext(), new GestureListener());
        touchListener = new TouchHandler();
        differencesContainer.setOnTouchListener(touchListener);
        // INVISIBLE rather than GONE keeps the container's size in layout while the round is still
        // loading.
        differencesContainer.setVisibility(View.INVISIBLE);
        GameFlow.startLevelLoad(this, LoadReason.STARTING, savedOutcome);
        prepareInterstitial(activity, this);

        // A paused flag restored from the saved state reopens the pause menu, because
        // togglePauseMenu takes its pausing branch while the menu is hidden.
        if (paused && pauseMenu != null) {
            togglePauseMenu();
        }
    }

    /**
     * Prefers the context of the attached fragment. When requireContext throws because the
     * fragment is detached, it falls back to the application context of the activity held weakly.
     */
    @Override
    public Context getApplicationContext() {
        Context context = null;
        try {
            context = requireContext().getApplicationContext();
        } catch (IllegalStateException ex) {
            context = activityRef.get().getApplicationContext();
        }
        return context;
    }

    @Override
    public ConstraintLayout getDifferencesContainer() {
        return differencesContainer;
    }

    /**
     * Searches the whole activity hierarchy through the weak activity reference, not only this
     * fragment's view.
     */
    @Override
    public <T extends View> T findView(int id) {
        return activityRef.get().findViewById(id);
    }

    @Override
    public Toast getToast() {
        return toast;
    }

    @Override
    public FrameLayout getGameRoot() {
        return gameRoot;
    }

    @Override
    public AppCompatTextView getZoomText() {
        return zoomText;
    }

    @Override
    public GameState getCallback() {
        return null;
    }

    /**
     * Releases the current board and hides the loading overlay before GameFlow loads with the
     * given reason.
     */
    @Override
    public void loadLevel(LoadReason requestedReason) {

        boardController.release(this);
        setLoadingVisible(false);
        GameFlow.loadLevel(this, requestedReason);
    }

    @Override
    public FinishScreen getFinishScreen() {
        return finishScreen;
    }

    /**
     * A round left without any outcome counts as a game played, but only if more than 7.5 s have
     * passed since the last ad. For example, an ad at time t followed by an exit at t+5000 ms is
     * not counted, while an exit at t+8000 ms is. Either way the level list reopens at the saved
     * scroll offset.
     */
    @Override
    public void exitToLevelList() {
        if (currentLevel != null) {
            if (currentLevel.getOutcome() == RoundState.Outcome.NONE) {
                long elapsed = System.currentTimeMillis() - lastAdTime;

                if (elapsed > 7500L) {
                    GameSettings
                            .getInstance(getApplicationContext())
                            .incrementGamesPlayed(getApplicationContext());

                }
            }
        }
        activityRef.get().showLevelsAt(scrollOffset, null);
    }

    @Override
    public void showAllLevelsPlayed() {
        activityRef.get().showLevelsAt(scrollOffset, 3);
    }

    @Override
    public BaseActivity getBaseActivity() {
        return activityRef.get();
    }

    /**
     * Shows the generic error and leaves for the level list, unless the fragment is already being
     * removed.
     */
    @Override
    public void showErrorAndExit() {
        ErrorsController.showGenericError(getApplicationContext());
        if (!isClosing()) {
            exitToLevelList();
        }
    }

    @Override
    public void setLevel(RoundState level) {
        this.currentLevel = level;
    }

    /**
     * Back first closes an open pause menu and does nothing else. Otherwise a remote config flag
     * chooses between the back interstitial, which gets lastAdTime for its own timing, and a
     * direct exit.
     */
    @Override
    public void goBack() {
        if (state == GameState.PAUSED) {
            togglePauseMenu();
            return;
        }
        if (DebugFlags.enabled) {
            Log.d("SARAZA", "onBackPressed: ALLOW?: " + FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.interstitialOnBackButton));
        }
        if (FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.interstitialOnBackButton)) {

            InterstitialAds.showBackInterstitial(activityRef.get(), this, levelType, lastAdTime);
        } else {
            exitToLevelList();
        }
    }

    /**
     * The reason is stored before any checks, so a later continueAfterAd reloads the next level.
     */
    @Override
    public void goToNextLevel() {
        loadReason = LoadReason.NEXT;
        Context context = requireActivity();
        Context appContext = context.getApplicationContext();
        if (currentLevel == null) {
            showErrorAndExit();
            return;
        }
        if (boardController == null) {
            showErrorAndExit();
            return;
        }
        // The board is released before the ad-or-load decision, so neither path keeps the old
        // round's images.
        boardController.release(this);
        BaseActivity activity = (BaseActivity) context;
        // An interstitial must first be ready. For a round that was not lost, the games-played
        // count must also let isInterstitialAllowed pass; a lost round skips that count check. A
        // NullPointerException during the count check still leads to showing the ad.
        boolean willShow = InterstitialAds
                .isInterstitialReady(activity, this, levelType);
        if (willShow) {
            try {
                if (!currentLevel.isLost()) {
                    int showOn = GameSettings
                            .getInstance(appContext)
                            .getGamesPlayed(appContext);

                    willShow = InterstitialAds
                            .isInterstitialAllowed(showOn, levelType);
                }
            } catch (NullPointerException ex) {
                ErrorLogger.logException(ex);
                willShow = true;
            }
        }

        if (willShow) {
            InterstitialAds.showInterstitial(activityRef.get(), this, LoadReason.NEXT, levelType);
        } else {
            GameFlow.loadLevel(this, LoadReason.NEXT);
        }
    }

    @Override
    public RoundState getLevel() {
        return currentLevel;
    }

    @Override
    public boolean isInteractive() {
        // isReleased() returns the released flag, so input is accepted only while PLAYING and
        // before teardown.
        return state == GameState.PLAYING && !isReleased();
    }

    @Override
    public RoundState.GameMode getGameMode() {
        return levelType;
    }

    @Override
    public void setScaleSpan(int pinchSpan) {
        this.scaleSpan = pinchSpan;
    }

    @Override
    public HudView getHudView() {
        return pauseMenu;
    }

    @Override
    public GameBoard getGameBoard() {
        return boardController;
    }

    @Override
    public int getLevelIndex() {
        return selectedLevel;
    }

    @Override
    public void setSoundEnabled(boolean soundEnabled) {
        BaseActivity activity = activityRef.get();
        activity.setSoundEffectsEnabled(soundEnabled);
    }

    @Override
    public HintController getHintController() {
        return hintManager;
    }

    @Override
    public void setState(GameState gameState) {
        state = gameState;
    }

    @Override
    public ScaleGestureDetector getScaleDetector() {
        return scaleDetector;
    }

    /**
     * Runs after an interstitial closes. It queues the next ad before reloading, so another one
     * can be ready for the following transition.
     */
    @Override
    public void continueAfterAd() {
        prepareInterstitial(activityRef.get(), this);
        // Reloads with the last stored reason: STARTING at first, then NEXT or RETRY as set by
        // goToNextLevel or retryLevel.
        GameFlow.loadLevel(this, loadReason);
    }

    /**
     * Does nothing outside PLAYING. The first call creates the GameClock, and later calls restart
     * it only when the static running flag shows that no clock is running.
     */
    @Override
    public void startClock() {
        if (state == GameState.PLAYING) {
            if (paused) {
                // A round re-created while paused stays paused under the menu onViewCreated reopened
                // once its load starts play; Continue starts the clock.
                paused = false;
                state = GameState.PAUSED;
                return;
            }
            if (gameTimer == null) {
                gameTimer = new GameClock(this);
            } else if (!GameClock.isRunning()) {
                gameTimer.start();
            }

        }
    }

    /**
     * When no clock instance exists yet, only the static running flag is cleared, so a later
     * startClock sees the clock as stopped.
     */
    @Override
    public void stopClock() {
        if (gameTimer != null) {
            gameTimer.pause();
        } else {
            GameClock.setRunning(false);
        }
    }

    /**
     * Single taps become hit tests unless the fragment is closing or released. In that case the
     * tap is still reported as consumed.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isClosing() || isReleased()) {
                return true;
            }
            return handleTapEvent(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            GameFragment fragment = GameFragment.this;
            // Fling velocities go straight to the board; the return value comes from the base
            // listener.
            fragment.boardController.startFling(fragment, velocityX, velocityY);
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Maps how far the fingers moved apart, relative to scaleSpan, onto a zoom scale around the
     * zoom level held when the pinch began.
     */
    public class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private Float startSpan = 1.0f;
        private Float baseZoom = 1.0f;

        private Float maxZoom = 3f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The ratio is clamped to [-1, 1] and scaled by the board's upper zoom limit. For
            // example, with startSpan 200, current span 350 and scaleSpan 300, the ratio is 0.5;
            // with baseZoom 1 and maxZoom 3 the target is 2.5.
            float spanDiff = detector.getCurrentSpan() - startSpan;
            float scaleFactor = Math.max(-1, Math.min(1, spanDiff / scaleSpan));
            float targetScale = baseZoom + scaleFactor * maxZoom;
            if (boardController != null) {
                boardController.setZoomScale(targetScale);
            }
            return super.onScale(detector);
        }

        /**
         * Captures the starting span, the current zoom, the board's upper limit and the focal
         * point once per pinch. Returning true makes the detector deliver the onScale calls that
         * follow.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setTouchState(TouchState.ZOOM);
            startSpan = detector.getCurrentSpan();
            if (boardController != null) {
                baseZoom = boardController.getZoomScale();
                maxZoom = boardController.upperZoomLimit;
                boardController.setZoomFocus(detector.getFocusX(), detector.getFocusY());
            }

            return true;
        }

        /**
         * Sets pendingDown so the next move event restarts the drag from the finger's current
         * position. Without it, the first delta after a pinch would be measured from a stale point
         * and the board would jump. The zoom is then snapped back into bounds.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            startSpan = null;
            baseZoom = null;
            touchListener.pendingDown = true;
            setTouchState(TouchState.NONE);
            boardController.snapZoomToBounds(GameFragment.this);
            super.onScaleEnd(detector);
        }
    }

    /**
     * Turns single-finger movement into board drag deltas. It tracks one active pointer and hands
     * tracking to another finger when the tracked one lifts.
     */
    private class TouchHandler implements View.OnTouchListener {

        /**
         * downX and downY record the touch-down position. lastX and lastY hold the previous
         * position that each move delta is measured from.
         */
        private int downX = 0;
        private int downY = 0;
        private int dragThreshold = 25;
        private float lastX = 0.0f;
        private float lastY = 0.0f;
        boolean pendingDown = false;
        private int activePointerId;
        private boolean hasMoved = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            // Outside PLAYING, every event is consumed and ignored, and the detectors do not see
            // it either.
            if (state != GameState.PLAYING)
                return true;

            final int action = event.getAction();
            // Both detectors see every event before the state check below, so pinches and taps are
            // recognized even while drag handling is skipped.
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            // In ZOOM, TOUCH or ANIMATE_ZOOM mode, drag and pointer bookkeeping is skipped
            // entirely.
            if (touchState != TouchState.NONE &&
                    touchState != TouchState.DRAG &&
                    touchState != TouchState.FLING
            ) {
                return true;
            }
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    pendingDown = false;
                    final float x = event.getX();
                    final float y = event.getY();
                    downX = (int) x;
                    downY = (int) y;
                    lastX = x;
                    lastY = y;
                    activePointerId = event.getPointerId(0);
                    hasMoved = true;
                    setTouchState(TouchState.NONE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A zoom just ended: restart the drag from the current position
                    if (pendingDown) {
                        final float x2 = event.getX();
                        final float y2 = event.getY();
                        downX = (int) x2;
                        downY = (int) y2;
                        lastX = x2;
                        lastY = y2;
                        activePointerId = event.getPointerId(0);
                        hasMoved = true;
                        pendingDown = false;
                    }

                    float x3;
                    float y3;
                    try {
                        // When the tracked pointer is gone, findPointerIndex yields -1 and getX
                        // throws IllegalArgumentException. The catch then falls back to the first
                        // pointer's coordinates.
                        int pointerIndex = event.findPointerIndex(activePointerId);
                        x3 = event.getX(pointerIndex);
                        y3 = event.getY(pointerIndex);
                    } catch (IllegalArgumentException illegalArgumentException) {
                        ErrorLogger.logException(illegalArgumentException);
                        Log.e("handleTouch: ", "illegal argument exception");
                        if (event.getPointerCount() < 1) {
                            break;
                        }
                        x3 = event.getX();
                        y3 = event.getY();
                    }
                    // The delta runs from the previous sample. For example, a previous point of
                    // (100, 200) and a current point of (110, 195) give dx 10 and dy -5, and after
                    // the call the current point becomes the new previous point.
                    final float dx = x3 - lastX;
                    final float dy = y3 - lastY;
                    boardController.onDrag(GameFragment.this, dx, dy);

                    setTouchState(TouchState.DRAG);
                    lastX = x3;
                    lastY = y3;
                    break;
                case MotionEvent.ACTION_UP:
                    // Returns to NONE only when the lifted pointer is the tracked one. The id is
                    // then cleared.
                    if (event.getPointerId(0) == activePointerId) {
                        setTouchState(TouchState.NONE);
                    }
                    activePointerId = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // CANCEL clears the tracked id and then falls through into the POINTER_UP
                    // block. With an id of -1, the comparison there does not match any pointer id.
                    activePointerId = -1;
                case MotionEvent.ACTION_POINTER_UP: {
                    // The index of the lifting pointer is packed into the action bits. If it was
                    // the tracked finger, tracking moves to index 1 when index 0 lifts and to
                    // index 0 otherwise. The previous position is reset to that finger so the next
                    // delta does not jump.
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        if (newPointerIndex == 1 && event.getPointerCount() >= 2) {
                            lastX = event.getX(newPointerIndex);
                            lastY = event.getY(newPointerIndex);
                            activePointerId = event.getPointerId(newPointerIndex);
                        } else {
                            lastX = event.getX(0);
                            lastY = event.getY(0);
                            activePointerId = event.getPointerId(0);
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger touching down switches to ZOOM, which stops drag handling
                    // until the pinch ends.
                    if (event.getPointerCount() == 2) {
                        setTouchState(TouchState.ZOOM);
                    }
                    break;
            }
            return true;
        }
    }

    @Override
    public void setMusicEnabled(boolean musicEnabled) {
        activityRef
                .get()
                .setMusicEnabled(musicEnabled);
    }

    @Override
    public void updateLastAdTime() {
        lastAdTime = System.currentTimeMillis();
    }

    /**
     * Forwards each clock tick's delta to the life-regain timer, the hint cooldown and the round's
     * elapsed time. Each one is skipped if it is null.
     */
    @Override
    public void onTick(float delta) {
        if (livesIndicator != null) {
            livesIndicator.updateTimer(delta);
        }
        if (hintManager != null) {
            hintManager.drainRemaining(delta);
        }
        if (currentLevel != null) {
            currentLevel.addElapsedMillis(delta);
        }

    }

    /**
     * The tap point is in the container's coordinates. When the board's first sticker reports
     * enabled, the point is first mapped through resolvePickPoint, and a null result ignores the
     * tap. The point is then matched to one of the two images, converted into that image's space
     * and looked up as a region. The end-of-level check runs only for taps that land on an image.
     * The event is reported as consumed in every case.
     */
    public boolean handleTapEvent(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        int[] location = new int[2];
        if(differencesContainer==null){
            // Re-fetches the container from the activity hierarchy when the field has been set to
            // null. If it still cannot be found, the tap is ignored.
            differencesContainer = findView(R.id.game_container_differences);
        }
        if(differencesContainer==null) return true;
        differencesContainer.getLocationOnScreen(location);
        if (boardController.firstSticker.isEnabled(requireContext())) {
            Point converted = boardController.resolvePickPoint(this,differencesContainer, x, y);
            if(converted==null){
                return true;
            }
            x = converted.x;
            y = converted.y;
        }
        DifferenceImageView target = boardController.findTouchedView(x, y, differencesContainer);
        if (target != null) {
            final Point point = boardController.convertPoint(differencesContainer, target, new Point(x, y));
            PointCluster match = currentLevel.findRegionAt(point.x,point.y);
            if (match != null) {
                onDifferenceFound(match, x, y);
            } else if (DebugFlags.enabled) {
                HintDrawer.drawMissSticker(requireContext(), differencesContainer, x, y);
            } else {
                onMissTap(x, y);
            }
            GameFlow.checkLevelEnd(this);
        }

        return true;
    }

    /**
     * A first hit plays the found sound with a short vibration and marks the region selected. It
     * regains a life when lives are below the maximum, flies a star to the counter and adds a
     * found marker. A repeat hit on a region already found gives the same sound with a medium
     * vibration and re-shows its sticker, with no life or count change.
     */
    void onDifferenceFound(PointCluster match, int x, int y) {

            if (!match.isSelected()) {

                AudioController.getInstance().playFoundSound(getApplicationContext());
                VibrationHelper.vibrateShort(getApplicationContext());
                match.setSelected(true);
                if (currentLevel.getMaxLives() != currentLevel.getLives()) {
                    livesIndicator.regainLife();
                }

                starAnimator.animateStar(x, y, this, gameBoard, differencesCounter);
                boardController.addFoundMarker(match);
            } else {
                AudioController.getInstance().playFoundSound(getApplicationContext());
                VibrationHelper.vibrateMedium(getApplicationContext());
                boardController.showFoundSticker(this, match);
            }
    }

    /**
     * A miss shows a sticker at the tap point, takes a life, records the miss, plays the miss
     * sound and refreshes the lives display. Each step is skipped when its object is null.
     */
    void onMissTap(int x, int y) {


        if (boardController != null) {
            boardController.showMissSticker(this, x, y);
        }
        if (currentLevel != null) {
            currentLevel.consumeLife();
            currentLevel.recordMiss();
            AudioController.getInstance().playMissSound(getApplicationContext());

        }
        if (livesIndicator != null) {
            livesIndicator.refreshLives();
        }
    }

    @Override
    public LivesIndicator getLivesIndicator() {
        return livesIndicator;
    }

    /**
     * Sets the reason before the checks so continueAfterAd replays a retry. Unlike goToNextLevel,
     * readiness alone decides whether the interstitial is shown, with no games-played check.
     */
    @Override
    public void retryLevel() {
        loadReason = LoadReason.RETRY;
        if (currentLevel == null) {
            showErrorAndExit();
            return;
        }
        if (boardController == null) {
            showErrorAndExit();
            return;
        }
        boardController.release(this);
        BaseActivity activity = activityRef.get();
        if (InterstitialAds.isInterstitialReady(activity, this, levelType)) {
            InterstitialAds.showInterstitial(activity, this, loadReason, levelType);
        } else {
            GameFlow.loadLevel(this, loadReason);
        }
    }

    /**
     * Showing resets the progress bar to 0. Hiding sets it to 100 and removes both the bar and the
     * overlay from layout.
     */
    @Override
    public void setLoadingVisible(boolean showLoading) {
        if (showLoading) {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (progressBar != null) {
                progressBar.setProgress(100);
                progressBar.setVisibility(View.GONE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setLevelIndex(int selectedLevel) {
        this.selectedLevel = selectedLevel;
    }

    /**
     * The previous mode is kept so the last transition can be read back.
     */
    @Override
    public void setTouchState(TouchState newState) {
        previousTouchState = touchState;
        touchState = newState;
    }

    /**
     * startClock has no effect unless PLAYING, so resuming during loading or pause leaves the
     * clock stopped. When the orientation differs from the one recorded in onCreateView,
     * onConfigurationChanged is called directly.
     */
    @Override
    public void onResume() {
        super.onResume();
        startClock();
        if (orientation != getResources().getConfiguration().orientation) {
            onConfigurationChanged(getResources().getConfiguration());
        }
    }

    /**
     * The branch follows the menu's own paused flag, not the state field. On resume, the state
     * must become PLAYING before startClock, which refuses to run otherwise. On pause, any toast
     * on screen is cancelled before the menu appears.
     */
    @Override
    public void togglePauseMenu() {
        if (pauseMenu.isPaused()) {
            state = GameState.PLAYING;
            startClock();
            pauseMenu.hide();

        } else {
            state = GameState.PAUSED;
            stopClock();
            GameBoard.cancelToast(this);
            pauseMenu.show(this);
        }
    }

    @Override
    public void applyFullScreen() {
        activityRef.get().applyFullScreen();
    }

    @Override
    public void setZoomText(String title) {
        zoomText.setText(title);
    }

    /**
     * Nothing is read when there are no arguments, so paused and savedOutcome then keep their
     * defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            // Missing arguments fall back to level -1 and scroll 0. A missing mode is read as code 0
            // and passed to fromCode.
            selectedLevel = arguments.getInt(ARG_SELECTED, -1);
            levelType = RoundState.GameMode.fromCode(arguments.getInt(TYPE_ARG));
            scrollOffset = arguments.getInt(SCROLL_ARG, 0);
            // The level, the paused flag and the outcome code are read back from the bundle
            // onSaveInstanceState wrote, when the fragment is re-created.
            Bundle saved = savedInstanceState != null ? savedInstanceState : new Bundle();
            selectedLevel = saved.getInt(ARG_SELECTED, selectedLevel);
            paused = saved.getBoolean(ARG_PAUSED, false);
            savedOutcome = RoundState.resultOf(saved.getInt("level_finished_state", 0));
        }
    }

    @Override
    public void setToast(Toast toast) {
        this.toast = toast;
    }
}
