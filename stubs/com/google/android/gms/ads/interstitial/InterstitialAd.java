// Stand-in for AdMob (com.google.android.gms:play-services-ads, not served here): InterstitialAd.
// load hands back an ad on the main thread; show shows nothing and reports shown, impression and
// dismissed to the FullScreenContentCallback.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {

    private final String adUnitId;
    private FullScreenContentCallback callback;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // Loading always succeeds here, so onAdFailedToLoad is never called, and the context and
        // request are ignored.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        Log.i("Ads", "stand-in interstitial " + adUnitId + ": nothing shown");
        final FullScreenContentCallback shown = callback;
        if (shown == null) return;
        // All three callbacks fire in one main-thread turn, while a real interstitial stays up
        // until the user closes it.
        new Handler(Looper.getMainLooper()).post(() -> {
            shown.onAdShowedFullScreenContent();
            shown.onAdImpression();
            shown.onAdDismissedFullScreenContent();
        });
    }
}
