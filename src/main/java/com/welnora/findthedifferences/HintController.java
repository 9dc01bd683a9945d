/*
 * Runs the hint button and the star burst that points at an unfound difference. tryUseHint starts
 * a 4500 ms cooldown in remaining, which drainRemaining lowers while updateHintState moves the
 * button drawable through five HintState steps; a hint can be used again once remaining reaches
 * zero. startHintAnimation places eight pooled star markers in each of the board's two containers,
 * then drives their drift and fade either with a ValueAnimator or, in power save mode, with a
 * CountDownTimer started after a 500 ms delay. The active, powerSaveMode and destroyed flags are
 * shared by these drivers, stopHintAnimation and cleanUp.
 */
package com.welnora.findthedifferences;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import app.adapters.HintMarker;
import app.adapters.PointCluster;
import debug.DebugFlags;
import logging.ErrorLogger;
import game.screen.GameScreen;
import app.util.AppUtils;
import app.util.HintDrawer;

public class HintController {

    /**
     * Button steps from just used to ready; updateHintState picks one from the share of the 4500
     * ms cooldown left, and applyState loads the matching drawable, button_hint_normal_0 for empty
     * through _4 for full.
     */
    enum HintState {
        empty,
        loadingOne,
        loadingTwo,
        loadingThree,
        full
    }

    /**
     * Null until the first updateHintState, so the first call always applies a state.
     */
    private HintState state;
    private AppCompatButton button;
    private CountDownTimer hintTimer;
    private Handler handler;
    private ValueAnimator animator;
    /**
     * True from the moment an animation is scheduled, including the 500 ms power-save wait, until
     * an end, cancel or finish callback clears it; stopHintAnimation does nothing while it is
     * false.
     */
    private boolean active = false;
    /**
     * Set by cleanUp; the tick and update callbacks reach the controller through the screen and
     * return early once it is set.
     */
    private boolean destroyed = false;
    /**
     * Cooldown left in milliseconds: 4500 right after a hint, lowered by drainRemaining; zero or
     * below means a hint may be used.
     */
    private float remaining;
    /**
     * Records which driver the last startHintAnimation chose, so stopHintAnimation knows whether
     * to stop the handler and timer or the ValueAnimator.
     */
    private boolean powerSaveMode = false;
    /**
     * Pool of markers for both containers, reused across hints instead of inflating new ones;
     * cleanUp sets it to null, which each callback checks.
     */
    private ArrayList<HintMarker> hints = new ArrayList<>();

    public HintController(AppCompatButton button) {
        this.button = button;
        this.remaining = 0;
    }


    /**
     * Positions the marker and then hides it again, so it stays invisible until the first
     * animation frame sets it VISIBLE and moves it.
     */
    private void placeHint(int seed, GameScreen screen, FrameLayout container, int x, int y) {
        HintMarker marker = findOrCreateHintView(seed, screen, container);
        marker.showAt(x, y);
        marker.hide();
    }

    /**
     * Reuses a hidden marker whose container has the same view id; when several match, the loop
     * keeps the last one. Otherwise it inflates a new star without attaching it, adds it to the
     * container itself and keeps it in the pool.
     */
    private HintMarker findOrCreateHintView(int seed, GameScreen screen, FrameLayout container) {
        HintMarker marker = null;
        for (HintMarker existing : this.hints) {
            if (!existing.isVisible() && existing.getImageView() != null && (container.getId() == existing.getContainer().getId())) {
                marker = existing;
            }
        }

        if (marker == null) {
            AppCompatImageView view = (AppCompatImageView) LayoutInflater.from(screen.getActivity()).inflate(R.layout.game_hint_star, container, false);
            marker = new HintMarker(seed, view, container);
            container.addView(marker.getImageView());
            hints.add(marker);
        }

        // Fixed 36 x 36 pixels, which halfApothem in startHintAnimation depends on.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(36, 36);
        marker.getImageView().setLayoutParams(params);
        marker.hide();
        return marker;
    }


