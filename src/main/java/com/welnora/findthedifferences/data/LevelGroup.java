/*
 * An immutable value holding one level's progress: level number, state, stars, then the cumulative
 * games, wins, time, hints, misses and differences found. An update is made by building a new
 * instance from an old one plus the round's numbers.
 */
package com.welnora.findthedifferences.data;

/**
 * One level's stored progress and totals, the element of the list the game-data dialog saves to
 * the cloud with Gson and loads back. state: 1 finished, -1 played but not won, 0 not played.
 */
public class LevelGroup {

    private final int level;
    private final int state;
    private final int stars;
    private final int games;
    private final int won;
    private final int time;
    private final int hints;
    private final int misses;
    /**
     * The total of differences found over every game of the level, not a per-round count.
     */
    private final int found;

    /**
     * The argument order matches the progress table's column order, which lets the store build an
     * instance from cursor positions 0 to 8.
     */
    public LevelGroup(int level, int state, int stars, int games, int won, int time, int hints, int misses, int found) {
        this.level = level;
        this.state = state;
        this.stars = stars;
        this.games = games;
        this.won = won;
        this.time = time;
        this.hints = hints;
        this.misses = misses;
        this.found = found;
    }

    public int getLevel() {
        return level;
    }

    public int getState() {
        return state;
    }

    public int getStars() {
        return stars;
    }

    public int getGames() {
        return games;
    }

    public int getWon() {
        return won;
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
