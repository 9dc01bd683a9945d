/*
 * An immutable row model for the level list, built from a level-file entry and its stored
 * progress. isNotPlayed is not stored; it is computed as neither finished nor incomplete. getId,
 * getNumber and getLevelIndex all return the same value, and the medal is derived from the stars.
 */
package com.welnora.findthedifferences.data;

/**
 * One row of the level list: the level's id (0-based), whether it is finished, incomplete (played,
 * not won) or not played, its number of differences, and the stars and medal won.
 */
public class LevelInfo {

    private final int id;
    private final boolean finished;
    private final boolean incomplete;
    private final int starsTotal;
    private final int differenceCount;
    private final int stars;

    /**
     * starsTotal is the number of stars the row shows the won ones out of: 3 once the level is
     * finished, 0 before (no stars shown).
     */
    public LevelInfo(int id, boolean finished, boolean incomplete, int starsTotal, int differenceCount, int stars) {
        this.id = id;
        this.finished = finished;
        this.incomplete = incomplete;
        this.starsTotal = starsTotal;
        this.differenceCount = differenceCount;
        this.stars = stars;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the same value as getId, with no offset.
     */
    public int getNumber() {
        return id;
    }

    public int getLevelIndex() {
        return id;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isIncomplete() {
        return incomplete;
    }

    public boolean isNotPlayed() {
        // True only when both flags are false.
        return !finished && !incomplete;
    }

    public int getDifferenceCount() {
        return differenceCount;
    }

    public int getStarsTotal() {
        return starsTotal;
    }

    public int getStars() {
        return stars;
    }

    /**
     * The medal follows the stars as in ScoreCalculator.medalName: 3 gold, 2 silver, 1 bronze;
     * 0 (none) while the level is not finished.
     */
    public int getMedal() {
        // Example: a finished level with 2 stars gives medal 2, while the same stars on an
        // unfinished level give 0.
        return finished ? stars : 0;
    }
}
