package com.dmcbig.mediapicker.utils;

import android.content.Context;

/**
 * Stand-in for the media picker library's ScreenUtils: the screen size in pixels from the
 * display metrics.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
