// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery, not served here): AssetPackLocation.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {

    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    /**
     * This is the only accessor, with no path or packStorageMethod as in the real class.
     */
    public String assetsPath() {
        return assetsPath;
    }
}
