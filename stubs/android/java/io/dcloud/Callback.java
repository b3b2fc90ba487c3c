package io.dcloud;

import io.dcloud.common.adapter.util.Logger;

/**
 * Stand-in for the DCloud runtime's start-up callback: the end of StartupRunnable's steps.
 */
class Callback {
    private final StartupRunnable startup;

    Callback(StartupRunnable startup) {
        this.startup = startup;
    }

    /** Called by AppActivity.__initSo when its set-up is done. */
    void onInitFinished() {
        Logger.d(startup.activity.logTag, "startup finished appid=" + startup.activity.appId);
    }
}
