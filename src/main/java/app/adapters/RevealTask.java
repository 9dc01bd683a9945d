/*
 * Because the fields are public and final, the captured call cannot change after construction, and
 * other code can read the values it will pass.
 */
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
    /**
     * run calls this owner directly, so it must be non-null by the time the task executes.
     */
    public final GameBoard owner;
    public final boolean valuesCalculated;
    public final View view;
    public final int fixWidth;
    public final int fixHeight;
    public final DifferenceImageView leftImage;
    public final Bitmap leftBitmap;
    public final DifferenceImageView rightImage;
    public final Bitmap rightBitmap;

    public RevealTask(GameBoard owner, boolean valuesCalculated, View view, int fixWidth, int fixHeight, DifferenceImageView leftImage, Bitmap leftBitmap, DifferenceImageView rightImage, Bitmap rightBitmap) {
        this.owner = owner;
        this.valuesCalculated = valuesCalculated;
        this.view = view;
        this.fixWidth = fixWidth;
        this.fixHeight = fixHeight;
        this.leftImage = leftImage;
        this.leftBitmap = leftBitmap;
        this.rightImage = rightImage;
        this.rightBitmap = rightBitmap;
    }

    @Override
    public final void run() {
        // Executes on whatever thread runs the task, and each invocation repeats the call on the
        // owner with the same captured arguments.
        owner.setLoadedImages(valuesCalculated, view, fixWidth, fixHeight, leftImage, leftBitmap, rightImage, rightBitmap);
    }
}
