/*
 * Static helpers with no state of their own. The Throwable methods differ only in Logcat priority
 * and message, all under one tag. The analytics methods fill a Bundle and send a named event.
 * logLevel takes a Context and gets FirebaseAnalytics itself; the others use the instance the
 * caller passes.
 */
package logging;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnora.findthedifferences.RoundState;

/**
 * The app's one logger: messages and errors go to Logcat, the analytics events to FirebaseAnalytics.
 */
public final class ErrorLogger {

    private static final String TAG = "FindTheDifferences";

    private ErrorLogger() {
    }

    public static void log(Throwable error) {
        // Warning priority, the same as report; logError, logException and logThrowable log at
        // error priority.
        Log.w(TAG, "logged", error);
    }

    public static void logError(Throwable error) {
        Log.e(TAG, "error", error);
    }

    public static void logException(Throwable error) {
        Log.e(TAG, "exception", error);
    }

    public static void logThrowable(Throwable error) {
        Log.e(TAG, "throwable", error);
    }

    public static void report(Throwable error) {
        Log.w(TAG, "reported", error);
    }

    public static void logLevel(Context context, RoundState round) {
        Bundle params = new Bundle();
        // String.valueOf gives the text "null" for a null outcome instead of throwing.
        params.putString("outcome", String.valueOf(round.getOutcome()));
        params.putInt("time", round.getElapsedSeconds());
        params.putInt("hints", round.getHintsUsed());
        params.putInt("found", round.getFoundCount());
        // getInstance returns the app-wide analytics instance, so fetching it for each event
        // creates nothing new.
        FirebaseAnalytics.getInstance(context).logEvent("level_end", params);
    }

    public static void logShare(FirebaseAnalytics analytics) {
        // Events without parameters still send an empty Bundle.
        analytics.logEvent("share", new Bundle());
    }

    public static void logTutorialStart(FirebaseAnalytics analytics) {
        analytics.logEvent("tutorial_begin", new Bundle());
    }

    public static void logSettingsScreen(FirebaseAnalytics analytics) {
        analytics.logEvent("settings_screen", new Bundle());
    }

    public static void logStatsScreen(FirebaseAnalytics analytics) {
        analytics.logEvent("stats_screen", new Bundle());
    }

    public static void logRateThanks(FirebaseAnalytics analytics) {
        analytics.logEvent("rate_thanks", new Bundle());
    }

    public static void logRating(FirebaseAnalytics analytics, int rating) {
        logCount(analytics, "rating", "rating", rating);
    }

    public static void logReviewAsked(FirebaseAnalytics analytics, int gamesPlayed) {
        logCount(analytics, "review_asked", "games_played", gamesPlayed);
    }

    public static void logStoreReview(FirebaseAnalytics analytics, int gamesPlayed) {
        logCount(analytics, "store_review", "games_played", gamesPlayed);
    }

    /**
     * Shared by the single-number events. For example, logRating(analytics, 4) sends the event
     * rating with the int 4 under the key rating.
     */
    private static void logCount(FirebaseAnalytics analytics, String event, String key, int value) {
        Bundle params = new Bundle();
        params.putInt(key, value);
        analytics.logEvent(event, params);
    }
}
