/*
 * Shows a scrollable grid of level slots, loads the level list in the background, and routes taps
 * to playing, resetting or downloading levels. onViewCreated wires the views, builds an empty
 * LevelListAdapter, and calls onPackReady. onPackReady queues loadLevelsAsync on a single-thread
 * executor, which reads all levels from GameSettings, wraps them in a LevelListAdapter for the
 * current filter, and hands the set back through applyLevelSetOnUi to showLevelSet on the UI
 * thread. Filter tabs re-filter the loaded set in place through setFilter and applyFilterOnUi, and
 * slot taps go through launchLevel. The flag levelsReady and the overlay driven by setLoading mark
 * loads in flight, and weak references let background callbacks return once onDestroy has run.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnora.findthedifferences.AudioController;
import com.welnora.findthedifferences.BaseActivity;
import com.welnora.findthedifferences.ErrorsController;
import com.welnora.findthedifferences.RoundState;
import com.welnora.findthedifferences.GameSettings;
import com.welnora.findthedifferences.R;
import com.welnora.findthedifferences.AdGate;
import com.welnora.findthedifferences.data.LevelInfo;
import com.welnora.findthedifferences.data.LevelItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapters.LevelListBase;
import app.adapters.LevelListAdapter;
import app.adapters.LevelSpacingDecoration;
import app.adapters.LevelsAdapter;

import exceptions.LevelException;
import app.exceptions.LevelNotFoundException;
import logging.ErrorLogger;
import app.util.AppUtils;
import app.util.DebugMenu;

import download.levels.DownloadDialogs;
import download.levels.LevelPackDownloader;

/**
 * Acts both as the pack-download listener (onPackReady) and as the slot click listener for
 * LevelsAdapter, and both roles lead into the same load and launch paths.
 */
public class LevelsFragment extends BaseFragment implements LevelPackDownloader.DownloadListener , LevelsAdapter.OnSlotClickListener {
    /**
     * Static, so it is shared by every instance: launchLevel sets it, and the dialog callbacks
     * playCurrentLevelAgain, playCurrentLevelRetry and resetCurrentLevel act on whichever level
     * was launched last.
     */
    static int currentLevel;
    /**
     * Null until onViewCreated; background loaders and the toolbar handlers read the activity
     * through it so they can return once it has been collected.
     */
    private WeakReference<BaseActivity> activityRef;
    /**
     * Checked by the tab handlers to detect that the list view is gone before they scroll it.
     */
    private WeakReference<RecyclerView> recyclerRef;
    /**
     * Created on the first startPackDownload call and re-attached to the current activity on later
     * calls.
     */
    LevelPackDownloader packDownloader;
    /**
     * Built in setupRecyclerView; showLevelSet swaps its data instead of rebuilding the grid once
     * both it and the decoration exist.
     */
    private LevelsAdapter adapter;
    /**
     * Holds the same level set as the adapter so slot spacing follows the current layout;
     * showLevelSet updates both together.
     */
    private LevelSpacingDecoration decoration;
    // level set
    private LevelListBase levelList;
    // levels view variables
    RecyclerView recyclerView;
    /**
     * Single-threaded, so queued loads run one at a time in the order they were queued.
     * onItemClick shuts it down and nulls it, and onPackReady and playLevelAsync create a new one
     * when it is null.
     */
    ExecutorService executor;
    /**
     * Strong reference kept alongside activityRef; launchLevel and resetAndPlayLevel fall back to
     * it when requireActivity or requireContext throws, and playLevel uses it directly.
     */
    BaseActivity activity;
    /**
     * Set in onViewCreated, and cleared and nulled in onDestroy; posted callbacks test it for null
     * to drop results that arrive after destruction.
     */
    private WeakReference<LevelsFragment> fragmentRef;
    AppCompatTextView remainingText;
    private WeakReference<FloatingActionButton> rankButtonRef;
    FrameLayout loadingView;
    ProgressBar progressBar;
    GameSettings gameStore;
    View rootView;
    // buttons
    AppCompatTextView allSelector;
    AppCompatTextView wonSelector;
    AppCompatTextView unsolvedSelector;
    AppCompatSpinner difficultySpinner;
    /**
     * Kept so showMessage can cancel the previous toast before showing the next one.
     */
    Toast toast = null;
    // level filter
    private LevelListBase.LevelFilter filter = LevelListBase.LevelFilter.UNSOLVED;
    // prevent double redirecting
    boolean leavingForTutorial = false;
    // set once levels are loaded
    boolean levelsReady = false;
    // last position
    Integer scrollPosition = null;
    // alert rank activity
    boolean rankPending = false;
    // tutorial already shown
    boolean tutorialShown = false;
    // integer indicated action
    int rankMessage = 0;
    // set once the view is destroyed
    boolean viewDestroyed = false;
    // argument keys
    private final static String SCROLL_KEY = "SCROLL";
    /**
     * onViewCreated reads the stored value: -1 marks a pending rank alert and 3 opens the
     * all-levels or download dialog; other values trigger neither.
     */
    private final static String RANK_KEY = "lv_rank_msg";

