/*
 * Implements the level store by joining a read-only XML asset with a local SQLite database. The
 * asset is parsed again on each query to list levels, count each level's differences and read
 * picture credits. The database holds one progress row and at most one saved round per level.
 * Level info merges an XML entry with its progress row, or with an all-zero row when the level was
 * never recorded. Each public method opens its own handle and closes it through
 * try-with-resources, so nothing is cached between calls.
 */
package app.levels;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnora.findthedifferences.RoundState;
import com.welnora.findthedifferences.data.DataStore;
import com.welnora.findthedifferences.data.LevelGroup;
import com.welnora.findthedifferences.data.LevelInfo;
import com.welnora.findthedifferences.data.LevelItem;
import com.welnora.findthedifferences.data.LevelProgress;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import app.adapters.PointCluster;
import exceptions.LevelException;

/**
 * The level store. The levels come from LEVEL_FILE in the assets, in the XML that
 * LevelXmlParser.parseLevelXml reads; the player's progress (one LevelGroup row per level) and
 * the rounds saved while playing are kept in an SQLite database. Every call opens the database
 * with the Context it is given and closes it again, so two threads can meet SQLite's lock errors,
 * which the callers catch.
 */
public class DefaultLevelDataSource implements LevelDataSource {

    public static final String LEVEL_FILE = "levels.xml";
    private static final String DATABASE = "levels.db";

    /**
     * Schema version 1. Both tables are keyed by level number, so each level has at most one
     * progress row and one saved round.
     */
    private static class Store extends SQLiteOpenHelper {
        Store(Context c) {
            super(c.getApplicationContext(), DATABASE, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order matters: group() and put() read and write progress by position, from 0
            // level through 8 found.
            db.execSQL("CREATE TABLE progress (level INTEGER PRIMARY KEY, state INTEGER, stars INTEGER, games INTEGER,"
                    + " won INTEGER, time INTEGER, hints INTEGER, misses INTEGER, found INTEGER)");
            // found: bit i set when region i is found
            db.execSQL("CREATE TABLE rounds (level INTEGER PRIMARY KEY, found INTEGER, lives INTEGER, elapsed INTEGER,"
                    + " hints INTEGER, misses INTEGER, cooldown REAL, regain REAL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** One levelGame of the level file: its number of differences and its picture's credits. */
    private static class Entry {
        /**
         * Counted from the difference tags that follow this levelGame tag, up to the next
         * levelGame tag.
         */
        int differences;
        LevelItem item;
    }

    private static SQLiteDatabase open(Context c) {
        return new Store(c).getWritableDatabase();
    }

    /**
     * Turns bind values into strings for rawQuery, e.g. args(7) gives {"7"}.
     */
    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) args[i] = String.valueOf(values[i]);
        return args;
    }

    /**
     * Every levelGame of the level file by number (a later entry with the same number wins, as in
     * parseLevelXml). Attributes by position: 0 number, 3 source, 4 author, 5 picture address,
     * 6 licence text, 7 licence (1 and 2 are not read).
     */
    private static TreeMap<Integer, Entry> readLevels(Context c) {
        // Sorted by level number, so getAllLevels lists levels in ascending order.
        TreeMap<Integer, Entry> levels = new TreeMap<>();
        try (InputStream in = c.getAssets().open(LEVEL_FILE)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, "UTF-8");
            Entry entry = null;
            for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                // Only start tags matter; text, end tags and other events are skipped.
                if (event != XmlPullParser.START_TAG) continue;
                if (xpp.getName().equalsIgnoreCase("levelGame")) {
                    entry = new Entry();
                    // Attributes are read by position, not by name, so the attribute order in the
                    // file is binding.
                    entry.item = new LevelItem(xpp.getAttributeValue(4), xpp.getAttributeValue(3),
                            xpp.getAttributeValue(6), xpp.getAttributeValue(5), xpp.getAttributeValue(7));
                    // A repeated number replaces the earlier entry, and the difference tags after
                    // it count toward the new entry from zero.
                    levels.put(Integer.parseInt(xpp.getAttributeValue(0)), entry);
                } else if (entry != null && xpp.getName().equalsIgnoreCase("difference")) {
                    entry.differences++;
                }
            }
        } catch (Exception e) {
            // Any I/O, parse or number error becomes unchecked, so callers declare nothing.
            throw new IllegalStateException("level file unreadable", e);
        }
        return levels;
    }

    /**
     * Parses the whole file again to get one level; a missing number throws LevelException.
     */
    private static Entry readLevel(int levelNr, Context c) throws LevelException {
        Entry entry = readLevels(c).get(levelNr);
        if (entry == null) throw new LevelException();
        return entry;
    }

