/*
 * Reads styled attribute values from a TypedArray or TintTypedArray. For color state lists and
 * drawables it prefers resources loaded through AppCompatResources, and it resolves
 * theme-attribute references for dimensions through the context's theme. When an attribute is
 * unset, holds no resource id, or loads nothing, each resolver falls back to the array's own
 * getter. Two helpers compare the configuration's fontScale with fixed thresholds.
 */
package styling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.resources.TextAppearance;

public class AttributeResolver {

    /**
     * Loads the referenced resource through AppCompatResources first. It falls back to the
     * TypedArray's own value when the attribute is absent, the id is 0, or loading gives null.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray typedArray, int index) {
        int resId;
        ColorStateList colorStateList;
        // Because of short-circuit order, getResourceId runs only when hasValue is true, and
        // AppCompatResources runs only for a nonzero id. A literal color such as #FF0000 has id 0
        // and so goes to getColorStateList.
        if (typedArray.hasValue(index) && (resId = typedArray.getResourceId(index, 0)) != 0 && (colorStateList = AppCompatResources.getColorStateList(context, resId)) != null) {
            return colorStateList;
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * Same order as above for a TintTypedArray, with the resource id read through getResourceId(index, 0).
     */
    public static ColorStateList resolveColorStateListCompat(Context context, TintTypedArray tintArray, int index) {
        int resId;
        ColorStateList colorStateList;
        if (tintArray.hasValue(index) && (resId = tintArray.getResourceId(index, 0)) != 0 && (colorStateList = AppCompatResources.getColorStateList(context, resId)) != null) {
            return colorStateList;
        }
        return tintArray.getColorStateList(index);
    }

    /**
     * A plain dimension is converted straight to pixels. A ?attr reference comes back as
     * TYPE_ATTRIBUTE with the attribute id in data and is resolved against the theme, and
     * defaultValue is used when neither path finds a value.
     */
    public static int resolveDimensionPixelSize(Context context, TypedArray typedArray, int index, int defaultValue) {
        TypedValue value = new TypedValue();
        // getValue returns false for an unset index, so that case also reaches the direct getter
        // with defaultValue.
        if (!typedArray.getValue(index, value) || value.type != TypedValue.TYPE_ATTRIBUTE) {
            return typedArray.getDimensionPixelSize(index, defaultValue);
        }
        // Theme attribute reference: resolve it through the current theme.
        TypedArray styledAttr = context.getTheme()
                .obtainStyledAttributes(new int[]{value.data});
        int dimen = styledAttr.getDimensionPixelSize(0, defaultValue);
        // The styled array must be recycled after reading, so the value is saved first.
        styledAttr.recycle();
        return dimen;
    }

    public static Drawable resolveDrawable(Context context, TypedArray typedArray, int index) {
        int resId;
        Drawable drawable;
        // Uses the same fallback order as the color resolvers: a literal color has id 0 and goes
        // to typedArray.getDrawable.
        if (typedArray.hasValue(index) && (resId = typedArray.getResourceId(index, 0)) != 0 && (drawable = AppCompatResources.getDrawable(context, resId)) != null) {
            return drawable;
        }
        return typedArray.getDrawable(index);
    }

    static int getIntIfPresent(TypedArray typedArray, int index, int fallback) {
        // hasValue guards the read, so an unset attribute with fallback 3 returns 3.
        return typedArray.hasValue(index) ? typedArray.getInt(index, fallback) : fallback;
    }

    /**
     * Returns null when the style attribute is unset or holds no resource id, so callers must
     * check the result.
     */
    public static TextAppearance resolveTextAppearance(Context context, TypedArray typedArray, int styleIndex) {
        int id;
        if (typedArray.hasValue(styleIndex)
                && (id = typedArray.getResourceId(styleIndex, 0)) != 0) {
            return new TextAppearance(context, id);
        }
        return null;
    }

    public static boolean isLargeFontScale(Context context) {
        // A fontScale of 1.3 returns true and 1.15 returns false.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        // Any scale that passes this 2.0 check also passes the 1.3 check in isLargeFontScale.
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
