package app.adapters;

import com.welnora.findthedifferences.GameFlow;
import com.welnora.findthedifferences.RoundState;
import game.screen.GameScreen;

import java.lang.ref.WeakReference;

/**
 * Packs the arguments for GameFlow.applyLevelResult so the call can be queued as a Runnable and
 * run later with these exact values. The context stays behind a weak reference, so this object
 * does not keep it alive.
 */
public final class DiffLaunchRunnable implements Runnable {

    public final WeakReference contextRef;
    public final GameScreen config;
    public final RoundState levelData;
    public final boolean flag;
    public final int firstValue;
    public final int secondValue;
    public final int thirdValue;
    public final int fourthValue;

    public DiffLaunchRunnable(WeakReference screenRef, GameScreen gameScreen, RoundState levelData, boolean lost, int elapsedSeconds, int levelNumber, int hintsUsed, int misses) {
        this.contextRef = screenRef;
        this.config = gameScreen;
        this.levelData = levelData;
        this.flag = lost;
        this.firstValue = elapsedSeconds;
        this.secondValue = levelNumber;
        this.thirdValue = hintsUsed;
        this.fourthValue = misses;
    }

    @Override
    public final void run() {
        GameFlow.applyLevelResult(this.contextRef,
                this.config,
                this.levelData,
                this.flag,
                this.firstValue,
                this.secondValue,
                this.thirdValue,
                this.fourthValue);
    }

}
