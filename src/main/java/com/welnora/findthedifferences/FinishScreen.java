/*
 * Builds and shows the end-of-round panel inside a host GameScreen. onBoardFinished hides the
 * board bar and builds either a win or a lose panel: at once when isLoaded is true, or otherwise
 * posted to the main looper after 2000 ms for a win or 1000 ms for a loss. The win path fills
 * stats from the host's RoundState, picks a medal icon and starts a worker thread that fetches an
 * average score and posts it back to the UI thread. The lose path shows replay controls instead.
 * Both paths rewrite ConstraintSet constraints by orientation and wire buttons to handlers that
 * pass the games-played count and two level-loading callbacks to AdGate.requestReview. release
 * drops the host references, the container and the animator, after which the show methods and icon
 * loaders return early on their null checks.
 */
package com.welnora.findthedifferences;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import app.adapters.ScoreClient;
import game.screen.GameScreen;
import logging.ErrorLogger;
import app.screens.GameFragment;

/**
 * Has no lifecycle of its own. The constructor must run once the host's layout holds
 * game_finish_container, because it looks that view up and binds the back button immediately.
 */
public class FinishScreen {

    /**
     * Replaced by every startFadeIn call; release ends it, cancels it and drops it.
     */
    private ValueAnimator fadeAnimator;
    /**
     * Set true by onBoardFinished and false by hide.
     */
    private boolean isFinished = false;

    /**
     * Both references point at the same host; hide and onBoardFinished read weakHostRef, and the
     * remaining methods read hostRef.
     */
    private WeakReference<GameScreen> weakHostRef;
    private SoftReference<GameScreen> hostRef;
    /**
     * onWinDelayed and onLossDelayed return when this is null or cleared, so callbacks posted
     * before release do nothing once it runs.
     */
    private WeakReference<FinishScreen> selfRef; //used by the delayed callbacks
    /**
     * Root of the finish panel, looked up once; every child lookup below goes through it, and
     * release sets it to null.
     */
    private ConstraintLayout container;

    /**
     * Reassigned from game_finish_image by each show method; release and clearFinishImage clear
     * its Glide request.
     */
    AppCompatImageView finishImage;
    /**
     * Written by startFadeIn and read by onFadeUpdate on every animation frame.
     */
    private SoftReference<ImageView> finishImageRef;

    /**
     * The result of findView is cast to ConstraintLayout, so the id must name a ConstraintLayout,
     * or the cast throws ClassCastException.
     */
    public FinishScreen(GameScreen host){
        hostRef = new SoftReference<>(host);
        weakHostRef = new WeakReference<>(host);
        selfRef = new WeakReference<>(this);

        container = (ConstraintLayout)host.findView(R.id.game_finish_container);

        View backButton = container.findViewById(R.id.game_finish_button_back);
        // Bound once here rather than in the show methods, so the back button keeps working across
        // repeated hide and show cycles.
        backButton.setOnClickListener((View v)->onBackClicked(v));
    }

