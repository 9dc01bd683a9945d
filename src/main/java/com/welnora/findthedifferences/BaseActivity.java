/*
 * Hosts every screen of the game as fragments swapped into one frame. It tracks the current
 * screen, level, level type, scroll position and reusable game fragment id, and carries them
 * across restarts through saved state or launch extras. onCreate restores that state and shows the
 * screen. It then starts one background thread that binds and starts the music service and arms a
 * home-button watcher that pauses the music, and another that loads saved settings and remote
 * config. Music pauses when the screen turns off, resumes on resume if enabled, and is unbound and
 * stopped on destroy; the activity also holds the interstitial ad and its load state for the ads
 * helper.
 */
package com.welnora.findthedifferences;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifferences.fragments.ProgressFragment;
import com.welnora.findthedifferences.services.HomeWatcher;
import com.welnora.findthedifferences.services.MusicService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import audio.AudioInitializer;
import logging.ErrorLogger;
import app.screens.GameFragment;
import app.screens.LevelsFragment;
import app.screens.SettingsFragment;
import app.screens.SplashFragment;
import app.screens.StatsFragment;
import app.screens.TutorialFragment;

/**
 * Implements the two host interfaces, so the ads helper can store its interstitial and load state
 * here and the audio settings code can reach the bound music service.
 */
