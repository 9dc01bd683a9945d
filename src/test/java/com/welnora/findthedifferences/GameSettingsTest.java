/*
 * Checks GameSettings under Robolectric against the application context: the shipped levels and
 * their hit regions, level XML read from the database directory, and progress and half-played
 * rounds that a freshly built GameSettings still sees. It also covers the level list exported to
 * JSON and read back, and the exceptions thrown for a level that does not exist. The field
 * settings is the instance every test shares, while restarted() builds a second one so that only
 * saved state carries over. won() is the shared setup that loads, wins and saves a level.
 */
package com.welnora.findthedifferences;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welnora.findthedifferences.data.LevelGroup;
import com.welnora.findthedifferences.data.LevelInfo;
import com.welnora.findthedifferences.data.LevelProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

import app.adapters.PointCluster;
import exceptions.LevelException;

@RunWith(RobolectricTestRunner.class)
public class GameSettingsTest {

    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Taken from getInstance, so the tests share the same object as the screens and code they
     * drive.
     */
    private final GameSettings settings = GameSettings.getInstance(c);

    /**
     * Attributes common to every generated levelGame element; only the author is filled in through
     * %s.
     */
    private static final String ATTRS = "a=\"0\" b=\"0\" src=\"s\" author=\"%s\" pic=\"p\" text=\"t\" lic=\"4.0\"";
    /**
     * One difference whose four points form a diamond around (50, 50), reaching from 10 to 90 on
     * each axis.
     */
    private static final String CIRCLE = "<difference l=\"1\" c=\"1\"><point x=\"10\" y=\"50\"/><point x=\"50\" y=\"10\"/>"
            + "<point x=\"90\" y=\"50\"/><point x=\"50\" y=\"90\"/></difference>";

    /**
     * The number is taken as a string so that a non-numeric entry such as "x" can be written.
     */
    private static String level(String number, String author, String differences) {
        return "<levelGame number=\"" + number + "\" " + String.format(ATTRS, author) + ">" + differences + "</levelGame>";
    }

    /**
     * Calls the declared Context constructor directly rather than getInstance, so the new object
     * holds nothing in memory and must read what was saved.
     */
    private GameSettings restarted() throws Exception {
        Constructor<GameSettings> constructor = GameSettings.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        return constructor.newInstance(c);
    }

    /**
     * Selects every region before checkWin, then sets the given star count last, so that count is
     * what goes into the saved LevelProgress.
     */
    private RoundState won(int levelNr, int stars) throws Exception {
        RoundState round = settings.loadLevel(new RoundState(), levelNr, c);
        for (PointCluster region : round.getRegions()) region.setSelected(true);
        round.checkWin();
        round.setStars(stars);
        settings.saveLevelProgress(new LevelProgress(round), c);
        return round;
    }

    @Test
    public void shippedLevelsLoadWithTheirRegions() throws Exception {
        ArrayList<LevelInfo> levels = settings.getLevels(c);
        assertEquals(3, levels.size());
        assertEquals(6, levels.get(2).getDifferenceCount());
        assertTrue(levels.get(0).isNotPlayed());
        assertEquals("4.0", settings.getPictureInfo(1, c).getLicenseUrl());

        RoundState round = settings.loadLevel(new RoundState(), 0, c);
        assertEquals(5, round.getRegionCount());
        // findRegionAt hands back the region object from getRegions(), hence assertSame rather
        // than equality.
        assertSame(round.getRegions().get(0), round.findRegionAt(150, 155));
        assertSame(round.getRegions().get(1), round.findRegionAt(390, 370));
        assertNull(round.findRegionAt(650, 40));
    }

