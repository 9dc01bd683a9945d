/*
 * Drives a level through its life: loading it, starting play, detecting the end, and saving and
 * reporting the result. startLevelLoad prepares the screen on the calling thread and hands
 * loadLevelInBackground to the screen's executor. That task picks the level number, restores the
 * level and loads the images. For STARTING and RELOADING it then posts any pending outcome back to
 * the UI thread, where endLevel runs without saving. endLevel sets the outcome, saves the level on
 * a worker and starts a thread that reports stats and the score through reportLevelResult. The
 * screen's current level, its state and the timer and hint values copied between RoundState and
 * the indicators are shared by all these steps.
 */
package com.welnora.findthedifferences;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import app.adapters.DiffLaunchRunnable;
import app.adapters.LivesIndicator;
import app.adapters.ScoreClient;
import app.screens.GameFragment;
import com.welnora.findthedifferences.data.LevelProgress;
import game.screen.GameScreen;
import exceptions.LevelException;
import logging.ErrorLogger;

/**
 * Coordinates loading, starting and ending a level. Most steps recheck isClosing() and
 * isReleased() because the screen can change state while work runs on other threads, and a level
 * that is already playing or finished must not be reloaded or ended again.
 */
public class GameFlow {

    /**
     * Public entry point for result reporting; it forwards every argument unchanged to
     * reportLevelResult, which does the checks.
     */
    public static void applyLevelResult(final WeakReference<GameScreen> screenRef,
                                        final GameScreen screen,
                                        final RoundState level,
                                        final boolean levelLoosedSave,
                                        final int elapsedSeconds,
                                        final int levelNumber,
                                        final int hintsUsed,
                                        final int misses) {
        reportLevelResult(screenRef,
                screen,
                level,
                levelLoosedSave,
                elapsedSeconds,
                levelNumber,
                hintsUsed,
                misses);
    }

    /**
     * Reuses the screen's level if it has already started. Otherwise it restores the level and
     * pushes its life regain time and hint cooldown into the timer and controller. Returns null if the
     * restore gives null.
     */
    public static RoundState getOrRestoreLevel(final GameScreen screen,
                                               final int levelNumber,
                                               final LivesIndicator timer,
                                               final HintController controller) {
        RoundState level;
        // A level counts as started only after applyLevelState has run on it, so a level that was
        // already restored is reused and its timer and hint values are not pushed into the
        // indicators a second time.
        if (screen.getLevel() != null && (screen.getLevel()).isStarted()) {
            level = screen.getLevel();
        } else {
            level = restoreLevel(screen, levelNumber);
            if (level != null) {
                // applyLevelState is applied only on a fresh restore.
                applyLevelState(level, timer, controller);
            }
        }
        return level;
    }

    public static void checkLevelEnd(final GameScreen screen) {
        final RoundState data = screen.getLevel();
        if (data != null) {
            // Loss is checked before win, and each true check ends the level on its own, with
            // saving and reporting enabled (silent is false).
            if (data.checkLoss()) {
                endLevel(screen, RoundState.Outcome.LOOSED, false, data.getLevelId());
            }
            if (data.checkWin()) {
                endLevel(screen, RoundState.Outcome.WON, false, data.getLevelId());
            }
        }
    }

    private static void notifyLevelResult(final WeakReference<GameScreen> screenRef,
                                          final RoundState.Outcome result) {
        // The reference can be cleared once the screen is collected, so both a null reference and
        // a null referent end the call quietly.
        if (screenRef == null) {
            return;
        }
        final GameScreen gameFragment = screenRef.get();
        if (gameFragment != null && !gameFragment.isClosing() && !gameFragment.isReleased()) {
            // Only WON and LOOSED end the level; NONE, which loadLevel passes, does nothing. The
            // screen's current index is passed as the level id, because for NEXT it may have
            // changed since the load began.
            if (result == RoundState.Outcome.WON || result == RoundState.Outcome.LOOSED) {
                endLevel(gameFragment, result, true, gameFragment.getLevelIndex());
            }
        }
    }

