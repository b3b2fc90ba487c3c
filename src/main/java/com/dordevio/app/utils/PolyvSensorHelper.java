/*
 * Wraps an OrientationEventListener, so callers can start and stop orientation updates with enable
 * and disable, and stores two flags through toggle.
 */
package com.dordevio.app.utils;

import android.app.Activity;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

/**
 * 处理重力感应的功能类
 * 通过{@link #enable()}或{@link #disable()}来打开或关闭方向监听
 */

public class PolyvSensorHelper {

    private OrientationEventListener eventListener;
    private boolean isLandscape, switchFlag;

    public PolyvSensorHelper(Activity activity) {
        new WeakReference<Activity>(activity);
        // The listener is built on the application context, so it keeps no reference to the
        // activity while it is registered.
        eventListener = new OrientationEventListener(activity.getApplicationContext()) {

            @Override
            public void onOrientationChanged(int orientation) {

            }
        };
    }

    public void enable() {
        eventListener.enable();
    }

    public void disable() {
        eventListener.disable();
    }

    public void toggle(boolean flag, boolean isLandscape) {
        this.switchFlag = flag;
        this.isLandscape = isLandscape;
    }
}
