package org.lorsanex.footstone.log;

import android.util.Log;

/**
 * Writes messages to the Android log at error level, under one tag.
 */
public class Logger {

    private static final String TAG = "footstone";

    private Logger() {
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * @param code a number the caller tags the message with; it is logged after the message
     */
    public static void e(String msg, int code) {
        Log.e(TAG, msg + " (" + code + ")");
    }
}
