/*
 * Decides when a full-screen interstitial ad should appear, and drives its loading and showing
 * through an InterstitialHost that holds the current ad and an AdState. prepareAd clears the ad,
 * marks LOADING and starts a load with a unit id chosen by remote config. The load callback stores
 * the ad, marks LOADED or FAILED, and attaches callbacks that send the game screen on once the ad
 * closes or fails. showInterstitial either shows a ready ad at once or goes through a background
 * thread that prefers a cached house ad. showBackInterstitial instead checks the games-played and
 * elapsed-time rules from remote config, and its callbacks exit to the level list.
 */
package com.welnora.findthedifferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifferences.RoundState.GameMode;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.util.AdConfigKeys;
import debug.DebugFlags;
import game.screen.GameScreen;
import cytevio.CyteVio;
import app.screens.GameFragment.LoadReason;
import logging.ErrorLogger;

public class InterstitialAds {

	public static boolean adsEnabled;

	/**
	 * Keeps the ad and its state between these stateless static calls. loadIfNeeded reads the
	 * state to decide whether a new request is needed.
	 */
	public interface InterstitialHost {
		BaseActivity.AdState getAdState();

		void setAdState(BaseActivity.AdState adState);

		InterstitialAd getInterstitial();

		void setInterstitial(InterstitialAd interstitial);

		Activity getActivity();

		Context getApplicationContext();
	}

	/**
	 * Starts a new load whenever the state is not LOADED or LOADING, then returns true only if an
	 * ad object is held at that moment. A fresh request clears the held ad first, so this usually
	 * returns false right after it.
	 */
	public static boolean isInterstitialReady(InterstitialHost host,
			GameScreen screen, GameMode mode) {
		loadIfNeeded(host, screen, mode);
		return host.getInterstitial() != null;
	}

	/**
	 * Any state other than LOADED or LOADING triggers prepareAd. That includes DISPLAYED, so a
	 * shown ad is replaced, while a call during an unfinished load waits for it.
	 */
	public static void loadIfNeeded(InterstitialHost host, GameScreen screen,
			GameMode mode) {
		if (host.getAdState() != BaseActivity.AdState.LOADED && host.getAdState() != BaseActivity.AdState.LOADING)
			prepareAd(host, screen, mode);

	}

