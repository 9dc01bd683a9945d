// Stand-in for AdMob (com.google.android.gms:play-services-ads, not served here): AdapterStatus.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    /**
     * This lacks the real getInitializationState.
     */
    String getDescription();

    int getLatency();
}
