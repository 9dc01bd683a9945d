/*
 * Wins one level through AppHost, returns to the level list and opens the statistics screen. It
 * then reads that screen's RecyclerView rows into a title-to-value map and checks the counts for
 * that single win. Stored settings are cleared before and after, so every count starts from a
 * fresh install.
 */
package com.welnora.findthedifferences;

import static com.welnora.findthedifferences.AppHost.settle;
import static com.welnora.findthedifferences.AppHost.shown;
import static com.welnora.findthedifferences.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import app.screens.LevelsFragment;
import app.screens.StatsFragment;

@RunWith(RobolectricTestRunner.class)
public class StatsScreenTest {

    @Before
    @After
    public void asNewlyInstalled() {
        AppHost.forgetSettings();
    }

    /**
     * Keys are the row titles in display order. A row with no value view maps to null, so such
     * rows still appear without breaking the lookups.
     */
    private static Map<String, String> rows(RecyclerView list) {
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView value = row.findViewById(R.id.stats_row_value);
            rows.put(((TextView) row.findViewById(R.id.stats_row_title)).getText().toString(),
                    value == null ? null : value.getText().toString());
        }
        return rows;
    }

    @Test
    public void theStatisticsShowAPlayedLevel() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        BaseActivity activity = AppHost.startAtLevels();
        RoundState round = AppHost.winLevel(activity, 0);
        activity.findViewById(R.id.game_finish_button_back).performClick();
        waitFor(activity, LevelsFragment.class);
        shown(activity).requireView().findViewById(R.id.levels_button_stats).performClick();
        View screen = waitFor(activity, StatsFragment.class).requireView();
        RecyclerView list = screen.findViewById(R.id.stats_recycler_view);
        // Settles up to 40 times until at least two rows exist, then lays the list out tall enough
        // to bind every item.
        for (int i = 0; i < 40 && list.getChildCount() < 2; i++) settle();
        // At 2000 pixels high, all 15 items fit and become child views that rows() can read.
        list.layout(0, 0, 320, 2000);

        Map<String, String> rows = rows(list);
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals("1", rows.get(context.getString(R.string.stats_title_lv_played)));
        assertEquals("1", rows.get(context.getString(R.string.stats_title_games_won)));
        assertEquals("0", rows.get(context.getString(R.string.stats_title_games_lost)));
        // Every region of the won round counts as a found difference, so the figure must equal the
        // round's region count.
        assertEquals(String.valueOf(round.getRegionCount()), rows.get(context.getString(R.string.stats_title_games_differences_found)));
        assertEquals("1", rows.get(context.getString(R.string.stats_title_games_miss)));
        assertTrue(rows.containsKey(context.getString(R.string.stats_title_average)));
        // Once data is shown, the loading view must be INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.levels_loading).getVisibility());

        screen.findViewById(R.id.stats_button_back).performClick();
        waitFor(activity, LevelsFragment.class);
    }
}
