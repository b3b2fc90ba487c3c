package io.dcloud.common.adapter.util;

import android.content.Context;

/**
 * Stand-in for the DCloud runtime's device info: the app's base paths, taken from the context.
 */
public class DeviceInfo {
    public static String filesPath;
    public static String cachePath;

    public static void initPath(Context context) {
        filesPath = context.getFilesDir().getPath();
        cachePath = context.getCacheDir().getPath();
    }
}
