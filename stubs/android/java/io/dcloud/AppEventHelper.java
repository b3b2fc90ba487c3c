package io.dcloud;

import android.content.Context;

import io.dcloud.common.adapter.util.Logger;

/**
 * Stand-in for the DCloud runtime's event helper: logs the event instead of reporting it.
 */
public class AppEventHelper {
    private static final String TAG = "AppEventHelper";

    public static void onEvent(Context context, String appId, String event, Object value) {
        Logger.d(TAG, "onEvent " + event + " appid=" + appId + " value=" + value);
    }
}
