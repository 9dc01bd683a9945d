// Stand-in for AdMob (com.google.android.gms:play-services-ads, not served here): RewardedAd
// (the app only holds a field of this type).
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAd {
}
