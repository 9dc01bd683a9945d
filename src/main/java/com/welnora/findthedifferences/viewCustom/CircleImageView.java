/*
 * Subclasses the library view unchanged, with only the constructor that layout inflation calls.
 */
package com.welnora.findthedifferences.viewCustom;

import android.content.Context;
import android.util.AttributeSet;

// The level thumbnail, drawn as a circle by the circleimageview library.
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
