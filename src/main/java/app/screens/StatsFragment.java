/*
 * Shows the player's statistics as a list that is filled in the background. onCreateView finds the
 * views, attaches an adapter over an empty list and calls startLoading. startLoading shows the
 * loading overlay and hands loadItems to a one-off executor thread. There, buildItems turns the
 * stored counts and averages into header and row items, and showItems is then posted to the UI
 * thread to swap them in and hide the overlay. If building throws IllegalStateException, an error
 * is shown and the screen goes back instead, and the released flag set in onDestroy makes both
 * loadItems and showItems stop early.
 */
package app.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnora.findthedifferences.ErrorsController;
import com.welnora.findthedifferences.GameSettings;
import com.welnora.findthedifferences.R;
import com.welnora.findthedifferences.data.DataStore;

import app.adapters.StatsAdapter;
import logging.ErrorLogger;
import app.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatsFragment extends BaseFragment {

    /**
     * Replaced on each setupRecycler call, and released in onDestroy when present.
     */
    private StatsAdapter adapter;
    RecyclerView recyclerView;
    FrameLayout loadingView;
    ProgressBar progressBar;
    /**
     * The list last handed to the adapter: empty after onCreateView, then the built statistics
     * once showItems runs.
     */
    ArrayList<StatsAdapter.Item> items;
    ExecutorService executor;

    /**
     * Written on the UI thread by onDestroy and read by loadItems on the executor thread, so it
     * only narrows, not closes, the gap between teardown and a late load.
     */
    boolean released = false;
    /**
     * Set to true only after showItems has applied a list and hidden the overlay.
     */
    boolean loaded = false;

    /**
     * Applies a finished load on the UI thread. It does nothing once onDestroy has marked the fragment
     * released, so a load that completes after teardown leaves the views alone.
     */
    private void showItems(final ArrayList items) {
        if (this.released)
            return;

        // If no adapter exists yet, one is built on the current list first, so setItems below
        // always has a target.
        if (adapter == null) {
            setupRecycler(this.items);
        }
        adapter.setItems(items);
        this.items = items;

        setLoadingVisible(false);
        loaded = true;
    }

    /**
     * Runs on the executor thread from startLoading, so it must not touch views itself; every view
     * change is posted through runOnUiThread.
     */
    private void loadItems(WeakReference<Context> contextReference) {
        if (this.released)
            return;

        // requireContext inside buildItems throws IllegalStateException when the fragment is no
        // longer attached, which the catch below turns into the error path.
        ArrayList<StatsAdapter.Item> items = null;
        try {
            items = buildItems();
        } catch (IllegalStateException illegalStateException) {
            // The toast and the way back run on the UI thread, and no list is shown after them.
            requireActivity().runOnUiThread(() -> {
                // The weak reference can already be cleared here, in which case get returns null.
                ErrorsController.showGenericError(contextReference.get());
                requireActivity().onBackPressed();
            });
            return;
        }

        // A copy is needed because the lambda may only capture an effectively final variable, and
        // items is reassigned inside the try.
        final ArrayList<StatsAdapter.Item> finalItems = items;
        requireActivity().runOnUiThread(() -> {
            showItems(finalItems);
        });
    }

    private void onBackClicked(View v) {
        requireActivity().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_stats, container, false);

        // These lookups must come before setupRecycler and startLoading, which use recyclerView
        // and the two loading views.
        recyclerView = view.findViewById(R.id.stats_recycler_view);
        loadingView = view.findViewById(R.id.levels_loading);
        progressBar = view.findViewById(R.id.levels_progressBar);

        // An empty list gives the first adapter something to show until the background load
        // finishes.
        this.items = new ArrayList<StatsAdapter.Item>();

        setupRecycler(items);
        startLoading();
        setupBackButton(view);

        ErrorLogger.logStatsScreen(FirebaseAnalytics.getInstance(requireContext()));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the adapter is released, so a load finishing afterwards is dropped by
        // showItems instead of using a released adapter.
        this.released = true;
        if (adapter != null) adapter.release();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds 15 items: a totals header, nine count rows, an averages header and four average rows.
     * Items made with only a title and HEADER are section headings; the others carry a value
     * string and an icon.
     */
    ArrayList<StatsAdapter.Item> buildItems() {
        // The settings and statistics are read through the application context, not the fragment's
        // own context.
        final GameSettings settings = GameSettings.getInstance(requireContext().getApplicationContext());
        final DataStore statisticsData = settings.getStatistics(requireContext().getApplicationContext());

        ArrayList<StatsAdapter.Item> items = new ArrayList<>();
        items.add(new StatsAdapter.Item(R.string.stats_title_total, StatsAdapter.ItemType.HEADER));

        StatsAdapter.ItemType type = StatsAdapter.ItemType.ITEM;

        // Counts are shown as plain integers, for example 42 becomes "42".
        items.add(new StatsAdapter.Item(R.string.stats_title_lv_played, Integer.toString(statisticsData.getLevelsPlayed()), R.drawable.icon_stats_played, type));
        items.add(new StatsAdapter.Item(R.string.stats_title_games_gold, Integer.toString(statisticsData.getGoldMedals()), R.drawable.icon_stats_medal_gold, type));
        items.add(new StatsAdapter.Item(R.string.stats_title_games_silver, Integer.toString(statisticsData.getSilverMedals()), R.drawable.icon_stats_medal_silver, type));
        items.add(new StatsAdapter.Item(R.string.stats_title_games_bronze, Integer.toString(statisticsData.getBronzeMedals()), R.drawable.icon_stats_medal_bronze, type));
        items.add(new StatsAdapter.Item(R.string.stats_title_games_lost, Integer.toString(statisticsData.getGamesLost()), R.drawable.icon_stats_loose, type));
        items.add(new StatsAdapter.Item(R.string.stats_title_games_won, Integer.toString(statisticsData.getGamesWon()), R.drawable.icon_stats_won, type));
        items.add(new StatsAdapter.Item(R.string.stats_title_games_differences_found, Integer.toString(statisticsData.getDifferencesFound()), R.drawable.icon_stats_diff_found, type));
        items.add(new StatsAdapter.Item(R.string.stats_title_games_miss, Integer.toString(statisticsData.getMisses()), R.drawable.icon_stats_miss, type));
        items.add(new StatsAdapter.Item(R.string.stats_title_games_hints, Integer.toString(statisticsData.getHintsUsed()), R.drawable.icon_stats_hint, type));

        items.add(new StatsAdapter.Item(R.string.stats_title_average, StatsAdapter.ItemType.HEADER));
        // Times go through AppUtils.formatTime and the hint and lives averages through
        // AppUtils.formatAverage, so their text depends on those helpers.
        items.add(new StatsAdapter.Item(R.string.stats_title_games_level_time, AppUtils.formatTime(statisticsData.getAverageLevelTime()), R.drawable.icon_stats_time, type));
        items.add(new StatsAdapter.Item(R.string.stats_title_games_difference_time, AppUtils.formatTime(statisticsData.getAverageDifferenceTime()), R.drawable.icon_stats_time, type));
        items.add(new StatsAdapter.Item(R.string.stats_title_games_hints_used, AppUtils.formatAverage(statisticsData.getAverageHintsUsed()), R.drawable.icon_stats_hint, type));
        items.add(new StatsAdapter.Item(R.string.stats_title_games_lives_used, AppUtils.formatAverage(statisticsData.getAverageLivesUsed()), R.drawable.icon_stats_miss, type));

        return items;
    }

    void startLoading() {
        this.setLoadingVisible(true);

        // Only a weak reference to the application context reaches the background task, which uses
        // it just for the error message.
        final WeakReference<Context> weakReference = new WeakReference(requireContext().getApplicationContext());
        // Each call creates a new single-thread executor. Its task runs buildItems off the UI
        // thread, and its thread ends after that task.
        executor = Executors.newSingleThreadExecutor();
        Runnable runnable = () -> {
            loadItems(weakReference);
        };
        executor.execute(runnable);
        // shutdown lets the task already submitted run to the end but accepts no new ones.
        executor.shutdown();
    }

    public void setupBackButton(View view) {
        final AppCompatButton btnBack = view.findViewById(R.id.stats_button_back);
        btnBack.setOnClickListener(this::onBackClicked);
    }

    /**
     * Each call makes a new adapter and layout manager and replaces the ones already on the
     * RecyclerView.
     */
    void setupRecycler(ArrayList<StatsAdapter.Item> items) {
        this.adapter = new StatsAdapter(this, items);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * The views may still be null before onCreateView has found them, hence the checks. Showing resets
     * progress to 0. Hiding sets progress to 100 and uses INVISIBLE, which keeps the layout space,
     * unlike GONE.
     */
    public void setLoadingVisible(boolean visible) {
        if (visible) {
            if (progressBar != null) {
                // Visibility is only set when it differs from the target state.
                if (progressBar.getVisibility() != View.VISIBLE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
            if (loadingView != null) {
                if (loadingView.getVisibility() != View.VISIBLE)
                    loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (progressBar != null) {
                if (progressBar.getVisibility() != View.INVISIBLE)
                    progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(100);
            }
            if (loadingView != null) {
                if (loadingView.getVisibility() != View.INVISIBLE)
                    loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
