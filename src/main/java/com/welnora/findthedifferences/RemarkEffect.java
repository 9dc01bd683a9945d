/*
 * Flashes a pair of matching marker stickers, one in each of two FrameLayouts, centered on the
 * same point. showAt hands the cluster center to showRemarks, which inflates both stickers on
 * first use and builds one shared blink animator for them. It then positions and raises both, and
 * either starts a 750 ms shrinking fade or, in power save mode, shows them statically and posts a
 * hide after one second. The shown and usingHandler flags record which path ran, so dismiss can
 * stop the right one before hiding both views. cleanUp drops the views and the animator, after
 * which the next showAt inflates fresh stickers.
 */
package com.welnora.findthedifferences;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import app.adapters.PointCluster;
import logging.ErrorLogger;
import app.screens.GameFragment;

@SuppressWarnings("all")
public class RemarkEffect {

    /**
     * Kept across calls, so each showAt reuses the same inflated stickers instead of adding new
     * ones.
     */
    private AppCompatImageView                   remarkView1;
    private AppCompatImageView                   remarkView2;
    /**
     * Built once together with the stickers and captures them, so it always animates the views it
     * was created with.
     */
    private ValueAnimator                        blinkAnimator;
    /**
     * Set on both show paths, but cleared only by the delayed power-save hide.
     */
    private boolean                             shown;
    private boolean                             usingHandler;
    private Handler                             handler;
    private Runnable                            hideRunnable;


    public RemarkEffect() {
    }

    /**
     * Maps animator progress p, from 0 to 1, to 1 - p, so both stickers start at alpha 1.5 and
     * scale 2.5 and end at alpha 0.5 and scale 1. For example, at p = 0.4 the inverse is 0.6,
     * giving alpha 1.1 and scale 1.9.
     */
    private static void updateRemarkAlpha(AppCompatImageView remark1,
                                          AppCompatImageView remark2,
                                          ValueAnimator it) {
            float v = (float) it.getAnimatedValue();
            v= -(v/1.0F - 1.0F);
            if(remark1!=null) {
                remark1.setAlpha(0.5F + v);
                remark1.setScaleY(1.0F + v * 1.5F);
                remark1.setScaleX(1.0F + v * 1.5F);
            }
            if(remark2!=null) {
                remark2.setAlpha(0.5F + v);
                remark2.setScaleY(1.0F + v * 1.5F);
                remark2.setScaleX(1.0F + v * 1.5F);
            }

    }

    private void hideRemarks(AppCompatImageView remark1,
                             AppCompatImageView remark2) {
        if(remark1!=null)remark1.setVisibility(View.GONE);
        if(remark2!=null)remark2.setVisibility(View.GONE);
        this.shown = false;
    }


