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

/**
 * Gives code that drives a round access to the screen's views, timer, executor, toast and dialog
 * controls.
 */
public interface GameScreen
{

    void hideHints();

    <T extends View> T findView(int id);

    void setLevelIndex(int index);

    /**
     * Returns the GameBoard, not a separate state type.
     */
    GameBoard getGameState();

    GameFragment.GameState getCallback();

    /**
     * Returns the FinishScreen, whatever the name suggests.
     */
    FinishScreen getSettings();

    void resetBoard();

    RoundState getLevel();

    void setPaused(boolean musicEnabled);

    Toast getToast();

    boolean isFinished();

    boolean isInteractive();

    ScaleGestureDetector getScaleDetector();

    AppCompatTextView getTitleText();

    /**
     * Paired with getToast, so one Toast is held at a time.
     */
    void setToast(Toast value);

    void setListener(GameFragment.TouchState listenerState);

    BaseActivity getBaseActivity();

    void setInputEnabled(boolean loadingVisible);

    Activity getActivity();

    ConstraintLayout getRootLayout();

    void dismissDialog();

    int getScore();

    AppCompatImageView getImageView();

    ExecutorService getExecutor();

    void showErrorAndExit();

    HintController getController();

    AppCompatButton getButton();

    Context getApplicationContext();

    Context getContext();

    void showMessage(int scaleSpan);

    void startTimer();

    void stopTimer();

    void setOverlay(RoundState state);

    void clearSelection();

    /**
     * Returns the HudView.
     */
    HudView getProgress();

    void refreshLayout();

    void showHints();

    void setAdapter(GameFragment.GameState gameState);

    /**
     * Takes a LoadReason, not a listener object.
     */
    void setStateListener(GameFragment.LoadReason reason);

    void updateLastAdTime();

    void setSoundEnabled(boolean enabled);

    void onBackPressed();

    void restart();

    /**
     * Returns the LivesIndicator.
     */
    LivesIndicator getLevelData();

    void setTitle(String text);

    /**
     * Returns the round's GameMode.
     */
    RoundState.GameMode getResultInfo();

    boolean isPlaying();

    FrameLayout getOverlayView();

    void pause();
}
