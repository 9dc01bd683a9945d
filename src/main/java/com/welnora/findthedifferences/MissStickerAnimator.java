/*
 * Shows a "miss" sticker centred on a tapped point and gives a long vibration. The first
 * playMissAnimation call inflates the sticker into the given layout and builds one ValueAnimator
 * that shrinks and fades it and then hides it; later calls reuse both. In power-save mode the
 * animator is skipped, and a main-looper Handler instead shows the sticker at double size and
 * hides it after a second. Listeners reach the view through a WeakReference, and cleanUp cancels
 * the animator and drops the references, so the next call inflates a new sticker.
 */
package com.welnora.findthedifferences;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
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

public class MissStickerAnimator {

    /**
     * While non-null, playMissAnimation reuses this view and the animator instead of inflating
     * again.
     */
    private AppCompatImageView stickerView;

    private ValueAnimator animator;
    private WeakReference<AppCompatImageView> stickerRef;

    /**
     * Main-looper handler for the power-save hide; a new one is created on each power-save miss.
     */
    Handler handler;

    /**
     * The value runs 0→1, so remaining runs 1→0. Scale goes 2→1 and alpha 1.5→0.5. For
     * example, at 0.25 the scale is 1.75 and alpha is 1.25. AccelerateInterpolator makes the
     * shrink slow at first.
     */
    private void updateAnimation(ValueAnimator animation) {
        float progress = (float) animation.getAnimatedValue();
        float remaining = -(progress / 1.0F - 1.0F);
        float scale = 1.0F + remaining;

        // stickerRef is null after cleanUp, and the weak reference may also already be cleared.
        if (stickerRef == null) return;
        AppCompatImageView st = stickerRef.get();
        if (st != null) {
            st.setAlpha(0.5f + remaining);
            st.setScaleY(scale);
            st.setScaleX(scale);
        }
    }

    /**
     * Posted with a one-second delay in power-save mode; it does nothing once cleanUp has dropped
     * the reference.
     */
    private void hideSticker() {
        if (stickerRef == null) return;
        AppCompatImageView st = stickerRef.get();
        if (st != null)
            st.setVisibility(View.GONE);
    }

    /**
     * stickerRef is cleared before the cancel, so the onAnimationCancel listener finds it null and
     * leaves the view's visibility as it is.
     */
    void cleanUp(){
        try
        {
            if (stickerRef != null){
                stickerRef.clear();
                stickerRef = null;
            }

            stickerView = null;
            if (animator != null){

                if (animator.isRunning()) animator.cancel();
                animator = null;
            }
            handler = null;
        }catch (NullPointerException e){
            ErrorLogger.logException(e);
            Log.e("cleanUp: ", "error def_miss");
        }


    }

    /**
     * x and y are the miss point in viewGroup coordinates; the sticker is placed by translation
     * from its layout position.
     */
    void playMissAnimation(GameScreen gameScreen, ConstraintLayout viewGroup , int x, int y) {
        VibrationHelper.vibrateLong(gameScreen.getApplicationContext());
        // Cancelling a running animation fires onAnimationCancel, which hides the sticker; the new
        // start makes it visible again.
        if (animator != null )  animator.cancel();
        if (stickerView == null ) {
            stickerView = (AppCompatImageView) LayoutInflater.from(gameScreen.getContext()).inflate(R.layout.game_sticker_miss, viewGroup, false);
            stickerRef = new WeakReference<>(stickerView);
            viewGroup.addView(stickerView);

            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.addUpdateListener(animation -> updateAnimation(animation));
            animator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                    if (stickerRef == null) return;
                    AppCompatImageView st = stickerRef.get();
                    if (st != null) st.setVisibility(View.VISIBLE); }
                @Override public void onAnimationEnd(Animator animation) {
                    if (stickerRef == null) return;
                    AppCompatImageView st = stickerRef.get();
                    if (st != null) st.setVisibility(View.GONE); }
                @Override public void onAnimationCancel(Animator animation) {
                    if (stickerRef == null) return;
                    AppCompatImageView st = stickerRef.get();
                    if (st != null) st.setVisibility(View.GONE);
                }
                @Override public void onAnimationRepeat(Animator animation) { }
            });
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(750L);
        }

        if (stickerView != null ){
            // The offset is half of 40 dp. For example, at density 2 that is 40 px, so a tap at
            // (300, 500) gives a translation of (260, 460).
            int halfWidth = (AppUtils.dpToPx(gameScreen.getApplicationContext(), 40)) / 2;
            stickerView.setScaleY(1.0F);
            stickerView.setScaleX(1.0F);
            stickerView.setTranslationX((float) (x - halfWidth));
            stickerView.setTranslationY((float) (y - halfWidth));
        }
        PowerManager pMan = (PowerManager) gameScreen.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // isPowerSaveMode exists only from Lollipop, so older devices and devices not saving power
        // use the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pMan != null && pMan.isPowerSaveMode()) {
            // The hide still pending from an earlier miss is dropped, so it cannot cut this one short.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            handler = new Handler(Looper.getMainLooper());
            if (stickerView != null){
                stickerView.setScaleY(2.0F);
                stickerView.setScaleX(2.0F);
                stickerView.setAlpha(1.0F);
                stickerView.setVisibility(View.VISIBLE);
            }
            // The sticker stays at double size, fully opaque, for one second, then hideSticker
            // sets it to GONE.
            handler.postDelayed(()-> hideSticker(), 1000L);
        }else{
            animator.start();
        }
    }
}
