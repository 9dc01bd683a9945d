/*
 * Covers both ways into the tutorial. From the settings help button it shows a back button and
 * returns to settings when finished. Before a first level it shows a close button and hands over
 * to that level. The page position is checked both through the ViewPager and through the row of
 * dot images, each identified by the drawable resource Robolectric recorded for it.
 */
package com.welnora.findthedifferences;

import static com.welnora.findthedifferences.AppHost.settle;
import static com.welnora.findthedifferences.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.adapters.LevelsAdapter;
import app.screens.GameFragment;
import app.screens.SettingsFragment;
import app.screens.TutorialFragment;

@RunWith(RobolectricTestRunner.class)
public class TutorialScreenTest {

    @Before
    @After
    public void asNewlyInstalled() {
        AppHost.forgetSettings();
    }

    /**
     * Returns the index of the dot showing the selected drawable, or -1 if none does; a second
     * selected dot fails the test, so at most one may be selected.
     */
    private static int selectedDot(View screen) {
        ViewGroup dots = screen.findViewById(R.id.viewPagerCountDots);
        int selected = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            if (res == R.drawable.tutorial_selected_item_dot) {
                assertEquals("one dot is selected", -1, selected);
                selected = i;
            }
        }
        return selected;
    }

    @Test
    public void fromSettingsItPagesThroughAndFinishesBackInTheSettings() throws InterruptedException {
        BaseActivity activity = AppHost.startAtLevels();
        activity.showSettings();
        waitFor(activity, SettingsFragment.class).requireView().findViewById(R.id.settings_button_help).performClick();
        View screen = waitFor(activity, TutorialFragment.class).requireView();
        ViewPager pager = screen.findViewById(R.id.pager_introduction);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tutorial_button_back).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tutorial_button_close).getVisibility());
        // Nine dots for pages 0 to 8.
        assertEquals(9, ((ViewGroup) screen.findViewById(R.id.viewPagerCountDots)).getChildCount());

        // Steps from page 0 to 7, using the bottom next button on even pages and the in-page next
        // button on odd ones, so both are shown to advance the pager. The finish button stays
        // hidden on each of these pages.
        for (int page = 0; page < 8; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, selectedDot(screen));
            assertEquals(View.GONE, screen.findViewById(R.id.btn_finish).getVisibility());
            screen.findViewById(page % 2 == 0 ? R.id.btn_next : R.id.tutorial_page_next).performClick();
            settle();
        }
        // On the last page, finish replaces next.
        assertEquals(8, selectedDot(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_next).getVisibility());
        screen.findViewById(R.id.btn_finish).performClick();
        waitFor(activity, SettingsFragment.class);
    }

    @Test
    public void beforeAFirstLevelItShowsAndThenStartsThatLevel() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Marking the tutorial as unseen is what routes a level tap through the tutorial first.
        GameSettings.getInstance(context).setTutorialShown(false, context);
        BaseActivity activity = AppHost.startAtLevels();
        RecyclerView list = activity.findViewById(R.id.levels_recycle_view);
        LevelsAdapter levels = (LevelsAdapter) list.getAdapter();
        int slot = 0;
        // Waits up to 40 settles for an item at position 1. It then scans for the first slot whose
        // view type is 1, and that slot's preview container is the one tapped.
        for (int i = 0; i < 40 && levels.getLevelAt(1) == null; i++) settle();
        while (levels.getItemViewType(slot) != 1) slot++;
        // The level id is read before the tap, so the game can be checked to open that same level.
        int level = levels.getLevelAt(slot).getId();
        list.findViewHolderForAdapterPosition(slot).itemView.findViewById(R.id.level_normal_preview_container).performClick();

        View screen = waitFor(activity, TutorialFragment.class).requireView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tutorial_button_close).getVisibility());
        ((ViewPager) screen.findViewById(R.id.pager_introduction)).setCurrentItem(9);
        waitFor(activity, GameFragment.class);
        // Boxing the id makes assertEquals compare it with the activity's levelSelected by value.
        assertEquals(Integer.valueOf(level), activity.levelSelected);
    }
}
