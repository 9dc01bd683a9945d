/*
 * Sets the two images of a level-list row from plain numbers: a star strip chosen by stars got and
 * a medal chosen by medal rank. Each call sets visibility as well as the image, because a recycled
 * row still carries the previous level's state.
 */
package app.adapters;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.welnora.findthedifferences.R;

/** Stars (got of total; none while total is 0) and medal (1 bronze .. 3 gold) of a level row, also on recycled rows. */
class PreviewStats {

    /**
     * Indexed directly by stars got, 0 to 3.
     */
    private static final int[] STARS = {
            R.drawable.level_stars_0, R.drawable.level_stars_1, R.drawable.level_stars_2, R.drawable.level_stars_3};

    private static final int[] MEDALS = {
            R.drawable.level_medal_bronze, R.drawable.level_medal_silver, R.drawable.level_medal_gold};

    static void setStars(AppCompatImageView view, int total, int got) {
        // INVISIBLE rather than GONE, so the row keeps its space when no stars are shown.
        if (total <= 0) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // got is clamped into 0..3, so 5 shows the three-star image and -1 the empty one.
        view.setImageResource(STARS[Math.max(0, Math.min(got, STARS.length - 1))]);
    }

    static void setMedal(AppCompatImageView view, int medal, int total) {
        if (medal <= 0 || total <= 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // Medal 1 picks bronze at index 0, and anything above 3 is capped to gold, e.g. 4 gives
        // index 2.
        view.setImageResource(MEDALS[Math.min(medal, MEDALS.length) - 1]);
    }
}
