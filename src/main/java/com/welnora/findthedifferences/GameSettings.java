/*
 * Keeps player preferences and counters in the default SharedPreferences, with a static cached
 * copy of each value, and passes level data (rounds, progress, level lists, statistics) through to
 * a LevelDataSource. getInstance creates the single instance with double-checked locking and runs
 * load once, which fills every cache from preferences in one pass. Getters also fill their own
 * cache from preferences when it is still null, and setters update the cache first and then write
 * with apply. The caches are static, so a value set through one caller is seen by all others in
 * the process. Static helpers combine the ranked, notRanked and levelAsked values with Firebase
 * Remote Config values to decide when to record a milestone, request a review or show the rank
 * button.
 */
package com.welnora.findthedifferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.adapters.LevelFiles;
import logging.ErrorLogger;
import exceptions.LevelException;
import app.levels.DefaultLevelDataSource;
import app.levels.LevelDataSource;
import app.levels.LevelXmlParser;
import app.util.AdConfigKeys;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifferences.data.DataStore;
import com.welnora.findthedifferences.data.LevelGroup;
import com.welnora.findthedifferences.data.LevelInfo;
import com.welnora.findthedifferences.data.LevelItem;
import com.welnora.findthedifferences.data.LevelProgress;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Singleton repository for persisting game state (levels, preferences, stats). */
public final class GameSettings {

    // keys for shared preferences
    private static final String TUTORIAL = "tutorial";
    private static final String DOUBLE_TAP = "dbl_tap";
    private static final String NOT_RANK = "not_rank";
    private static final String AHI = "ahi";
    private static final String RANKED = "ranked";
    private static final String LV_ASKED = "lv_asked";
    private static final String LV_LAST_PLAYED = "lv_last_played";
    private static final String LV_DEVICE = "lvdevice";
    private static final String FEEDBACK_GIVEN = "feedback";
    private static final String PACK_CANCELED = "pack_canceled";
    private static final String GP_REV = "gp_rev";
    private static final String LONG_SIZE = "longsizepx";
    private static final String SHORT_SIZE = "shortsizepx";
    private static final String SETTINGS_RATE = "settings_rate";
    private static final String SOUND_SETTING = "sound_setting";
    private static final String MUSIC_SETTING = "music_setting";
    private static final String VIBRATION_SETTING = "vibration_setting";
    private static final String SOUND_THEME_PREF = "soundthemepref";
    private static final String MUSIC_THEME_PREF = "musicthemepref";
    private static final String GAMES_PLAYED = "gamesPlayed";
    private static final String GAMES_LOOSED = "gamesLoosed";
    private static final String USER_UNDERAGE = "user_underage";
    private static final String COLOR_MODE = "cmode";

    /**
     * isMilestoneLevel matches a level against these exact values; it tests multiples of 100
     * separately with a modulo.
     */
    public static final int[] milestones = {20, 35, 50, 70, 150}; // every 100th level is also a milestone

    /**
     * Each cached field stays null until its first read or until load runs; null means
     * "not read yet" and is never a stored value.
     */
    private static Boolean soundSetting = null;
    private static Boolean musicSetting = null;
    private static Boolean vibrationSetting = null;

    /**
     * Public and possibly null before load runs, so callers that need a value should use
     * getMusicTheme or getSoundTheme, which fill it.
     */
    public static Integer musicTheme = null;
    public static Integer soundTheme = null;

    public static boolean enabled = false;

    // saved data:
    private static Boolean colorMode = null;
    private static Boolean doubleTapEnabled = null;
    private static Boolean userUnderage = null;
    private static Boolean feedbackGiven = null;
    private static Boolean tutorialShown = null;
    private static Boolean notRanked = null;
    private static Boolean ranked = null;
    private static Boolean adsHidden = null;
    private static Integer levelAsked = null;
    private static Integer lastPlayedLevel = null;
    private static Integer gamesPlayed = null;
    private static Integer gamesLost = null;

    /**
     * increaseDeviceLevel unboxes this without a null check. That works because an instance can
     * only be obtained through getInstance, which runs load and fills this field.
     */
    private static Integer deviceLevel = null;

