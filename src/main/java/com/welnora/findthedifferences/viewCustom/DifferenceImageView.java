/*
 * Wraps AppCompatImageView: setImage shows a bitmap, and release clears the drawable so the view
 * stops holding it.
 */
package com.welnora.findthedifferences.viewCustom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * One of the two pictures of a round: shows the bitmap GameBoard built for it and drops it on release.
 */
public class DifferenceImageView extends AppCompatImageView {

    public DifferenceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Activity activity, Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void release(Activity activity) {
        // Only the view's reference is dropped; the bitmap itself is not recycled here.
        setImageDrawable(null);
    }
}