    @Test
    public void aDataLevelFileIsParsed() throws Exception {
        // Two entries are numbered 10001 and one has the non-numeric number "x"; the asserts below
        // expect the later 10001 entry, with two differences, to be the one loaded.
        String xml = "<levels>" + level("10001", "First", CIRCLE)
                + level("10001", "Later", CIRCLE + "<difference l=\"1\" c=\"3\"><point x=\"200\" y=\"200\"/>"
                + "<point x=\"300\" y=\"200\"/><point x=\"200\" y=\"300\"/></difference>")
                + level("x", "Bad", "") + level("10002", "After", CIRCLE) + "</levels>";
        for (int levelNr : new int[]{10001, 10002}) {
            // Each level reads its own level_<nr>.dat under the database path; mkdirs covers a
            // parent folder that does not exist yet.
            java.io.File file = c.getDatabasePath("level_" + levelNr + ".dat");
            file.getParentFile().mkdirs();
            try (FileWriter out = new FileWriter(file)) {
                out.write(xml);
            }
        }
        RoundState round = settings.loadLevel(new RoundState(), 10001, c);
        assertEquals("Later", round.getAuthor());
        assertEquals(2, round.getRegionCount());
        assertSame(round.getRegions().get(0), round.findRegionAt(50, 85));
        // (220, 220) lies inside the triangle with corners (200,200), (300,200) and (200,300).
        assertSame(round.getRegions().get(1), round.findRegionAt(220, 220));
        // For that triangle x + y must stay at or under 500; 290 + 290 = 580, so the point is
        // outside every region.
        assertNull(round.findRegionAt(290, 290));

        RoundState given = new RoundState();
        // loadLevel fills and returns the very RoundState it was given.
        assertSame(given, settings.loadLevel(given, 10002, c));
    }

    @Test
    public void progressAndSavedRoundsSurviveANewGameSettings() throws Exception {
        won(1, 2);
        RoundState playing = settings.loadLevel(new RoundState(), 2, c);
        playing.getRegions().get(3).setSelected(true);
        // The round is saved unfinished, with region 3 selected and one life used.
        playing.consumeLife();
        settings.saveLevel(playing, c);

        GameSettings restarted = restarted();
        LevelInfo info = restarted.getLevels(c).get(1);
        assertTrue(info.isFinished());
        assertEquals(2, info.getStars());
        // The medal matches the two stars, and the statistics below count it as silver.
        assertEquals(2, info.getMedal());
        assertEquals(1, restarted.getStatistics(c).getSilverMedals());
        assertEquals(5, restarted.getStatistics(c).getDifferencesFound());
        assertEquals(2, restarted.getNextLevel(c, 0));

        RoundState resumed = restarted.loadLevel(new RoundState(), 2, c);
        assertTrue(resumed.getRegions().get(3).isSelected());
        assertEquals(1, resumed.getFoundCount());
        // Two lives are left after one consumeLife, so the life count is restored too.
        assertEquals(2, resumed.getLives());
    }

    @Test
    public void theCloudListRoundTripsAndClearDataEmptiesProgress() throws Exception {
        won(0, 3);
        // The list is turned to JSON before the reset, so it still holds the three-star win.
        String json = new Gson().toJson(settings.getLevelList(c));

        settings.resetStats(c);
        assertTrue(settings.getLevels(c).get(0).isNotPlayed());
        assertEquals(0, settings.getStatistics(c).getGamesWon());

        ArrayList<LevelGroup> loaded = new Gson().fromJson(json, new TypeToken<ArrayList<LevelGroup>>() {}.getType());
        settings.saveLevelList(loaded, c);
        assertEquals(3, settings.getLevel(0, c).getStars());
        // Reading the list back restores both the stars and the gold medal that resetStats
        // cleared.
        assertEquals(1, settings.getStatistics(c).getGoldMedals());
    }

    @Test
    public void aMissingLevelGivesTheErrorsTheCallersCatch() {
        // getLevel and getPictureInfo throw LevelException for an unknown level, while loadLevel
        // throws IllegalStateException.
        assertThrows(LevelException.class, () -> settings.getLevel(7, c));
        assertThrows(LevelException.class, () -> settings.getPictureInfo(7, c));
        assertThrows(IllegalStateException.class, () -> settings.loadLevel(new RoundState(), 7, c));
    }
}
