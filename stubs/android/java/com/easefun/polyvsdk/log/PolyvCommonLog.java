package com.easefun.polyvsdk.log;

import android.util.Log;

/**
 * Stand-in for the Polyv SDK's log: writes to android.util.Log.
 */
public class PolyvCommonLog {
    private static final String TAG = "PolyvCommonLog";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void exception(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
