/*
 * Splash screen fragment that starts the app's startup work when its view is created. It enqueues
 * StartAppJobService work, runs preference bookkeeping and settings migration on a background
 * thread, and schedules level select about a second later. Background code reaches the fragment,
 * activity, context and view only through weak references and moves to the UI thread for any view
 * change. After layout, it records the screen's short and long sides in GameSettings.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.welnora.findthedifferences.BaseActivity;
import com.welnora.findthedifferences.GameSettings;
import com.welnora.findthedifferences.R;
import com.welnora.findthedifferences.services.StartAppJobService;

import logging.ErrorLogger;
import app.migration.SettingsMigrator;
import app.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashFragment extends BaseFragment {

    /**
     * Holds the inflated update notice; it is set only by showUpdateText, on a first run or after
     * an update.
     */
    AppCompatTextView updateText;

    public SplashFragment() {
    }

    /**
     * Attaches an empty argument Bundle to the new fragment.
     */
    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_splash, container, false);
        // The application context is used so the background task does not pin the activity through
        // its context.
        Context context = requireContext().getApplicationContext();

        // The background task and timer reach these objects only through weak references, so a
        // closed splash can still be collected, and readers must expect null.
        WeakReference fragmentRef = new WeakReference<>(this);
        WeakReference activityRef = new WeakReference(requireActivity());
        WeakReference contextRef = new WeakReference<>(context);
        WeakReference viewRef = new WeakReference<>(v);

        // Startup work runs off the UI thread. Each onCreateView call creates its own
        // single-thread executor, whose thread ends after the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Runnable runnable = ()-> {
            runStartupTasks(fragmentRef, contextRef, activityRef, viewRef);
        };

        Intent intent = new Intent(requireActivity(), StartAppJobService.class);

        // The job service work is enqueued with the application context before the background task
        // is started.
        StartAppJobService.enqueueWork(requireContext().getApplicationContext(), intent);
        executor.execute(runnable);
        executor.shutdown();

        // The screen's short and long sides are recorded once laid out; GameBoard reads them.
        v.post(() -> recordScreenSize(v, context));

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs on the executor thread. It decides whether to show the update notice, migrates
     * settings, stages the version markers, applies them, and then schedules level select.
     */
    private void runStartupTasks(WeakReference fragmentRef, WeakReference contextRef,
                                 WeakReference activityRef, WeakReference viewRef) {
        SplashFragment splash = (SplashFragment) fragmentRef.get();
        Context context = (Context) contextRef.get();

        SharedPreferences data = GameSettings.getPreferences(context);

        // firstRun means the "ftsp" flag was never written. updated means the flag exists but the
        // stored "updatecode" differs from 414; for example, a stored 413 marks an update, while
        // 414 marks neither.
        final boolean firstRun = !data.getBoolean("ftsp", false);
        final boolean updated = !firstRun && (data.getInt("updatecode", 0) != 414);

        // The notice goes to the UI thread, where views may be touched. It is posted before
        // migration starts, so it can appear while migration is still running.
        if (firstRun || updated) {
            ((Activity) activityRef.get()).runOnUiThread(() -> SplashFragment.this.showUpdateText(fragmentRef, viewRef, contextRef));
        }

        // Migration receives the same preferences before this method's own edits are staged.
        SettingsMigrator.getInstance(context).migrate(context, data);

        final SharedPreferences.Editor edit = data.edit();

        int lastUpdatedVersion = data.getInt("lastvcode", 0);

        // First run and update write identical values, so on the next launch both flags come out
        // false.
        if (firstRun) {
            edit.putBoolean("ftsp", true);
            edit.putInt("updatecode", 414);
        }
        if (updated) {
            edit.putBoolean("ftsp", true);
            edit.putInt("updatecode", 414);
        }
        // lastvcode was read before any edit was staged, so this compares against the value left
        // by the previous launch.
        if (lastUpdatedVersion != 770) {
            // Updated the version number
            edit.putInt("lastvcode", 770);
        }

        // Asynchronously apply changes
        edit.apply();

        // A dedicated Timer thread delays the hand-off. Level select is shown only if the activity
        // is still reachable; otherwise nothing happens.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Ends the timer's thread once this single task has run.
                timer.cancel();
                BaseActivity activity = (BaseActivity) activityRef.get();
                if (activity != null) activity.runOnUiThread(() -> activity.showLevelSelect(0, -1));
            }
        };
        // Level select opens about one second later, on the UI thread.
        timer.schedule(task, 1000);
    }

    /**
     * Runs on the UI thread. It reveals the loading frame and progress bar when present, then
     * inflates the update notice into the splash layout. The notice spans the full width, between
     * the logo's bottom and the layout's bottom edge.
     */
    private void showUpdateText(WeakReference fragmentRef, WeakReference viewRef,
                                WeakReference contextRef) {
        SplashFragment splash = (SplashFragment) fragmentRef.get();
        // Nothing is shown once the fragment has been collected or detached.
        if ((splash == null) || splash.isDetached()) {
            return;
        }

        View v = (View) viewRef.get();

        // If the view reference has been cleared, v is null and the first lookup throws
        // NullPointerException. That exception and IllegalStateException both fall back to a toast
        // of the same update string.
        try {
            ConstraintLayout layout = null;

            FrameLayout loadingView = v.findViewById(R.id.levels_loading);
            if (loadingView != null) {
                loadingView.findViewById(R.id.levels_loading).setVisibility(View.VISIBLE);
            }

            final ProgressBar progressBar = v
                    .findViewById(R.id.levels_progressBar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            layout = v.findViewById(R.id.activity_splash);

            // The constraints below address the notice by R.id.update_text_view, so they position
            // it only if that is the inflated view's id.
            updateText = (AppCompatTextView) splash.getLayoutInflater().inflate(
                    R.layout.splash_update_text_view, layout, false);

            layout.addView(updateText);

            ConstraintSet set = new ConstraintSet();

            set.clone(layout);
            set.connect(R.id.update_text_view,
                    ConstraintSet.LEFT, R.id.activity_splash, ConstraintSet.LEFT, 0);
            set.connect(R.id.update_text_view,
                    ConstraintSet.RIGHT, R.id.activity_splash, ConstraintSet.RIGHT, 0);
            set.connect(R.id.update_text_view,
                    ConstraintSet.TOP, R.id.splash_logo_welnora, ConstraintSet.BOTTOM, 0);
            set.connect(R.id.update_text_view,
                    ConstraintSet.BOTTOM, R.id.activity_splash, ConstraintSet.BOTTOM, 0);
            set.applyTo(layout);

            updateText.setText(splash.getText(R.string.update));
        } catch (NullPointerException | IllegalStateException e) {
            ErrorLogger.logError(e);

            Context context = (Context) contextRef.get();

            AppUtils.showToast(context, R.string.update);
        }
    }

    /**
     * For example, a 1080x1920 portrait layout stores short 1080 and long 1920, and the same
     * screen in landscape yields the same pair.
     */
    private void recordScreenSize(View layout, Context context) {
        int width = layout.getWidth();
        int height = layout.getHeight();
        GameSettings settings = GameSettings.getInstance(context);
        settings.setShortSizePx(Math.min(width, height), context);
        settings.setLongSizePx(Math.max(width, height), context);
    }
}