    // load all levels again
    private void loadLevelsAsync(LevelListBase.LevelFilter filters) {
        // Runs on the executor thread, so the database read and the filtering both happen off the
        // UI thread, and only the finished set is posted back.
        final ArrayList<LevelInfo> list;
        if (activityRef == null) {
            return;
        }

        final BaseActivity activity;
        // A collected or finishing activity ends the load quietly and leaves the loading overlay
        // as it is.
        if ((activity = activityRef.get()) == null || activity.isFinishing()) {
            return;
        }

        try {
            GameSettings gameStore = GameSettings.getInstance(activity.getApplicationContext());
            list = gameStore.getLevels(activity.getApplicationContext());
        }

        catch (SQLiteDatabaseLockedException | IllegalStateException e ) {

            // A locked database or an illegal state ends the load and posts a retry dialog whose
            // action calls onPackReady, which queues a fresh load.
            ErrorLogger.logException(e);
            activity.runOnUiThread(this::showLoadError);
            return;
        }

        // Uses the filter captured when the task was queued; a filter chosen while this runs is
        // applied by the next load or by setFilter.
        final LevelListAdapter levelSet = new LevelListAdapter(list, activity.getApplicationContext(), filters);
        activity.runOnUiThread(() -> applyLevelSetOnUi(levelSet));

    }

    /**
     * Runs on the UI thread after loadAndPlay. The set is shown first because launchLevel looks
     * the level up in levelList and only falls back to GameSettings when it is not found there.
     */
    private void showLevelSetAndLaunch(LevelListAdapter levelSet, int levelNum) {

        // A result that arrives after the view was destroyed is dropped here instead of touching
        // views that onDestroy has already released.
        if (fragmentRef == null) {
            return;
        }

        final LevelsFragment fragment;
        if ((fragment = fragmentRef.get()) == null) {
            return;
        }

        final FragmentActivity activity;
        if ((activity = fragment.requireActivity()) == null) {
            return;
        }

        if (activity.isFinishing()) {
           return;
        }

        fragment.showLevelSet(levelSet);
        fragment.launchLevel(levelNum);
    }

    // load all levels again
    private void loadAndPlay(LevelListBase.LevelFilter filters, int levelNum) {
        if (activityRef == null) {
            return;
        }

        final BaseActivity activity;
        if ((activity = activityRef.get()) == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        // Performs the same read as loadLevelsAsync, but the UI callback also launches levelNum
        // once the new set is shown.
        GameSettings gameStore = GameSettings.getInstance(activity.getApplicationContext());
        ArrayList<LevelInfo> list = gameStore.getLevels(activity.getApplicationContext());
        final LevelListAdapter levelSet = new LevelListAdapter(list, activity.getApplicationContext(), filters);

        activity.runOnUiThread(() -> showLevelSetAndLaunch(levelSet, levelNum));
    }

    /**
     * pictureUrl opens the picture and licenseUrl the license. Any other button, including positive, launches
     * the level.
     */
    private void onPictureInfoDialogClick(Activity activity,String pictureUrl,String licenseUrl, int levelNumber, DialogInterface dialog, int which) {
        // which is the DialogInterface button constant; the default branch goes through
        // launchLevel, so a finished level still gets the reset dialog and a first launch still
        // gets the tutorial.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                AdGate.openPicture(activity, pictureUrl);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                AdGate.openLicense(activity, licenseUrl);
            break;
            default:
                launchLevel(levelNumber);
            break;
        }
    }

    /**
     * Started on its own thread from onViewCreated to fetch the GameSettings singleton into
     * gameStore; it returns if onDestroy has already cleared fragmentRef.
     */
    private void loadGameStore() {

        if (fragmentRef == null) {
            return;
        }

        final LevelsFragment fragment;
        if ((fragment = fragmentRef.get()) == null) {
            return;
        }

        fragment.gameStore = GameSettings.getInstance(fragment.requireContext().getApplicationContext());

    }

    /**
     * Wired to taps on the remaining-count text; DebugMenu decides whether a dialog appears.
     */
    private static void showDebugMenu(Activity activity, View v) {
        DebugMenu.maybeShowDebugDialog(activity);
    }

    /**
     * Passed to AdGate.requestReview as one of its two continuations; both continuations replay
     * currentLevel.
     */
    private void playCurrentLevelAgain() {
        playLevel(currentLevel);
    }

    private void playCurrentLevelRetry() {
        playLevel(currentLevel);
    }

    /**
     * Confirm action of the reset dialog that launchLevel shows for a finished level.
     */
    private void resetCurrentLevel() {
        resetAndPlayLevel(currentLevel);
    }

    /**
     * Hides the rank button before the rank dialog opens; the "later" callback passed in does
     * nothing.
     */
    private void onFabClick(View view) {

        // null cases
        if (this.fragmentRef == null) {
            return;
        }

        hideRankButton();
        AdGate.showRankDialogWithLater(this.fragmentRef.get().requireActivity(), () -> {
        });
    }

    /**
     * The listener is set on every show, so the button works whichever path made it visible; a
     * collected button is skipped.
     */
    private void showRankButton() {
        FloatingActionButton button = rankButtonRef.get();
        if (button != null) {
            button.setOnClickListener(this::onFabClick);
            button.show();
        }
    }

    private void hideRankButton() {
        FloatingActionButton button = rankButtonRef.get();
        if (button != null) {
            button.hide();
        }
    }

