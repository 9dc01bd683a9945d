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

    public DiffLaunchRunnable(WeakReference contextHolder, GameScreen config, RoundState levelData, boolean flag, int firstValue, int secondValue, int thirdValue, int fourthValue) {
        this.contextRef = contextHolder;
        this.config = config;
        this.levelData = levelData;
        this.flag = flag;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.fourthValue = fourthValue;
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
