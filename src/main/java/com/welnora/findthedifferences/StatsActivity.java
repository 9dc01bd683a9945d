/*
 * Statistics screen that shows stored game stats as a list. onCreate finds the views and attaches
 * an adapter over an empty list. loadStats then shows the loading indicators and builds the rows
 * from AppSettings' stats on a one-off background thread. The rows come back on the UI thread in
 * onStatsLoaded, which hands them to the adapter, hides the indicators and sets loaded. Both the
 * back button and system back just finish, and onDestroy releases the adapter.
 */
package com.welnora.findthedifferences;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnora.findthedifferences.analytics.ErrorLogger;
import com.welnora.findthedifferences.stats.StatsData;
import com.welnora.findthedifferences.util.ViewUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatsActivity extends BaseActivity {

    /**
     * Created in setupRecyclerView; onStatsLoaded recreates it only if it is null, and onDestroy
     * releases it.
     */
    private StatsAdapter statsAdapter;
    RecyclerView recyclerView;
    ArrayList<StatsAdapter.StatsItem> statsList;
    FrameLayout loadingLayout;
    ProgressBar loadingBar;
    ExecutorService executor;
    /**
     * Becomes true once onStatsLoaded has delivered rows; nothing here resets it.
     */
    boolean loaded = false;

    private void onStatsLoaded(ArrayList<StatsAdapter.StatsItem> stats) {

        // onCreate creates the adapter before loading, so this branch covers only a missing
        // adapter, which is then built over the current statsList before the new rows replace it.
        if (statsAdapter == null) {
            setupRecyclerView(statsList);
        }

        statsAdapter.setItems(stats);
        // statsList is switched to the loaded list only after the adapter has received it.
        statsList = stats;

        setLoading(false);

        loaded = true;
    }

    /**
     * Runs on the executor's thread: the rows are built there and then posted to the UI thread,
     * where the adapter and views are touched.
     */
    private void loadStatsInBackground() {
        ArrayList<StatsAdapter.StatsItem> stats = this.buildStatsItems();
        runOnUiThread(() -> this.onStatsLoaded(stats));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Builds 15 rows in fixed order. First a totals header and nine counts rendered with
     * Integer.toString. Then an averages header, two times formatted by ViewUtils.formatTime and
     * two counts formatted by ViewUtils.formatCount. Header rows carry only a title; item rows
     * carry a title, value text and icon.
     */
    ArrayList<StatsAdapter.StatsItem> buildStatsItems() {

        StatsData statsData = AppSettings.getInstance(this.getApplicationContext()).getStats(this.getApplicationContext());
        ArrayList<StatsAdapter.StatsItem> statsItemList = new ArrayList<>();

        statsItemList.add(new StatsAdapter.StatsItem(R.string.stats_title_total, StatsAdapter.StatsItemType.HEADER));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_lv_played,
                Integer.toString(statsData.getLevelsPlayed()),
                R.drawable.icon_stats_played,
                StatsAdapter.StatsItemType.ITEM));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_gold,
                Integer.toString(statsData.getGamesGold()),
                R.drawable.icon_stats_medal_gold,
                StatsAdapter.StatsItemType.ITEM));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_silver,
                Integer.toString(statsData.getGamesSilver()),
                R.drawable.icon_stats_medal_silver,
                StatsAdapter.StatsItemType.ITEM));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_bronze,
                Integer.toString(statsData.getGamesBronze()),
                R.drawable.icon_stats_medal_bronze,
                StatsAdapter.StatsItemType.ITEM));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_lost,
                Integer.toString(statsData.getGamesLost()),
                R.drawable.icon_stats_loose,
                StatsAdapter.StatsItemType.ITEM));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_won,
                Integer.toString(statsData.getGamesWon()),
                R.drawable.icon_stats_won,
                StatsAdapter.StatsItemType.ITEM));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_differences_found,
                Integer.toString(statsData.getDifferencesFound()),
                R.drawable.icon_stats_diff_found,
                StatsAdapter.StatsItemType.ITEM));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_miss,
                Integer.toString(statsData.getMisses()),
                R.drawable.icon_stats_miss,
                StatsAdapter.StatsItemType.ITEM));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_hints,
                Integer.toString(statsData.getHintsUsed()),
                R.drawable.icon_stats_hint,
                StatsAdapter.StatsItemType.ITEM));

        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_average,
                StatsAdapter.StatsItemType.HEADER));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_level_time,
                ViewUtils.formatTime(statsData.getLevelTime()),
                R.drawable.icon_stats_time,
                StatsAdapter.StatsItemType.ITEM));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_difference_time,
                ViewUtils.formatTime(statsData.getDifferenceTime()),
                R.drawable.icon_stats_time,
                StatsAdapter.StatsItemType.ITEM));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_hints_used,
                ViewUtils.formatCount(statsData.getHintsUsedTotal()),
                R.drawable.icon_stats_hint,
                StatsAdapter.StatsItemType.ITEM));
        statsItemList.add(new StatsAdapter.StatsItem(
                R.string.stats_title_games_lives_used,
                ViewUtils.formatCount(statsData.getLivesUsed()),
                R.drawable.icon_stats_miss,
                StatsAdapter.StatsItemType.ITEM));

        return statsItemList;
    }

    /**
     * Showing resets the bar's progress to 0 and hiding sets it to 100. Visibility is changed only
     * when it differs, and a null view is skipped. INVISIBLE keeps the views' space in the layout.
     */
    public void setLoading(boolean loading) {

        if (loading) {
            if (loadingBar != null) {

                if (loadingBar.getVisibility() != View.VISIBLE) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
                loadingBar.setProgress(0);
            }
            if (loadingLayout != null) {
                if (loadingLayout.getVisibility() != View.VISIBLE) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (loadingBar != null) {

                if (loadingBar.getVisibility() != View.INVISIBLE) {
                    loadingBar.setVisibility(View.INVISIBLE);
                }
                loadingBar.setProgress(100);
            }
            if (loadingLayout != null) {
                if (loadingLayout.getVisibility() != View.INVISIBLE) {
                    loadingLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Finishes directly without calling super, the same action as the on-screen back button.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        recyclerView = this.findViewById(R.id.stats_recycler_view);
        loadingLayout = this.findViewById(R.id.levels_loading);
        loadingBar = this.findViewById(R.id.levels_progressBar);
        setupBackButton();

        statsList = new ArrayList<>();
        setupRecyclerView(statsList);
        loadStats();

        FirebaseAnalytics mAnalytics =
                FirebaseAnalytics.getInstance(this.getApplicationContext());
        ErrorLogger.setupStatsAnalytics(mAnalytics);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy; the null check covers an adapter that was never
        // created.
        if(statsAdapter != null)
            statsAdapter.release();
        super.onDestroy();
    }

    void loadStats() {

        // The indicators are shown before the background work is queued, so they stay visible
        // until onStatsLoaded hides them.
        setLoading(true);

        // Each call creates a new single-thread executor for the load; shut down once the load is
        // queued, its thread ends when the load has run.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(this::loadStatsInBackground);
        executor.shutdown();
    }

    public void setupBackButton() {
        AppCompatButton appCompatButton = this.findViewById(R.id.stats_button_back);
        appCompatButton.setOnClickListener(view -> onBackClicked(view));
    }

    void setupRecyclerView(ArrayList<StatsAdapter.StatsItem> list){
        // Builds a new adapter on each call; the layout manager uses the application context.
        statsAdapter = new StatsAdapter(this, list);
        LinearLayoutManager statsLayoutManager =  new LinearLayoutManager(this.getApplicationContext());
        recyclerView.setLayoutManager(statsLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(statsAdapter);
    }
}