    /**
     * Called on a plain thread from startRankCheck: the GameSettings check runs off the UI thread,
     * and only the resulting show or hide is posted with runOnUiThread.
     */
    private void updateRankButton() {

        if (fragmentRef == null) {
            return;
        }

        final LevelsFragment fragment = fragmentRef.get();

        final FragmentActivity activity;
        if ((activity = fragment.requireActivity()) == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        Runnable task;
        if (GameSettings.shouldShowRankButton(activity.getApplicationContext().getApplicationContext())) {
            task = this::showRankButton;
        }
        else {
            task = this::hideRankButton;
        }

        // Views may only be changed on the UI thread, which is why the chosen task is posted
        // instead of run here.
        activity.runOnUiThread(task);
    }

    private void onBackClick(View view) {
        BaseActivity activity;
        if ((activity = activityRef.get()) != null) {
            activity.onBackPressed();
        }
    }

    /**
     * onContentReady is called on the activity before it opens settings.
     */
    private void onSettingsClick(View view) {
        BaseActivity activity;
        if ((activity = activityRef.get()) != null) {
            activity.onContentReady();
            activity.showSettings();
        }
    }

    /**
     * The loading overlay goes up while the activity switches to the stats screen.
     */
    private void onStatsClick(View view) {
        BaseActivity activity;
        if ((activity = activityRef.get()) != null) {
            onActionDone();
            setLoading(true);
            activity.showStats();
        }
    }

    private void onShareClick(View view) {

         final BaseActivity activity;
        if ((activity = activityRef.get()) == null) {
            return;
        }

        final String packageName = "com.welnora.findthedifferences";
        final String url = "https://play.google.com/store/apps/details?id=";

        // The share body is the game title, a space, then the store page URI built from the
        // package name.
        String shareMessage = getString(R.string.title_activity_game);
        final Uri appURI = Uri.parse(url + packageName);
        String shareBody = shareMessage + " " + appURI;

        final String plainText = "text/plain";

        try {
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(plainText);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_activity_game));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // The chooser has an empty title; any failure to start it is logged and the share is
            // still recorded to analytics below.
            activity.startActivity(Intent.createChooser(sendIntent, ""));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        ErrorLogger.logShare(mFirebaseAnalytics);
    }

    /**
     * Each tab handler scrolls to the top before changing the filter, so the re-filtered list
     * starts at its first slot.
     */
    private void onAllSelected(View v) {

        // These handlers return when the list view has been collected or onDestroy has cleared
        // fragmentRef.
        if (recyclerRef.get() == null) {
            return;
        }

        if (this.fragmentRef == null) {
            return;
        }

        LevelsFragment fragment = this.fragmentRef.get();

        if (fragment.requireActivity().isFinishing()) {
            return;
        }

        // Scrolls through the recyclerView field; recyclerRef is only used above to check that the
        // view is still alive.
        recyclerView.scrollToPosition(0);

        fragment.setFilter(LevelListBase.LevelFilter.ALL);
    }

    private void onUnsolvedSelected(View v) {

        if (recyclerRef.get() == null) {
            return;
        }

        if (this.fragmentRef == null) {
            return;
        }

        LevelsFragment fragment = this.fragmentRef.get();
        FragmentActivity activity;
        if ((activity = fragment.requireActivity()) == null || activity.isFinishing()) {
            return;
        }

        recyclerView.scrollToPosition(0);
        fragment.setFilter(LevelListBase.LevelFilter.UNSOLVED);
    }

    private void onWonSelected(View v) {

        if (recyclerRef.get() == null) {
            return;
        }

        if (this.fragmentRef == null) {
            return;
        }

        LevelsFragment fragment = this.fragmentRef.get();

        FragmentActivity activity;
        if ((activity = fragment.requireActivity()) == null || activity.isFinishing()) {
            return;
        }

        recyclerView.scrollToPosition(0);
        fragment.setFilter(LevelListBase.LevelFilter.WON);
    }

    /**
     * Posted by setFilter. It re-filters using the fragment's filter field, while the tabs are
     * highlighted from the parameter, which setFilter passes with the same value.
     */
    private void applyFilterOnUi(Activity activity, LevelListBase.LevelFilter filter) {

        if (fragmentRef == null) {
            return;
        }

        LevelsFragment fragment;
        if ((fragment = fragmentRef.get()) == null) {
            return;
        }

        // update control layout
        if (activity.isFinishing()) {
            return;
        }

        // The loaded set is re-filtered in place rather than re-read from GameSettings, and
        // notifyDataSetChanged then redraws every slot.
        fragment.levelList.setFilter(fragment.requireContext().getApplicationContext(), fragment.filter);
        fragment.adapter.notifyDataSetChanged();
        fragment.updateFilterTabs(filter);

        // Taps are accepted again only after the re-filtered set is on screen.
        fragment.levelsReady = true;
        fragment.setLoading(false);
    }