    /// show the board bar and hide the finish container
    public void hide(){
        isFinished = false;
        // weakHostRef is dereferenced without a check, so hide must run before release, which
        // nulls it.
        GameScreen host = weakHostRef.get();
        View boardBar = host.findView(R.id.game_board_bar_include);
        boardBar.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);
    }
    /**
     * isLoaded selects an immediate build with isBackground true, which means no fade. Otherwise
     * the build is delayed and fades in. For example, a won round that is not loaded appears after
     * 2000 ms and then fades in over 1500 ms.
     */
    public void onBoardFinished(RoundState.Outcome result, boolean isLoaded, int level){
        isFinished = true;
        GameScreen host = weakHostRef.get();

        View boardBar = host.findView(R.id.game_board_bar_include);
        // INVISIBLE rather than GONE, so the bar keeps its layout space while the panel is up.
        boardBar.setVisibility(View.INVISIBLE);

        if (isLoaded){
            try {
                if (result == RoundState.Outcome.WON) {
                    showWinScreen(level, true);

                } else {
                    showLoseScreen(true);
                }
            } catch (NullPointerException e) {
                ErrorLogger.logException(e);
                e.printStackTrace();
            }
            return;
        }

        //show the finish screen after a delay
        if (result == RoundState.Outcome.WON) {
            // The lambda calls onWinDelayed, which re-reads selfRef when it fires, so a release
            // during the delay turns the callback into a no-op.
            new Handler(Looper.getMainLooper()).postDelayed(() -> onWinDelayed(level), 2000);

        }  else {
            new Handler(Looper.getMainLooper()).postDelayed(()->onLossDelayed(),1000);
        }
    }

    /**
     * The Glide request on finishImage is cleared before the field is nulled, and the references
     * are cleared and nulled so that pending callbacks and icon loaders hit their null checks.
     * Everything sits in one try, so an NPE stops the remaining steps and is only logged. On a
     * second call, finishImage is already null and hostRef.clear() throws at once.
     */
    public void release(Activity activity) {
        try {
            if (finishImage != null) {
                Glide.with(activity.getApplicationContext()).clear(finishImage);
                finishImage.setOnClickListener(null);
                finishImage = null;
            }

            hostRef.clear();
            hostRef = null;
            weakHostRef.clear();
            weakHostRef = null;
            selfRef.clear();
            selfRef = null;

            container.setOnClickListener(null);
            container = null;

            if (fadeAnimator != null) {
                // end() pushes the final value 1 through onFadeUpdate, which sets the image to
                // full alpha before the animator is dropped.
                fadeAnimator.end();
                fadeAnimator.cancel();
                fadeAnimator = null;
            }
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            Log.e("cleanUp: ", "error finishing");
        }
    }

    /**
     * Copies selfRef into a local before dereferencing it, then shows the win panel with
     * isBackground false so the fade runs.
     */
    private void onWinDelayed(int level) {
        Reference ref = selfRef;
        if (ref == null) return;

        FinishScreen screen = (FinishScreen)ref.get();
        if (screen == null) return;

        screen.showWinScreen(level, false);
    }

     /**
      * Same guard as onWinDelayed, but builds the lose panel with its fade.
      */
     private void onLossDelayed() {
        Reference ref = selfRef;
        if (ref == null) return;

        FinishScreen screen = (FinishScreen)ref.get();
        if (screen == null) return;

        screen.showLoseScreen(false);
    }

    /**
     * Looks up the drawable id by name at run time. If no drawable has that name, getIdentifier
     * returns 0 and Glide's error drawable icon_win is shown in its place.
     */
    public void loadLoseIcon(AppCompatImageView icon){

        if (hostRef == null) return;
        GameScreen gameScreen = hostRef.get();
        if (gameScreen == null) return;
        // Loading is skipped once the host reports that it is closing.
        if (gameScreen.isClosing()) return;
        Activity activity = gameScreen.getActivity();
        Resources res = activity.getResources();
        String name = "icon_loose";
        int imgID = res.getIdentifier(name , "drawable", activity.getPackageName());

        Glide.with(activity.getApplicationContext())
                .load(imgID)
                .error(R.drawable.icon_win)
                .into(icon);
    }
    /**
     * Uses the compile-time id directly, so there is no name lookup and no error fallback.
     */
    public void loadWinIcon(AppCompatImageView icon){

        if (hostRef == null) return;
        GameScreen gameScreen = hostRef.get();
        if (gameScreen == null) return;
        if (gameScreen.isClosing()) return;

        Glide.with(gameScreen.getApplicationContext())
                .load(R.drawable.icon_win)
                .into(icon);
    }
    /**
     * Called by showWinScreen with a medal name from ScoreCalculator.medalName, or with "icon_win"
     * after a failure; it resolves the name the same way loadLoseIcon does.
     */
    public void loadNamedIcon(
            AppCompatImageView icon, String name){

        if (hostRef == null) return;
        GameScreen gameScreen = hostRef.get();
        if (gameScreen == null) return;
        if (gameScreen.isClosing()) return;

        Activity activity = gameScreen.getActivity();
        Resources res = activity.getResources();

        int imgID = res.getIdentifier(
                name , "drawable", activity.getPackageName());

        Glide.with(activity.getApplicationContext())
                .load(imgID)
                .error(R.drawable.icon_win)
                .into(icon);
    }

    /**
     * The container is made visible before the host checks run, so a released or closing host
     * still gets the panel shown, but its contents are not rebuilt. isBackground true skips the
     * fade.
     */
    private void showLoseScreen(boolean isBackground){
        if (container == null) return;
        container.setVisibility(View.VISIBLE);
        if (hostRef == null) return;
        GameScreen host = hostRef.get();
        if (host == null) return;
        // This is the host's own isClosing(), not this class's isFinished field.
        if (host.isReleased() || host.isClosing()) return;

        // Fetched again on every call, because release may have nulled the field.
        finishImage = container.findViewById(R.id.game_finish_image);
        finishImage.setVisibility(View.VISIBLE);

        // Here the stats and level text are hidden and the replay views shown, the reverse of
        // showWinScreen. Each path sets the shared views it needs, so either path can follow the
        // other.
        container.findViewById(R.id.game_stats_container).setVisibility(View.GONE);

        View levelText = container.findViewById(R.id.game_finish_text_level);
        levelText.setVisibility(View.GONE);

        container.findViewById(R.id.game_finish_image).setVisibility(View.VISIBLE);
        container.findViewById(R.id.game_finish_button_replay).setVisibility(View.VISIBLE);
        container.findViewById(R.id.game_finish_button_replay_text).setVisibility(View.VISIBLE);

        // clone copies the container's current constraints, so only the connections rewritten
        // below change at applyTo. Any constraint an earlier win layout set, and that is not
        // overwritten here, carries over.
        ConstraintSet set = new ConstraintSet();
        set.clone(container);

        boolean isPortrait =
                host.getContext().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT;

        // guideline5 splits the row: next goes on its start side and replay on its end side. Each
        // gets MATCH_CONSTRAINT width, so it fills the gap between the container edge and the
        // guideline, less the 8 px margins.
        if (isPortrait){
            //place next screen button before the guideline
            set.connect(
                    R.id.game_finish_button_next, ConstraintSet.START,
                    R.id.game_finish_container, ConstraintSet.START,
                    8
            );
            set.connect(
                    R.id.game_finish_button_next, ConstraintSet.END,
                    R.id.guideline5, ConstraintSet.START,
                    8
            );

            //align next text with next screen button
            set.connect(
                    R.id.game_finish_button_next_text, ConstraintSet.START,
                    R.id.game_finish_container, ConstraintSet.START,
                    8
            );
            set.connect(
                    R.id.game_finish_button_next_text, ConstraintSet.END,
                    R.id.guideline5, ConstraintSet.START,
                    8
            );

            //place replay screen button after the guideline
            set.connect(
                    R.id.game_finish_button_replay, ConstraintSet.RIGHT,
                    R.id.game_finish_container, ConstraintSet.RIGHT,
                    8
            );
            set.connect(
                    R.id.game_finish_button_replay, ConstraintSet.START,
                    R.id.guideline5, ConstraintSet.END,
                    8
            );

            set.connect(
                    R.id.game_finish_button_replay_text, ConstraintSet.END,
                    R.id.game_finish_container, ConstraintSet.END,
                    8
            );
            set.connect(
                    R.id.game_finish_button_replay_text, ConstraintSet.START,
                    R.id.guideline5, ConstraintSet.END,
                    8
            );

            set.constrainWidth
                    (R.id.game_finish_button_next, ConstraintSet.MATCH_CONSTRAINT);
            set.constrainWidth
                    (R.id.game_finish_button_next_text, ConstraintSet.MATCH_CONSTRAINT);
            set.constrainWidth
                    (R.id.game_finish_button_replay, ConstraintSet.MATCH_CONSTRAINT);
            set.constrainWidth
                    (R.id.game_finish_button_replay_text, ConstraintSet.MATCH_CONSTRAINT);

        }
        else {
            //set next text at the bottom of the container
            set.connect(
                    R.id.game_finish_button_next_text, ConstraintSet.START,
                    R.id.guideline5, ConstraintSet.END,
                    8
            );
            set.connect(
                    R.id.game_finish_button_next_text, ConstraintSet.END,
                    R.id.game_finish_container, ConstraintSet.END,
                    8
            );
            // TOP is cleared before BOTTOM is connected, so the view is not stretched between an
            // old top anchor and the new bottom anchor.
            set.clear(
                    R.id.game_finish_button_next_text, ConstraintSet.TOP
            );
            set.connect(
                    R.id.game_finish_button_next_text, ConstraintSet.BOTTOM,
                    R.id.game_finish_container, ConstraintSet.BOTTOM,
                    28
            );
            set.constrainHeight
                    (R.id.game_finish_button_next_text, 2);
            set.constrainWidth
                    (R.id.game_finish_button_next_text, ConstraintSet.MATCH_CONSTRAINT);

            //set next screen button above next screen text
            set.connect(
                    R.id.game_finish_button_next, ConstraintSet.START,
                    R.id.guideline5, ConstraintSet.END,
                    8
            );
            set.connect(
                    R.id.game_finish_button_next, ConstraintSet.END,
                    R.id.game_finish_container, ConstraintSet.END,
                    8
            );
            // Same reason: next is hung from next_text's top, and any previous top anchor would
            // compete with that.
            set.clear(
                    R.id.game_finish_button_next, ConstraintSet.TOP
            );
            set.connect(
                    R.id.game_finish_button_next, ConstraintSet.BOTTOM,
                    R.id.game_finish_button_next_text, ConstraintSet.TOP,
                    8
            );
            set.constrainWidth
                    (R.id.game_finish_button_next, ConstraintSet.MATCH_CONSTRAINT);
            set.constrainHeight
                    (R.id.game_finish_button_next, ConstraintSet.MATCH_CONSTRAINT);

            //set replay screen button between back button and next screen button
            set.connect(
                    R.id.game_finish_button_replay, ConstraintSet.START,
                    R.id.guideline5, ConstraintSet.END,
                    8
            );
            set.connect(
                    R.id.game_finish_button_replay, ConstraintSet.END,
                    R.id.game_finish_container, ConstraintSet.END,
                    8
            );
            set.connect(
                    R.id.game_finish_button_replay, ConstraintSet.BOTTOM,
                    R.id.game_finish_button_next, ConstraintSet.TOP,
                    8
            );
            set.connect(R
                            .id.game_finish_button_replay, ConstraintSet.TOP,
                    R.id.game_finish_button_back, ConstraintSet.BOTTOM,
                    8);
            set.constrainWidth
                    (R.id.game_finish_button_replay, ConstraintSet.MATCH_CONSTRAINT);
            set.constrainHeight
                    (R.id.game_finish_button_replay, ConstraintSet.MATCH_CONSTRAINT);

            //set replay text below replay screen button
            set.connect(
                    R.id.game_finish_button_replay_text, ConstraintSet.START,
                    R.id.game_finish_button_replay, ConstraintSet.START,
                    0
            );
            set.connect(
                    R.id.game_finish_button_replay_text, ConstraintSet.END,
                    R.id.game_finish_button_replay, ConstraintSet.END,
                    0
            );
            // BOTTOM is cleared because the text now hangs from replay's bottom edge.
            set.clear(
                    R.id.game_finish_button_replay_text, ConstraintSet.BOTTOM
            );
            set.connect(
                    R.id.game_finish_button_replay_text, ConstraintSet.TOP,
                    R.id.game_finish_button_replay, ConstraintSet.BOTTOM,
                    8
            );
            set.constrainWidth
                    (R.id.game_finish_button_replay_text, ConstraintSet.MATCH_CONSTRAINT);
            set.constrainHeight
                    (R.id.game_finish_button_replay_text, 2);

        }

        // Writes the rewritten constraints back onto the children of the container.
        set.applyTo(container);

        View nextButton = container.findViewById(R.id.game_finish_button_next);
        // setOnClickListener replaces the earlier listener, so a previous win panel's
        // onWinNextClicked is swapped here for onNextClicked.
        nextButton.setOnClickListener(this::onNextClicked);

        View.OnClickListener onReplayClicked = this::onReplayClicked;

        View replayButton = container.findViewById(R.id.game_finish_button_replay);
        replayButton.setOnClickListener(onReplayClicked);

        // The icon loads before the fade starts. The fade's first frame sets alpha 0, so the image
        // appears gradually.
        loadLoseIcon(finishImage);

        // Tapping the image replays the level, the same as the replay button.
        finishImage.setOnClickListener(onReplayClicked);

        if(!isBackground){
            startFadeIn(finishImage);
        }

        GameBoard.cancelToast(host);
        // findViewById returns null when no view with this id exists in the container, hence the
        // check; the lose panel shows no average.
        AppCompatTextView averageView = container.findViewById(R.id.game_finish_average_time);
        if(averageView != null)
            averageView.setVisibility(View.INVISIBLE);

    }

    /**
     * Unlike showLoseScreen, the host checks run before the container is made visible, so a
     * closing host shows nothing. Stats appear only when settings.getColorMode returns true;
     * otherwise the plain win icon is shown.
     */
    @SuppressLint("DefaultLocale")
    private void showWinScreen(int level, boolean isBackground){
        if (hostRef == null) return;
        GameScreen host = hostRef.get();
        if (host == null) return;
        if (host.isReleased() || host.isClosing()) return;

        final String levelString;
        RoundState round = host.getLevel();
        Activity activity = host.getActivity();

        GameSettings settings = GameSettings.getInstance(host.getApplicationContext());
        boolean statsEnabled = settings.getColorMode(host.getApplicationContext());

        container.setVisibility(View.VISIBLE);

        finishImage = container.findViewById(R.id.game_finish_image);

        // Hides the replay views that the lose path shows.
        container.findViewById(R.id.game_finish_button_replay).setVisibility(View.GONE);

        container.findViewById(R.id.game_finish_button_replay_text).setVisibility(View.GONE);
        finishImage.setVisibility(View.VISIBLE);
        View levelText = container.findViewById(R.id.game_finish_text_level);
        levelText.setVisibility(View.VISIBLE);

        String iconName;
        int difficultyScore = 0;
        if (statsEnabled) {
            container.findViewById(R.id.game_stats_container).setVisibility(View.VISIBLE);
            AppCompatTextView clockView = container.findViewById(R.id.game_stats_text_clock);
            AppCompatTextView hintView = container.findViewById(R.id.game_stats_text_hint);
            AppCompatTextView livesView = container.findViewById(R.id.game_stats_text_lives);
            //values read before a failure are kept
            String elapsed = "0";
            String hint = "0";
            String lives = "0";
            try {
                float elapsedInSeconds = round.getElapsedSeconds();
                // Example: 125.7 s gives (int)(2.095) = 2 minutes and (int)(125.7 % 60) = 5
                // seconds, shown as "02:05".
                elapsed = String.format("%02d:%02d",
                        (int) (elapsedInSeconds / 60),
                        (int) (elapsedInSeconds % 60));

                int hintsUsed = round.getHintsUsed();
                hint = Integer.toString(hintsUsed);

                int misses = round.getMisses();
                lives = Integer.toString(misses);

                // The stars count serves as the medal input and is later passed to the worker
                // thread as bonusScore.
                difficultyScore = round.getStars();
                iconName = ScoreCalculator.medalName(difficultyScore);

                // Gold icons mark the best values: lives when getMisses returns 0, hints
                // when none were used, and the clock when the level took under 90 s. So 89.9 s is
                // gold and 90.0 s is not.
                updateLivesIcon(true,activity,container, misses == 0);
                updateHintIcon(true,activity,container, hintsUsed == 0);
                updateClockIcon(true,activity,container, elapsedInSeconds < 60 + 30);

            } catch (NullPointerException e) {
                // If medalName or an icon update throws after getStars, the score is reset to
                // 0. iconName gets a value on both paths, so loadNamedIcon always has a name.
                difficultyScore = 0;
                iconName = "icon_win";
                Log.e("gameFinish", " Could not get data");
                ErrorLogger.logException(e);
                ErrorsController.showGenericError(activity.getApplicationContext());

                // After a failure, all three icons are made invisible, and the plain drawables
                // still load into them.
                updateClockIcon(false,activity, container, false);
                updateHintIcon(false,activity,container,false);
                updateLivesIcon(false,activity,container, false);

            }

            // The texts are set after the try, so they show either the parsed values or the "0"
            // defaults.
            clockView.setText(elapsed);
            hintView.setText(hint);
            livesView.setText(lives);
            loadNamedIcon(finishImage, iconName);

            AppCompatTextView averageView = container.findViewById(R.id.game_finish_average_time);
            if(averageView != null)
                averageView.setVisibility(View.INVISIBLE);

            // The thread holds the view only weakly. bonusScore is needed because difficultyScore
            // is reassigned and so cannot be captured by the anonymous class.
            final WeakReference viewRef = new WeakReference<>(averageView);
            final int bonusScore = difficultyScore;

            // A new thread starts on every win with stats, so fetchAverageScore runs without
            // blocking the UI thread.
            new Thread(){
                // Runs on the UI thread through runOnUiThread. A score of 0 hides the view and
                // leaves its text unchanged.
                private void updateAverageView(
                        int averageScore, AppCompatTextView averageView, String averageString){
                    int visibility = View.VISIBLE;
                    if(averageScore == 0) {
                        visibility = View.INVISIBLE;
                    }else{
                        averageView.setText(averageString);
                    }
                    averageView.setVisibility(visibility);


                }
                public void run(){

                    AppCompatTextView averageView = (AppCompatTextView) viewRef.get();
                    if (averageView == null) return;
                    // Read once: release() may null the field on the UI thread meanwhile.
                    SoftReference<GameScreen> ref = hostRef;
                    if (ref == null) return;
                    GameScreen host = ref.get();
                    if (host == null) return;
                    Activity activity = host.getActivity();

                    int averageScore = ScoreClient.fetchAverageScore(level, bonusScore);

                    // The score is split as seconds: 135 gives 2 and 15, so "02:15" is appended to
                    // the label string.
                    int averageMinutes = averageScore / 60;
                    int averageSeconds = averageScore % 60;

                    String averageString = activity
                            .getString(R.string.game_finish_average_score);
                    averageString += String.format("%02d:%02d", averageMinutes, averageSeconds);
                    final String finalAverage = averageString;

                    final int finalAverageScore = averageScore;

                    // Hands the finished values to the UI thread, because only that thread may
                    // touch the view.
                    activity.runOnUiThread(()->updateAverageView(
                            finalAverageScore,
                            averageView,
                            finalAverage
                    ));

                }
            }.start();

        } else {
            // Without stats, the stats block is INVISIBLE and keeps its space, whereas the lose
            // path uses GONE.
            loadWinIcon(finishImage);
            container.findViewById(R.id.game_stats_container).setVisibility(View.INVISIBLE);
        }

        // One listener serves both the next button and the image.
        View.OnClickListener onFinishClicked = this::onWinNextClicked;

        container.findViewById(R.id.game_finish_button_next).setOnClickListener(onFinishClicked);
        finishImage.setOnClickListener(onFinishClicked);

        // level is shown plus one: level 4 appears as "#5".
        levelString = "#" + (level + 1);
        AppCompatTextView textView = container.findViewById(R.id.game_finish_text_level);
        textView.setText(levelString);

        if(!isBackground)
            startFadeIn(finishImage);

        GameBoard.cancelToast(host);

        // The same clone-and-rewrite as the lose path. Portrait stretches next and its text across
        // the container. Landscape centers both between guideline5 and the container end with a
        // bias of 0.5, with next vertically between the level text top and the container bottom.
        ConstraintSet set = new ConstraintSet();
        set.clone(container);
        boolean isPortrait =
                activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait){
            //stretch next screen button across the container
            set.connect(
                    R.id.game_finish_button_next, ConstraintSet.START,
                    R.id.game_finish_container, ConstraintSet.START,
                    8
            );
            set.connect(
                    R.id.game_finish_button_next, ConstraintSet.END,
                    R.id.game_finish_container, ConstraintSet.END,
                    8
            );
            set.constrainWidth
                    (R.id.game_finish_button_next, ConstraintSet.MATCH_CONSTRAINT);

            //stretch next text across the container
            set.connect(
                    R.id.game_finish_button_next_text, ConstraintSet.START,
                    R.id.game_finish_container, ConstraintSet.START,
                    8
            );
            set.connect(
                    R.id.game_finish_button_next_text, ConstraintSet.END,
                    R.id.game_finish_container, ConstraintSet.END,
                    8
            );
            set.constrainWidth
                    (R.id.game_finish_button_next_text, ConstraintSet.MATCH_CONSTRAINT);
        }
        else {
            //center next screen button after the guideline, next text below it

            set.centerHorizontallyRtl(
                    R.id.game_finish_button_next, R.id.guideline5, ConstraintSet.START,
                    8,
                    R.id.game_finish_container, ConstraintSet.END,
                    8,
                    0.5f
            );

            set.centerVertically(
                    R.id.game_finish_button_next, R.id.game_finish_text_level, ConstraintSet.TOP,
                    8,
                    R.id.game_finish_container, ConstraintSet.BOTTOM,
                    8,
                    0.5f
            );

            // Clears the bottom anchor that a prior lose layout set on next_text, before tying its
            // top to next's bottom.
            set.clear(
                    R.id.game_finish_button_next_text, ConstraintSet.BOTTOM
            );
            set.centerHorizontallyRtl(
                    R.id.game_finish_button_next_text, R.id.guideline5, ConstraintSet.START,
                    8,
                    R.id.game_finish_container, ConstraintSet.END,
                    8,
                    0.5f
            );

            set.connect(
                    R.id.game_finish_button_next_text, ConstraintSet.TOP,
                    R.id.game_finish_button_next, ConstraintSet.BOTTOM,
                    8
            );

        }

        set.applyTo(container);

    }

    /**
     * The animated value runs from 0 to 1 and is used directly as alpha. If the soft reference has
     * been cleared, the NPE is caught and logged once per frame.
     */
    private void onFadeUpdate(ValueAnimator animation) {
        final float progress = (float) animation.getAnimatedValue();
        try {
            finishImageRef.get().setAlpha(progress);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            Log.e("onAnimationUpdate: ", "could not set finish image translucence");
        }
    }

    /**
     * Makes a new 1500 ms animator from 0 to 1 on every call and stores it in fadeAnimator, so
     * release ends the latest one.
     */
    private void startFadeIn(AppCompatImageView finish){

        finishImageRef = new SoftReference<>(finish);

        fadeAnimator = ValueAnimator.ofFloat(0, 1);
        fadeAnimator.addUpdateListener(this::onFadeUpdate);
        fadeAnimator.setDuration(1500);
        fadeAnimator.start();

    }

    /**
     * Callback given to AdGate by onNextClicked; it loads the next level with reason NEXT.
     */
    private static void sendNextAction(GameScreen screen ){
        screen.loadLevel(GameFragment.LoadReason.NEXT);
    }
    /**
     * Bound only by the lose panel's next button.
     */
    private void onNextClicked(View v) {

        GameScreen screen = hostRef.get();
        if (screen == null)return;
        GameSettings settings = GameSettings.getInstance(screen.getApplicationContext());
        int count = settings.getGamesPlayed(screen.getApplicationContext());

        Activity activity = screen.getActivity();

        // The games-played count and two callbacks are handed to AdGate.requestReview, which
        // decides whether and when sendNextAction and goToNextLevel run.
        AdGate.requestReview(
                count,
                activity,
                ()->sendNextAction(screen),
                ()->screen.goToNextLevel()
        );
    }

    /**
     * Callback given to AdGate by onReplayClicked; it reloads with reason RETRY.
     */
    private static void sendRetryAction(GameScreen screen ){
        screen.loadLevel(GameFragment.LoadReason.RETRY);
    }
    /**
     * Bound to both the replay button and the finish image on the lose panel.
     */
    private void onReplayClicked(View v) {

        GameScreen host = hostRef.get();
        if (host == null)
            return;

        Context context = host.getApplicationContext();

        GameSettings settings = GameSettings.getInstance(context);
        int count = settings.getGamesPlayed(context);
        Activity activity = host.getActivity();

        // On replay, the callbacks are sendRetryAction and retryLevel rather than goToNextLevel.
        AdGate.requestReview(
                count,
                activity,
                ()->sendRetryAction(host),
                ()->host.retryLevel()
        );
    }

    /**
     * Bound to the next button and the image on the win panel; the same flow as onNextClicked,
     * with sendNextLevel as the first callback.
     */
    private void onWinNextClicked(View v) {

        GameScreen screen = hostRef.get();
        if (screen == null) return;

        Context context = screen.getApplicationContext();
        GameSettings settings = GameSettings.getInstance(context);

        int count = settings.getGamesPlayed(context);
        Activity activity = screen.getActivity();


        AdGate.requestReview(
                count,
                activity,
                ()->sendNextLevel(screen),
                ()->screen.goToNextLevel()
        );
    }

    /**
     * Performs the same call as sendNextAction: loadLevel with NEXT.
     */
    private static void sendNextLevel(GameScreen screen ){

        screen.loadLevel(GameFragment.LoadReason.NEXT);
    }

    /**
     * Bound once in the constructor, so it serves both panels.
     */
    private void onBackClicked(View v) {

        GameScreen screen = hostRef.get();
        screen.goBack();

    }
    /**
     * Cancels the image's Glide request but, unlike release, keeps the field and its click
     * listener.
     */
    void clearFinishImage(Activity activity){
        if (finishImage != null) {
            Glide.with(activity.getApplicationContext()).clear(finishImage);
        }
    }

    /**
     * showLives false makes the icon INVISIBLE but still loads a drawable into it. isGold picks
     * the gold drawable, which showWinScreen sets when misses is 0. The hint and clock helpers
     * below follow the same pattern.
     */
    private void updateLivesIcon(
            boolean showLives, Activity activity, ConstraintLayout container, boolean isGold){
        AppCompatImageView livesIcon = container.findViewById(R.id.game_stats_icon_lives);
        livesIcon.setVisibility(showLives ? View.VISIBLE : View.INVISIBLE);
        int drawable = isGold ?
                R.drawable.icon_lives_gold :
                R.drawable.icon_lives;
        Glide.with(activity.getApplicationContext())
                .load(drawable)
                .into(livesIcon);
    }

    /**
     * isGold is true when no hints were used.
     */
    private void updateHintIcon(
            boolean showIcon, Activity activity, ConstraintLayout container, boolean isGold){
        AppCompatImageView hintIcon = container.findViewById(R.id.game_stats_icon_hint);
        hintIcon.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
        int drawable = isGold ?
                R.drawable.icon_hint_gold :
                R.drawable.icon_hint;
        Glide.with(activity.getApplicationContext())
                .load(drawable)
                .into(hintIcon);
    }
    /**
     * isGold is true when elapsed time is under 90 s.
     */
    private void updateClockIcon(
            boolean showIcon, Activity activity, ConstraintLayout container, boolean isGold){
        AppCompatImageView clockIcon = container.findViewById(R.id.game_stats_icon_clock);
        clockIcon.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
        int drawable = isGold ?
                R.drawable.icon_clock_gold :
                R.drawable.icon_clock;
        Glide.with(activity.getApplicationContext())
                .load(drawable)
                .into(clockIcon);
    }
}
