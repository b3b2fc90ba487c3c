package io.dcloud.feature.internal.splash;

import io.dcloud.common.adapter.util.Logger;

/**
 * Stand-in for the DCloud runtime's splash tracker: records the last start-up stage and logs it.
 */
public class SplashTracker {
    private static final String TAG = "SplashTracker";
    private static String stage;

    public static void markStage(String name) {
        stage = name;
        Logger.d(TAG, "stage " + stage);
    }
}
