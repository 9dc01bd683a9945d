/*
 * Each test opens a level through BaseActivity.showGameAtScroll and waits until the GameFragment
 * accepts input. It then sends MotionEvents to the activity at picture pixels scaled by the
 * container, and checks the RoundState, the view tree, toasts and stored settings. The controller
 * and activity persist across play calls within a test, so later levels and re-creations reuse
 * them. Game time moves only when the main looper is idled, so timings are measured in looper
 * milliseconds; real sleeps give worker threads time to save and load.
 */
package com.welnora.findthedifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.findthedifferences.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.adapters.GameClock;
import app.adapters.PointCluster;
import app.screens.GameFragment;
import app.screens.LevelsFragment;
import app.screens.TutorialFragment;

/**
 * Plays the shipped levels (assets/levels.xml) from the level list, as BaseActivity joins the screens, with taps
 * on the pictures. The game clock measures with System.nanoTime: instrumenting the app's packages makes it (and
 * the animators' System.currentTimeMillis) follow Robolectric's clock, so idling the looper lets game time pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.adapters", "com.welnora.findthedifferences"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamePlayTest {

    // Set by play on first use and replaced by recreate.
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;
    // The fragment most recently returned through playing; it changes after each Next, replay or
    // re-creation.
    private GameFragment game;

    /** Opens level n the way the level list does and waits until it can be played. */
    private RoundState play(int level) throws InterruptedException {
        // Launching only once lets a test play several levels on one activity.
        if (activity == null) {
            controller = AppHost.launch();
            activity = controller.get();
            AppHost.waitFor(activity, LevelsFragment.class);
        }
        activity.showGameAtScroll(level, RoundState.GameMode.Offline, 0);
        return playing();
    }

    private RoundState playing() throws InterruptedException {
        game = AppHost.waitFor(activity, GameFragment.class);
        // Gives the pictures about 5 s of real time to load and the board to start accepting
        // input.
        for (int i = 0; i < 100 && !game.isInteractive(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("level " + game.getLevelIndex() + " is played", game.isInteractive());
        return game.getLevel();
    }

    // Advances the looper clock by ms and runs everything due in that span, which also moves game
    // time.
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger tap at picture pixel (x, y) of the first or second picture, as GameBoard lays them out. */
    private void tap(boolean first, int x, int y) {
        View picture = activity.findViewById(first ? R.id.game_diff_imageview_first : R.id.game_diff_imageView_second);
        // The scale is read from the parent container, which holds the picture and its marks.
        View container = (View) picture.getParent();
        int[] at = new int[2];
        picture.getLocationInWindow(at);
        // Window position plus the scaled pixel. For example, at scale 0.5 and window x 40, pixel
        // 150 becomes x 115.
        float sx = at[0] + x * container.getScaleX();
        float sy = at[1] + y * container.getScaleY();
        idle(400); // a person's taps are further apart than a double tap
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        // The up comes 50 ms after the down at the same spot, so it reads as a tap, not a long
        // press or a drag.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
        // Runs the click handling that the up posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void miss() {
        tap(true, 700, 20); // no region of the shipped levels reaches the top right corner
    }

    private void findAll(RoundState round) {
        for (PointCluster region : round.getRegions()) {
            // Found regions are skipped, because another tap on one adds no find.
            if (!region.isSelected()) tap(true, region.getCenterX(), region.getCenterY());
        }
    }

    /** Waits for what the game does off the main thread (saving, counting, posting the score). */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 passes of a 50 ms real sleep and a looper idle, about 5 s, then a final check
        // that fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int children(int id) {
        return ((ViewGroup) activity.findViewById(id)).getChildCount();
    }

    @Test
    public void aLevelLoadsWithBothPicturesAndItsRegions() throws InterruptedException {
        RoundState round = play(0);
        assertEquals(0, game.getLevelIndex());
        // Level 0 of levels.xml has five regions, and a round starts with three lives.
        assertEquals(5, round.getRegionCount());
        assertEquals(3, round.getLives());
        ImageView first = activity.findViewById(R.id.game_diff_imageview_first);
        ImageView second = activity.findViewById(R.id.game_diff_imageView_second);
        android.graphics.Bitmap a = ((BitmapDrawable) first.getDrawable()).getBitmap();
        android.graphics.Bitmap b = ((BitmapDrawable) second.getDrawable()).getBitmap();
        // The bitmaps keep the level's own pixel size, 720 by 580.
        assertEquals(720, a.getWidth());
        assertEquals(580, b.getHeight());
        assertFalse("one picture has the differences drawn in", a.sameAs(b));
        assertEquals(View.VISIBLE, visibility(R.id.game_container_differences));
        assertEquals(View.GONE, visibility(R.id.game_loading));
        assertEquals("Photography by Placeholder", text(R.id.game_pause_photography_by_text));
        // The clock is already running once the level accepts input.
        assertTrue(GameClock.isRunning());
    }

    @Test
    public void aTapOnARegionFindsItAndATapElsewhereCostsALife() throws InterruptedException {
        RoundState round = play(0);
        // Vibration is on only for this find, to check its 25 ms buzz, and is switched off again
        // afterwards.
        VibrationHelper.setVibrationEnabled(true, activity);
        int firstMarks = children(R.id.game_diff_container_first);
        int secondMarks = children(R.id.game_diff_container_second);
        tap(true, 150, 120); // the circle of levels.xml around (150, 120)
        assertEquals(1, round.getFoundCount());
        // A find adds one mark to each picture's container.
        assertEquals(firstMarks + 1, children(R.id.game_diff_container_first));
        assertEquals(secondMarks + 1, children(R.id.game_diff_container_second));
        // The vibrator shadow records the length of the last vibration.
        assertEquals(25, shadowOf(activity.getApplicationContext().getSystemService(android.os.Vibrator.class))
                .getMilliseconds());
        VibrationHelper.setVibrationEnabled(false, activity);

        tap(false, 150, 120); // the same region on the other picture: the blink sticker, nothing lost
        assertEquals(1, round.getFoundCount());
        assertEquals(3, round.getLives());
        // The first container now holds both the find's mark and the blink sticker.
        assertEquals(firstMarks + 2, children(R.id.game_diff_container_first));

        int boardViews = children(R.id.game_container_differences);
        miss();
        // A miss costs one life, taking lives from 3 to 2.
        assertEquals(2, round.getLives());
        // It goes on the board container, not on either picture.
        assertEquals(boardViews + 1, children(R.id.game_container_differences)); // the miss sticker

        tap(false, 350, 340); // the rectangle of levels.xml: a life comes back with the find
        assertEquals(2, round.getFoundCount());
        assertEquals(3, round.getLives());
    }

    @Test
    public void findingEveryDifferenceShowsTheWinScreenAndSavesTheStars() throws Exception {
        StandInServer.start(StandInServer.DEFAULT_PORT); // the score addresses of remote_config_defaults.xml
        try {
            RoundState round = play(0);
            // Read before the round ends, because the count rises once the win is handled.
            int played = GameSettings.getInstance(activity).getGamesPlayed(activity);
            // Twenty seconds of game time pass before the finds.
            idle(20000);
            findAll(round);
            assertEquals(RoundState.Outcome.WON, round.getOutcome());
            GameSettings settings = GameSettings.getInstance(activity);
            await(() -> settings.getGamesPlayed(activity) == played + 1); // counted after the score is posted
            // Lets the finish screen's delayed appearance run.
            idle(2000);
            assertEquals(View.VISIBLE, visibility(R.id.game_finish_container));
            // Levels are numbered from 1 on screen, so index 0 shows #1.
            assertEquals("#1", text(R.id.game_finish_text_level));
            String time = text(R.id.game_stats_text_clock);
            // About 20 s idled plus five taps that each wait 400 ms gives roughly 22 s, so the
            // clock starts with 00:2.
            assertTrue(time, time.startsWith("00:2"));
            assertEquals("0", text(R.id.game_stats_text_hint));
            assertEquals("0", text(R.id.game_stats_text_lives));
            assertEquals(3, GameSettings.getInstance(activity).getLevel(0, activity).getStars());
            await(() -> visibility(R.id.game_finish_average_time) == View.VISIBLE);
            // With a single play, the average equals this round's time.
            assertEquals("Average time: " + time, text(R.id.game_finish_average_time));
        } finally {
            StandInServer.stop();
        }
    }

    @Test
    public void aStoreLockedDuringTheLastFindShowsTheGenericError() throws InterruptedException {
        RoundState round = play(0);
        List<PointCluster> regions = round.getRegions();
        // Finds every region except the first, leaving one find to end the round.
        for (PointCluster region : regions.subList(1, regions.size())) tap(true, region.getCenterX(), region.getCenterY());
        // A separate connection to the app's levels.db file.
        SQLiteDatabase other = SQLiteDatabase.openDatabase(activity.getDatabasePath("levels.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        other.beginTransaction(); // another connection holds a write transaction: the save finds the store locked
        try {
            tap(true, regions.get(0).getCenterX(), regions.get(0).getCenterY());
            // The write after the last find fails, and the game reports it with the generic error
            // toast.
            await(() -> activity.getString(R.string.error_generic).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Ended in finally, so the lock never reaches the next test.
            other.endTransaction();
            other.close();
        }
    }

    @Test
    public void losingEveryLifeShowsTheLoseScreenAndReplayRetries() throws InterruptedException {
        RoundState round = play(1);
        // Read before the round, so the check below compares against this test's starting count.
        int lost = GameSettings.getInstance(activity).getGamesLost(activity);
        miss();
        miss();
        miss();
        // Three misses use up three lives; the round ends lost and stops taking input.
        assertEquals(RoundState.Outcome.LOOSED, round.getOutcome());
        assertFalse(game.isInteractive());
        idle(1000);
        assertEquals(View.VISIBLE, visibility(R.id.game_finish_container));
        assertEquals(View.VISIBLE, visibility(R.id.game_finish_button_replay));
        // The lost count is saved off the main thread, hence the await.
        await(() -> GameSettings.getInstance(activity).getGamesLost(activity) == lost + 1);

        activity.findViewById(R.id.game_finish_button_replay).performClick();
        // Replay opens a new round of the same level: full lives, no outcome and the finish screen
        // gone.
        round = playing();
        assertEquals(1, game.getLevelIndex());
        assertEquals(3, round.getLives());
        assertEquals(RoundState.Outcome.NONE, round.getOutcome());
        assertEquals(View.GONE, visibility(R.id.game_finish_container));
    }

    @Test
    public void aReplayWithAdsHiddenShowsNoInterstitial() throws InterruptedException {
        play(1);
        // Reset in finally, because GameSettings keeps its state in static fields that outlive the
        // test.
        GameSettings.getInstance(activity).setAdsHidden(activity, true);
        try {
            miss();
            miss();
            miss();
            idle(1000);
            // Logs are cleared just before the replay, so only the replay's logs are checked.
            ShadowLog.clear();
            activity.findViewById(R.id.game_finish_button_replay).performClick();
            playing();
            // Any log under the Ads tag counts as ad activity here.
            assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
        } finally {
            GameSettings.getInstance(activity).setAdsHidden(activity, false);
        }
    }

    private RoundState winAndNext(RoundState round) throws InterruptedException {
        // Wins a level, waits out the finish screen's delay and presses Next, then returns the
        // next round once it accepts input.
        findAll(round);
        idle(2000);
        activity.findViewById(R.id.game_finish_button_next).performClick();
        return playing();
    }

    @Test
    public void nextPlaysTheNextUnfinishedLevelAndAfterTheLastGoesBackToTheList() throws InterruptedException {
        RoundState round = winAndNext(play(1));
        assertEquals(2, game.getLevelIndex());
        // The next level is announced with a toast that counts levels from 1.
        assertEquals("Level 3", ShadowToast.getTextOfLatestToast());
        assertEquals(6, round.getRegionCount());
        assertEquals(0, round.getFoundCount());
        assertEquals(View.GONE, visibility(R.id.game_finish_container));

        round = winAndNext(round);
        assertEquals(0, game.getLevelIndex()); // the first level is the one left unfinished

        findAll(round);
        idle(2000);
        // Every level is now finished, so Next returns to the level list.
        activity.findViewById(R.id.game_finish_button_next).performClick();
        AppHost.waitFor(activity, LevelsFragment.class);
    }

    @Test
    public void theHintShowsStarsAroundAnUnfoundRegion() throws InterruptedException {
        RoundState round = play(0);
        // Region 4 is left unfound, so the hint can point only at it.
        PointCluster left = round.getRegions().get(4);
        for (PointCluster region : round.getRegions()) {
            if (region != left) tap(true, region.getCenterX(), region.getCenterY());
        }
        int firstViews = children(R.id.game_diff_container_first);
        activity.findViewById(R.id.game_button_hint).performClick();
        assertEquals(1, round.getHintsUsed());
        ViewGroup first = activity.findViewById(R.id.game_diff_container_first);
        // A hint adds eight stars to each picture's container.
        assertEquals(firstViews + 8, first.getChildCount());
        for (int i = firstViews; i < first.getChildCount(); i++) {
            View star = first.getChildAt(i);
            assertEquals(View.VISIBLE, star.getVisibility());
            // The translation plus 18 is taken as the star's centre, and it must lie within 120 px
            // of the unfound region's centre on both axes.
            assertTrue(Math.abs(star.getTranslationX() + 18 - left.getCenterX()) <= 120);
            assertTrue(Math.abs(star.getTranslationY() + 18 - left.getCenterY()) <= 120);
        }
        assertEquals(firstViews + 8, children(R.id.game_diff_container_second));
        idle(2000);
        // Two seconds later the stars are hidden again.
        assertEquals(View.GONE, first.getChildAt(firstViews).getVisibility());
    }

    @Test
    public void thePauseMenuTogglesSettingsAndLeaves() throws InterruptedException {
        play(0);
        activity.findViewById(R.id.game_button_pause).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.game_pause_container));
        // Pausing stops the game clock.
        assertFalse(GameClock.isRunning());
        AudioController audio = AudioController.getInstance();
        boolean sound = audio.isSoundEnabled(activity);
        boolean music = audio.isMusicEnabled(activity);
        boolean vibration = VibrationHelper.isVibrationEnabled();
        int[] toggles = {R.id.game_pause_toggleButton_sound, R.id.game_pause_toggleButton_music,
                R.id.game_pause_toggleButton_vibration};
        // Each click flips its setting; the second pass below flips them back, so the settings end
        // as they began.
        for (int id : toggles) activity.findViewById(id).performClick();
        assertEquals(!sound, audio.isSoundEnabled(activity));
        assertEquals(!music, audio.isMusicEnabled(activity));
        assertEquals(!vibration, VibrationHelper.isVibrationEnabled());
        // A toggle shows a toast, but only its presence is checked.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        for (int id : toggles) activity.findViewById(id).performClick();
        assertEquals(sound, audio.isSoundEnabled(activity));

        activity.findViewById(R.id.game_pause_continue_touch_area).performClick();
        assertEquals(View.GONE, visibility(R.id.game_pause_container));
        assertTrue(GameClock.isRunning());
        assertTrue(game.isInteractive());

        activity.findViewById(R.id.game_button_pause).performClick();
        activity.findViewById(R.id.game_pause_button_help).performClick();
        // Help leaves the game for the tutorial screen.
        AppHost.waitFor(activity, TutorialFragment.class);

        // play reuses the activity and opens level 0 again.
        play(0);
        activity.findViewById(R.id.game_button_pause).performClick();
        activity.findViewById(R.id.game_pause_button_back_levels).performClick();
        AppHost.waitFor(activity, LevelsFragment.class);
    }

    @Test
    public void zoomActsOnBothPicturesAlike() throws InterruptedException {
        play(0);
        View first = activity.findViewById(R.id.game_diff_container_first);
        View second = activity.findViewById(R.id.game_diff_container_second);
        // The fit scale the containers have before any zoom.
        float fit = first.getScaleX();
        // The multiple the zoom button applies; for example, fit 0.5 with zoom 2 gives a scale of
        // 1.0.
        float zoom = game.getGameBoard().doubleTapZoom;
        activity.findViewById(R.id.game_button_zoom).performClick();
        idle(1000);
        assertEquals(fit * zoom, first.getScaleX(), 0.001f);
        assertEquals(first.getScaleX(), second.getScaleX(), 0f);
        // The label shows the zoom as a whole percentage, for example 2.0 as 200%.
        assertEquals((int) (zoom * 100) + "%", text(R.id.game_zoom_text));
        assertEquals(View.VISIBLE, visibility(R.id.game_zoom_text));

        float x = first.getTranslationX();
        long t = SystemClock.uptimeMillis();
        // A one-finger drag 20 px to the left from window point (200, 150) pans the zoomed
        // pictures.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 150, 0));
        idle(100);
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 180, 150, 0));
        idle(100);
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 180, 150, 0));
        // Panning moves the first container, and the second follows it exactly.
        assertNotEquals(x, first.getTranslationX(), 0.5f);
        assertEquals(first.getTranslationX(), second.getTranslationX(), 0f);

        activity.findViewById(R.id.game_button_zoom).performClick();
        idle(1000);
        // The button at zoom returns the pictures to the fit scale and hides the label.
        assertEquals(fit, first.getScaleX(), 0.001f);
        assertEquals(View.GONE, visibility(R.id.game_zoom_text));

        // The 400 ms gap keeps the pinch's first down from pairing with earlier taps as a double
        // tap.
        idle(400);
        // The fingers spread from 40 to 240 px apart, far enough that the zoom stops at maxZoom.
        pinch(160, 150, 20, 120);
        assertEquals(fit * game.getGameBoard().maxZoom, first.getScaleX(), 0.001f);
        assertEquals(first.getScaleX(), second.getScaleX(), 0f);
    }

    /** Two fingers at (cx ± span, cy) moving apart from span `from` to `to`. */
    private void pinch(float cx, float cy, int from, int to) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].y = cy;
            at[i].pressure = 1;
        }
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from, cy, 0));
        // Pointer index 1 placed in the action's index bits marks the second finger as the one
        // going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // With from 20 and to 120, spans go 20, 30 and so on up to 120. The first step puts the
        // second finger down, and the rest move both fingers.
        for (int span = from; span <= to; span += 10) {
            at[0].x = cx - span;
            at[1].x = cx + span;
            int action = span == from ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE;
            // Two pointers, no meta or button state, precision 1 on both axes, and device, edge
            // flags, source and flags all 0.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 2, fingers, at,
                    0, 0, 1, 1, 0, 0, 0, 0));
            idle(20);
        }
        // The second finger lifts first, then a plain ACTION_UP for the first finger at its last
        // place ends the gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_POINTER_UP | second, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cx - to, cy, 0));
        idle(1000);
    }

    @Test
    public void theRoundSurvivesTheBackgroundAndARecreation() throws InterruptedException {
        RoundState round = play(0);
        tap(true, 150, 120);
        miss();
        // Pausing and stopping the activity stops the clock, as going to the background would.
        controller.pause().stop();
        assertFalse(GameClock.isRunning());
        int elapsed = round.getElapsedSeconds();
        idle(5000);
        // Five seconds in the background add no game time.
        assertEquals(elapsed, round.getElapsedSeconds());
        controller.start().resume();
        assertTrue(GameClock.isRunning());
        idle(3000);
        // After resuming, 3 s of looper time moves the clock on again.
        assertTrue(round.getElapsedSeconds() > elapsed);

        recreate();
        round = playing();
        assertEquals(0, game.getLevelIndex());
        // The saved state brings back the same level with its one find and the lost life.
        assertEquals(1, round.getFoundCount());
        assertEquals(2, round.getLives());

        // Paused, then re-created: the round comes back paused under its menu, and Continue plays on.
        activity.findViewById(R.id.game_button_pause).performClick();
        recreate();
        game = AppHost.waitFor(activity, GameFragment.class);
        // playing would wait for input, which a paused round doesn't take, so this waits for the
        // pictures instead.
        await(() -> visibility(R.id.game_container_differences) == View.VISIBLE);
        round = game.getLevel();
        elapsed = round.getElapsedSeconds();
        // Eight seconds while paused: the clock stays still, and the lost life doesn't come back.
        idle(8000);
        assertEquals(View.VISIBLE, visibility(R.id.game_pause_container));
        assertFalse(GameClock.isRunning());
        assertEquals(elapsed, round.getElapsedSeconds());
        assertEquals(2, round.getLives());
        activity.findViewById(R.id.game_pause_continue_touch_area).performClick();
        assertTrue(GameClock.isRunning());
        assertTrue(game.isInteractive());
    }

    private void recreate() {
        Bundle saved = new Bundle();
        // Tears the activity down after saving its state, then builds a new one from that bundle;
        // controller and activity now refer to the new one.
        controller.saveInstanceState(saved).pause().stop().destroy();
        controller = Robolectric.buildActivity(BaseActivity.class).setup(saved);
        activity = controller.get();
    }

    /** Game time until the round has the given lives. */
    private static long untilLives(RoundState round, int lives) {
        // Measured on SystemClock.uptimeMillis, which idleFor advances, so the result is looper
        // time, not real time.
        long start = SystemClock.uptimeMillis();
        // Checks every 100 ms of looper time, for up to 10 s.
        for (int i = 0; i < 100 && round.getLives() < lives; i++) idle(100);
        assertEquals(lives, round.getLives());
        return SystemClock.uptimeMillis() - start;
    }

    @Test
    public void aLostLifeComesBackEverySevenSeconds() throws InterruptedException {
        RoundState round = play(0);
        long missed = SystemClock.uptimeMillis() + 400; // tap() waits 400 ms before the finger comes down
        miss();
        miss();
        // Two misses leave one life.
        assertEquals(1, round.getLives());
        // The clock ticks each second, so the first life comes back 6 to 7 s after the miss.
        long first = SystemClock.uptimeMillis() - missed + untilLives(round, 2);
        // The extra 100 ms on the upper bound allows for the polling step in untilLives.
        assertTrue(first + " ms", first > 6000 && first <= 7100);
        // Measured from the first return, so this span is a whole number of ticks; the next life
        // takes 7 s, give or take the polling.
        long second = untilLives(round, 3);
        assertTrue(second + " ms", second > 6900 && second <= 7100);
        // With full lives, another 7 s adds nothing beyond three.
        idle(7000);
        assertEquals(3, round.getLives());
    }

    @Test
    public void theHintCoolsDownForFourAndAHalfSeconds() throws InterruptedException {
        RoundState round = play(0);
        View hint = activity.findViewById(R.id.game_button_hint);
        hint.performClick();
        idle(3500); // the clock ticks each second: at most 4.5 s of cooldown have gone
        hint.performClick();
        assertEquals(1, round.getHintsUsed());
        // A press during the cooldown is refused, with a toast giving the whole seconds left.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Next hint in [1-4] seconds"));
        idle(2000);
        // After 5.5 s in all, the cooldown has run out and the hint can be used again.
        hint.performClick();
        assertEquals(2, round.getHintsUsed());
    }

    @Test
    public void inDebugModeTheHintStarIsCentredOnARegion() throws InterruptedException {
        RoundState round = play(0);
        // Turned on after the level opens and off again in finally, because the static flag
        // outlasts the test.
        debug.DebugFlags.enabled = true;
        try {
            activity.findViewById(R.id.game_button_hint).performClick();
            idle(100);
            ViewGroup board = activity.findViewById(R.id.game_container_differences);
            // The debug star is the newest child of the board container.
            View star = board.getChildAt(board.getChildCount() - 1);
            // The centre is the translation plus half the view's size, compared exactly with a
            // region's centre.
            float x = star.getTranslationX() + star.getWidth() / 2f;
            float y = star.getTranslationY() + star.getHeight() / 2f;
            assertTrue(x + ", " + y, round.getRegions().stream().anyMatch(r -> r.getCenterX() == x && r.getCenterY() == y));
        } finally {
            debug.DebugFlags.enabled = false;
        }
    }

    @Test
    public void aSecondClockTicksOnlyOnTheMainThread() throws InterruptedException {
        List<Thread> ticks = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Two clocks exist at once, but only the second one's ticks are recorded.
        GameClock first = new GameClock(delta -> { });
        GameClock second = new GameClock(delta -> ticks.add(Thread.currentThread()));
        // Real time passes first, so a tick from any other thread would already have been
        // recorded.
        Thread.sleep(200);
        // 1.5 s of looper time is enough for the main thread to tick.
        idle(1500);
        first.release();
        second.release();
        // Exactly one tick, and on the test's own thread, which runs Robolectric's main looper.
        assertEquals(java.util.Collections.singletonList(Thread.currentThread()), ticks);
    }
}
