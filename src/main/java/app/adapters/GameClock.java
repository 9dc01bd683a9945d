/*
 * Drives a once-per-second tick on the main looper and hands the elapsed milliseconds of each tick
 * to a TickListener. The constructor builds a main-looper Handler, submits tickTask once to a
 * single-thread executor, then calls start. start stamps lastTickNanos and posts tickTask after
 * 1000 ms. Each main-thread run measures the time since the last stamp, notifies the listener and
 * reposts itself while running holds. running is a static flag shared by all instances, so pausing
 * or releasing one clock stops the loop of every clock.
 */
package app.adapters;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import logging.ErrorLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GameClock {
    private long lastTickNanos;
    private TickListener listener;
    static boolean running;
    private Handler handler;

    ExecutorService executor = Executors.newSingleThreadExecutor();
    private final WeakReference<GameClock> selfRef = new WeakReference<GameClock>(this);
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            GameClock clock = selfRef.get();
            if (clock == null) {
                // the clock instance is no longer reachable, stop the loop
                return;
            }

            // Ticks run only on the main looper; the run the constructor submits to the executor
            // does nothing.
            if (running && Looper.myLooper() == Looper.getMainLooper()) {
                long currentNanos = System.nanoTime();
                // Dividing nanoseconds by 1,000,000 gives milliseconds, so a gap of 1,000,500,000
                // ns yields about 1000.5 ms.
                float deltaTime = (currentNanos - lastTickNanos) / 1000000.0f;
                clock.lastTickNanos = currentNanos;

                if (clock.listener != null) {
                    clock.listener.onTick(deltaTime);
                }

                // The chain continues only while a handler exists, and release nulls it, so no
                // later tick is posted.
                if (clock.handler != null) {
                    clock.handler.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Result of the single executor run, which release cancels.
     */
    Future tickFuture;

    public GameClock(TickListener listener) {
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        tickFuture = executor.submit(tickTask);
        start();
    }

    public static boolean isRunning() {
        return GameClock.running;
    }

    public static void setRunning(boolean running) {
        GameClock.running = running;
    }

    /**
     * Clears running first, so a tick still queued on the handler does nothing when it runs. Only
     * then does it drop the handler and listener and stop the executor.
     */
    public void release() {
        try {
            running = false;
            handler = null;
            listener = null;
            tickFuture.cancel(true);
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            Log.e("cleanUp: ", "error clock");
        }
    }

    public void start() {
        lastTickNanos = System.nanoTime();
        running = true;
        // A tick still pending from before a pause is dropped, so only one chain runs.
        handler.removeCallbacks(tickTask);
        handler.postDelayed(tickTask, 1000);
    }

    /**
     * Only clears the flag. An already posted tick still runs but does nothing and posts no
     * successor, so start must be called to resume.
     */
    public void pause() {
        running = false;
    }

    public interface TickListener {
        void onTick(float deltaTime);
    }
}
