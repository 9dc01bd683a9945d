/*
 * Shows the player's remaining lives as an image and refills one life after a countdown while
 * lives are below full. updateTimer is fed elapsed milliseconds and counts timeLeft down from 7000
 * only while the full image is not showing. When the countdown reaches zero, regainLife restores a
 * life on the screen's RoundState, resets the countdown and calls refreshLives, which picks the
 * image for 3, 2, 1 or any other count. The GameScreen is held weakly, and cleanUp drops it
 * together with the image view.
 */
package app.adapters;

import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import logging.ErrorLogger;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.welnora.findthedifferences.R;
import com.welnora.findthedifferences.RoundState;
import game.screen.GameScreen;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.lang.ref.WeakReference;

public class LivesIndicator {
    /**
     * Weak, so the indicator does not keep the screen reachable; regainLife and refreshLives
     * return early once the screen has been collected.
     */
    private WeakReference<GameScreen> activityRef;
    private float timeLeft;
    /**
     * Tracks whether the full-lives image is shown. It gates the countdown and lets refreshLives
     * skip reloading the same image.
     */
    private boolean showingFull;
    private AppCompatImageView livesImage;

    public LivesIndicator(GameScreen activity, AppCompatImageView livesImage) {
        this.livesImage = livesImage;
        this.activityRef = new WeakReference(activity);
        showingFull = true;
        timeLeft = 7000;
    }

    /**
     * Loads the drawable through Glide with the application context, fits it to the center of the
     * view and turns off the disk cache.
     */
    private void setLivesImage(int image) {
        if (livesImage != null) {
            RequestBuilder<Drawable> img
                    = Glide.with(livesImage.getContext().getApplicationContext())
                            .load(image)
                        .fitCenter();
            img.diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(livesImage);
        }
    }

    public void regainLife() {
        if (activityRef == null) {
            return;
        }

        GameScreen activity = activityRef.get();
        if (activity == null) {
            return;
        }

        RoundState state = activity.getLevel();
        if (state == null) {
            return;
        }

        state.restoreLife();
        timeLeft = 7000;
        refreshLives();
    }

    /**
     * Example: timeLeft 50 and a delta of 80 give -30, which calls regainLife, and a successful
     * regain resets timeLeft to 7000.
     */
    public void updateTimer(float deltaMillis) {
        if (showingFull) {
            // we don't need the timer if lives are full
        } else {
            if (timeLeft > 0) {
                timeLeft -= (deltaMillis);
            }

            // Once at or below zero, regainLife fires on this call. It keeps firing on later calls
            // until something raises timeLeft again.
            if (timeLeft <= 0) {
                regainLife();
            }
        }
    }

    /**
     * Clears any Glide load into the image, removes its click listener and drops both references.
     * A NullPointerException on the way is logged instead of thrown.
     */
    public void cleanUp(GameScreen activity) {
        try {
            Glide.with(activity.getApplicationContext()).clear(livesImage);
            if (livesImage != null) {
                livesImage.setOnClickListener(null);
                livesImage = null;
            }
            activityRef.clear();
            activityRef = null;
            livesImage = null;
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            Log.e("cleanUp: ", "error lives");
        }
    }

    public float getTimeLeft() {
        return timeLeft;
    }

    public void refreshLives() {
        GameScreen activity = activityRef.get();
        if (activity == null) {
            return;
        }

        if (activity.isReleased() || activity.isClosing()) {
            return;
        }

        RoundState state = activity.getLevel();
        if (state == null) {
            return;
        }

        int lives = state.getLives();
        // Three lives counts as full, and its image is loaded only when coming from a lower count.
        // Any count outside 1 to 3, including 0 or a negative value, shows the empty image.
        switch (lives) {
            case 3:
                if (showingFull) {
                    return;
                }

                showingFull = true;
                setLivesImage(R.drawable.lives_3);
                break;
            case 2:
                showingFull = false;
                setLivesImage(R.drawable.lives_2);
                break;
            case 1:
                showingFull = false;
                setLivesImage(R.drawable.lives_1);
                break;
            default:
                showingFull = false;
                setLivesImage(R.drawable.lives_0);
        }
    }

    public void resetTimer() {
        timeLeft = 7000;
    }

    public void setTimeLeft(float timeLeft) {
        this.timeLeft = timeLeft;
    }

}
