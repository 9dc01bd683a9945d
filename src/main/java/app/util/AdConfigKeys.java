/*
 * Names the string keys for ad interstitial, URL, feedback, game-data, default theme and review
 * settings as public static fields. Each value is the field's name written in lower snake case,
 * for example getUrl holds "get_url".
 */
package app.util;

/**
 * None of the fields is final, so any code can reassign a key, and readers see whatever value was
 * set most recently.
 */
public class AdConfigKeys {
    public static String interstitialAltKey = "interstitial_alt_key";
    public static String interstitialNewKey = "interstitial_new_key";
    public static String interstitialGamesPlayedInterval = "interstitial_games_played_interval";
    public static String interstitialBackTimeIntervalMs = "interstitial_back_time_interval_ms";
    public static String interstitialOnBackButton = "interstitial_on_back_button";
    public static String getUrl = "get_url";
    public static String postUrl = "post_url";
    public static String complexUrl = "complex_url";
    public static String feedbackRequest = "feedback_request";
    public static String feedbackSettings = "feedback_settings";
    public static String feedbackLevel = "feedback_level";
    public static String gameData = "game_data";
    public static String defaultMusicTheme = "default_music_theme";
    public static String defaultSoundTheme = "default_sound_theme";
    public static String reviewDirect = "review_direct";
    public static String reviewInApp = "review_in_app";
    public static String gameButtonBack = "game_button_back";
    public static String reviewForce = "review_force";
}
