/*
 * An immutable snapshot of aggregated statistics, built by the level store from sums over progress
 * rows. Totals are returned as stored. Averages are computed on demand by dividing a total by the
 * number of games (wins plus losses), or by differences found, and give zero instead of dividing
 * by zero.
 */
package com.welnora.findthedifferences.data;

/**
 * The statistics the Stats screen shows: totals over every finished round, and averages per
 * round (times in seconds; lives used = misses, each miss costs a life).
 */
public class DataStore {

    private final int levelsPlayed;
    private final int goldMedals;
    private final int silverMedals;
    private final int bronzeMedals;
    private final int gamesWon;
    private final int gamesLost;
    private final int differencesFound;
    private final int misses;
    private final int hintsUsed;
    private final int time;

    public DataStore(int levelsPlayed, int goldMedals, int silverMedals, int bronzeMedals, int gamesWon,
                     int gamesLost, int differencesFound, int misses, int hintsUsed, int time) {
        this.levelsPlayed = levelsPlayed;
        this.goldMedals = goldMedals;
        this.silverMedals = silverMedals;
        this.bronzeMedals = bronzeMedals;
        this.gamesWon = gamesWon;
        this.gamesLost = gamesLost;
        this.differencesFound = differencesFound;
        this.misses = misses;
        this.hintsUsed = hintsUsed;
        this.time = time;
    }

    public int getLevelsPlayed() {
        return levelsPlayed;
    }

    public int getGoldMedals() {
        return goldMedals;
    }

    public int getSilverMedals() {
        return silverMedals;
    }

    public int getBronzeMedals() {
        return bronzeMedals;
    }

    public int getGamesWon() {
        return gamesWon;
    }

    public int getGamesLost() {
        return gamesLost;
    }

    public int getDifferencesFound() {
        return differencesFound;
    }

    public int getMisses() {
        return misses;
    }

    public int getHintsUsed() {
        return hintsUsed;
    }

    public float getAverageLevelTime() {
        // Example: 600 seconds over 4 won and 1 lost games gives 120.0.
        return perGame(time);
    }

    public float getAverageDifferenceTime() {
        // Divides by differences, not games, so 600 seconds over 30 differences gives 20.0.
        return differencesFound == 0 ? 0f : (float) time / differencesFound;
    }

    public float getAverageHintsUsed() {
        return perGame(hintsUsed);
    }

    public float getAverageLivesUsed() {
        // Example: 7 misses over 5 games gives 1.4.
        return perGame(misses);
    }

    private float perGame(int total) {
        int games = gamesWon + gamesLost;
        // The cast makes this a float division, so 5 hints over 2 games gives 2.5, not 2.
        return games == 0 ? 0f : (float) total / games;
    }
}
