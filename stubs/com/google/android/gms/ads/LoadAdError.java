// Stand-in for AdMob (com.google.android.gms:play-services-ads, not served here): LoadAdError.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /**
     * There is no response info here, unlike the real LoadAdError.
     */
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