    /**
     * Checks up front that the screen still exists, since this runs from a delayed handler post.
     */
    private void startPowerSaveTimer(WeakReference<GameScreen> screenRef, WeakReference<HintController> controllerRef) {
        if (screenRef == null) {
            return;
        } else {
            GameScreen screen = screenRef.get();
            if (screen == null) {
                return;
            }
        }
        // Ticks every millisecond for 1600 ms, the same length the ValueAnimator path uses, so
        // both paths move stars the same distance.
        hintTimer = new CountDownTimer(1600, 1) {
            public void onTick(long millisUntilFinished) {
                if (screenRef == null) {
                    return;
                }
                GameScreen screen = screenRef.get();
                if (screen == null) {
                    return;
                }
                if (screen.getHintController().destroyed) {
                    return;
                }
                HintController controller = screen.getHintController();
                // Maps elapsed time onto the animator's 0 to 60 range and fades alpha from 1 to 0;
                // with 800 ms left, progress is 30 and alpha 0.5.
                float progress = ((1600 - millisUntilFinished) / 1600f) * 60;
                float alpha = -((progress / 60) - 1);

                if (controller.hints == null) {
                    return;
                }
                for (HintMarker marker : controller.hints) {
                    ImageView view = marker.getImageView();
                    if (view != null) {
                        if (view.getVisibility() != View.VISIBLE) {
                            view.setVisibility(View.VISIBLE);
                        }
                        // Each marker drifts from its placed position along its own offset, scaled
                        // by progress.
                        float newX = marker.getPositionX() + (marker.getOffsetX() * progress);
                        float newY = marker.getPositionY() + (marker.getOffsetY() * progress);
                        view.setTranslationX(newX);
                        view.setTranslationY(newY);
                        view.setAlpha(alpha);
                    }
                }
            }

            // Hides every marker and clears active; stopHintAnimation also calls this directly to
            // end a power-save hint early.
            public void onFinish() {
                if (controllerRef == null) {
                    return;
                }
                HintController controller = controllerRef.get();
                if (controller == null) {
                    return;
                }
                ArrayList<HintMarker> hints = controller.hints;
                if (hints != null) {
                    for (HintMarker marker : hints) {
                        if (marker != null) {
                            marker.setGone();
                        }
                    }
                }
                controller.active = false;
            }
        }.start();
    }