    // picture pack (canceled)
    private static Boolean packCanceled = null;

    // cached sizes in px
    private static Integer shortSizePx = null;
    private static Integer longSizePx = null;
    private static Boolean googlePlayReviewed = null;

    /**
     * Every level save, load, reset and statistics call is delegated to this object; only
     * preferences are handled here.
     */
    private LevelDataSource storage = new DefaultLevelDataSource();

    /**
     * Clears the stored level data and zeroes the last-played level and both game counters. Sound,
     * music, flags and themes are kept. commit writes synchronously, so the zeroed counters are on
     * disk before the method returns.
     */
    @SuppressLint("ApplySharedPref")
    public void resetStats(Context context) {
        storage.clearData(context);

        SharedPreferences settings = getPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(LV_LAST_PLAYED, 0);
        lastPlayedLevel = 0;
        editor.putInt(GAMES_PLAYED, 0);
        gamesPlayed = 0;
        editor.putInt(GAMES_LOOSED, 0);
        gamesLost = 0;
        editor.commit();
    }

    public void setGooglePlayReviewed(boolean value, Context context) {
        googlePlayReviewed = value;
        getPreferences(context).edit().putBoolean(GP_REV, value).apply();
    }

    /**
     * The state flag is passed through unchanged; its meaning belongs to the data source.
     */
    public void resetLevel(int levelId, Context context, boolean state) {
        storage.resetLevel(levelId, context.getApplicationContext(), state);
    }

    // device level grows in steps of 100, capped at 781
    public void increaseDeviceLevel(Context context) {
        // Example: 681 becomes 781, and 781 stays 781; the cap equals the default that
        // load reads for LV_DEVICE.
        deviceLevel = Math.min(deviceLevel + 100, 781);
        // Uses apply, so the write is asynchronous, but the cached value is already updated for
        // later reads.
        getPreferences(context).edit().putInt(LV_DEVICE, deviceLevel).apply();
    }

    void setMusicTheme(int value, Context context) {
        musicTheme = value;
        getPreferences(context).edit().putInt(MUSIC_THEME_PREF, value).apply();
    }

    void setSoundTheme(int value, Context context) {
        soundTheme = value;
        getPreferences(context).edit().putInt(SOUND_THEME_PREF, value).apply();
    }

    /**
     * Records the level as last played after saving it, so the last-played value follows the most
     * recent save.
     */
    void saveLevel(RoundState state, Context context) {
        storage.saveLevel(state, context);
        setLastPlayedLevel(context, state.getLevelId());
    }

    /**
     * Same order as saveLevel: store the progress first, then mark the level as last played.
     */
    void saveLevelProgress(LevelProgress levelProgress, Context context) {
        storage.saveProgress(levelProgress, context);
        setLastPlayedLevel(context, levelProgress.getLevelId());
    }

    public void saveLevelList(ArrayList<LevelGroup> levelStates, Context context) {
        storage.saveLevelStates(levelStates, context.getApplicationContext());
    }

    /**
     * The level to play next: the first level after levelId that is not finished, else the first
     * from the start; -1 when every level is finished.
     */
    public int getNextLevel(Context context, int levelId) {
        // Matches by id with ">" and takes the first match in list order. Example: ids 1 to 5 with
        // 2 and 4 finished; levelId 3 returns 5, and levelId 5 wraps around to 1.
        ArrayList<LevelInfo> levels = getLevels(context);
        for (LevelInfo level : levels) if (level.getId() > levelId && !level.isFinished()) return level.getId();
        for (LevelInfo level : levels) if (!level.isFinished()) return level.getId();
        return -1;
    }

    /**
     * Music and sound default to on and vibration to off, the same defaults load uses.
     */
    boolean getMusicSetting(Context context) {
        if (musicSetting == null) {
            musicSetting = readBoolean(MUSIC_SETTING, context, true);
        }
        return musicSetting;
    }

    void setMusicSetting(boolean value, Context context) {
        musicSetting = value;
        saveBoolean(MUSIC_SETTING, value, context);
    }

