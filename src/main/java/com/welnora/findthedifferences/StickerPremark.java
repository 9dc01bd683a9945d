/*
 * Marks a tapped point on the game screen with one sticker and lets callers test whether later
 * taps fall near it. show records the position, vibrates, and inflates the sticker into the game
 * root once, together with a 250 ms fade animator. It then centers the sticker on the point and
 * either plays the fade or, in power save mode, shows it statically. isNear compares a tap's
 * distance against a radius of 40 dp, and hide cancels the animation and hides the view. The
 * radius and the double-tap setting are cached on first use and reset by cleanUp, which also drops
 * the sticker so the next show inflates a new one.
 */
package com.welnora.findthedifferences;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.lang.ref.WeakReference;

import logging.ErrorLogger;
import game.screen.GameScreen;
import app.util.AppUtils;

@SuppressWarnings("ALL")
public class StickerPremark {

    /**
     * Set at the start of each show and read by isNear and getPosition.
     */
    private Point position;
    /**
     * Records which path the last show took, so hide knows whether there is an animator to cancel.
     */
    private boolean powerSaveMode;

    private  AppCompatImageView                   stickerView;
    private  ValueAnimator                        fadeAnimator;
    /**
     * The update and start callbacks read the sticker through this weak reference and skip their
     * work once it is cleared.
     */
    private  WeakReference<AppCompatImageView> stickerRef;
    private  Integer                              radius;
    private  Boolean                              cachedEnabled;
    private boolean visible;

    public StickerPremark() {
        this.powerSaveMode = false;
        this.radius = null;
        this.cachedEnabled = null;
        this.visible = false;
    }

    /**
     * Progress runs from 1 down to 0, so alpha rises from 0 to 1 while the scale shrinks from 3.5
     * to 2.5. At value 0.5, the sticker has alpha 0.5 and scale 3.0.
     */
    private void onFadeUpdate(ValueAnimator it) {
        AppCompatImageView sticker;
        sticker = this.stickerRef.get();

        float v = (Float) it.getAnimatedValue();
        if(sticker!=null) {
            sticker.setAlpha(1.0F - v);
            sticker.setScaleY(2.5F + v);
            sticker.setScaleX(2.5F + v);
        }
    }

    /**
     * A null screen makes the call a no-op, and gameRoot is used only when the sticker is first
     * inflated.
     */
    void show(GameScreen game, ConstraintLayout gameRoot, int x, int y) {
        if (game == null) {
            return;
        }

        Activity activity = game.getActivity();
        this.position = new Point(x, y);
        this.visible = true;
        Context applicationContext = game.getApplicationContext();

            VibrationHelper.vibrateLong(applicationContext);
            // Cancelling here restarts the fade from its start when show is called again while the
            // fade is still running.
            if (this.fadeAnimator != null) {
                this.fadeAnimator.cancel();
            }

            if (this.stickerView == null) {
                this.stickerView = (AppCompatImageView) LayoutInflater.from(activity)
                        .inflate(R.layout.game_sticker_premark, gameRoot, false);
                 this.stickerRef = new WeakReference <AppCompatImageView> (this.stickerView);
                 gameRoot.addView(this.stickerView);
                 this.fadeAnimator = ValueAnimator.ofFloat(new float[]{1.0F, 0.0F});
                 this.fadeAnimator.addUpdateListener((it) -> this.onFadeUpdate(it));
                 // Only start has an effect: it makes the view visible, and the view stays visible
                 // after the fade ends until hide.
                 this.fadeAnimator.addListener((new Animator.AnimatorListener() {
                     public void onAnimationCancel(Animator animation) {

                     }

                     public void onAnimationEnd(Animator animation) {

                     }

                     public void onAnimationRepeat(Animator animation) {

                     }

                     public void onAnimationStart(Animator animation) {
                         AppCompatImageView sticker = StickerPremark.this.stickerRef.get();
                        if(sticker!= null) {
                            sticker.setVisibility(View.VISIBLE);
                        }
                     }
                 }));
                 this.fadeAnimator.setInterpolator(new AccelerateInterpolator());
                 this.fadeAnimator.setDuration(250L);
            }

            if (this.stickerView != null) {
                // Offsets by half of 20 dp; if that converts to 40 px, a tap at (100, 100) gives
                // translation (80, 80).
                int h = AppUtils.dpToPx(applicationContext, 20) / 2;
                this.stickerView.setTranslationX((float) (x - h));
                this.stickerView.setTranslationY((float) (y - h));
            }
            Object systemService = applicationContext.getSystemService("power");
            PowerManager powerManager = (PowerManager) systemService;
            // in power save mode the sticker is shown statically instead of animated
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && powerManager != null && powerManager.isPowerSaveMode()) {
                AppCompatImageView sticker = this.stickerView;
                if(sticker != null) {
                    this.powerSaveMode = true;
                    sticker.setScaleY(2.5F);
                    sticker.setScaleX(2.5F);
                    sticker.setVisibility(View.VISIBLE);
                }
                return;
            }

            this.powerSaveMode = false;
            this.visible = true;
            this.fadeAnimator.start();
            return;

    }

    public boolean isNear(Context context, int x, int y) {
        if (this.stickerView != null && context != null) {
            if (this.radius == null) {
                // Computed once from the first context passed in and reused until cleanUp.
                this.radius =Integer.valueOf(AppUtils.dpToPx(context, 40));
            }

            int cx = this.position.x;
            int cy = this.position.y;

            // Inclusive Euclidean test: with the sticker at (100, 100) and a tap at (130, 140),
            // the distance is 50, so the tap counts as near whenever the radius is at least 50 px.
            return Math.sqrt(Math.pow((double) (x - cx), 2.0D) + Math.pow((double) (y - cy), 2.0D)) <= (double) this.radius;
        } else {
            return false;
        }
    }

    void cleanUp() {
        try {
            if (this.stickerRef != null) {
                this.stickerRef.clear();
                this.stickerRef = null;
            }

            this.stickerView = null;
            if (this.fadeAnimator != null) {
                if (this.fadeAnimator.isRunning()) {
                    // The cancel listener does nothing, so the view's visibility is left as it is
                    // here.
                    this.fadeAnimator.cancel();
                }

                this.fadeAnimator = null;
            }

            this.radius = null;
            this.cachedEnabled = null;
        } catch (NullPointerException e) {
            ErrorLogger.report(e);
            Log.e("cleanUp: ", "error premark");
        }

    }

    public Point getPosition () {
        return this.position;
    }

    boolean isVisible() {
        return this.visible;
    }

    public boolean isEnabled( Context context) {
        if (this.cachedEnabled == null) {
            // Read once from GameSettings, so a later change to the setting is seen only after
            // cleanUp.
            this.cachedEnabled = GameSettings.getInstance(context).getDoubleTapEnabled(context);
        }

        return this.cachedEnabled;
    }

    void hide() {
        if (this.visible) {
            this.visible = false;
            // In power save mode no animation ran, so only the view is hidden.
            if (!this.powerSaveMode) {
                if (this.fadeAnimator != null) {
                    this.fadeAnimator.cancel();
                }
            }

            if (this.stickerView != null) {
                this.stickerView.setVisibility(View.GONE);
            }
            this.visible = false;
        }

    }

}