    private static void loadLevelInBackground(final WeakReference<GameScreen> screenRef,
                                              final GameFragment.LoadReason reason,
                                              final GameScreen screen,
                                              final Activity activity,
                                              final RoundState.Outcome result) {
        // Runs on the executor thread and reads the screen only through the weak reference. After
        // each slow step it checks again whether the screen is closing or released.
        final GameScreen gameFragment = screenRef.get();
        if (gameFragment == null) {
            return;
        }
        final Context context = gameFragment.getApplicationContext();
        if (gameFragment.isClosing() || gameFragment.isReleased()) {
            return;
        }
        RoundState level = null;
        if (reason == GameFragment.LoadReason.NEXT) {
            try {
                // The next level's index replaces the screen's index, and getLevelIndex() is used as the
                // level number from here on.
                final int levelNumberSaved = (GameSettings.getInstance(context))
                        .getNextLevel(context, gameFragment.getLevelIndex());
                gameFragment.setLevelIndex(levelNumberSaved);
            } catch (final SQLiteDatabaseLockedException | NullPointerException | IllegalStateException exc) {
                ErrorLogger.logException(exc);
                ErrorsController.showRestoringLevelError(gameFragment.getActivity());
            }
            // A negative value after the lookup (no next level) returns to the level list.
            if (gameFragment.getLevelIndex() < 0) {
                gameFragment.showAllLevelsPlayed();
                return;
            }
            GameBoard.toastLevelOnUiThread(gameFragment, gameFragment.getLevelIndex());
        }
        if (gameFragment.isClosing() || gameFragment.isReleased()) {
            return;
        }
        // RETRY and RELOADING skip the restore and keep the level already on the screen; RETRY has
        // already reset it in startLevelLoad.
        if ((reason == GameFragment.LoadReason.NEXT) || (reason == GameFragment.LoadReason.STARTING)) {
            try {
                level = getOrRestoreLevel(gameFragment,
                        gameFragment.getLevelIndex(),
                        gameFragment.getLivesIndicator(),
                        gameFragment.getHintController());
                // The level is stored even when it is null, for example when restoreLevel failed
                // and the screen had no level before.
                gameFragment.setLevel(level);

            } catch (final SQLiteDatabaseLockedException | NullPointerException | IllegalStateException ex) {
                final Exception exc = ex;
                ErrorLogger.logException(exc);
                exc.printStackTrace();
                ErrorsController.showRestoringLevelError(screenRef.get().getActivity());
            }
        }

        if (gameFragment.isClosing() || gameFragment.isReleased()) {
            return;
        }
        // These fixed sizes are passed to the image loader instead of sizes measured from the
        // view.
        final int screenWidth = 720;
        final int screenHeight = 580;

        gameFragment.getGameBoard().loadImages(screen, gameFragment.getLevelIndex(), screenWidth, screenHeight);
        if (reason == GameFragment.LoadReason.STARTING || reason == GameFragment.LoadReason.RELOADING) {
            if (gameFragment.isClosing() || gameFragment.isReleased()) {
                return;
            }
            // The pending outcome is delivered on the UI thread, because endLevel changes the
            // screen state and views.
            activity.runOnUiThread(() -> notifyLevelResult(screenRef, result));
        }
    }

    private static void persistLevelData(final Context context, final LevelProgress data) {
        try {
            // Runs on a background thread from saveLevelAsync. Only a locked database and disk I/O
            // errors are caught here, and they show a generic error.
            GameSettings.getInstance(context).saveLevelProgress(data, context);
        } catch (final SQLiteDatabaseLockedException | SQLiteDiskIOException ex) {
            ErrorsController.showGenericError(context);
        }
    }