    private static LevelGroup row(SQLiteDatabase db, int levelNr) {
        try (Cursor q = db.rawQuery("SELECT * FROM progress WHERE level = ?", args(levelNr))) {
            // A level without a progress row reads as all zeros: not played, no stars, no totals.
            return q.moveToFirst() ? group(q) : new LevelGroup(levelNr, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    private static LevelGroup group(Cursor q) {
        return new LevelGroup(q.getInt(0), q.getInt(1), q.getInt(2), q.getInt(3), q.getInt(4),
                q.getInt(5), q.getInt(6), q.getInt(7), q.getInt(8));
    }

    private static void put(SQLiteDatabase db, LevelGroup g) {
        db.execSQL("INSERT OR REPLACE INTO progress VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{g.getLevel(),
                g.getState(), g.getStars(), g.getGames(), g.getWon(), g.getTime(), g.getHints(), g.getMisses(), g.getFound()});
    }

    private static LevelInfo info(int levelNr, Entry entry, LevelGroup g) {
        // State 1 means finished and -1 incomplete. starsTotal is 3 only when finished, so an
        // unfinished level shows no stars.
        boolean finished = g.getState() == 1;
        return new LevelInfo(levelNr, finished, g.getState() == -1, finished ? 3 : 0, entry.differences, g.getStars());
    }

    /**
     * The level's regions and texts from the level file, then the round saved for it, if any.
     * parseLevelXml hands back the round it was given when the level is not in the file: that is
     * an IllegalStateException here (the callers catch it).
     */
    @Override
    public RoundState loadRound(RoundState data, int levelNr, Context c) {
        RoundState round;
        try {
            round = LevelXmlParser.parseLevelXml(data, levelNr, c, c.getAssets().open(LEVEL_FILE));
        } catch (java.io.IOException e) {
            // An I/O failure while opening the asset becomes unchecked.
            throw new IllegalStateException(e);
        }
        // This is a reference comparison: the parser returns the very object it was given when the
        // level is absent.
        if (round == data) throw new IllegalStateException("no level " + levelNr);

        try (SQLiteDatabase db = open(c);
             Cursor q = db.rawQuery("SELECT found, lives, elapsed, hints, misses, cooldown, regain FROM rounds WHERE level = ?", args(levelNr))) {
            // With no saved round, the freshly parsed round is returned as it is.
            if (q.moveToFirst()) {
                ArrayList<PointCluster> regions = round.getRegions();
                // Bit i of the saved mask sets region i's found flag, and clears it otherwise. For
                // example, mask 5 (binary 101) marks regions 0 and 2.
                for (int i = 0; i < regions.size(); i++) regions.get(i).setSelected((q.getLong(0) >> i & 1) == 1);
                round.setLives(q.getInt(1));
                round.setElapsedSeconds(q.getInt(2));
                round.setHintsUsed(q.getInt(3));
                round.setMisses(q.getInt(4));
                round.setHintCooldown(q.getFloat(5));
                round.setLifeRegainTime(q.getFloat(6));
            }
        }
        return round;
    }

    @Override
    public ArrayList<LevelGroup> getLevelStates(Context c) {
        ArrayList<LevelGroup> list = new ArrayList<>();
        // Only levels that have a progress row appear, in level order.
        try (SQLiteDatabase db = open(c); Cursor q = db.rawQuery("SELECT * FROM progress ORDER BY level", null)) {
            while (q.moveToNext()) list.add(group(q));
        }
        return list;
    }

    @Override
    public ArrayList<LevelInfo> getAllLevels(Context c) {
        ArrayList<LevelInfo> list = new ArrayList<>();
        TreeMap<Integer, Entry> levels = readLevels(c);
        try (SQLiteDatabase db = open(c)) {
            // Every level in the file appears, including those never played, through row()'s
            // all-zero default.
            for (int levelNr : levels.keySet()) list.add(info(levelNr, levels.get(levelNr), row(db, levelNr)));
        }
        return list;
    }

    /** The cloud copy replaces the progress kept here. */
    @Override
    public void saveLevelStates(ArrayList<LevelGroup> list, Context c) {
        try (SQLiteDatabase db = open(c)) {
            // The delete and the inserts run in one transaction, so if anything throws before
            // setTransactionSuccessful, endTransaction rolls back and the old progress stays.
            db.beginTransaction();
            try {
                db.execSQL("DELETE FROM progress");
                for (LevelGroup g : list) put(db, g);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public LevelItem loadPictureInfo(int levelNr, Context c) throws LevelException {
        return readLevel(levelNr, c).item;
    }

    @Override
    public LevelInfo loadLevelInfo(int itemNr, Context c) throws LevelException {
        Entry entry = readLevel(itemNr, c);
        try (SQLiteDatabase db = open(c)) {
            return info(itemNr, entry, row(db, itemNr));
        }
    }

    @Override
    public DataStore getDataStore(Context c) {
        // One aggregate pass over progress. It counts levels with at least one game and finished
        // levels with 3, 2 and 1 stars, and totals wins, losses (games - won), differences found,
        // misses, hints and time. A comparison in SQLite yields 1 or 0, so SUM over it counts the
        // matching rows.
        try (SQLiteDatabase db = open(c); Cursor q = db.rawQuery("SELECT SUM(games > 0), SUM(state = 1 AND stars = 3),"
                + " SUM(state = 1 AND stars = 2), SUM(state = 1 AND stars = 1), SUM(won), SUM(games - won), SUM(found),"
                + " SUM(misses), SUM(hints), SUM(time) FROM progress", null)) {
            // An aggregate query without GROUP BY always returns exactly one row, even for an
            // empty table.
            q.moveToFirst();
            return new DataStore(q.getInt(0), q.getInt(1), q.getInt(2), q.getInt(3), q.getInt(4),
                    q.getInt(5), q.getInt(6), q.getInt(7), q.getInt(8), q.getInt(9));
        }
    }

    /** Keeps the round being played (RoundState.levelId) to resume it. */
    @Override
    public void saveLevel(RoundState data, Context c) {
        long found = 0;
        ArrayList<PointCluster> regions = data.getRegions();
        // Region i sets bit i, so found regions 0 and 2 give 5.
        for (int i = 0; i < regions.size(); i++) if (regions.get(i).isSelected()) found |= 1L << i;
        try (SQLiteDatabase db = open(c)) {
            // Replaces any earlier saved round for the same level.
            db.execSQL("INSERT OR REPLACE INTO rounds VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{data.getLevelId(), found,
                    data.getLives(), data.getElapsedSeconds(), data.getHintsUsed(), data.getMisses(),
                    data.getHintCooldown(), data.getLifeRegainTime()});
        }
    }

    /** A won round finishes the level with its stars; a lost one leaves it incomplete unless finished. */
    @Override
    public void saveProgress(LevelProgress progress, Context c) {
        try (SQLiteDatabase db = open(c)) {
            // Reads the current row, or zeros on a first game, and writes the updated totals back.
            LevelGroup g = row(db, progress.getLevelId());
            boolean won = progress.isWon();
            // A win sets state 1 and takes the round's stars, even if they are lower: 3 stars and
            // then a 1-star win leaves 1. A loss sets -1 unless the level is already finished, and
            // keeps the old stars. In every case games goes up by one, and time, hints, misses and
            // found are added.
            put(db, new LevelGroup(g.getLevel(), won || g.getState() == 1 ? 1 : -1, won ? progress.getStars() : g.getStars(),
                    g.getGames() + 1, g.getWon() + (won ? 1 : 0), g.getTime() + progress.getTime(),
                    g.getHints() + progress.getHints(), g.getMisses() + progress.getMisses(), g.getFound() + progress.getFound()));
        }
    }

    @Override
    public void clearData(Context c) {
        try (SQLiteDatabase db = open(c)) {
            // Empties both tables and keeps the schema.
            db.execSQL("DELETE FROM progress");
            db.execSQL("DELETE FROM rounds");
        }
    }

    @Override
    public int getLevelStars(Context c, int levelNr) {
        // Builds the whole level list (one file parse plus one query per level) to find a single
        // level; an unknown level gives 0.
        for (LevelInfo level : getAllLevels(c)) if (level.getId() == levelNr) return level.getStars();
        return 0;
    }

    /** unlock (the one caller passes true) makes a level playable again: not played, no saved round. */
    @Override
    public void resetLevel(int levelNr, Context c, boolean unlock) {
        // With unlock false, nothing changes.
        if (!unlock) return;
        try (SQLiteDatabase db = open(c)) {
            // Only state and stars go back to not played; games, time and the other totals are
            // kept. A level without a progress row is not touched by the update.
            db.execSQL("UPDATE progress SET state = 0, stars = 0 WHERE level = ?", new Object[]{levelNr});
            db.execSQL("DELETE FROM rounds WHERE level = ?", new Object[]{levelNr});
        }
    }
}
