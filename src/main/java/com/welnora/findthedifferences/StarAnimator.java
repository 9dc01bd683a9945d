/*
 * Animates a star that flies from a tapped difference to the difference counter, and updates the
 * counter's image to match the number of differences found. animateStar takes a star view from a
 * pool (hidden views are reused, otherwise a new one is inflated), computes start and end offsets,
 * and runs a 500 ms accelerating animator whose updates go through updateStarPosition. When the
 * animation ends, the star is hidden so it can be reused, showStar redraws the counter, and a
 * sound plays unless the game is paused. Listeners hold the screen and the star only through weak
 * references. cleanUp cancels the current animator and sets the pool to null, so animateStar must
 * not be called on this instance after cleanUp.
 */
package com.welnora.findthedifferences;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import logging.ErrorLogger;
import app.image.ImageOptions;
import app.screens.GameFragment;
import app.util.AppUtils;
import game.screen.GameScreen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StarAnimator {

    /**
     * Views stay attached to the layout once added; GONE marks a view as free for reuse.
     */
    ArrayList<AppCompatImageView> starViews = new ArrayList<>();

    // reuses a hidden star view or inflates a new one
    private AppCompatImageView obtainStarView(Context context, ConstraintLayout constraintLayout) {
        // Reuses the first hidden star, so overlapping animations each get a separate view.
        for (AppCompatImageView view : starViews) {
            if (view.getVisibility() == View.GONE) {
                return view;
            }
        }
        // Inflated with attachToRoot false and then added explicitly, so the view can also be
        // registered in the pool.
        AppCompatImageView starView = (AppCompatImageView) LayoutInflater.from(context).inflate(R.layout.game_found_star, constraintLayout, false);
        constraintLayout.addView(starView);
        starViews.add(starView);
        return starView;
    }

    /**
     * scale runs from 1 to 0 as t runs from 0 to 1, so the star shrinks to nothing while alpha
     * goes from 1.5 to 0.5. Example: t = 0.25 gives scale 0.75 and alpha 1.25.
     */
    private static void updateStarPosition(WeakReference weakStar, int x1, int x2, int y1, int y2, ValueAnimator animation) {
        AppCompatImageView star = (AppCompatImageView) weakStar.get();
        // The star may already have been collected after the screen was torn down; in that case
        // the update does nothing.
        if (star == null) return;
        float t = (float) animation.getAnimatedValue();

        float scale = (-(t / 1.0F - 1.0F));

        star.setTranslationX(AppUtils.lerp(x1, x2, t));
        star.setTranslationY(AppUtils.lerp(y1, y2, t));
        star.setAlpha(0.5F + scale);
        star.setScaleY(scale);
        star.setScaleX(scale);
    }
    /**
     * Glide is given the application context, so the request is not tied to the activity's
     * lifecycle; the error image is the same drawable.
     */
    private static void loadStarImage(int resId, Context context, AppCompatImageView starView) {
        com.bumptech.glide.Glide.with(context.getApplicationContext())
                .load(resId)
                .error(resId)
                .fitCenter()
                .diskCacheStrategy(ImageOptions.cacheStrategy)
                .into(starView);

    }
    /**
     * Chooses the counter drawable from the region count and the number found. Example: 5 regions
     * with 2 found gives star_differences_5_2.
     */
    public static void showStar(GameScreen screen, RoundState state, AppCompatImageView starView) {

        // No redraw once the round is finished or while isReleased reports true.
        if (screen.isClosing() || screen.isReleased()) return;
        if (starView == null) return;
        Context context = screen.getApplicationContext();

        int foundCount = state.getFoundCount();
        int resId;

        // Region counts from 4 to 10 have their own image sets. In every set, a found count above
        // the highest listed value falls through to the full-star image.
        switch (state.getRegionCount()) {

            case 4: {
                resId = foundCount == 0 ? R.drawable.star_differences_4_0 : foundCount == 1 ? R.drawable.star_differences_4_1
                        :  foundCount == 2 ? R.drawable.star_differences_4_2 : foundCount == 3 ? R.drawable.star_differences_4_3 : R.drawable.star_differences_4_4;
                break;
            }
            case 5: {
                resId = foundCount == 0 ? R.drawable.star_differences_5_0 : foundCount == 1 ? R.drawable.star_differences_5_1
                        :  foundCount == 2 ? R.drawable.star_differences_5_2 : foundCount == 3 ? R.drawable.star_differences_5_3
                        :  foundCount == 4 ? R.drawable.star_differences_5_4 : R.drawable.star_differences_5_5;
                break;
            }
            case 6: {
                resId = foundCount == 0 ? R.drawable.star_differences_6_0 : foundCount == 1 ? R.drawable.star_differences_6_1
                        :  foundCount == 2 ? R.drawable.star_differences_6_2 : foundCount == 3 ? R.drawable.star_differences_6_3
                        :  foundCount == 4 ? R.drawable.star_differences_6_4 : foundCount == 5 ? R.drawable.star_differences_6_5: R.drawable.star_differences_6_6;
                break;
            }
            case 7: {
                resId = foundCount == 0? R.drawable.star_differences_7_0 : foundCount == 1 ? R.drawable.star_differences_7_1
                        :  foundCount == 2 ? R.drawable.star_differences_7_2 : foundCount == 3 ? R.drawable.star_differences_7_3
                        :  foundCount == 4 ? R.drawable.star_differences_7_4 : foundCount == 5 ? R.drawable.star_differences_7_5
                        :  foundCount == 6? R.drawable.star_differences_7_6: R.drawable.star_differences_7_7;
                break;
            }
            case 8: {
                resId = foundCount == 0 ? R.drawable.star_differences_8_0 : foundCount == 1 ? R.drawable.star_differences_8_1
                        :  foundCount == 2 ? R.drawable.star_differences_8_2 : foundCount == 3 ? R.drawable.star_differences_8_3
                        :  foundCount == 4 ? R.drawable.star_differences_8_4 : foundCount == 5 ? R.drawable.star_differences_8_5
                        :  foundCount == 6 ? R.drawable.star_differences_8_6 : foundCount == 7? R.drawable.star_differences_8_7: R.drawable.star_differences_8_8;
                break;
            }
            case 9: {
                resId = foundCount == 0 ? R.drawable.star_differences_9_0 : foundCount == 1 ? R.drawable.star_differences_9_1
                        :  foundCount == 2 ? R.drawable.star_differences_9_2 : foundCount == 3 ? R.drawable.star_differences_9_3
                        :  foundCount == 4 ? R.drawable.star_differences_9_4 : foundCount == 5 ? R.drawable.star_differences_9_5
                        :  foundCount == 6 ? R.drawable.star_differences_9_6 : foundCount == 7 ? R.drawable.star_differences_9_7
                        :  foundCount == 8? R.drawable.star_differences_9_8: R.drawable.star_differences_9_9;
                break;
            }
            case 10: {
                resId = foundCount == 0 ? R.drawable.star_differences_10_0 : foundCount == 1 ? R.drawable.star_differences_10_1
                        :  foundCount == 2 ? R.drawable.star_differences_10_2 : foundCount == 3 ? R.drawable.star_differences_10_3
                        :  foundCount == 4 ? R.drawable.star_differences_10_4 : foundCount == 5 ? R.drawable.star_differences_10_5
                        :  foundCount == 6 ? R.drawable.star_differences_10_6 : foundCount == 7 ? R.drawable.star_differences_10_7
                        :  foundCount == 8 ? R.drawable.star_differences_10_8 : foundCount == 9? R.drawable.star_differences_10_9: R.drawable.star_differences_10_10;
                break;
            }
            // Any region count outside 4 to 10, including 3, uses the 3-region set; for example, 3
            // found gives the 3_3 image.
            default: {
                resId = foundCount == 0 ? R.drawable.star_differences_3_0 : foundCount == 1 ? R.drawable.star_differences_3_1
                        : foundCount == 2 ? R.drawable.star_differences_3_2 : R.drawable.star_differences_3_3;
                break;
            }
        }

        loadStarImage(resId, context, starView);

    }
    /**
     * Holds only the most recent animator, so cleanUp can cancel only the last one started.
     */
    ValueAnimator animator;
    /**
     * Centers the star on the tap point and aims it at the counter's center. A newly inflated star
     * has width and height 0 until it is laid out, so its centering offset is 0 the first time.
     * Example: tap x 400 with a 60 px star gives 370; a counter at x 900 that is 100 px wide gives
     * 900 + 50 - 30 = 920.
     */
    public void animateStar(final int startX, final int startY, GameScreen screen, ConstraintLayout constraintLayout, AppCompatImageView starView) {

        WeakReference weakScreen = new WeakReference<>(screen);


        // get field position
        int[] targetLocation = new int[2];
        // Reads the counter's position in screen coordinates at the moment the animation starts.
        starView.getLocationOnScreen(targetLocation);

        View star = obtainStarView(screen.getContext(), constraintLayout);
        WeakReference weakStar = new WeakReference<>(star);

        star.setVisibility(View.VISIBLE);

        int x_cord = (int) (startX - (star.getWidth() / 2f));
        int y_cord = (int) (startY - (star.getHeight() / 2f));


        int x_cord_final = (int) (targetLocation[0] + (starView.getWidth() /  2f) - (star.getWidth() / 2f));
        int y_cord_final = (int) (targetLocation[1] + (starView.getHeight() / 2f) - (star.getHeight() / 2f));

        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // moves the star towards the target while fading and shrinking it
        animator.addUpdateListener(animation -> {
            updateStarPosition(weakStar, x_cord, x_cord_final, y_cord, y_cord_final, animation);
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            // Checks again that the screen is still alive and open before changing views, because
            // it may have closed during the 500 ms animation.
            @Override
            public void onAnimationEnd(Animator animator) {
                GameScreen screen = (GameScreen) weakScreen.get();
                if (screen == null) return;
                if (screen.isClosing() || screen.isReleased()) return;
                AppCompatImageView starView = (AppCompatImageView) weakStar.get();
                if (starView == null) return;
                // Hiding the star returns it to the pool for obtainStarView.
                starView.setVisibility(View.GONE);

                AppCompatImageView fieldStarView = screen.getDifferencesCounter();
                // The counter is redrawn from the screen's current level state, so the new found
                // count appears only after the star arrives.
                showStar(screen, screen.getLevel(), fieldStarView);

                // No sound plays while the game is paused, but the counter is still updated.
                if (screen.getCallback() != GameFragment.GameState.PAUSED) {
                    AudioController.getInstance().playDifferenceSound(screen.getApplicationContext());
                }
            }

            // A cancelled star is only hidden; the counter and the sound are left alone.
            @Override
            public void onAnimationCancel(Animator animator) {
                AppCompatImageView starView = (AppCompatImageView) weakStar.get();
                if (starView == null) return;
                starView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });


        // The star starts slowly and speeds up toward the counter.
        animator.setInterpolator(new AccelerateInterpolator());

        animator.setDuration(500);
        animator.start();


    }

    /**
     * Clears any Glide request on the counter, cancels a running animator, and drops the pool. The
     * star views stay in the layout; only the list that references them is emptied. A
     * NullPointerException here, for example when the screen is null, is logged instead of thrown.
     */
    public void cleanUp(GameScreen screen) {

        try {
            if (screen.getDifferencesCounter() != null) {
                com.bumptech.glide.Glide.with(screen.getApplicationContext()).clear(screen.getDifferencesCounter());
            }
            if (animator != null) {
                if (animator.isRunning()) {
                    animator.cancel();
                }
                animator = null;
            }
            starViews.clear();
            starViews = null;
        } catch (NullPointerException e) {
            ErrorLogger.log(e);
            Log.e("cleanUp: ", "error dif count");
        }

    }
}