    boolean getSoundSetting(Context context) {
        if (soundSetting == null) {
            soundSetting = readBoolean(SOUND_SETTING, context, true);
        }
        return soundSetting;
    }

    void setSoundSetting(boolean value, Context context) {
        soundSetting = value;
        saveBoolean(SOUND_SETTING, value, context);
    }

    boolean getVibrationSetting(Context context) {
        if (vibrationSetting == null) {
            vibrationSetting = readBoolean(VIBRATION_SETTING, context, false);
        }
        return vibrationSetting;
    }

    public void setAdsHidden(Context context, boolean value) {
        adsHidden = value;
        saveBoolean(AHI, value, context);
    }

    public boolean getAdsHidden(Context context) {
        if (adsHidden == null) {
            adsHidden = readBoolean(AHI, context, false);
        }
        return adsHidden;
    }

    /**
     * The key is not among the constants above; "-1" is returned until a version has been stored.
     */
    public String getHouseAdVersion(Context context) {
        SharedPreferences settings = getPreferences(context);
        return settings.getString("addv", "-1");
    }

    public void setHouseAdVersion(Context context, String value) {
        SharedPreferences settings = getPreferences(context);
        settings.edit().putString("addv", value).apply();
    }

    public void setVibrationSetting(boolean vibrationSetting, Context context) {
        GameSettings.vibrationSetting = vibrationSetting;
        saveBoolean(VIBRATION_SETTING, vibrationSetting, context);
    }

    public boolean getNotRanked(Context context) {
        if (notRanked == null) {
            notRanked = readBoolean(NOT_RANK, context, false);
        }
        return notRanked;
    }

    public void setNotRanked(Context context, boolean notRanked) {
        GameSettings.notRanked = notRanked;
        saveBoolean(NOT_RANK, notRanked, context);
    }

    /**
     * Reads preferences directly and not through readBoolean, but uses the same default as load.
     */
    public boolean getRanked(Context context) {
        if (ranked == null) {
            SharedPreferences settings = getPreferences(context);
            ranked = settings.getBoolean(RANKED, false);
        }
        return ranked;
    }

    public void setRanked(boolean ranked, Context context) {
        GameSettings.ranked = ranked;
        getPreferences(context).edit().putBoolean(RANKED, ranked).apply();
    }

    public void setLevelAsked(Context context, int level) {
        levelAsked = level;

        SharedPreferences settings = getPreferences(context);
        settings.edit().putInt(LV_ASKED, level).apply();
    }

    public void setLastPlayedLevel(Context context, int level) {
        lastPlayedLevel = level;

        SharedPreferences settings = getPreferences(context);
        settings.edit().putInt(LV_LAST_PLAYED, level).apply();
    }

    /**
     * Lazy read with the same false default that load uses, so the result is the same whichever
     * runs first.
     */
    public boolean getDoubleTapEnabled(Context context) {
        if (doubleTapEnabled == null) {
            doubleTapEnabled = readBoolean(DOUBLE_TAP, context, false);
        }
        return doubleTapEnabled;
    }

    public void setDoubleTapEnabled(boolean value, Context context) {
        doubleTapEnabled = value;
        saveBoolean(DOUBLE_TAP, doubleTapEnabled, context);
    }

    /**
     * Color mode is the one saved flag here that defaults to true, in both this getter and load.
     */
    public boolean getColorMode(Context context) {
        if (colorMode == null) {
            SharedPreferences settings = getPreferences(context);
            colorMode = settings.getBoolean(COLOR_MODE, true);
        }
        return colorMode;
    }

    public void setColorMode(boolean colorMode, Context context) {
        GameSettings.colorMode = colorMode;
        saveBoolean(COLOR_MODE, colorMode, context);
    }

    public boolean getFeedbackGiven(Context context) {
        if (feedbackGiven == null) {
            SharedPreferences settings = getPreferences(context);
            feedbackGiven = settings.getBoolean(FEEDBACK_GIVEN, false);
        }
        return feedbackGiven;
    }

