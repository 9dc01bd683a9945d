/*
 * Measures the view as a square: the normal image-view measurement runs first, then the larger
 * measured side is cut down to the smaller one.
 */
package com.welnora.findthedifferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView
{
    public SquareImageView(final Context context)
    {
        super(context);
    }

    public SquareImageView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareImageView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {

        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // Both sides take the smaller measured value. For example, 300x200 becomes 200x200, so the
        // result never exceeds what the superclass measured.
        if (width > height) setMeasuredDimension(height, height);
        else setMeasuredDimension(width, width);
    }
}