    /**
     * pos becomes the scroll position restored after the first load, and rank selects the dialog
     * or alert that onViewCreated shows on entry.
     */
    public static LevelsFragment newInstance(Integer pos, Integer rank) {
        LevelsFragment fragment = new LevelsFragment();
        Bundle bundle = new Bundle();

        // Keys are only added for non-null values, and onCreate reads a missing key as 0.
        if (pos != null) {
            bundle.putInt(SCROLL_KEY, pos);
        }

        if (rank != null) {
            bundle.putInt(RANK_KEY, rank);
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    // wire the toolbar buttons, filter tabs and difficulty selector
    private void setupButtons(View view, BaseActivity activity) {
        ((AppCompatImageView) view.findViewById(R.id.levels_button_back)).setOnClickListener(this::onBackClick);
        ((AppCompatImageView) view.findViewById(R.id.levels_button_settings)).setOnClickListener(this::onSettingsClick);
        ((AppCompatImageView) view.findViewById(R.id.levels_button_stats)).setOnClickListener(this::onStatsClick);
        ((AppCompatImageView) view.findViewById(R.id.levels_button_share)).setOnClickListener(this::onShareClick);

        // The three tabs are kept as fields because updateFilterTabs later hides them and switches
        // their typeface.
        allSelector = view.findViewById(R.id.levels_text_selector_all);
        allSelector.setOnClickListener(this::onAllSelected);
        unsolvedSelector = view.findViewById(R.id.levels_text_selector_unsolved);
        unsolvedSelector.setOnClickListener(this::onUnsolvedSelected);
        wonSelector = view.findViewById(R.id.levels_text_selector_won);
        wonSelector.setOnClickListener(this::onWonSelected);

        difficultySpinner = view.findViewById(R.id.levels_text_selector_difficulty);
        // The spinner is filled from difficulty_array, and its listener has empty bodies, so
        // choosing an entry does not change the shown levels.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(activity.getApplicationContext(),
                R.array.difficulty_array, R.layout.levels_selector);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        difficultySpinner.setAdapter(spinnerAdapter);
        difficultySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // bind a loaded level set to the list and restore the scroll position
    private void showLevelSet(LevelListAdapter levelSet) {
        // Runs on the UI thread with a set that has already been filtered.
        Context context = requireActivity();
        // With an existing adapter and decoration, both get the new set; the first call with no
        // adapter builds the grid instead.
        if (adapter != null && decoration != null) {
            decoration.setAdapter(levelSet);
            adapter.setData(levelSet);
        } else {
            setupRecyclerView(levelSet);
        }

        // levelList must point at the set being shown, because the click, long-click and filter
        // handlers read slots from it.
        levelList = levelSet;
        // Shows the count followed by the label, for example 12 unfinished levels give "12" plus
        // the remaining-levels string.
        showRemainingText(String.format("%s %s", Integer.valueOf(levelSet.getRemainingCount()),
                context.getApplicationContext().getResources().getString(R.string.levels_title_remaining)));
        updateFilterTabs(filter);
        setLoading(false);
        levelsReady = true;

        // The saved position is applied once and then nulled, so later reloads keep the user's
        // place. -1 means playLevel could not read a position, and a value past the end is skipped
        // and kept: 40 with a 30-slot set does not scroll.
        if (scrollPosition != null && scrollPosition.intValue() != -1 && scrollPosition.intValue() <= levelSet.size()) {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(scrollPosition);
                scrollPosition = null;
            }
        }
    }

    /**
     * With a loaded set the filter is applied in place on the UI thread; before any set exists, a
     * full load runs instead, and it picks up the new filter because filter is assigned first.
     */
    private void setFilter(LevelListBase.LevelFilter newFilter) {
        Activity activity = requireActivity();
        filter = newFilter;
        if (levelList != null) {
            setLoading(true);
            levelsReady = false;
            activity.runOnUiThread(() -> applyFilterOnUi(activity, newFilter));
        } else {
            onPackReady();
        }
    }

    /**
     * Clears the overlay and offers a retry that calls onPackReady; it returns if onDestroy has
     * cleared fragmentRef or the fragment is detached.
     */
    private void showLoadError() {
        if (fragmentRef == null) {
            return;
        }

        final LevelsFragment fragment = fragmentRef.get();
        final FragmentActivity activity = fragment.requireActivity();
        if (fragment.isDetached()) {
            return;
        }

        fragment.setLoading(false);
        AdGate.showLoadErrorDialog(activity, this::onPackReady);
    }

    /**
     * UI-thread half of loadLevelsAsync; it drops the result once fragmentRef is cleared or the
     * activity is finishing.
     */
    private void applyLevelSetOnUi(LevelListAdapter levelSet) {
        if (fragmentRef == null) {
            return;
        }

        final LevelsFragment fragment;
        if ((fragment = fragmentRef.get()) == null) {
            return;
        }

        final FragmentActivity activity;
        if ((activity = fragment.requireActivity()) == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        fragment.showLevelSet(levelSet);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Arguments are read here, before the view exists, so onViewCreated can act on rankMessage
        // and showLevelSet on scrollPosition.
        super.onCreate(savedInstanceState);

        Bundle extraBundle;

        if ((extraBundle = getArguments()) != null) {

            int defVal = 0;
            // getInt returns 0 for a missing key, so no scroll argument means scrolling to the
            // first slot, and no rank argument gives 0, which matches neither -1 nor 3.
            scrollPosition = extraBundle.getInt(SCROLL_KEY, defVal);
            rankMessage = extraBundle.getInt(RANK_KEY, defVal);

        }

    }

    @Override  // inflate fragment view
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.activity_levels, container, false);
    }

