/*
 * Carries the result of a finished level (screen references, round data, loss flag, elapsed
 * seconds, level number, hints used and misses) as a Runnable, so whoever posts it chooses when
 * and on which thread GameFlow.applyLevelResult runs.
 */
package app.adapters;

import com.welnora.findthedifferences.GameFlow;
import com.welnora.findthedifferences.RoundState;
import game.screen.GameScreen;

import java.lang.ref.WeakReference;

public final class DiffLaunchRunnable implements Runnable {

    /**
     * Raw WeakReference, passed through untouched; only GameFlow decides what it must refer to.
     */
    public final WeakReference screenRef;
    public final GameScreen gameScreen;
    public final RoundState levelData;
    public final boolean lost;
    public final int elapsedSeconds;
    public final int levelNumber;
    public final int hintsUsed;
    public final int misses;

    public DiffLaunchRunnable(WeakReference screenRef, GameScreen gameScreen, RoundState levelData, boolean lost, int elapsedSeconds, int levelNumber, int hintsUsed, int misses) {
        this.screenRef = screenRef;
        this.gameScreen = gameScreen;
        this.levelData = levelData;
        this.lost = lost;
        this.elapsedSeconds = elapsedSeconds;
        this.levelNumber = levelNumber;
        this.hintsUsed = hintsUsed;
        this.misses = misses;
    }

    @Override
    public final void run() {
        // Arguments go out in the same order the constructor took them; run does nothing else.
        GameFlow.applyLevelResult(this.screenRef,
                this.gameScreen,
                this.levelData,
                this.lost,
                this.elapsedSeconds,
                this.levelNumber,
                this.hintsUsed,
                this.misses);
    }

}