    private static void reportLevelResult(final WeakReference<GameScreen> screenRef,
                                        final GameScreen screen,
                                        final RoundState level,
                                        final boolean levelLoosedSave,
                                        final int elapsedSeconds,
                                        final int levelNumber,
                                        final int hintsUsed,
                                        final int misses) {
        if (screenRef == null) {
            return;
        }
        final GameScreen f = screenRef.get();
        // The referent is only checked for null; the closing and released checks then read the
        // screen argument, while the game counters are updated through the referent's context.
        if (f == null || screen.isClosing() || screen.isReleased()) {
            return;
        }
        ErrorLogger.logLevel(screen.getApplicationContext(), level);
        // A loss increments games lost. A win posts a score only when some time has elapsed, so a
        // zero rounded time, for example 0.4 seconds, sends no score. Games played is incremented
        // for every result that gets past the early returns.
        if (levelLoosedSave) {
            GameSettings.getInstance(screen.getApplicationContext()).incrementGamesLost(f.getApplicationContext());
        } else {
            if (elapsedSeconds > 0) {
                ScoreClient.postScore(levelNumber, elapsedSeconds, hintsUsed, misses);
            }
        }
        GameSettings.getInstance(screen.getApplicationContext()).incrementGamesPlayed(f.getApplicationContext());
    }

    public static RoundState restoreLevel(final GameScreen screen, final int levelNumber) {
        Exception exc = null;
        // The analytics property is set before loading, so it records the requested level number
        // even when loading then fails.
        FirebaseAnalytics.getInstance(screen.getApplicationContext()).setUserProperty("level_number", Integer.toString(levelNumber));
        RoundState level = screen.getLevel();
        try {
            // The screen's current level is handed to loadLevel. If an exception is caught, level
            // keeps that value, so the method returns the screen's old level (possibly null)
            // rather than a new one.
            level = GameSettings.getInstance(screen.getApplicationContext()).loadLevel(level, levelNumber,
                    screen.getApplicationContext());
        } catch (final IllegalStateException | NullPointerException | LevelException ex) {
            exc = ex;
            Log.e("restoreLevelData ", "illegalState exception");
            exc.printStackTrace();
            ErrorLogger.logException(exc);
            ErrorsController.showRestoringLevelError(screen.getActivity());
        }
        return level;
    }

    /**
     * Starts loading a level with no pending outcome.
     *
     * @param loadReasonNext The reason for loading the level.
     */
    public static void loadLevel(final GameScreen screen,
                                 final GameFragment.LoadReason loadReasonNext) {
        // With Outcome.NONE the background load never ends the level itself.
        startLevelLoad(screen, loadReasonNext, RoundState.Outcome.NONE);
    }