    private void showRemarks(GameFragment game,
                             AppCompatImageView remark1,
                             AppCompatImageView remark2,
                             Point clusterPoint,
                             FrameLayout layout1,
                             FrameLayout layout2) {
        // Without a point there is nothing to mark, so nothing is inflated or shown.
        if (clusterPoint == null) { return; }
        // Cancelling a running blink fires onAnimationCancel, which hides both stickers before
        // they are moved and restarted.
        if (this.blinkAnimator != null) this.blinkAnimator.cancel();
        // The stickers and the animator are created only when a sticker is missing, which happens
        // on the first call or after cleanUp.
        if (remark1 == null || remark2 == null) {
            if (remark1 == null) {
                remark1 = (AppCompatImageView) LayoutInflater.from(game.requireContext())
                        .inflate(R.layout.game_sticker_remark, layout1, false);
                this.remarkView1 = remark1;
                layout1.addView(remark1);
                // Layout params are in pixels, giving a fixed 90 by 90 sticker that the offset of
                // 45 below centers on the point.
                remark1.setLayoutParams(new FrameLayout.LayoutParams(90, 90));
            }
            if (remark2 == null) {
                remark2 = (AppCompatImageView) LayoutInflater.from(game.requireContext())
                        .inflate(R.layout.game_sticker_remark, layout2, false);
                this.remarkView2 = remark2;
                layout2.addView(remark2);
                remark2.setLayoutParams(new FrameLayout.LayoutParams(90, 90));
            }
            AppCompatImageView r1 = remark1;
            AppCompatImageView r2 = remark2;
            this.blinkAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
            this.blinkAnimator.addUpdateListener((it) -> RemarkEffect.updateRemarkAlpha(
                    r1,r2, it));
            this.blinkAnimator.addListener((new Animator.AnimatorListener() {
                // Cancel and end both hide the stickers, so a finished or interrupted blink leaves
                // nothing on screen; start makes them visible.
                public void onAnimationCancel( Animator animation) {
                    if(r1!=null)r1.setVisibility(View.GONE);
                    if(r2!=null)r2.setVisibility(View.GONE);
                }

                public void onAnimationEnd(Animator animation) {
                    if(r1!=null)r1.setVisibility(View.GONE);
                    if(r2!=null)r2.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animator animator) {
                }

                public void onAnimationStart(Animator animation) {
                    if(r1!=null)r1.setVisibility(View.VISIBLE);
                    if(r2!=null)r2.setVisibility(View.VISIBLE);
                }
            }));
            this.blinkAnimator.setInterpolator(new AccelerateInterpolator());
            this.blinkAnimator.setDuration(750L);
        }

        try {
            // half of the 90px sticker size, to center it on the point
            int r = 45;
            // For a point (200, 300), both stickers get translation (155, 255), which puts their
            // centers on the point in each layout.
            remark1.setTranslationX((float) (clusterPoint.x - r));
            remark1.setTranslationY((float) (clusterPoint.y - r));
            remark2.setTranslationX((float) (clusterPoint.x - r));
            remark2.setTranslationY((float) (clusterPoint.y - r));
            remark1.bringToFront();
            remark2.bringToFront();
            // Z is raised as well as calling bringToFront, so siblings with their own elevation do
            // not draw over the stickers.
            ViewCompat.setZ(remark1, Float.MAX_VALUE);
            ViewCompat.setZ(remark2, Float.MAX_VALUE);
        } catch (Exception e) {
            Log.e("drawDiffFoundVector", "error bringing front views");
            ErrorLogger.report(e);
        }

        // "power" is the PowerManager service name, and power save mode is checked only on API 21
        // and later.
        Object systemService = game.getApplicationContext().getSystemService("power");
        PowerManager powerManager = (PowerManager) systemService;
        // in power save mode the stickers are shown statically and hidden after a delay
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && powerManager != null && powerManager.isPowerSaveMode()) {
            this.usingHandler = true;
            // A new main-thread handler is made on each power-save call, so the hide still pending
            // from the last call is removed through its own handler first.
            if (this.handler != null && this.hideRunnable != null) {
                this.handler.removeCallbacks(this.hideRunnable);
            }
            this.handler = new Handler(Looper.getMainLooper());
            if (remark1 != null) {
                // The static stickers use scale 1.5 instead of animating from 2.5 down to 1.
                remark1.setScaleY(1.5F);
                remark1.setScaleX(1.5F);
                remark1.setVisibility(View.VISIBLE);
            }
            if (remark2 != null) {
                remark2.setScaleY(1.5F);
                remark2.setScaleX(1.5F);
                remark2.setVisibility(View.VISIBLE);
            }
            AppCompatImageView target1 = remark1;
            AppCompatImageView target2 = remark2;
            // The runnable captures the current stickers and clears shown when it runs.
            this.hideRunnable = () -> this.hideRemarks(target1, target2);
            this.shown = true;
            this.handler.postDelayed(this.hideRunnable, 1000L);
            return;
        }

        // On the animator path, shown stays true after the blink ends, because only hideRemarks
        // clears it.
        this.usingHandler = false;
        this.shown = true;
        this.blinkAnimator.start();
    }


    void cleanUp() {
        try {
            this.remarkView1 = null;
            this.remarkView2 = null;
            if (this.blinkAnimator != null) {
                if (this.blinkAnimator.isRunning()) {
                    // end jumps to the final frame and fires onAnimationEnd, which hides the
                    // stickers before the animator is released.
                    this.blinkAnimator.end();
                }

                this.blinkAnimator.cancel();
                this.blinkAnimator = null;
            }

            this.handler = null;
        } catch (NullPointerException e) {
            ErrorLogger.report( e);
            Log.e("cleanUp: ", "error remark");
        }

    }

     void showAt(GameFragment game, PointCluster firstPointCluster,
                 FrameLayout layout1, FrameLayout layout2 ) {
        // Passes the stored stickers, which are null on the first call and after cleanUp, so
        // showRemarks creates them there.
        this.showRemarks(game, this.remarkView1, this.remarkView2, firstPointCluster.getCenter(), layout1, layout2);
    }

     void dismiss() {
        if (this.shown) {
            // Stops whichever mechanism showed the stickers: the pending delayed hide, or the
            // blink animator, whose cancel hides them through its listener.
            if (this.usingHandler) {
                if (this.handler != null && this.hideRunnable != null) {
                    this.handler.removeCallbacks(this.hideRunnable);
                }
            } else {
                if (this.blinkAnimator != null) {
                    this.blinkAnimator.cancel();
                }
            }

            // The views are also hidden directly, which covers the handler path where no listener
            // does it.
            if (this.remarkView1 != null) {
                this.remarkView1.setVisibility(View.GONE);
            }

            if (this.remarkView2 != null) {
                this.remarkView2.setVisibility(View.GONE);
            }
        }
    }
}
