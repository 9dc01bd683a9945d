/*
 * Copies a RoundState's result into final fields when it is constructed, so later changes to the
 * round don't alter what is saved. AppHost.played shows it being passed to
 * GameSettings.saveLevelProgress once a round is done.
 */
package com.welnora.findthedifferences.data;

import com.welnora.findthedifferences.RoundState;

/**
 * The result of a finished round, taken when it ends.
 */
public class LevelProgress {

    private final int levelId;
    private final boolean won;
    private final int stars;
    private final int time;
    private final int hints;
    private final int misses;
    private final int found;

    /**
     * A null round throws here. Every value is read at this moment, so the object should be built
     * after the round has ended.
     */
    public LevelProgress(RoundState round) {
        this.levelId = round.getLevelId();
        this.won = round.isWon();
        this.stars = round.getStars();
        this.time = round.getElapsedSeconds();
        this.hints = round.getHintsUsed();
        this.misses = round.getMisses();
        this.found = round.getFoundCount();
    }

    public int getLevelId() {
        return levelId;
    }

    public boolean isWon() {
        return won;
    }

    public int getStars() {
        return stars;
    }

    public int getTime() {
        return time;
    }

    public int getHints() {
        return hints;
    }

    public int getMisses() {
        return misses;
    }

    public int getFound() {
        return found;
    }
}
