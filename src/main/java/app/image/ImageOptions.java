/*
 * Holds one shared, mutable disk-cache setting for Glide loads, which is off by default.
 */
package app.image;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Disk cache choice for the game's small images, which are app resources.
 */
public class ImageOptions {
    public static DiskCacheStrategy cacheStrategy = DiskCacheStrategy.NONE;
}
