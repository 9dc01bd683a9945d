/*
 * Splash screen that prepares the app and then hands over to LevelsActivity. onCreate sets
 * full-screen window flags, registers remote-config defaults, posts a measurement of the root
 * layout that stores the screen's min and max sizes, and starts the ads SDK with muting and volume
 * taken from remote config. It then runs runStartupTasks on a one-off background thread. That
 * method uses preference flags to detect a first launch or a changed update code, shows an update
 * message on the UI thread in those cases, runs the data updater and records the codes. Finally it
 * schedules a one-second timer that finishes this activity and starts LevelsActivity with a
 * FIRST_TIME extra.
 */
package com.welnora.findthedifferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifferences.analytics.ErrorLogger;
import com.welnora.findthedifferences.data.update.DataUpdater;
import com.welnora.findthedifferences.data.update.UpdateChecker;
import com.welnora.findthedifferences.services.StartAppJobService;
import com.welnora.findthedifferences.util.RemoteKeys;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashActivity extends AppCompatActivity {

    /**
     * Read by showUpdateText, runStartupTasks and the timer tasks to reach the activity from other
     * threads and posted work.
     */
    WeakReference<SplashActivity> activityRef;
    /**
     * Set by showUpdateText on the UI thread and passed to UpdateChecker from the background
     * thread; it stays null while showUpdateText has not run.
     */
    AppCompatTextView updateTextView;
    /** Cancelled by its single task, so its thread ends once the task has run. */
    Timer timer;

    /**
     * Runs from layout.post after the root has been laid out, so updateLayoutSize reads measured
     * sizes rather than the zeros seen during onCreate.
     */
    private void postLayoutSetup(ConstraintLayout layout){
        updateLayoutSize(layout, this);
    }

    private void showUpdateText(ConstraintLayout layout){

        // Returns early if the activity has already been collected, so nothing is shown.
        final Activity self = activityRef.get();
        if (self == null){
            return;
        }

        FrameLayout fl = self.findViewById(R.id.levels_loading);
        if (fl != null) {
            // The frame's own findViewById with its own id returns the frame itself, so this makes
            // the loading frame visible.
            fl.findViewById(R.id.levels_loading).setVisibility(View.VISIBLE);
        }
        ProgressBar pb = self.findViewById(R.id.levels_progressBar);
        if (pb != null){
            pb.setVisibility(View.VISIBLE);
        }

        // The loading indicators are shown even without a layout; only the update text needs one.
        if (layout == null){
            return;
        }
        // Inflated with attachToRoot false and then added by hand, so the ConstraintSet cloned
        // next already contains the new view.
        AppCompatTextView embeddedTextView = (AppCompatTextView) self.getLayoutInflater()
                .inflate(R.layout.splash_update_text_view, layout, false);
        updateTextView = embeddedTextView;
        layout.addView(embeddedTextView);
        ConstraintSet cs = new ConstraintSet();
        cs.clone(layout);
        // Spans the full width of the root and sits vertically between the bottom of the logo and
        // the bottom of the root.
        cs.connect(R.id.update_text_view, ConstraintSet.LEFT, R.id.activity_splash, ConstraintSet.LEFT,0);
        cs.connect(R.id.update_text_view, ConstraintSet.RIGHT, R.id.activity_splash, ConstraintSet.RIGHT,0);
        cs.connect(R.id.update_text_view, ConstraintSet.TOP, R.id.splash_logo_welnora, ConstraintSet.BOTTOM,0);
        cs.connect(R.id.update_text_view, ConstraintSet.BOTTOM, R.id.activity_splash, ConstraintSet.BOTTOM,0);
        cs.applyTo(layout);
        updateTextView.setText(self.getText(R.string.update));
    }

    private void runStartupTasks(ConstraintLayout layout){
        final Activity execContext = activityRef.get();
        Context context = execContext.getApplicationContext();
        SharedPreferences pref = AppSettings.getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // An absent or false "ftsp" means first launch. A new version means not a first launch and
        // a stored "updatecode" other than 414; e.g. ftsp true with updatecode 0 or missing gives
        // isNewVersion true.
        boolean isFirstTime = !pref.getBoolean("ftsp", false);
        boolean isNewVersion = !isFirstTime && (pref.getInt("updatecode", 0) != 414);

        if (isFirstTime || isNewVersion) {
            // View work is posted to the UI thread because this method runs on the executor's
            // background thread.
            execContext.runOnUiThread(() -> showUpdateText(layout));
        }

        // Runs on every launch, not only first or new-version ones, and before any codes are
        // written.
        DataUpdater.getInstance(context).update(context, pref);

        if (isNewVersion){
            // The checker's result replaces isNewVersion. If it returns false, the codes below are
            // not written and the next launch is again treated as a new version.
            isNewVersion = UpdateChecker.checkForUpdate(execContext, updateTextView);
        }
        // A first launch and a confirmed new version write the same pair of values; after either,
        // neither flag is true on the next launch while the stored code stays 414.
        if (isFirstTime ) {
            editor.putBoolean("ftsp", true);
            editor.putInt("updatecode", 414);
        }
        if (isNewVersion ) {
            editor.putBoolean("ftsp", true);
            editor.putInt("updatecode", 414);
        }
        // "lastvcode" is set to 637 on any launch where it differs, independent of the
        // first-launch and update checks.
        if (pref.getInt("lastvcode", 0) != 637){
            editor.putInt("lastvcode", 637);
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
        TimerTask timerTask1;
        // Both tasks cancel the timer first, then finish this activity and start LevelsActivity
        // with FIRST_TIME matching this launch. They run on the timer's own thread.
        if (isFirstTime){
            timerTask1 = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    Activity activity = activityRef.get();
                    Intent myIntent = new Intent(activityRef.get(), LevelsActivity.class);
                    myIntent.putExtra("FIRST_TIME", true);
                    activity.finish();
                    startActivity(myIntent);
                }
            };
        }
        else {
            timerTask1 = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    Activity activity = activityRef.get();
                    Intent myIntent = new Intent(activity, LevelsActivity.class);
                    myIntent.putExtra("FIRST_TIME", false);
                    activity.finish();
                    activity.startActivity(myIntent);
                }
            };
        }
        timer = new Timer();
        // The 1000 ms delay starts only after the data update and preference writes, so the splash
        // lasts that long beyond the startup work.
        timer.schedule(timerTask1, 1000);
    }

    public void updateLayoutSize(ConstraintLayout layout, Activity activity){
        // init runs before the sizes are stored. For example, a 1080x2340 layout stores 1080 as
        // min and 2340 as max; a landscape or square layout takes the else branch.
        AppSettings.getInstance(activity.getApplicationContext()).init(activity.getApplicationContext());
        int width = layout.getWidth();
        int height = layout.getHeight();

        AppSettings settings = AppSettings.getInstance(activity.getApplicationContext());
        Context context = activity.getApplicationContext();
        // the smaller side is stored as min size, the larger one as max size
        if (height > width) {
            settings.setScreenMinSize(width, context);
            AppSettings.getInstance(this.getApplicationContext()).setScreenMaxSize(height, activity.getApplicationContext());
        } else {
            settings.setScreenMinSize(height, context);
            AppSettings.getInstance(activity.getApplicationContext()).setScreenMaxSize(width, activity.getApplicationContext());
        }
    }

    void hideSystemUi(){
        //keeps the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // hide the status bar on newer devices,
        View decorView = getWindow().getDecorView();
        // Before KITKAT the immersive sticky flag is left out; the remaining flags are the same in
        // both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOptions =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            int uiOptions =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // move content to not interact with notch, pill, etc
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Set directly on the window's attributes object, only from API 28 where this field
            // exists.
            getWindow().getAttributes().layoutInDisplayCutoutMode
                    = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
    }

    // cleanup resources
    void unbindViews(View view){
        // Recurses depth-first: each child is unbound before its parent removes all children, and
        // each background drawable's callback is cleared. An exception is caught at the level
        // where it occurs, so it ends the walk for that view's subtree only.
        try{
            if(view.getBackground() != null)
                view.getBackground().setCallback(null);
            if(view instanceof ViewGroup) {
                for(int i = 0 ; i<((ViewGroup) view).getChildCount() ; i++){
                    unbindViews(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }

        } catch (Exception e) {
            ErrorLogger.logError(e);
            Log.e("unbindDrawables: ", "error in splash");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideSystemUi();

        // Created before any background work starts, since runStartupTasks and the timer tasks
        // read it.
        activityRef = new WeakReference<>(this);

        setContentView(R.layout.activity_splash);

        // Registers the XML defaults for the remote-config keys read here and by other screens.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);

        final ConstraintLayout layout = findViewById(R.id.activity_splash);
        layout.post(() -> postLayoutSetup(layout));

        // The callback logs each adapter's description and latency, and only after that loop sets
        // AdsState.initialized.
        MobileAds.initialize(SplashActivity.this, initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                Log.d("Ads", String.format("Adapter name: %s, Description: %s, Latency: %d",
                        adapterClass, status.getDescription(), status.getLatency()));
            }

            AdsState.initialized = true;
        });

        // REMOTE KEY
        MobileAds.setAppMuted(FirebaseRemoteConfig.getInstance().getBoolean(RemoteKeys.mutedKey));

        // REMOTE KEY
        MobileAds.setAppVolume((float) FirebaseRemoteConfig.getInstance().getDouble(RemoteKeys.volumeKey));

        // work on a background thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // runStartupTasks runs off the UI thread; it reaches the activity through the weak
        // reference and posts its view work back to the UI thread.
        executor.execute(() -> this.runStartupTasks(layout));
        // No more work follows, so the thread ends once the startup work has run.
        executor.shutdown();

        // Queues StartAppJobService work independently of the startup task and the timer.
        Intent serviceIntent = new Intent(this, StartAppJobService.class);
        StartAppJobService.enqueueWork(this, serviceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and walks the whole view tree from the root layout.
        unbindViews(findViewById(R.id.activity_splash));
    }


    @Override
    protected void onPause() {
        // Always call the superclass method first
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // get called multiple times, so just hide the gd ui!
        hideSystemUi();


    }
}