public class BaseActivity extends AppCompatActivity
        implements InterstitialAds.InterstitialHost,
                   AudioController.SettingsHost {



    /**
     * The numeric ids, not the enum names, are what onSaveInstanceState and the launch extras
     * store under "FR_SCREEN".
     */
    public enum Screen {
        SPLASH(0), LEVELS(1), TUTORIAL(2), GAME(3),
        STATS(4), SETTINGS(5), DATA(6);

        private final int id;
        Screen(int id) { this.id = id; }
        public int getId() { return id; }

        /**
         * Any id not matched falls back to SPLASH, including DATA's 6 and the 0 that Bundle.getInt
         * returns for a missing key; for example fromId(3) gives GAME while fromId(6) and
         * fromId(42) give SPLASH.
         */
        public static Screen fromId(int id) {
            if(id == LEVELS.getId()) return LEVELS;
            if(id == TUTORIAL.getId()) return TUTORIAL;
            if(id == GAME.getId()) return GAME;
            if(id == STATS.getId()) return STATS;
            if(id == SETTINGS.getId()) return SETTINGS;
            return SPLASH;
        }
    }

    /**
     * Held in adState, which stays null until the ads helper first reports a state through
     * setAdState.
     */
    public enum AdState {
        LOADING, FAILED, LOADED, DISPLAYED
    }

    /**
     * Set only by bindMusicService and cleared by unbindMusicService, so unbindService is called
     * only for a connection that was actually requested.
     */
    private boolean serviceBound = false;

    /**
     * Filled and cleared by serviceConnection's callbacks, so it is null until the bind completes
     * and after a disconnect or onDestroy; each user checks it for null first.
     */
    private MusicService musicService;
    HomeWatcher homeWatcher;

    FragmentManager fragmentManager;

    /**
     * Read by the startMusicAndWatcher thread and cleared in onDestroy, so a thread that runs
     * after the activity is destroyed returns without touching it.
     */
    WeakReference<BaseActivity> activityRef;
    WeakReference<HomeWatcher> homeWatcherRef;

    /**
     * Drives back navigation and is saved by its id; every show method sets it before replacing
     * the fragment.
     */
    Screen screen;
    RoundState.GameMode levelType;
    /**
     * Null on the splash, settings and level select screens, 0 on stats, and the level index on
     * the game and tutorial screens; it is only saved when non-null.
     */
    Integer levelSelected;

    // Which position the level choices screen should display
    int scrollPosition;

    // Id of the game fragment to reuse when the game screen is shown again
    Integer gameFragmentId = null;



    // Ads functionality

    InterstitialAd interstitialAd;
    /**
     * Null until the ads helper reports, which is a distinct state from any of the four values.
     */
    AdState adState = null;


    /**
     * @return this activity
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setInterstitial(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void setAdState(AdState adState) {
        this.adState = adState;
    }

    @Override
    public AdState getAdState() {
        return adState;
    }

    @Override
    public InterstitialAd getInterstitial() {
        return interstitialAd;
    }


    // end Ads functionality


    /* Not in fragment */
    private void showIllegalStateError() {
        // Called through runOnUiThread from the background thread in startMusicAndWatcher when
        // starting the music throws IllegalStateException.
        ErrorsController.showMusicLoadError(this);
    }

    /* Not in fragment*/
    private void showNullPointerError() {
        // Same error display as above, used when starting the music throws NullPointerException.
        ErrorsController.showMusicLoadError(this);
    }

    /**
     * Android delivers these callbacks on the main thread some time after bindService returns, so
     * musicService can still be null right after a bind is requested.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // The cast depends on MusicService returning its ServiceBinder from onBind.
            musicService = ((MusicService.ServiceBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }

    };


    /**
     * Starts and binds a music service
     * Starts a monitor to listen for the home button being pressed
     * to interrupt music.
     */
    private void startMusicAndWatcher() {

        // Runs on the thread started by initHomeWatcher; if onDestroy has already cleared the
        // reference, nothing is started.
        final BaseActivity activity = activityRef.get();
        if (activity ==  null) return;

        try {
            // The bind gives this activity the service instance, and startService keeps the
            // service running as a started service until stopService in onDestroy.
            activity.bindMusicService();
            Intent intent = new Intent();
            intent.setClass(activity.getApplicationContext(), MusicService.class);
            activity.startService(intent);

            // Both kinds of home press only pause the music; resuming is left to onResume through
            // resumeMusicIfEnabled.
            homeWatcherRef.get().setOnHomePressedListener(new HomeWatcher.OnHomePressedListener(){

                @Override
                public void onHomeLongPressed() {
                    if (activity.musicService !=  null) {
                        activity.musicService.pauseMusic();
                    }
                }

                @Override
                public void onHomePressed() {
                    if (activity.musicService !=  null) {
                        activity.musicService.pauseMusic();
                    }
                }
            });
            // Uses the field rather than homeWatcherRef; both point at the same watcher unless
            // initHomeWatcher has replaced it since this thread started.
            homeWatcher.startWatch();

        } catch (IllegalStateException e) {
            // This method runs off the main thread, so the error display is posted to the UI
            // thread.
            activity.runOnUiThread(this::showIllegalStateError);
            Log.e("SServiceAndWatcher: ", "illegal state");
            ErrorLogger.log(e);
        } catch (NullPointerException e) {
            activity.runOnUiThread(this::showNullPointerError);
            Log.e("SServiceAndWatcher: ", "illegal nullPoint");
            ErrorLogger.log(e);
        }

    }

    /**
     * Sets the remote config defaults, initialises the controllers,
     * registers the ad test devices and then fetches the remote config.
     */
    private void initAdsAndConfig() {
        // Runs on a background thread started from onCreate, so nothing on the main thread waits
        // for these loads.
        Context applicationContext = getApplicationContext();

        FirebaseRemoteConfig mFirebaseRemoteConfig;
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are set before fetchAndActivate so config reads have values before any fetch
        // completes.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Loads the persisted music, sound, vibration and game settings before anything else in
        // this method reads them.
        AudioController.getInstance().loadSettings(applicationContext);

        VibrationHelper.loadVibrationSetting(applicationContext);

        GameSettings.load(applicationContext);

        // Add your test devices
        List<String> testDeviceIds = new ArrayList<>();
        // Ad requests from devices whose ids are in this list receive test ads instead of live
        // ones.
        testDeviceIds.add("5D785B06737C3688F3289E93AB741756");
        testDeviceIds.add("342FF79027B3CEC032981FDDC2401944");
        testDeviceIds.add("FEFE3AAA28653C5B0661E5F4C8C28DED");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // The returned task is not awaited; fetched values become active whenever the task
        // completes.
        mFirebaseRemoteConfig.fetchAndActivate();

    }

    /**
     * Report as to whether adapters are working as expected
     * @param initializationStatus current status
     */
    private static void logAdapterStatuses(InitializationStatus initializationStatus) {
        // Callback given to MobileAds.initialize in onCreate; it is invoked when the ads SDK
        // finishes starting its adapters.
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        for (String adapterClass : statusMap.keySet()) {
            AdapterStatus value = statusMap.get(adapterClass);

            // Logs one line per mediation adapter with its description and start-up latency.
            Log.d("Ads",
                    String.format("Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, value.getDescription(), value.getLatency()));
        }
        // Interstitials are enabled only here, so the ads helper does not use them until the SDK
        // reports that initialization finished.
        InterstitialAds.adsEnabled = true;
    }

    public void showProgressDialog() {
        // Added without a container, by tag "progressDialogFragment"; commitAllowingStateLoss lets
        // it be shown even after state has been saved.
        ProgressFragment progressFragment = ProgressFragment.newInstance();
        fragmentManager.beginTransaction().add(progressFragment, "progressDialogFragment").commitAllowingStateLoss();
    }

    /**
     * Empty hook; calling it has no effect.
     */
    public void onContentReady() {

    }

    /**
     * Persists the choice first, then applies it at once to the running service.
     */
    public void setMusicEnabled(boolean enabled) {
        Context applicationContext = getApplicationContext();
        AudioController.getInstance().setMusicEnabled(enabled, applicationContext);
        if (enabled) {
            // resumeMusicService rebuilds the watcher and rebinds if the service is not connected
            // yet.
            resumeMusicService();
        } else {
            pauseMusicService();
        }
    }

    /**
     * Only persists the sound effect flag; nothing playing is changed here.
     */
    public void setSoundEffectsEnabled(boolean enabled) {
        Context applicationContext = getApplicationContext();
        AudioController.getInstance().setSoundEnabled(enabled, applicationContext);
    }

    public void showSettings() {
        screen = Screen.SETTINGS;
        levelSelected = null;

        SettingsFragment settingsFragment =
                SettingsFragment.newInstance();
        // Plain commit() throws IllegalStateException if called after onSaveInstanceState, unlike
        // the commitAllowingStateLoss used by the level select and game screens.
        fragmentManager.beginTransaction()
                .replace(R.id.base_fragment_frame,
                        settingsFragment).commit();

    }

    public void showSplash() {
        screen = Screen.SPLASH;
        levelSelected = null;
        SplashFragment splashFragment = SplashFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.base_fragment_frame,
                        splashFragment).commit();
    }

    public void showStats() {
        screen = Screen.STATS;
        // Stats stores level 0 rather than null, so 0 is what gets saved under LEVEL_SELECTED.
        levelSelected = 0;

        StatsFragment statsFragment = new StatsFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.base_fragment_frame,
                        statsFragment).commit();

    }


    /**
     * prevScreen and levelType are handed to the fragment, while only the level index is kept here
     * for saving.
     */
    public void showTutorial(Screen prevScreen,
                                    Integer levelSelected, RoundState.GameMode levelType) {

        screen = Screen.TUTORIAL;
        this.levelSelected = levelSelected;

        TutorialFragment tutorialFragment =
                TutorialFragment.newInstance(prevScreen, levelSelected, levelType);
        fragmentManager.beginTransaction()
                .replace(R.id.base_fragment_frame,
                        tutorialFragment).commit();

    }

    /**
     * Restores the screen state from the saved state or the launch extras,
     * starts the music and the home watcher, and initialises the ads.
     *
     * @param savedInstanceState Stored state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        // Set before initHomeWatcher because the thread it starts reads activityRef straight away.
        activityRef = new WeakReference<>(this);
        initHomeWatcher();

        this.fragmentManager = this.getSupportFragmentManager();

        Bundle bundle = null;
        Integer gameFragmentId = null;
        Context applicationContext = this.getApplicationContext();
        // A fresh launch reads the intent extras; with no extras at all it opens on the splash
        // screen at scroll position 0.
        if (savedInstanceState == null) {
            bundle = this.getIntent().getExtras();
            if (bundle == null) {
                levelSelected = null;
                levelType = null;
                screen = BaseActivity.Screen.SPLASH;
                scrollPosition = 0;

            } else {
                // Bundle.getInt returns 0 for a missing key, so a missing level gives 0 and a
                // missing screen gives SPLASH via fromId(0).
                levelSelected = bundle.getInt("LEVEL_SELECTED");
                levelType = RoundState.GameMode.fromCode(bundle.getInt("LEVEL_TYPE"));
                screen = Screen.fromId(bundle.getInt("FR_SCREEN"));
                scrollPosition = bundle.getInt("SCROLL");
                // -1 is the marker for no stored id, since 0 would be indistinguishable from a
                // missing key.
                int frId = bundle.getInt("GAME_FRAGMENT_ID", -1);
                if (frId != -1) gameFragmentId = frId;
            }
        } else {
            // Keys match those written in onSaveInstanceState; levels and types that were null
            // when saved come back as code 0.
            levelSelected = savedInstanceState.getInt("LEVEL_SELECTED");
            levelType = RoundState.GameMode.fromCode(savedInstanceState.getInt("LEVEL_TYPE"));
            screen = Screen.fromId(savedInstanceState.getInt("FR_SCREEN"));
            scrollPosition = savedInstanceState.getInt("SCROLL");
            int frId = savedInstanceState.getInt("GAME_FRAGMENT_ID", -1);
            if (frId != -1) gameFragmentId = frId;
        }
        this.gameFragmentId = gameFragmentId;

        // Uses the fields restored above; for any screen other than GAME showScreen also clears
        // gameFragmentId.
        showScreen(screen);

        // Settings and remote config load on a new thread while AudioInitializer runs on this one.
        new Thread(this::initAdsAndConfig).start();
        AudioInitializer.init(applicationContext);

        FirebaseRemoteConfig mFirebaseRemoteConfig;
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are also set here on the main thread, independently of the background thread's
        // call.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Set up ads
        MobileAds.initialize(applicationContext,
                BaseActivity::logAdapterStatuses);

        // Mute ads
        MobileAds.setAppMuted(true);
        // Ads are muted and their volume set to zero so they do not play over the game music.
        MobileAds.setAppVolume(0.0f);




    }

    /**
     * Stops the music and also releases audio resources
     */
    @Override
    protected void onDestroy() {

        // Unbinding first removes this client, so stopService can then stop the service.
        try {
            unbindMusicService();

            Intent intent = new Intent();
            intent.setClass(this, MusicService.class);
            this.stopService(intent);
            homeWatcher.stopWatch();
            // Clearing the references lets a late startMusicAndWatcher thread see null and return
            // early.
            homeWatcherRef.clear();
            musicService = null;
            activityRef.clear();
        } catch (NullPointerException e) {
            // A null watcher or reference aborts the remaining cleanup, but super.onDestroy still
            // runs below.
            ErrorLogger.log(e);
            Log.e("onDestroy: ", "error base");
        }
        super.onDestroy();

    }


    /**
     * Pauses the music if the screen is off.
     */
    @Override
    protected void onPause() {

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // A missing PowerManager counts as screen off; for example, pressing the power button
        // pauses the music, while leaving with the screen on relies on the home watcher instead.
        boolean pauseNeeded = powerManager == null || !powerManager.isScreenOn();

        if (pauseNeeded) {
            if (musicService != null) {
                musicService.pauseMusic();
            }
        }

        super.onPause();

    }

    /**
     * Resume music if enabled, set full screen on all API's
     */
    @Override
    protected void onResume() {

        // Resumes only a service that is already connected; it never starts a new bind.
        resumeMusicIfEnabled();

        applyFullScreen();

        super.onResume();
    }

    /**
     * Stores the selected level, the level type, the game fragment id,
     * the current screen and the scroll position
     *
     * @param outBundle Bundle to store state in
     */
    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        // Null fields are left out, so onCreate reads 0 for them, or -1 for the game fragment id.
        if (outBundle != null) {
            if (levelSelected != null) outBundle.putInt("LEVEL_SELECTED", this.levelSelected);
            if (levelType != null) outBundle.putInt("LEVEL_TYPE", this.levelType.getCode());
            if (gameFragmentId != null) outBundle.putInt("GAME_FRAGMENT_ID", gameFragmentId);
            outBundle.putInt("FR_SCREEN", this.screen.getId());
            outBundle.putInt("SCROLL", scrollPosition);
        }
        super.onSaveInstanceState(outBundle);
    }

    /**
     * Reapplies full screen when the window focus changes
     *
     * @param hasFocus Is the app currently in focus?
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        applyFullScreen();
    }

    /**
     * Called from onCreate and again from resumeMusicService when no service is connected.
     */
    protected void initHomeWatcher() {
        // A watcher made earlier (resumeMusicService calls this again) is stopped before it is replaced.
        if (homeWatcher != null) homeWatcher.stopWatch();
        homeWatcher = new HomeWatcher(this.getApplicationContext());
        this.homeWatcherRef = new WeakReference<>(homeWatcher);
        // Binding and starting the service happen on this new thread, so they finish after this
        // method returns.
        new Thread(this::startMusicAndWatcher).start();
    }

    void bindMusicService() {
        Intent intent = new Intent(this.getApplicationContext(), MusicService.class);
        bindService(intent,
                serviceConnection, Context.BIND_AUTO_CREATE);
        // Marked as bound as soon as the bind is requested, before onServiceConnected has run.
        serviceBound = true;
    }

    void unbindMusicService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    View getFragmentFrame() {
        return findViewById(R.id.base_fragment_frame);
    }

    @Override
    public MusicService getMusicService() {
        return musicService;
    }

    public void pauseMusicService() {
        if (musicService != null) musicService.pauseMusic();
    }

    public void resumeMusicService() {
        // With no connected service, the watcher is rebuilt and a bind requested; because the bind
        // completes later, the second check finds a service only if one connected meanwhile,
        // otherwise the error is shown and nothing resumes in this call.
        if (musicService == null) {
            initHomeWatcher();
            if (musicService == null) {
                ErrorsController.showMusicLoadError(this);
                return;
            }
        }
        musicService.resumeMusic();
    }

    public void resumeMusicIfEnabled() {
        AudioController audioController = AudioController.getInstance();
        if (audioController.isMusicEnabled(this.getApplicationContext())) {
            if (musicService != null) musicService.resumeMusic();
        }
    }

    @Override
    public void onBackPressed() {
        // Level select is the root: the default back handling applies, which normally finishes the
        // activity.
        if (screen == Screen.LEVELS) {
            super.onBackPressed();

        } else if (screen != Screen.GAME) {
            // Back from any other screen except the game goes to the levels screen
            showScreen(Screen.LEVELS);
        }

    }


    /**
     * Puts the application into full screen with status bar and navigation bar hidden
     * For more recent Android versions an interactive mode is introduced where
     * the system chrome is swiped in.
     */
    public void applyFullScreen() {
        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cutout handling needs API 28 or higher, and the insets controller needs API 30 or
        // higher; older versions use the sticky immersive flags.
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.P) {
            // The window is never laid out into the display cutout area.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }

        if (currentApiVersion >= Build.VERSION_CODES.R) {

            final Window window = getWindow();
            window.setDecorFitsSystemWindows(
                    false);
            // Bars hide, and a swipe shows them only for a moment.
            if (window.getInsetsController() != null) {
                getWindow().getInsetsController().hide(
                        WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()
                );
                getWindow().getInsetsController().setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }


    /**
     * commitAllowingStateLoss lets this run after state has been saved, for example when a game
     * finishes in the background.
     */
    public void showLevelSelect(int snapPos, Integer rankMessage) {
        // Set the level select screen
        scrollPosition = snapPos;
        this.screen = Screen.LEVELS;
        // The rank message goes only to the fragment; the activity keeps no selected level
        // while on this screen.
        this.levelSelected = null;
        LevelsFragment levelsFragment =
                LevelsFragment.newInstance(snapPos, rankMessage);
        fragmentManager.beginTransaction()
                .replace(R.id.base_fragment_frame,
                        levelsFragment).commitAllowingStateLoss();
    }

    /**
     * Clearing the id means the next showGame creates a new game fragment instead of reusing the
     * old one.
     */
    public void showLevelsAt(int snapPos, Integer rankMessage) {
        this.gameFragmentId = null;
        showLevelSelect(snapPos, rankMessage);
    }

    /**
     * Shows the game screen, reusing the existing game fragment if there is one
     *
     * @param levelIndex Level index
     * @param levelType Level type
     */
    public void showGame(int levelIndex, RoundState.GameMode levelType) {
        // Set the main game screen
        GameFragment gameFragment = null;
        // The old fragment is reused only when the id is set, the manager still holds it, and it
        // is a GameFragment; on ClassCastException the error is logged and a new one is created.
        if (gameFragmentId != null) {
            Fragment frag = fragmentManager.findFragmentById(gameFragmentId);
            if (frag != null) {
                try {
                    gameFragment = (GameFragment) frag;
                } catch (ClassCastException e) {
                    ErrorLogger.log(e);
                }
            }
        }
        this.screen = Screen.GAME;
        this.levelSelected = levelIndex;
        if (gameFragment == null)
            gameFragment = GameFragment.newInstance(levelIndex, levelType, scrollPosition);
        fragmentManager.beginTransaction()
                .replace(R.id.base_fragment_frame,
                        gameFragment).commitAllowingStateLoss();
        // The value from getId is kept so the lookup at the top of this method, and a restore from
        // saved state, can find this fragment again.
        gameFragmentId = gameFragment.getId();
    }


    public void showGameAtScroll(int levelIndex, RoundState.GameMode levelType, int scrollVal) {
        scrollPosition = scrollVal;  // if you later go to levels it will be nearby
        showGame(levelIndex, levelType);
    }

    public void showScreen(Screen screen) {
        // Leaving the game by any other screen drops the reusable fragment, so a later game starts
        // fresh.
        if (screen != Screen.GAME) {
            gameFragmentId = null;
        }
        // Each branch goes through the matching show method, which sets screen and levelSelected
        // itself.
        if (screen == Screen.LEVELS) {
            showLevelSelect(scrollPosition,
                    null);
        } else if (screen == Screen.STATS) {
            showStats();
        } else if (screen == Screen.SETTINGS) {
            showSettings();
        } else if (screen == Screen.TUTORIAL) {
            showTutorial(screen,
                    levelSelected, levelType);
        } else if (screen == Screen.GAME) {
            showGame(levelSelected, levelType);
        } else {
            showSplash();
        }
    }


}
