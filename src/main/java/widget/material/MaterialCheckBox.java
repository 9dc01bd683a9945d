/*
 * Checkbox that builds under a theme-overlay-wrapped context and reads an optional button tint and
 * a theme-colors flag from styled attributes. When the flag is on and no tint is already set,
 * onAttachedToWindow installs a tint list built lazily from three theme colors and cached in a
 * field. The public setter can also turn that tint on or clear it at any time.
 */
package widget.material;

import styling.AttributeResolver;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import color.ColorUtils;
import material.MaterialAttr;
import material.MaterialStyle;
import material.MaterialStyleable;
import theme.ThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox
{
    private static final int DEF_STYLE_RES = MaterialStyle.checkBoxDefault;
    /**
     * Rows line up with the color array in getMaterialThemeColorsTintList; ColorStateList uses the
     * first row matching the view's state, so each enabled/checked combination gets exactly one
     * color.
     */
    private static final int[][] STATE_COLORS;

    static
    {
        // state_enabled / state_checked combinations; a negative value means the state is absent
        STATE_COLORS = (new int[][]
                {   {android.R.attr.state_enabled, android.R.attr.state_checked},
                        {android.R.attr.state_enabled, -android.R.attr.state_checked},
                        {-android.R.attr.state_enabled, android.R.attr.state_checked},
                        {-android.R.attr.state_enabled, -android.R.attr.state_checked} });
    }

    /**
     * Built once on first use and never reset, so later theme color changes are not picked up.
     */
    private ColorStateList materialThemeColorsTintList;
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs)
    {
        this(context, attrs, MaterialAttr.checkboxStyle);
    }

    public MaterialCheckBox(
            Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(ThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
        // Re-reads the context so attributes resolve against the wrapped context passed to super,
        // not the caller's original one.
        context = getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(
                context,
                attrs,
                MaterialStyleable.checkBox,
                defStyleAttr,
                DEF_STYLE_RES);
        // The tint is only set when the attribute is present; otherwise the tint stays null, which
        // lets onAttachedToWindow apply theme colors.
        if (attributes.hasValue(MaterialStyleable.checkBoxButtonTint))
            CompoundButtonCompat.setButtonTintList(this,
                    AttributeResolver.resolveColorStateList(context, attributes, MaterialStyleable.checkBoxButtonTint));

        useMaterialThemeColors = attributes.getBoolean(MaterialStyleable.checkBoxUseMaterialThemeColors, false);
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList()
    {
        if (materialThemeColorsTintList == null)
        {
            // Enabled and checked uses activeColor layered on baseColor at 1.0; enabled and
            // unchecked uses contentColor at 0.54; both disabled states use contentColor at 0.38.
            int color1 = ColorUtils.getThemeColor(this, MaterialAttr.activeColor);
            int color2 = ColorUtils.getThemeColor(this, MaterialAttr.contentColor);
            int primaryColor = ColorUtils.getThemeColor(this, MaterialAttr.baseColor);
            materialThemeColorsTintList = new ColorStateList(
                    STATE_COLORS,
                    new int[] {
                            ColorUtils.layer(primaryColor, color1, 1.0F),
                            ColorUtils.layer(primaryColor, color2, 0.54F),
                            ColorUtils.layer(primaryColor, color2, 0.38F),
                            ColorUtils.layer(primaryColor, color2, 0.38F)});
        }
        return materialThemeColorsTintList;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Skipped when getButtonTintList returns non-null, so a tint already in place is kept.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null)
            setUseMaterialThemeColors(true);

    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors)
    {
        this.useMaterialThemeColors = useMaterialThemeColors;
        // Passing false leaves this null, which clears any tint, including one set from
        // checkBoxButtonTint.
        ColorStateList colorStateList = null;
        if (useMaterialThemeColors)
            colorStateList = getMaterialThemeColorsTintList();

        CompoundButtonCompat.setButtonTintList(this, colorStateList);
    }
}