    /**
     * Reads the animator's current value (0 to 60) and applies the same drift and fade as the
     * power-save tick, looking the controller up through the screen on each frame.
     */
    private static void updateHintPositions(WeakReference<GameScreen> screenRef, ValueAnimator animation) {
        if (screenRef == null) {
            return;
        }
        GameScreen screen = screenRef.get();
        if (screen == null) {
            return;
        }
        if (screen.getHintController().destroyed) {
            return;
        }
        HintController controller = screen.getHintController();
        float currentStep = ((Float) animation.getAnimatedValue()).floatValue();
        float currentAlpha = -((currentStep / 60) - 1);

        if (controller.hints == null) {
            return;
        }
        for (HintMarker marker : controller.hints) {
            ImageView view = marker.getImageView();
            if (view != null) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                float newX = marker.getPositionX() + (marker.getOffsetX() * currentStep);
                float newY = marker.getPositionY() + (marker.getOffsetY() * currentStep);
                view.setTranslationX(newX);
                view.setTranslationY(newY);
                view.setAlpha(currentAlpha);
            }
        }
    }

    /**
     * Loads asynchronously through Glide with the application context and no disk cache; the
     * background changes only when the load completes.
     */
    private void loadButtonBackground(final AppCompatButton targetButton, int drawableRes) {
        if (targetButton == null) {
            return;
        }
        Glide.with(targetButton.getContext().getApplicationContext()).load(drawableRes).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).into(new CustomTarget<Drawable>() {
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                if (targetButton != null) {
                    targetButton.setBackgroundDrawable(resource);
                }
            }

            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }


    /**
     * Records the new state and loads its drawable. Full also zeroes remaining, which pulls a
     * cooldown drained below zero back to exactly zero.
     */
    private void applyState(HintState newState) {
        AppCompatButton targetButton;
        int drawableRes;
        switch (newState) {
            case loadingOne:
                this.state = HintState.loadingOne;
                targetButton = this.button;
                drawableRes = R.drawable.button_hint_normal_1;
                break;
            case loadingTwo:
                this.state = HintState.loadingTwo;
                targetButton = this.button;
                drawableRes = R.drawable.button_hint_normal_2;
                break;
            case loadingThree:
                this.state = HintState.loadingThree;
                targetButton = this.button;
                drawableRes = R.drawable.button_hint_normal_3;
                break;
            case full:
                this.state = HintState.full;
                loadButtonBackground(this.button, R.drawable.button_hint_normal_4);
                this.remaining = 0f;
                return;
            default:
                this.state = HintState.empty;
                targetButton = this.button;
                drawableRes = R.drawable.button_hint_normal_0;
                break;
        }
        loadButtonBackground(targetButton, drawableRes);
    }

    /**
     * Ignored once the cooldown has run out. Example: remaining 100, drain 250 gives -150,
     * updateHintState picks full and applyState resets remaining to 0.
     */
    public void drainRemaining(float drainAmount) {
        if (!isDepleted()) {
            this.remaining -= drainAmount;
            updateHintState();
        }
    }

    public void updateHintState() {
        // Share of the 4500 ms cooldown still left: remaining 3000 gives 0.67 and loadingOne, 1000
        // gives 0.22 and loadingThree, 4500 gives 1.0 and empty.
        float fraction = this.remaining <= 0f ? 0f : this.remaining / 4500f;
        HintState target;
        if (fraction <= 0f) {
            target = HintState.full;
        } else if (fraction < 0.25f) {
            target = HintState.loadingThree;
        } else if (fraction < 0.5f) {
            target = HintState.loadingTwo;
        } else if (fraction < 0.75f) {
            target = HintState.loadingOne;
        } else {
            target = HintState.empty;
        }
        // Only a change of state starts a Glide load, so repeated drains within one step don't
        // reload the button.
        if (this.state != target) {
            applyState(target);
        }
    }

    /**
     * Tears down the button listener, timer, handler, markers and animator so no later callback
     * works on this controller.
     */
    public void cleanUp(GameScreen screen) {
        try {
            Glide.with(screen.getApplicationContext()).clear(this.button);
            View view = this.button;
            if (view != null) {
                view.setOnClickListener(null);
                this.button = null;
            }
            // Set before the timer and animator are stopped, so a callback already in flight
            // returns early.
            this.destroyed = true;

            if (this.hintTimer != null) {
                this.hintTimer.cancel();
                this.hintTimer = null;
            }
            // A power-save start still waiting out its 500 ms delay is dropped with the handler.
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
            }
            this.handler = null;

            if (this.hints != null) {
                for (HintMarker marker : this.hints) {
                    marker.release();
                }
                this.hints.clear();
                this.hints = null;
            }

            if (this.animator != null) {
                if (this.animator.isRunning()) {
                    this.animator.cancel();
                }
                this.animator.removeAllListeners();
                this.animator = null;
            }
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            Log.e("cleanUp: ", "error def_hint");
        }
    }

    /**
     * Allowed only when the level is loaded, a difference is still unfound and the cooldown has
     * run out. It restarts the cooldown, which puts the button in the empty state, counts the
     * hint, removes any running star burst and then asks the board to show the new hint.
     */
    public boolean tryUseHint(GameScreen screen, GameBoard board, RoundState state) {
        if (screen.getLevel() == null) {
            return false;
        }
        if (!state.hasUnfound() || !isDepleted()) {
            return false;
        }
        this.remaining = 4500f;
        updateHintState();
        state.recordHintUsed();
        // Runs before showHint so markers from a previous burst are hidden before they are reused.
        stopHintAnimation();
        board.showHint(screen, this);
        return true;
    }

    public float getRemaining() {
        return this.remaining;
    }

    /**
     * Truncates: 4500 ms reads as 4 seconds, 999 ms as 0.
     */
    public int getRemainingSeconds() {
        return (int) (this.remaining / 1000f);
    }

    public void setRemaining(float value) {
        this.remaining = value;
    }

    /**
     * Picks a random unfound region of the level, so one must exist or pickRandomUnfoundRegion
     * throws, places the stars in both containers, then chooses the driver.
     */
    @SuppressLint({"ObsoleteSdkInt"})
    void startHintAnimation(GameScreen screen, GameBoard board) {
        Context context = screen.getApplicationContext();
        WeakReference<GameScreen> screenRef = new WeakReference<>(screen);
        WeakReference<HintController> controllerRef = new WeakReference<>(this);

        PointCluster region = screen.getLevel().pickRandomUnfoundRegion();
        Random random = new Random();
        Point center = region.getCenter();

        // Eight stars, two for each sign pairing: i = 0 uses randomPositive for y and
        // randomNegative for x, i = 2 randomPositive for both, i = 1 randomNegative for both, i =
        // 3 randomNegative for y and randomPositive for x, and i = 4 to 7 repeat that pattern.
        for (int i = 0; i < 8; i++) {
            int starX;
            int starY;
            final int spread = 120;

            if (i >= 8) {
                starY = center.y + AppUtils.randomSigned(random, spread);
                starX = center.x + AppUtils.randomSigned(random, spread);
            } else if (i % 2 == 0) {
                switch (i % 4) {
                    case 0:
                    case 3:
                        starY = center.y + AppUtils.randomPositive(random, spread);
                        starX = center.x + AppUtils.randomNegative(random, spread);
                        break;
                    default:
                        starY = center.y + AppUtils.randomPositive(random, spread);
                        starX = center.x + AppUtils.randomPositive(random, spread);
                        break;
                }
            } else {
                switch (i % 4) {
                    case 0:
                    case 3:
                        starY = center.y + AppUtils.randomNegative(random, spread);
                        starX = center.x + AppUtils.randomPositive(random, spread);
                        break;
                    default:
                        starY = center.y + AppUtils.randomNegative(random, spread);
                        starX = center.x + AppUtils.randomNegative(random, spread);
                        break;
                }
            }

            // Half of the 36-pixel marker size, so the marker's centre rather than its corner sits
            // on the chosen point.
            int halfApothem = 18;
            int offsetX = starX - halfApothem;
            int offsetY = starY - halfApothem;

            if (DebugFlags.enabled) {
                HintDrawer.drawHintStar(center.x, center.y, context, screen.getDifferencesContainer());
            }

            // The same seed and position go to both containers, so the two pictures show matching
            // bursts.
            placeHint(i, screen, board.firstContainer, offsetX, offsetY);
            placeHint(i, screen, board.secondContainer, offsetX, offsetY);
        }

        // Stays 0 if the setting can't be read, which counts as not 1 and leads to the reflective
        // override below.
        float durationScale = 0f;

        try {
            ContentResolver resolver = context.getContentResolver();
            durationScale = Settings.Global.getFloat(resolver, "animator_duration_scale", 0f);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Log.e("hintAnimation: ", "could not set duration");
        }

        // Override the system animator duration scale through reflection
        if (durationScale != 1f) {
            try {
                ValueAnimator.class.getMethod("setDurationScale", Float.TYPE).invoke(null, Float.valueOf(1f));
                durationScale = 1f;
            } catch (Throwable e2) {
                ErrorLogger.logThrowable(e2);
                Log.e("hintAnimation: ", "could not set duration val");
            }
        }

        boolean powerSave = false;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The timer path is taken only when the scale is known to be 1; if the override failed,
        // the ValueAnimator path runs even in power save mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm.isPowerSaveMode() && durationScale == 1f) {
            powerSave = true;
        }

        // In power save mode the hint is driven by a CountDownTimer instead of a ValueAnimator
        if (powerSave) {
            this.powerSaveMode = true;
            // The main-looper handler delays the timer start by 500 ms and is kept so
            // stopHintAnimation and cleanUp can drop a pending start.
            this.handler = new Handler(Looper.getMainLooper());
            Handler h = this.handler;
            Runnable r = () -> this.startPowerSaveTimer(screenRef, controllerRef);
            // Set before the delay so a stop during the wait still takes effect.
            this.active = true;
            h.postDelayed(r, 500L);
            return;
        }

        this.powerSaveMode = false;
        this.animator = ValueAnimator.ofFloat(0, 60);

        this.animator.addUpdateListener(animation -> {
            updateHintPositions(screenRef, animation);
        });

        this.animator.addListener(new Animator.AnimatorListener() {
            // Cancel and end run the same teardown; the cancel from stopHintAnimation relies on
            // this to clear active.
            public void onAnimationCancel(Animator animation) {
                if (controllerRef == null) {
                    return;
                }
                HintController controller = controllerRef.get();
                if (controller == null) {
                    return;
                }
                ArrayList<HintMarker> hints = controller.hints;
                if (hints != null) {
                    for (HintMarker marker : hints) {
                        if (marker != null) {
                            marker.setGone();
                        }
                    }
                }
                controller.active = false;
            }

            public void onAnimationEnd(Animator animation) {
                if (controllerRef == null) {
                    return;
                }
                HintController controller = controllerRef.get();
                if (controller == null) {
                    return;
                }
                ArrayList<HintMarker> hints = controller.hints;
                if (hints != null) {
                    for (HintMarker marker : hints) {
                        if (marker != null) {
                            marker.setGone();
                        }
                    }
                }
                controller.active = false;
            }

            // Plays the hint sound when the animator actually begins, after any start delay.
            public void onAnimationStart(Animator animation) {
                if (screenRef == null) {
                    return;
                }

                Context context = screen.getContext();
                if (context == null) {
                    return;
                }
                AudioController.getInstance().playHintSound(context);
            }

            public void onAnimationRepeat(Animator animation) {
            }
        });

        this.animator.setDuration(1600L);
        // Waits 500 ms while the board is still zooming, the same delay the power-save path uses.
        if (screen.getGameBoard().isZoomAnimating()) {
            this.animator.setStartDelay(500L);
        }
        this.active = true;
        this.animator.start();
    }

    /**
     * True when no cooldown is left, the condition tryUseHint requires.
     */
    public boolean isDepleted() {
        return remaining <= 0f;
    }

    boolean isRunning() {
        return active;
    }

    /**
     * Hides markers at once, then stops whichever driver powerSaveMode names.
     */
    void stopHintAnimation() {
        if (!isRunning()) {
            return;
        }

        if (this.powerSaveMode) {
            if (this.hints != null) {
                for (HintMarker marker : this.hints) {
                    marker.setGone();
                }
            }
            // A start still waiting out its 500 ms delay is dropped, so no stars appear later.
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
            }
            CountDownTimer timer = this.hintTimer;
            if (timer != null) {
                // Calling onFinish directly hides the markers and clears active; cancel then stops
                // further ticks.
                timer.onFinish();
                this.hintTimer.cancel();
                return;
            }
            // No timer yet means the start was still pending, so only active needs clearing.
            this.active = false;
            return;
        }

        if (this.hints != null) {
            for (HintMarker marker : this.hints) {
                marker.setGone();
            }
        }
        ValueAnimator anim = this.animator;
        if (anim != null) {
            // onAnimationCancel clears active.
            anim.cancel();
        }
    }

    /**
     * Shows the ready drawable and leaves no cooldown.
     */
    public void reset() {
        applyState(HintState.full);
        this.remaining = 0f;
    }
}
