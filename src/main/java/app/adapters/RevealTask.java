package app.adapters;

import android.graphics.Bitmap;
import android.view.View;

import com.welnora.findthedifferences.GameBoard;
import com.welnora.findthedifferences.viewCustom.DifferenceImageView;

/**
 * Holds every argument so the call can be queued and run later. run() passes them unchanged to
 * GameBoard.setLoadedImages.
 */
public final class RevealTask implements Runnable {
    public final GameBoard owner;
    public final boolean animated;
    public final View view;
    public final int posX;
    public final int posY;
    public final DifferenceImageView leftImage;
    public final Bitmap leftBitmap;
    public final DifferenceImageView rightImage;
    public final Bitmap rightBitmap;

    public RevealTask(GameBoard owner, boolean valuesCalculated, View view, int fixWidth, int fixHeight, DifferenceImageView leftImage, Bitmap leftBitmap, DifferenceImageView rightImage, Bitmap rightBitmap) {
        this.owner = owner;
        this.animated = valuesCalculated;
        this.view = view;
        this.posX = fixWidth;
        this.posY = fixHeight;
        this.leftImage = leftImage;
        this.leftBitmap = leftBitmap;
        this.rightImage = rightImage;
        this.rightBitmap = rightBitmap;
    }

    @Override
    public final void run() {
        owner.setLoadedImages(animated, view, posX, posY, leftImage, leftBitmap, rightImage, rightBitmap);
    }
}
