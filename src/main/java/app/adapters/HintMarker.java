/*
 * Wraps one hint ImageView and its container and records where the hint was last shown, with a
 * random offset. showAt makes the image visible, sets the visible flag and stores the position
 * with a fresh offset. hide only makes the image invisible and leaves the flag alone, while
 * setGone clears the flag and takes the image out of layout. release drops the view references,
 * after which hide, setGone and showAt no longer touch any view.
 */
package app.adapters;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import logging.ErrorLogger;

public class HintMarker {
    private ImageView imageView;
    private View container;
    private boolean visible;
    private float offsetX;
    private float offsetY;
    int index;
    int positionX;
    int positionY;

    public HintMarker(int index, ImageView imageView, View container) {
        this.index = index;
        visible = false;
        this.imageView = imageView;
        this.container = container;
    }

    /**
     * Each offset is uniform in [-1, 1): Math.random() gives [0, 1), which is doubled and shifted
     * down by one, so 0.75 becomes 0.5.
     */
    private void randomizeOffset() {
        float x = ((float) Math.random()) * 2f - 1f;
        float y = ((float) Math.random()) * 2f - 1f;
        this.offsetX = x;
        this.offsetY = y;
    }

    public void release() {
        this.container = null;
        this.imageView.setImageBitmap(null);
        this.imageView = null;
    }

    public View getContainer() {
        return container;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    /**
     * Does not change the visible flag, so isVisible keeps reporting true after a hide that
     * follows showAt.
     */
    public void hide() {
        if (imageView == null) {
            return;
        }

        if (imageView.getVisibility() == View.INVISIBLE) {
            return;
        }

        try {
            imageView.setVisibility(View.INVISIBLE);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            Log.e("hide: ", "null hiding h image");
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The flag is cleared before the null check, so a released marker still reports not visible.
     */
    public void setGone() {
        visible = false;

        if (imageView == null) {
            return;
        }

        try {
            this.imageView.setVisibility(View.GONE);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * A released marker is ignored entirely, and neither the flag nor the position changes.
     */
    public void showAt(int cx, int cy) {
        if (imageView != null) {
            visible = true;
            imageView.setVisibility(View.VISIBLE);
            randomizeOffset();
            positionX = cx;
            positionY = cy;
        }
    }
}