    public static void startLevelLoad(final GameScreen screen,
                                      final GameFragment.LoadReason reason,
                                      RoundState.Outcome result) {
        if (screen == null) {
            return;
        }
        if (screen.isClosing() || screen.isReleased()) {
            return;
        }
        Activity activity = screen.getActivity();
        // The count passed is games played plus one, so it includes the level now loading; with 4
        // games recorded, 5 is passed.
        AdGate.requestReviewIfEligible(screen.getActivity(),
                GameSettings.getInstance(screen.getApplicationContext()).getGamesPlayed(screen.getApplicationContext()) + 1);
        screen.setLoadingVisible(true);
        // The LOADING state and the loading indicator are set before any background work, so the
        // screen is in a loading state until startPlaying clears it.
        screen.setState(GameFragment.GameState.LOADING);
        // The background task holds the screen only weakly, so a pending load does not keep a
        // closed screen alive; loadLevelInBackground returns early once get() gives null.
        final WeakReference<GameScreen> screenRef = new WeakReference<>(screen);
        screen.updateLastAdTime();
        // NEXT clears the finished level with resetAll. RETRY keeps the same level and only resets
        // the game; if there is no level to retry, it shows an error and stops the load.
        if (reason == GameFragment.LoadReason.NEXT) {
            screen.getLevel().resetAll();
            (screen.getFinishScreen()).hide();
            screen.getGameBoard().reset();
        }
        if (reason == GameFragment.LoadReason.RETRY) {
            (screen.getFinishScreen()).hide();
            if (screen.getLevel() == null) {
                screen.showErrorAndExit();
                return;
            }
            (screen.getLevel()).resetGame();
            screen.getGameBoard().reset();
        }

        // The differences container is hidden during loading and shown again at the end of
        // startPlaying. If the screen has no reference to it, it is looked up by id in the
        // activity.
        if (screen.getDifferencesContainer() == null) {
            ConstraintLayout cLayout = screen.getActivity().findViewById(R.id.game_container_differences);
            if (cLayout != null) {
                cLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            ConstraintLayout cLayout = screen.getDifferencesContainer();
            cLayout.setVisibility(View.INVISIBLE);
        }
        Runnable runnable = () -> loadLevelInBackground(
                screenRef,
                reason,
                screen,
                activity, result);
        // The state is checked once more just before submitting, so nothing is queued for a screen
        // that started closing during this setup.
        if (!screen.isClosing() && !screen.isReleased()) {
            screen.getExecutor().execute(runnable);
        }
    }

    public static void saveLevel(final Context context, final RoundState data) {
        Exception ex = null;
        try {
            // Every exception is caught and logged, and none reaches the caller. The separate
            // branch for a locked database handles it the same way as any other exception.
            GameSettings.getInstance(context).saveLevel(data, context);
        } catch (final SQLiteDatabaseLockedException iae) {
            ex = iae;
        } catch (final Exception e) {
            ex = e;
        }
        if (ex != null) {
            Log.e("saveLevel", "Could not save level");
            ErrorLogger.logException(ex);
        }
    }

    /*package*/
    static void saveLevelAsync(final java.util.concurrent.ExecutorService executor,
                               final Context context,
                               final RoundState data) {
        // The LevelProgress is built on the calling thread before handing off. The worker
        // therefore receives that object rather than the live RoundState, which endLevel may reset
        // right after this call.
        final LevelProgress levelData = new LevelProgress(data);
        Runnable r = () -> persistLevelData(context, levelData);
        // Without an executor the save falls back to a new plain thread.
        if (executor != null) {
            executor.execute(r);
        } else {
            new Thread(r).start();
        }
    }

    /*package*/
    static void endLevel(final GameScreen fragment,
                         final RoundState.Outcome examResult, final boolean silent, final int levelId) {
        final RoundState data = fragment.getLevel();
        // The END state is set and the clock stopped before the closing check, so even a level
        // ending on a closing screen stops timing.
        fragment.setState(GameFragment.GameState.END);
        fragment.stopClock();
        if (fragment.isReleased() || fragment.isClosing()) {
            return;
        }
        // Any result other than WON, including NONE, is stored as LOOSED. levelLoosedSave is true
        // only for an actual LOOSED result.
        if (examResult == RoundState.Outcome.WON) {
            data.setOutcome(RoundState.Outcome.WON);
        } else {
            data.setOutcome(RoundState.Outcome.LOOSED);
        }
        final boolean levelLoosedSave = (examResult == RoundState.Outcome.LOOSED);

        // Silent ends, used to replay an outcome that is already known after a reload, skip
        // saving, stats, ads, sounds and resets; they only update the state and the finish screen.
        if (!silent) {
            final java.util.concurrent.ExecutorService executor = fragment.getExecutor();
            // Timer, hint and star values are copied into the level before the save snapshot is
            // taken on the next line.
            updateLevelProgress(fragment);
            saveLevelAsync(executor, fragment.getApplicationContext(), data);

            // Elapsed time is rounded to whole seconds before reporting; 12.5 becomes 13 and 12.4
            // becomes 12. This and the hint and miss counts are read before a loss resets the
            // round.
            final int elapsedSeconds = Math.round(data.getElapsedSeconds());
            final int hintsUsed = data.getHintsUsed();
            final int misses = data.getMisses();
            final WeakReference<GameScreen> screenRef = new WeakReference<>(fragment);
            final WeakReference<Context> contextRef = new WeakReference<>(fragment.getApplicationContext());

            // Stats and score reporting run off the UI thread
            final Runnable r = new DiffLaunchRunnable(
                    screenRef,
                    fragment,
                    data,
                    levelLoosedSave,
                    elapsedSeconds,
                    levelId,
                    hintsUsed,
                    misses);
            new Thread(r).start();
            InterstitialAds.loadIfNeeded((InterstitialAds.InterstitialHost) fragment.getActivity(), fragment, fragment.getGameMode());
            if (examResult == RoundState.Outcome.WON) {
                AudioController.getInstance().playWinSound(contextRef.get());
            } else {
                // On a loss the round, the life timer and the hint controller are reset after the
                // save and the report values were captured, so those still reflect the lost round.
                data.resetRound();
                (fragment.getLivesIndicator()).resetTimer();
                (fragment.getHintController()).reset();
                AudioController.getInstance().playLoseSound(contextRef.get());
            }
        }
        // Called for silent and non-silent ends alike, and it receives the silent flag.
        fragment.getFinishScreen().onBoardFinished(examResult, silent, levelId);
    }

    /**
     * Starts the level
     */
    public static void startPlaying(final GameScreen screen) {
        // Expects a loaded level and a non-null differences container, since both are dereferenced
        // without checks below.
        if (screen.isClosing() || screen.isReleased()) {
            return;
        }
        screen.setState(GameFragment.GameState.PLAYING);
        final Activity activity = screen.getActivity();
        final RoundState levelData = screen.getLevel();
        StarAnimator.showStar(screen, levelData, screen.getDifferencesCounter());
        screen.getLivesIndicator().refreshLives();
        screen.getHintController().updateHintState();
        // The photographer credit is filled into the localized format string, and the license text
        // is shown as it is stored.
        String secondPhotographByText = String.format(activity.getString(R.string.game_photography_by),
                levelData.getAuthor());
        String resultText = levelData.getLicenseText();
        HudView progress = screen.getHudView();
        progress.setLicenseText(resultText);
        progress.setPhotographyByText(secondPhotographByText);
        GameBoard board = screen.getGameBoard();

        // Differences already found are marked before the board is shown, so a restored level
        // shows its earlier progress.
        board.addFoundMarkers(activity, levelData);
        board.showBoard();
        // The clock starts only after the board is shown; the container then becomes visible and
        // the loading indicator is hidden, the reverse of what startLevelLoad set up.
        screen.startClock();
        screen.getDifferencesContainer().setVisibility(View.VISIBLE);
        screen.setLoadingVisible(false);
        screen.applyFullScreen();
    }

    /**
     * Marks the level as started so getOrRestoreLevel reuses it. updateLevelProgress copies these
     * two values back: the time left into the life regain time and the hint
     * controller's remaining time into the hint cooldown.
     */
    public static void applyLevelState(RoundState levelData, LivesIndicator timer, HintController controller) {
        levelData.setStarted(true);
        timer.setTimeLeft(levelData.getLifeRegainTime());
        controller.setRemaining(levelData.getHintCooldown());
    }

    /**
     * When no controller or timer exists, the stored hint cooldown or life regain time is left
     * unchanged.
     */
    public static void updateLevelProgress(final GameScreen screen) {

        RoundState level = screen.getLevel();
        // With no level on the screen, it restores one by the screen's current index. If that
        // restore also gives null, the setters below fail.
        if (level == null) {
            level = restoreLevel(screen, screen.getLevelIndex());
        }
        final HintController controller = (screen.getHintController());
        if (controller != null) {
            level.setHintCooldown(controller.getRemaining());
        }
        final LivesIndicator timer = (screen.getLivesIndicator());
        if (timer != null) {
            level.setLifeRegainTime(timer.getTimeLeft());
        }
        // The star count from hints used, misses and elapsed time is stored as the
        // round's stars.
        int stars = ScoreCalculator.computeStars(
                level.getHintsUsed(),
                level.getMisses(),
                level.getElapsedSeconds());
        level.setStars(stars);
    }
}