    /**
     * onDestroy clears fragmentRef so that results posted later by the executor or the rank thread
     * return without touching released views.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // clean view references
        viewDestroyed = true;

        if (fragmentRef != null) {

            fragmentRef.clear();
            fragmentRef = null;

        }

        remainingText = null;
        loadingView = null;
        progressBar = null;
        toast = null;

        // Glide's memory cache is cleared to release the level preview images.
        Glide.get(requireContext()).clearMemory();

        gameStore = null;
    }

    /**
     * Used when a level must be played after a fresh read of all levels, for example after an
     * in-place reset failed in resetAndPlayLevel.
     */
    public void playLevelAsync(int levelNum) {
        setLoading(true);
        levelsReady = false;

        final LevelListBase.LevelFilter filters = filter;
        Runnable task = () -> loadAndPlay(filters, levelNum);

        // onItemClick may have shut down and nulled the executor, so a new one is made on demand.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.execute(task);
    }

    public void playLevel(int levelNum) {

        // clear pending rank alert
        rankPending = false;
        // The toast shows the 1-based number: levelNum 4 shows the level label followed by 5.
        showMessage(activity.getResources().getString(R.string.levels_toast_level) + " " + (levelNum + 1));

        // Once launchLevel has sent the user to the tutorial, play requests are ignored so the
        // game screen does not open on top of it.
        if (!leavingForTutorial) {

            int top = -1;

            // save scroll position
            if (recyclerRef != null) {

                try {
                    RecyclerView recyclerView = recyclerRef.get();
                    // The first visible slot is passed to the game screen so the list can come
                    // back to the same place; a missing view or layout manager throws
                    // NullPointerException, which leaves -1.
                    top = Objects.requireNonNull((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                }
                catch (NullPointerException e) {
                    Log.e("playLevel", "could not save state sc");
                    top = -1;
                }
            }

            setLoading(true);
            activity.showGameAtScroll(levelNum, RoundState.GameMode.Offline, top);
        }
    }

    // check tutorial
    public void launchLevel(int levelNum) {
        // get current level
        currentLevel = levelNum;
        // Decisions run in this order: look the level up, show the reset dialog if it is finished,
        // show the tutorial on the first launch ever, otherwise ask AdGate.requestReview, whose
        // callbacks then play currentLevel.
        FragmentActivity activity;
        // attempt to get activity
        try {
            activity = requireActivity();
        }
        // in case the fragment is detached fall back to the stored activity
        catch (IllegalStateException e) {
            // A detached fragment makes requireActivity throw, so the activity saved in
            // onViewCreated is used instead.
            activity = this.activity;
        }

        // get context from activity
        Context context = activity.getApplicationContext();

        LevelInfo info = null;

        // attempt to get level info
        if (levelList != null && levelList.hasAnyLevels()) {
            try {
                // A level missing from the loaded set is only logged, and the lookup falls through
                // to GameSettings below.
                info = levelList.findLevel(levelNum);
            } catch (LevelNotFoundException e) {
                Log.e("playLevel ", "cant get lvInfo");
            }
        }

        // attempt to manually get level from game store
        try {
            if (info == null) {
                GameSettings gameStore = GameSettings.getInstance(context);
                // If GameSettings cannot supply the level either, a play error is shown and
                // nothing is launched.
                info = gameStore.getLevel(levelNum, context);
            }

        } catch (LevelException e) {
            Log.e("playLevel ", "cant play level");
            ErrorLogger.logException(e);
            ErrorsController.showPlayError(activity);
            return;
        }


        // game was finished already
        if (info.isFinished()) {
            // A finished level is not played directly; confirming the dialog calls
            // resetCurrentLevel, which relies on currentLevel having been set above.
            AdGate.showResetLevelDialog(activity,this::resetCurrentLevel);
            return;
        }

        // get games played
        int gamesPlayed = GameSettings.getInstance(context).getGamesPlayed(context);
        // tutorialShown is loaded from GameSettings in onViewCreated, and the flag is persisted
        // before leaving so the tutorial appears only once.
        if (!tutorialShown) {
            tutorialShown = true;
            GameSettings.getInstance(context).setTutorialShown(true, context);

            if (!leavingForTutorial) {

                ErrorLogger.logTutorialStart(FirebaseAnalytics.getInstance(context));
                ((BaseActivity)activity).showTutorial(BaseActivity.Screen.LEVELS, levelNum, RoundState.GameMode.Offline);
                // Stays set after leaving, so playLevel skips any later request from this
                // fragment.
                leavingForTutorial = true;
                setLoading(true);
                return;
            }

        }
        AdGate.requestReview(gamesPlayed, activity,
                this::playCurrentLevelAgain, this::playCurrentLevelRetry);
    }



    /**
     * Resets the stored level first, then the copy in the loaded set, and launches it; if the
     * in-place reset fails, it falls back to reloading everything and launching afterwards.
     */
    public void resetAndPlayLevel(int levelNum) {

        // try to get activity
        Context context;
        try {
            context = requireContext();

        } catch (IllegalStateException e) {
            context = activity.getApplicationContext();
        }

        // set when every restore attempt failed
        boolean restoreFailed = false;
        GameSettings gameStore;

        gameStore = GameSettings.getInstance(context);
        // The stored progress is reset before the loaded set is touched, so the reload path also
        // reads the reset state.
        gameStore.resetLevel(levelNum, context, true);

        // reset the level in the loaded set, reload all levels on failure
        boolean reloadNeeded = false;
        try {
            // The loaded set is updated in place to avoid a full reload. A missing level or a null
            // levelList falls through to the async reload.
            levelList.resetLevel(levelNum);
            // Reached only when the in-place reset succeeded.
            launchLevel(levelNum);

        } catch (LevelNotFoundException | NullPointerException e) {

            Log.e("resetAndPlayLevel", "error restoring level");
            ErrorLogger.logException(e);
            ErrorsController.showRestoreError(context);
            restoreFailed = true;
            reloadNeeded = true;
        }

        // The reload launches the level once the new set is shown; restoreFailed is cleared as
        // soon as the task is queued.
        if (reloadNeeded) {
            try {
                playLevelAsync(levelNum);
                restoreFailed = false;
            } catch (Exception e) {
                Log.e("resetAndPlayLevel", "error restoring level2");
                ErrorLogger.logException(e);
            }
        }

        // Reached only if queuing the reload threw; a plain reload then runs without launching the
        // level.
        if (restoreFailed) {
            onPackReady();
            return;
        }

    }

    /**
     * Uses a plain thread rather than the executor, so the rank check neither waits behind level
     * loads nor is cancelled by the shutdownNow in onItemClick.
     */
    public void startRankCheck() {

        Runnable task = this::updateRankButton;

        // start update on second thread
        new Thread(task).start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewDestroyed = false;
        // The weak references are set first because every posted callback checks them before doing
        // anything.
        fragmentRef = new WeakReference<>(this);

        FragmentActivity activity = requireActivity();
        this.activity = (BaseActivity)activity;
        activityRef = new WeakReference<>(this.activity);

        rootView = view;
        // The GameSettings fetch runs on its own thread so view creation does not wait for it.
        Runnable task = this::loadGameStore;
        // start update on second thread
        new Thread(task).start();

        // assign local fields
        remainingText = view.findViewById(R.id.levels_text_remaining);
        loadingView = view.findViewById(R.id.levels_loading);
        progressBar =  view.findViewById(R.id.levels_progressBar);
        // The rank button is held weakly because the rank thread may post a show or hide after the
        // view is gone.
        rankButtonRef = new WeakReference<>((FloatingActionButton) view.findViewById(R.id.levels_button_rank));

        setupButtons(view, this.activity);

        try {
            // Starting the thread can fail with OutOfMemoryError; it is logged, and the screen
            // still loads without the rank button update.
            startRankCheck();
        } catch (OutOfMemoryError e) {
            ErrorLogger.logError(e);
            Log.e("Lvs", "setButtonRate: ", e);
        }

        // Tapping the remaining-count text is the entry point to the debug menu.
        remainingText.setOnClickListener(v -> LevelsFragment.showDebugMenu(activity, v));

        // setup variables
        if (rankMessage == -1) {
            // rankPending is cleared again by the next playLevel.
            rankPending = true;
        }

        // A fresh executor is made for each new view, replacing any earlier one.
        executor = Executors.newSingleThreadExecutor();

        recyclerView = view.findViewById(R.id.levels_recycle_view);
        recyclerRef = new WeakReference<>(recyclerView);

        // An empty set gives the grid an adapter before any data exists; showLevelSet later finds
        // adapter and decoration set and swaps the real set in.
        levelList = new LevelListAdapter();
        setupRecyclerView(levelList);

        // all levels played dialog
        if (rankMessage == 3) {
            // GameSettings.getDeviceLevel decides between the all-levels-played dialog and the
            // download offer, whose action runs ensureConnectionAndDownload.
            if (GameSettings.getInstance(activity.getApplicationContext()).getDeviceLevel(activity.getApplicationContext()) == 781) {
                AdGate.showAllLevelsPlayedDialog(activity);
            }

            else {
                AdGate.showDownloadMoreDialog(activity, this::ensureConnectionAndDownload);
            }
        }

        // skip the tutorial if it was already shown
        tutorialShown = GameSettings.getInstance(activity.getApplicationContext()).isTutorialShown(activity.getApplicationContext());
        // Called last, once the views, the listeners and tutorialShown are in place, to queue the
        // first load.
        onPackReady();
    }

    @Override
    public void onItemLongClick(View v, int pos) {
        // Long taps are ignored while a load or re-filter is in flight.
        if (!levelsReady) {
            return;
        }

        FragmentActivity activity = requireActivity();
        Context context = requireContext();
        LevelItem pictureInfo;
        LevelInfo levelInfo = adapter.getLevelAt(pos);

        // The more-games slot opens the developer page; it holds no level, so the level branch
        // below does nothing for it.
        if (levelList.getMoreGamesPosition() != null && pos == levelList.getMoreGamesPosition()) {
            AdGate.openDeveloperPage(activity);
        }

        // A level slot opens a dialog built from GameSettings.getPictureInfo, with play,
        // view-license and view-picture buttons.
        if (levelInfo != null) {
            int levelNumber = levelInfo.getNumber();
            String playText = getResources().getString(R.string.picture_info_play);
            String viewLicenseText = getResources().getString(R.string.picture_info_view_license);
            String viewPictureText = getResources().getString(R.string.picture_info_view_picture);

            try {
                GameSettings gameStore = com.welnora.findthedifferences.GameSettings.getInstance(activity.getApplicationContext());
                pictureInfo = gameStore.getPictureInfo(levelInfo.getNumber(), activity.getApplicationContext());

                StringBuilder dialogTitle = new StringBuilder(getResources().getString(R.string.picture_info_level));
                // The title resource is a format string filled with the 1-based number, so level
                // index 0 gets the title for level 1.
                dialogTitle = new StringBuilder(dialogTitle.toString().format(dialogTitle.toString(), levelInfo.getNumber() + 1));


                StringBuilder author = new StringBuilder(getResources().getString(R.string.picture_info_author));
                StringBuilder authorName = new StringBuilder(pictureInfo.getAuthor());

                StringBuilder sourceText = new StringBuilder(pictureInfo.getSourceText());

                StringBuilder licenseText = new StringBuilder(pictureInfo.getLicenseText());

                StringBuilder pictureUrl = new StringBuilder(pictureInfo.getPictureUrl());

                String licenseUrl = pictureInfo.getLicenseUrl();

                StringBuilder changesText = new StringBuilder(getResources().getString(R.string.picture_info_changes_made));

                final String finalPictureUrl = pictureUrl.toString();
                final String finalLicenseUrl = licenseUrl;

                // Positive plays the level, negative opens getPictureUrl() and neutral opens
                // getLicenseUrl(), all through onPictureInfoDialogClick.
                DialogInterface.OnClickListener dialogListener = (dialog, which) -> onPictureInfoDialogClick(activity, finalPictureUrl, finalLicenseUrl, levelNumber, dialog, which);

                try  {
                    AlertDialog.Builder dialogBuilder =
                            new AlertDialog.Builder(context, R.style.DialogTheme);
                        // The message is the author label and name, a blank line, source and
                        // license on separate lines, a blank line, then the changes note.
                        dialogBuilder
                                .setMessage(author.toString() + authorName + "\n\n" + sourceText + "\n" + licenseText + "\n\n" + changesText)
                                .setTitle(dialogTitle.toString())
                                .setPositiveButton(playText, dialogListener)
                                .setNeutralButton(viewLicenseText, dialogListener)
                                .setNegativeButton(viewPictureText, dialogListener)
                                .setCancelable(true);

                        dialogBuilder.create().show();

                } catch (Exception e) {
                    // Dialog build or show errors are only logged; the click sound below still
                    // plays.
                    ErrorLogger.logException(e);
                    Log.e("longTap: ", "error building message");
                }

                AudioController.getInstance().playClickSound(activity.getApplicationContext(), v);
            }

            catch (LevelException e) {
                // Missing picture data shows a data error, and no dialog or sound follows.
                Log.e("longTap: ", "cant get data");
                ErrorLogger.logException(e);
                ErrorsController.showDataError(activity);
            }
        }
    }

    // set up the grid of level slots
    public void setupRecyclerView(LevelListBase levelList) {
        // The column count is the screen width divided by 128 dp in pixels, never below 3: if
        // dpToPx gives 384 for 128 on a 1080-pixel-wide screen, 1080 / 384 = 2, which is raised to
        // 3.
        Context context = requireContext();
        FragmentActivity activity = requireActivity();

        DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;

        int minSlotsPerRow = 3;
        int defaultCellWidth = 128;
        int minColumns = Math.max(width / AppUtils.dpToPx(context.getApplicationContext(), defaultCellWidth), minSlotsPerRow);
        // Gap between slots, passed to the decoration.
        int spacing = AppUtils.dpToPx(context.getApplicationContext(), 16);

        adapter = new LevelsAdapter(activity, this, levelList);

        // Span count equals the column count, so a span of getSpanCount fills a whole row.
        final GridLayoutManager layoutManager = new GridLayoutManager(activity, minColumns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null) {
                    // Level previews take the adapter's span (one column); headers and cards take
                    // the whole row. With no adapter, each position takes one column.
                    return adapter.isLevelPreviewSlot(position) ? adapter.getSlotSpanSize() : layoutManager.getSpanCount();
                }

                return 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        // The decoration gets the same column count and level set as the layout, so spacing and
        // rows stay in step.
        decoration = new LevelSpacingDecoration(minColumns, spacing, true, levelList);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Null views are skipped, so this can run before the views are found or after onDestroy has nulled
     * them. The progress bar is reset to 0 when shown and 100 when hidden.
     */
    public void setLoading(boolean isLoading) {
        // show loading screen
        if (isLoading) {

            int visible = View.VISIBLE;

            if (progressBar != null) {
                // Visibility is only set when it changes, but the progress is reset on every call.
                if (progressBar.getVisibility() != visible) {
                    progressBar.setVisibility(visible);
                }
                progressBar.setProgress(0);
            }

            if (loadingView != null && loadingView.getVisibility() != visible) {
                loadingView.setVisibility(visible);
            }
        }

        else {
            int invisible = View.INVISIBLE;

            if (progressBar != null) {
                if (progressBar.getVisibility() != invisible) {
                    progressBar.setVisibility(invisible);
                }
                // Hidden progress is left at 100.
                progressBar.setProgress(100);
            }

            if (loadingView != null && loadingView.getVisibility() != invisible) {
                loadingView.setVisibility(invisible);
            }
        }
    }

    /**
     * The first call creates the downloader with this fragment as listener; later calls re-attach
     * the existing one to the current activity so its callbacks reach a live screen.
     */
    public void startPackDownload() {
        if (LevelsFragment.this.packDownloader == null)
            LevelsFragment.this.packDownloader = new LevelPackDownloader(requireActivity(), this);
        else {
            LevelsFragment.this.packDownloader.attach(requireActivity());
        }
    }

    // show / hide tabs and update filter selector
    public void updateFilterTabs( LevelListBase.LevelFilter filter ) {

        // A tab with no levels behind it is hidden, and a filter pointing at it is highlighted as
        // ALL instead; only the parameter changes, not the fragment's filter field. Example: WON
        // with no finished levels hides the won tab and makes the all tab bold.
        if (levelList != null) {

            if (!levelList.hasFinishedLevels()) {
                wonSelector.setVisibility(View.GONE);
                if (filter == LevelListBase.LevelFilter.WON) {
                    filter = LevelListBase.LevelFilter.ALL;
                }
            }
            else {
                wonSelector.setVisibility(View.VISIBLE);
            }

            if (!levelList.hasUnfinishedLevels()) {
                unsolvedSelector.setVisibility(View.GONE);
                if (filter == LevelListBase.LevelFilter.UNSOLVED) {
                    filter = LevelListBase.LevelFilter.ALL;
                }
            } else {
                unsolvedSelector.setVisibility(View.VISIBLE);
            }

        }

        // Exactly one tab is bold for ALL, UNSOLVED or WON; any other filter value leaves the
        // typefaces unchanged.
        if (filter == LevelListBase.LevelFilter.ALL) {
            allSelector.setTypeface(null, Typeface.BOLD);
            unsolvedSelector.setTypeface(null, Typeface.NORMAL);
            wonSelector.setTypeface(null, Typeface.NORMAL);
        }

        if (filter == LevelListBase.LevelFilter.UNSOLVED) {
            allSelector.setTypeface(null, Typeface.NORMAL);
            unsolvedSelector.setTypeface(null, Typeface.BOLD);
            wonSelector.setTypeface(null, Typeface.NORMAL);
        }

        if (filter == LevelListBase.LevelFilter.WON) {
            allSelector.setTypeface(null, Typeface.NORMAL);
            unsolvedSelector.setTypeface(null, Typeface.NORMAL);
            wonSelector.setTypeface(null, Typeface.BOLD);
        }

    }

    // show remaining levels text
    public void showRemainingText(String txt) {
        // Made visible here, since the count is only known once a set is loaded.
        remainingText.setVisibility(View.VISIBLE);
        remainingText.setText(txt);
    }

    /**
     * Runs on start, from the load-error retry, from setFilter before any set exists, from
     * resetAndPlayLevel as a fallback, and as the download listener callback.
     */
    @Override
    public void onPackReady() {

        setLoading(true);
        levelsReady = false;

        // The filter is captured now, so the background task sees the value from when it was
        // queued.
        final LevelListBase.LevelFilter filters = filter;
        Runnable task = () -> loadLevelsAsync(filters);

        // An existing executor is reused. Only onItemClick shuts one down and nulls it.
        if (executor == null) {
            // An existing executor is reused, so this load runs after anything already queued.
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }

    @Override
    public void onItemClick(View v, int pos) {
        FragmentActivity activity = requireActivity();

        // stop pending loading
        if (executor != null && !executor.isShutdown()) {
            // A tap cancels any queued or running load; while levelsReady is still false the tap
            // then ends below, and the next onPackReady or playLevelAsync makes a new executor.
            executor.shutdownNow();
        }
        executor = null;

        if (!levelsReady) {
            return;
        }

        // get item data
        int adapterPos = pos;

        // get level info
        LevelInfo levelInfo = null;
        if (adapter != null) {
            levelInfo = adapter.getLevelAt(adapterPos);
        }

        // level info could be null
        if (levelInfo != null) {
            // play button sound
            AudioController.getInstance().playClickSound(activity.getApplicationContext(), v);
            // Only slots holding a level reach launchLevel.
            launchLevel(levelInfo.getNumber());
        }

        // initiate on slot click events
        if (levelList.getMoreLevelsPosition() != null && pos == levelList.getMoreLevelsPosition()) {
            // The more-levels slot starts the download path after a connection check.
            ensureConnectionAndDownload();
        }

        // initiate on slot click events
        if (levelList.getMoreGamesPosition() != null && pos == levelList.getMoreGamesPosition()) {
            // The more-games slot opens the developer page.
            AdGate.openDeveloperPage(activity);
        }

    }

    // show translucent message
    @SuppressLint("ShowToast")
    @Override
    public void showMessage(String message) {

        try {

            // The previous toast is cancelled first so messages do not queue up behind each other.
            cancelToast();

            // initialize with activity
            FragmentActivity activity = requireActivity();

            // The returned toast is stored for the next cancel; any failure is logged instead of
            // thrown.
            this.toast = AppUtils.showToast(activity, this.toast, message);

        } catch (Exception e) {
            ErrorLogger.logException(e);
            Log.e("toastLevel: ", "could not toast");
        }

    }

    public void ensureConnectionAndDownload() {
        AppUtils.ConnectionType type = AppUtils.getConnectionType(requireActivity());

        // Offline shows an error toast, Wi-Fi downloads at once, and cellular data asks for
        // confirmation first; any other connection type does nothing.
        if (AppUtils.ConnectionType.Offline == type) {
            AppUtils.showToastRes(requireActivity().getApplicationContext(), R.string.error_connection, Toast.LENGTH_LONG);
        }

        else if (AppUtils.ConnectionType.Wifi == type) {
            startPackDownload();
        }

        else if (AppUtils.ConnectionType.CellularData == type) {
            DownloadDialogs.showCellularWarning(requireActivity(), this::startPackDownload);
        }
    }

    /**
     * Safe to call before any toast was shown, since a null toast is skipped.
     */
    public void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }
}
