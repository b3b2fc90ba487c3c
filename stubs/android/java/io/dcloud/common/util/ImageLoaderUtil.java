package io.dcloud.common.util;

import android.content.Context;

/**
 * Stand-in for the DCloud runtime's image loader set-up: nothing to set up, the app's screens
 * load images with Glide.
 */
public class ImageLoaderUtil {

    public static void initImageLoader(Context context) {
    }

    public static void initImageLoaderL(Context context) {
    }
}
