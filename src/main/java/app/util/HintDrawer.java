package app.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welnora.findthedifferences.R;

public class HintDrawer {

    /**
     * Inflates a hint star into layout, shown at half scale, with translation that centers it on
     * (x, y).
     */
    public static void drawHintStar(int x, int y, Context context, ConstraintLayout layout) {
        // attachToRoot is false, so the view is returned unattached and added explicitly on the
        // next line.
        ImageView hint_small = (ImageView) LayoutInflater.from(context).inflate(R.layout.game_hint_star, layout, false);
        layout.addView(hint_small);
        hint_small.setVisibility(View.VISIBLE);
        // Not laid out yet, so the size comes from the layout's 18dp, not getWidth/getHeight.
        int imageView_half_width = hint_small.getLayoutParams().width / 2;
        int imageView_half_height = hint_small.getLayoutParams().height / 2;
        hint_small.setScaleX(0.5f);
        hint_small.setScaleY(0.5f);
        hint_small.setTranslationX(x - imageView_half_width);
        hint_small.setTranslationY(y - imageView_half_height);
        Log.e("SARAZA", "drawSmallX: SMALL X DRAWER!");
    }

    /**
     * Centers a 40dp square miss sticker on (x, y). If dpToPx gives 80 for 40dp, both offsets are
     * 40px.
     */
    public static void drawMissSticker(Context context, ConstraintLayout layout, int x, int y) {
        ImageView sticker_miss = (ImageView) LayoutInflater.from(context).inflate(R.layout.game_sticker_miss, layout, false);
        layout.addView(sticker_miss);
        // Half of the 40dp sticker, used to center it on both axes.
        int correctionX = AppUtils.dpToPx(context, 40) / 2;
        sticker_miss.setTranslationX(x - correctionX);
        // The X offset is reused for Y, which holds only while the sticker stays square.
        sticker_miss.setTranslationY(y - correctionX);
        sticker_miss.setVisibility(View.VISIBLE);
        Log.e("SARAZA", "drawSmallX: SMALL X DRAWER! correctionX: " + correctionX + " correctionY: " + correctionX + " viewX: " + x + " viewY: " + y);
    }
}
