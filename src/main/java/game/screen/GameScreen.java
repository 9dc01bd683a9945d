/*
 * Declares the contract a game screen host fulfils for code that drives a round: looking up views
 * and HUD parts, reading and replacing the current round and level index, moving between levels,
 * running the clock, switching music and sound, handling ads and pausing. It also exposes the
 * executor, contexts and gesture state that collaborators share through one object. The interface
 * fixes no call order; any ordering rule lives in the implementing class.
 */
package game.screen;

import android.app.Activity;
import android.content.Context;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.welnora.findthedifferences.BaseActivity;
import com.welnora.findthedifferences.FinishScreen;
import com.welnora.findthedifferences.HintController;
import com.welnora.findthedifferences.HudView;
import com.welnora.findthedifferences.GameBoard;
import com.welnora.findthedifferences.RoundState;

import java.util.concurrent.ExecutorService;

import app.adapters.LivesIndicator;

import app.screens.GameFragment;

public interface GameScreen
{

    void retryLevel();

    <T extends View> T findView(int id);

    /**
     * Paired with getLevelIndex so callers can read back the index they stored.
     */
    void setLevelIndex(int index);

    GameBoard getGameBoard();

    GameFragment.GameState getCallback();

    FinishScreen getFinishScreen();

    void applyFullScreen();

    RoundState getLevel();

    void setMusicEnabled(boolean musicEnabled);

    Toast getToast();

    boolean isClosing();

    boolean isInteractive();

    ScaleGestureDetector getScaleDetector();

    AppCompatTextView getZoomText();

    /**
     * Paired with getToast, letting callers keep one toast per screen and replace it instead of
     * stacking several.
     */
    void setToast(Toast value);

    void setTouchState(GameFragment.TouchState touchState);

    BaseActivity getBaseActivity();

    void setLoadingVisible(boolean loadingVisible);

    Activity getActivity();

    ConstraintLayout getDifferencesContainer();

    void togglePauseMenu();

    int getLevelIndex();

    AppCompatImageView getDifferencesCounter();

    ExecutorService getExecutor();

    void showErrorAndExit();

    HintController getHintController();

    AppCompatButton getZoomButton();

    Context getApplicationContext();

    Context getContext();

    void setScaleSpan(int scaleSpan);

    void goBack();

    void goToNextLevel();

    /**
     * Paired with getLevel; the stored round is what getLevel later returns.
     */
    void setLevel(RoundState round);

    void exitToLevelList();

    HudView getHudView();

    void showAllLevelsPlayed();

    void stopClock();

    void setState(GameFragment.GameState gameState);

    void loadLevel(GameFragment.LoadReason reason);

    void updateLastAdTime();

    void setSoundEnabled(boolean enabled);

    void continueAfterAd();

    void releaseBoard();

    LivesIndicator getLivesIndicator();

    void setZoomText(String text);

    RoundState.GameMode getGameMode();

    boolean isReleased();

    FrameLayout getGameRoot();

    void startClock();
}