    public void setFeedbackGiven(boolean value, Context context) {
        GameSettings.feedbackGiven = value;
        getPreferences(context).edit().putBoolean(FEEDBACK_GIVEN, value).apply();
    }

    public void setTutorialShown(boolean value, Context context) {
        tutorialShown = value;
        getPreferences(context).edit().putBoolean(TUTORIAL, value).apply();
    }

    public boolean isTutorialShown(Context context) {
        if (tutorialShown == null) {
            SharedPreferences settings = getPreferences(context);
            tutorialShown = settings.getBoolean(TUTORIAL, false);
        }
        return tutorialShown;
    }

    public ArrayList<LevelGroup> getLevelList(Context context) throws LevelException {
        return storage.getLevelStates(context.getApplicationContext());
    }

    public LevelItem getPictureInfo(int levelId, Context context) throws LevelException {
        return storage.loadPictureInfo(levelId, context.getApplicationContext());
    }

    private GameSettings(Context context) {
        // dummy constructor
    }

    private static volatile GameSettings instance = null;

    /**
     * instance is volatile, so a thread that sees it non-null also sees a fully constructed
     * object. The context passed to the constructor is ignored; preferences are always reached
     * through getPreferences.
     */
    public static GameSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (GameSettings.class) {
                if (instance == null) {
                    instance = new GameSettings(context.getApplicationContext());
                    // Skips the bulk read when load was already called directly before the first
                    // getInstance.
                    if (prefsLoaded == null) load(context);
                }
            }
        }
        return instance;
    }

    public LevelInfo getLevel(int level, Context context) throws LevelException {
        return storage.loadLevelInfo(level, context.getApplicationContext());
    }

    /**
     * Stays null until load completes and then only ever becomes true, so the bulk read
     * happens at most once per process.
     */
    private static Boolean prefsLoaded = null;

    /**
     * The defaults match those of the lazy getters, so a value is the same whether load or a
     * getter reads it first. Theme defaults come from Remote Config longs cast to int. The method
     * is not synchronized; the guard only stops repeats once a run has finished.
     */
    public static void load(Context context) {

        if (prefsLoaded != null) {
            return;
        }

        SharedPreferences settings = getPreferences(context);

        doubleTapEnabled = settings.getBoolean(DOUBLE_TAP, false);
        userUnderage = settings.getBoolean(USER_UNDERAGE, false);
        feedbackGiven = settings.getBoolean(FEEDBACK_GIVEN, false);
        tutorialShown = settings.getBoolean(TUTORIAL, false);
        notRanked = settings.getBoolean(NOT_RANK, false);
        ranked = settings.getBoolean(RANKED, false);
        adsHidden = settings.getBoolean(AHI, false);
        levelAsked = settings.getInt(LV_ASKED, 0);
        lastPlayedLevel = settings.getInt(LV_LAST_PLAYED, 0);
        gamesPlayed = settings.getInt(GAMES_PLAYED, 0);
        gamesLost = settings.getInt(GAMES_LOOSED, 0);
        musicSetting = settings.getBoolean(MUSIC_SETTING, true);
        soundSetting = settings.getBoolean(SOUND_SETTING, true);
        vibrationSetting = settings.getBoolean(VIBRATION_SETTING, false);
        googlePlayReviewed = settings.getBoolean(GP_REV, false);
        settingsRated = settings.getBoolean(SETTINGS_RATE, false);
        colorMode = settings.getBoolean(COLOR_MODE, true);
        deviceLevel = settings.getInt(LV_DEVICE, 781);
        packCanceled = settings.getBoolean(PACK_CANCELED, false);
        musicTheme = settings.getInt(MUSIC_THEME_PREF, (int) FirebaseRemoteConfig.getInstance().getLong(AdConfigKeys.defaultMusicTheme));
        soundTheme = settings.getInt(SOUND_THEME_PREF, (int) FirebaseRemoteConfig.getInstance().getLong(AdConfigKeys.defaultSoundTheme));
        longSizePx = settings.getInt(LONG_SIZE, 0);
        shortSizePx = settings.getInt(SHORT_SIZE, 0);

        // Set last, so if a read throws partway through, the flag stays null and the next call
        // tries again.
        prefsLoaded = true;
    }

    /**
     * Checks for null preferences before writing; readBoolean does not.
     */
    private void saveBoolean(String key, boolean value, Context context) {
        SharedPreferences settings = getPreferences(context);
        if (settings != null) {
            settings.edit().putBoolean(key, value).apply();
        }
    }

    private boolean readBoolean(String key, Context context, boolean defaultValue) {
        SharedPreferences settings = getPreferences(context);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * Always uses the application context, so every caller reaches the same default preferences
     * file whichever Context it passes.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Returns true at most once per level. Example: at level 35, not ranked, with levelAsked still
     * 0, it stores 35 and returns true; a second call for 35 returns false. reviewForce from
     * Remote Config overrides only the notRanked block, not ranked. Level 0 passes the modulo test
     * but returns false while levelAsked is still its default 0.
     */
    public static boolean tryRecordLevelAsked(Context context, int levelId) {

        if (!isMilestoneLevel(levelId)) return false;
        if (getInstance(context).getRanked(context)) return false;
        if (getInstance(context).getNotRanked(context) && !FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.reviewForce)) return false;
        if (getInstance(context).getLevelAsked(context) != levelId) {
            getInstance(context).setLevelAsked(context, levelId);
            return true;
        }
        return false;
    }

    public static boolean shouldShowRankButton(Context context) {
        boolean notRanked = !getInstance(context).getRanked(context);
        // Compares the int counter with a Remote Config double. Example: a feedbackLevel of 5.0
        // gives true from the fifth game played.
        boolean playedEnough = getInstance(context).getGamesPlayed(context) >= FirebaseRemoteConfig.getInstance().getDouble(AdConfigKeys.feedbackLevel);
        return notRanked && playedEnough;
    }

    /**
     * Example: 50 and 300 are milestones, 60 is not.
     */
    public static boolean isMilestoneLevel(int levelId) {
        if (levelId % 100 == 0) return true;
        for (int rec : milestones) {
            if (rec == levelId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fires only when the level equals the Remote Config feedbackRequest value truncated to int
     * (for example, 12.0 gives level 12). Unlike tryRecordLevelAsked, it checks feedbackGiven and
     * not ranked, and it stores nothing, so it keeps returning true for that level until
     * setLevelAsked records it.
     */
    public static boolean shouldRequestReview(Context context, int levelId) {

        if (levelId == 0) return false;
        if (levelId != (int) FirebaseRemoteConfig.getInstance().getDouble(AdConfigKeys.feedbackRequest)) return false;
        if (getInstance(context).getNotRanked(context) && !FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.reviewForce)) return false;
        if (getInstance(context).getFeedbackGiven(context)) return false;
        return getInstance(context).getLevelAsked(context) != levelId;
    }

    /**
     * 0 is the default when no size has been recorded yet.
     */
    public int getLongSizePx(Context context){
        if (longSizePx == null) {
            longSizePx = getPreferences(context).getInt(LONG_SIZE, 0);
        }
        return longSizePx;
    }

    public int getShortSizePx(Context context) {
        if (shortSizePx == null) {
            shortSizePx = getPreferences(context).getInt(SHORT_SIZE, 0);
        }
        return shortSizePx;
    }

    /**
     * The splash records the laid-out screen once: the shorter side here, the longer one in
     * setLongSizePx.
     */
    public void setShortSizePx(int value, Context context) {
        shortSizePx = value;
        getPreferences(context).edit().putInt(SHORT_SIZE, value).apply();
    }

    public void setLongSizePx(int value, Context context) {
        longSizePx = value;
        getPreferences(context).edit().putInt(LONG_SIZE, value).apply();
    }

    public DataStore getStatistics(Context context) {
        return storage.getDataStore(context);
    }

    /**
     * 781 is both the default and the cap that increaseDeviceLevel applies.
     */
    public int getDeviceLevel(Context context) {
        if (deviceLevel == null) {
            deviceLevel = getPreferences(context).getInt(LV_DEVICE, 781);
        }
        return deviceLevel;
    }

    int getLevelAsked(Context context) {
        if (levelAsked == null) {
            SharedPreferences settings = getPreferences(context);
            levelAsked = settings.getInt(LV_ASKED, 0);
        }
        return levelAsked;
    }

    /**
     * Goes through the getter so the cache is filled before incrementing; unboxing a still-null
     * field would throw.
     */
    public void incrementGamesPlayed(Context context) {
        gamesPlayed = getGamesPlayed(context);
        gamesPlayed += 1;
        SharedPreferences settings = getPreferences(context);
        settings.edit().putInt(GAMES_PLAYED, gamesPlayed).apply();
    }

    public void incrementGamesLost(Context context) {
        gamesLost = getGamesLost(context);
        gamesLost += 1;
        SharedPreferences settings = getPreferences(context);
        settings.edit().putInt(GAMES_LOOSED, gamesLost).apply();
    }

    public int getMusicTheme(Context context) {
        if (musicTheme == null) {
            // The Remote Config default is used only when no theme has been stored, and the result
            // is then cached for the rest of the process.
            musicTheme = getPreferences(context).getInt(MUSIC_THEME_PREF, (int) FirebaseRemoteConfig.getInstance().getLong(AdConfigKeys.defaultMusicTheme));
        }
        return musicTheme;
    }

    public int getSoundTheme(Context context) {
        if (soundTheme == null) {
            soundTheme = getPreferences(context).getInt(SOUND_THEME_PREF, (int) FirebaseRemoteConfig.getInstance().getLong(AdConfigKeys.defaultSoundTheme));
        }
        return soundTheme;
    }

    public int getGamesLost(Context context) {
        if (gamesLost == null) {
            SharedPreferences settings = getPreferences(context);
            gamesLost = settings.getInt(GAMES_LOOSED, 0);
        }
        return gamesLost;
    }

    public int getGamesPlayed(Context context) {
        if (gamesPlayed == null) {
            SharedPreferences settings = getPreferences(context);
            gamesPlayed = settings.getInt(GAMES_PLAYED, 0);
        }
        return gamesPlayed;
    }

    /**
     * Level ids that LevelFiles reports as data levels are parsed from a bundled XML stream; all
     * others come from storage. An IOException is logged and rethrown as a LevelException that
     * carries no cause.
     */
    public RoundState loadLevel(RoundState outState, int levelId, Context context) throws LevelException {
        if (LevelFiles.isDataLevel(levelId)) {
            InputStream bundledLevel;
            try {
                bundledLevel = LevelFiles.openLevelStream(context, levelId);
            } catch (IOException e) {
                ErrorLogger.log(e);
                throw new LevelException();
            }
            return LevelXmlParser.parseLevelXml(outState, levelId, context, bundledLevel);
        } else {
            return storage.loadRound(outState, levelId, context.getApplicationContext());
        }
    }

    public ArrayList<LevelInfo> getLevels(Context context) {
        return storage.getAllLevels(context.getApplicationContext());
    }

    public boolean getGooglePlayReviewed(Context context){
        if (googlePlayReviewed == null) {
            SharedPreferences settings = getPreferences(context);
            googlePlayReviewed = settings.getBoolean(GP_REV, false);
        }
        return googlePlayReviewed;
    }

    public boolean getSettingsRated(Context context) {
        if (settingsRated == null) {
            settingsRated = getPreferences(context).getBoolean(SETTINGS_RATE, false);
        }
        return settingsRated;
    }

    public void setSettingsRated(boolean val, Context context){
        settingsRated = val;
        getPreferences(context).edit().putBoolean(SETTINGS_RATE, val).apply();
    }

    public void setPackCanceled(boolean value, Context context) {
        packCanceled = value;
        saveBoolean(PACK_CANCELED, packCanceled, context);
    }

    /**
     * Static, so declaring it after its use in load makes no difference; load fills it along with
     * the other caches.
     */
    private static Boolean settingsRated = null;

}
