package io.dcloud.feature.internal.splash;

import io.dcloud.common.adapter.util.Logger;

/**
 * Stand-in for the DCloud runtime's splash tracker: logs the start-up stage.
 */
public class SplashTracker {
    private static final String TAG = "SplashTracker";
    public static void markStage(String name) {
        Logger.d(TAG, "stage " + name);
    }
}
