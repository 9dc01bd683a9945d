/*
 * Declares what LevelListAdapter supplies: level lookups and resets by id, whether solved or
 * unsolved levels exist, and type checks on each row by position. setFilter takes a Context so
 * that an implementation can rebuild rows with localized titles.
 */
package app.adapters;

import android.content.Context;

import app.exceptions.LevelNotFoundException;

import com.welnora.findthedifferences.data.LevelInfo;

/**
 * Row model the grid and its spacing decoration read by adapter position. The position-based
 * queries expect an index within size().
 */
public abstract class LevelListBase {

    public abstract boolean hasAnyLevels();

    public abstract boolean hasUnfinishedLevels();

    public abstract boolean hasFinishedLevels();

    abstract ListItem getItem(int position);

    public abstract LevelInfo findLevel(int levelId) throws LevelNotFoundException;

    public abstract Integer getMoreGamesPosition();

    public abstract Integer getMoreLevelsPosition();

    public abstract int getRemainingCount();

    /**
     * Returns a row's index counted from the first row of its section, which the spacing
     * decoration turns into a grid column.
     */
    abstract int getPositionInSection(int position);

    abstract boolean isDiffVersion(int position);

    abstract boolean isHeader(int position);

    abstract boolean isLevel(int position);

    abstract boolean isMoreGames(int position);

    abstract boolean isMoreLevels(int position);

    public abstract void resetLevel(int levelId) throws LevelNotFoundException;

    public abstract int size();

    public abstract void setFilter(Context context, LevelFilter filter);

    /**
     * Selects which levels the row list shows.
     */
    public enum LevelFilter {
        ALL,
        UNSOLVED,
        WON,
    }
}
