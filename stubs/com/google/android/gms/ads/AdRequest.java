// Stand-in for AdMob (com.google.android.gms:play-services-ads, not served here): AdRequest.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        /**
         * No request options can be set here, unlike the real Builder.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