	/**
	 * The callback holds the host only weakly. If the host has been collected, get() returns null,
	 * the resulting NullPointerException is caught and logged, and the loaded ad is dropped.
	 */
	private static void loadAd(InterstitialHost host, GameScreen screen, String id) {
		final WeakReference<InterstitialHost> hostRef = new WeakReference<>(host);
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		InterstitialAd.load(host.getApplicationContext(), id,adRequest,
				new InterstitialAdLoadCallback(){
					@Override
					public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
						super.onAdLoaded(interstitialAd);
						try {
							hostRef.get().setInterstitial(interstitialAd);
							hostRef.get().setAdState(BaseActivity.AdState.LOADED);

							// Must come after setInterstitial, because setFullScreenCallbacks
							// reads the ad from the host rather than from its parameter.
							InterstitialAds.setFullScreenCallbacks(hostRef.get(), screen, interstitialAd);

						} catch (NullPointerException e) {
							ErrorLogger.logException(e);
							Log.e("crash on onAdFail", "onAdFailedToLoad error");
						}
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						super.onAdFailedToLoad(loadAdError);

						try {
							// Clearing the ad and marking FAILED lets the next loadIfNeeded call
							// start a fresh request.
							hostRef.get().setInterstitial(null);
							hostRef.get().setAdState(BaseActivity.AdState.FAILED);

						} catch (NullPointerException e) {
							ErrorLogger.logException(e);
							Log.e("crash on onAdFail", "onAdFailedToLoad error");
						}
					}

				});
	}

	public static void requestAd(InterstitialHost host, GameScreen screen) {

		// When the remote boolean is false, the built-in id is used; otherwise the id string is
		// read from remote config.
		String id = (!FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.interstitialAltKey)) ? "ca-app-pub-0000000000000000/0000000000"  : FirebaseRemoteConfig.getInstance().getString(AdConfigKeys.interstitialNewKey);
		loadAd(host, screen, id);
	}

	/**
	 * Runs on the UI thread. Does nothing if the activity is null or finishing, or if the screen
	 * was collected or has finished. Falls back to continueAfterAd when no ad is ready, so the
	 * screen still leaves.
	 */
	private static void showAdIfReady(WeakReference<InterstitialHost> hostRef, WeakReference<GameScreen> screenRef,
			GameScreen screen, GameMode mode){
		InterstitialHost host = hostRef.get();
		Activity activity = host.getActivity();
		if (activity != null && !activity.isFinishing()) {
			GameScreen gameScreen = screenRef.get();
			if (gameScreen == null) {
				return;
			}
			if (gameScreen.isClosing()) {
				return;
			}
			// This check may itself start a new load, for example after a DISPLAYED ad, and then
			// returns false, so the screen continues without an ad.
			if (isInterstitialReady(host, screen, mode)) {
				host.getInterstitial().show(activity);
			} else {
				gameScreen.continueAfterAd();
			}
		}
	}

	/**
	 * A built and shown dialog ends the method. A null dialog, or a NullPointerException from
	 * show, falls through to loadLevel(loadReason) instead.
	 */
	private static void showHouseAd(WeakReference<InterstitialHost> hostRef,
			WeakReference<GameScreen> screenRef, GameScreen screen, JSONObject houseAdJson, LoadReason loadReason){
		InterstitialHost host = hostRef.get();
		Activity activity = host.getActivity();
		if (activity != null && !activity.isFinishing()) {
			GameScreen gameScreen = screenRef.get();
			if (gameScreen == null) {
				return;
			}

			try {
				Dialog dialog = CyteVio.buildAdDialog(host, screen, houseAdJson, loadReason);
				if (dialog != null) {
					try {
						dialog.show();
						return;
					} catch (NullPointerException e){
						ErrorLogger.logException(e);
						Log.e("showHouseAd: ", "could not finish activity");
					}
				}
				// Reached when no dialog was built or showing it threw. The screen then loads the
				// level directly, not through continueAfterAd.
				gameScreen.loadLevel(loadReason);
			} catch (Exception e){
				ErrorLogger.logException(e);
				Log.e("showHouseAd: ", "could not show house ad");
			}
		}
	}

	/**
	 * Clearing the ad makes isInterstitialReady report false until the load succeeds. Setting
	 * LOADING stops loadIfNeeded from sending a second request meanwhile.
	 */
	public static void prepareAd(InterstitialHost host, GameScreen screen, GameMode mode) {
		host.setInterstitial(null);
		host.setAdState(BaseActivity.AdState.LOADING);
		InterstitialAds.requestAd(host, screen);
	}

	/**
	 * Default callbacks: dismissal or a failure to show sends the screen back, and showing marks
	 * DISPLAYED, a failure FAILED, so the next loadIfNeeded fetches a new ad.
	 */
	public static void setFullScreenCallbacks(InterstitialHost host, GameScreen screen, InterstitialAd interstitialAd) {
		// Weak references so the callback stored on the ad does not keep the host or screen alive.
		// If one has been collected, the NullPointerException is caught and logged.
		final WeakReference<InterstitialHost> hostRef = new WeakReference<>(host);
		final WeakReference<GameScreen> screenRef = new WeakReference<>(screen);

		host.getInterstitial().setFullScreenContentCallback(new FullScreenContentCallback(){

			@Override
			public void onAdDismissedFullScreenContent() {
				super.onAdDismissedFullScreenContent();
				try {
					GameScreen gameScreen = screenRef.get();

					gameScreen.continueAfterAd();
				} catch (NullPointerException e){
					ErrorLogger.logException(e);
					Log.e("crash on ad close: ", "onAdClosed error finishing game");
				}
			}

			@Override
			public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
				super.onAdFailedToShowFullScreenContent(adError);
				try {
					// FAILED makes the next loadIfNeeded call replace this ad before the screen
					// moves on.
					hostRef.get().setAdState(BaseActivity.AdState.FAILED);
					screenRef.get().continueAfterAd();
				} catch (NullPointerException e){
					ErrorLogger.logException(e);
					Log.e("crash on ad: ", "onAdFailedToShow error finishing game");
				}
			}

			@Override
			public void onAdImpression() {
				super.onAdImpression();
			}

			@Override
			public void onAdShowedFullScreenContent() {
				super.onAdShowedFullScreenContent();
				try {
					// DISPLAYED marks the ad as used, so the next loadIfNeeded call loads a
					// replacement.
					hostRef.get().setAdState(BaseActivity.AdState.DISPLAYED);
				} catch (NullPointerException e){
					ErrorLogger.logException(e);
					Log.e("crash on onAdFail", "onAdFailedToLoad error");
				}
			}

		});
	}

	/**
	 * The interval is cast to int, truncating, and must not be zero or the modulo throws. Example:
	 * interval 3, 6 games played, 40000 ms since the last ad and a back interval of 30000 ms gives
	 * 6 % 3 == 0 and 40000 not below 30000, so true. Zero games played is always false.
	 */
	public static boolean shouldShowInterstitial(int gamesPlayed, long lastTimeShown){
		int interstitialInterval = ((int) FirebaseRemoteConfig.getInstance().getDouble(AdConfigKeys.interstitialGamesPlayedInterval));
		double backTimeInterval = FirebaseRemoteConfig.getInstance().getDouble(AdConfigKeys.interstitialBackTimeIntervalMs);
		if (gamesPlayed > 0){
			if (gamesPlayed % interstitialInterval == 0){
				long currentTime = System.currentTimeMillis();
				double timeIntervalPassed = currentTime - lastTimeShown;
				// An elapsed time exactly equal to the back interval is enough to show.
				if (!(timeIntervalPassed < backTimeInterval)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Daily and Online modes always allow an ad. Other modes check only the games-played interval,
	 * with no time check: with interval 2, 4 games gives true and 5 gives false.
	 */
	public static boolean isInterstitialAllowed(int gamesPlayed, GameMode mode){
		boolean res;
		if (mode == GameMode.Daily){
			res = true;
		}
		else {
			if (mode == GameMode.Online) {
				return true;
			}
			int interstitialInterval = ((int) FirebaseRemoteConfig.getInstance().getDouble(AdConfigKeys.interstitialGamesPlayedInterval));
			Log.d("SARAZA","interstitialInterval: " + interstitialInterval);
			if (gamesPlayed > 0) {
				res = gamesPlayed % interstitialInterval == 0;
			} else {
				res = false;
			}
		}
		return res;
	}

	/**
	 * The thread only reads the cached house ad. All view work is posted back to the UI thread in
	 * showHouseAdOrAd.
	 */
	public static void showInterstitialInBackground(final InterstitialHost host,
			final GameScreen screen, final LoadReason loadReason, final GameMode mode){
		final WeakReference<InterstitialHost> hostRef = new WeakReference<>(host);
		final WeakReference<GameScreen> screenRef = new WeakReference<>(screen);

		new Thread(() -> showHouseAdOrAd(host, hostRef, screenRef, screen, mode, loadReason)).start();
	}

	private static void showHouseAdOrAd(InterstitialHost host, WeakReference<InterstitialHost> hostRef, WeakReference<GameScreen> screenRef,
			GameScreen screen, GameMode mode, LoadReason loadReason){

		// Read off the UI thread. A cached JSON selects the house-ad path; no cache falls back to
		// the interstitial path.
		JSONObject cachedAd = CyteVio.readCachedJson(host.getApplicationContext());
		Activity act = host.getActivity();
		if (cachedAd == null) {
			act.runOnUiThread(() -> showAdIfReady(hostRef, screenRef, screen, mode));
		} else {
			act.runOnUiThread(() -> showHouseAd(hostRef, screenRef, screen, cachedAd, loadReason));
		}
	}

	/**
	 * Shows interstitial prepared for going back
	 * @param host interstitial host
	 * @param screen game screen (where the back interstitial appears)
	 * @param mode game mode
	 * @param lastTimeShown time when the interstitial was last seen. To calculate the next one
	 */
	public static void showBackInterstitial(final InterstitialHost host, final GameScreen screen, GameMode mode, long lastTimeShown){
		final WeakReference<InterstitialHost> hostRef = new WeakReference<>(host);
		final WeakReference<GameScreen> screenRef = new WeakReference<>(screen);

		// The games-played and time rules apply only when an ad is ready. The debug flag forces a
		// show only in that case, and a NullPointerException while reading settings leaves show
		// true.
		boolean show = isInterstitialReady(host, screen, mode);
		if (show){
			try {
				GameSettings settings = GameSettings.getInstance(host.getApplicationContext());
				int gamesPlayed = settings.getGamesPlayed(host.getApplicationContext());
				show = InterstitialAds.shouldShowInterstitial(gamesPlayed, lastTimeShown);

				if (DebugFlags.enabled){
					Log.d("SARAZA","showInterstitialBack: SHOW INTERS BACK!");
					show = true;
				}

			} catch (NullPointerException e){
				ErrorLogger.logException(e);
			}
		}

		if (DebugFlags.enabled)Log.d("SARAZA","showInterstitialBack: SHOW INTERS BACK!: " + show);
		if (show){
			// The board is released before the ad appears. These callbacks replace the defaults
			// from setFullScreenCallbacks, so closing the ad exits to the level list instead of
			// calling continueAfterAd.
			screenRef.get().releaseBoard();
			host.getInterstitial().setFullScreenContentCallback(new FullScreenContentCallback(){
				@Override
				public void onAdDismissedFullScreenContent() {
					super.onAdDismissedFullScreenContent();
					try {
						GameScreen gameScreen = screenRef.get();
						gameScreen.exitToLevelList();
					} catch (NullPointerException e){
						ErrorLogger.logException(e);
						Log.e("crash on ad back: ", "onAdClosed error back button game");
					}
				}

				@Override
				public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
					super.onAdFailedToShowFullScreenContent(adError);

					try {
						GameScreen gameScreen = screenRef.get();
						gameScreen.exitToLevelList();
						host.setAdState(BaseActivity.AdState.FAILED);
					} catch (NullPointerException e){
						ErrorLogger.logException(e);
						Log.e("crash on ad: back", "onAdFailedToLoad error back button game");
					}
				}

				@Override
				public void onAdImpression() {
					super.onAdImpression();
				}

				@Override
				public void onAdShowedFullScreenContent() {
					super.onAdShowedFullScreenContent();
					try {
						hostRef.get().setAdState(BaseActivity.AdState.DISPLAYED);
					} catch (NullPointerException e){
						ErrorLogger.logException(e);
						Log.e("crash on onAdFail", "onAdFailedToLoad error");
					}
				}

			});

			host.getInterstitial().show(host.getActivity());
		} else {
			// With no ad to show, the screen exits at once, on the same path as a dismissed ad.
			screen.exitToLevelList();
		}
	}

	public static void showInterstitial(final InterstitialHost host, final GameScreen screen,
			final LoadReason loadReason, final GameMode mode){
		screen.setLoadingVisible(true);
		Context context = host.getApplicationContext();
		// With this static flag set, a visible ad always goes through the background path, with no
		// random draw. Hidden ads make the screen continue at once.
		if (GameSettings.enabled) {
			if (!GameSettings.getInstance(context).getAdsHidden(context)) {
				showInterstitialInBackground(host, screen, loadReason, mode);
			} else {
				screen.continueAfterAd();
			}
			return;
		}

		double random = Math.random();
		// Math.random() is in [0, 1), so about one call in ten takes the background path when ads
		// are not hidden. With ads hidden, the other path shows none either.
		boolean adsHidden = GameSettings.getInstance(context).getAdsHidden(context);
		if ((random < 0.1f) && !adsHidden){
			showInterstitialInBackground(host, screen, loadReason, mode);
		} else {
			// Shows a ready ad straight from the calling thread. As elsewhere, the readiness check
			// may start a new load as a side effect when no ad is usable.
			if (!adsHidden && isInterstitialReady(host, screen, mode)) {
				host.getInterstitial().show(host.getActivity());
			} else {
				screen.continueAfterAd();
			}
		}
	}
}
