package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.adapter.util.Logger;

/**
 * Stand-in for the DCloud runtime's host activity: runs StartupRunnable in onCreate, as the
 * runtime starts an app. No web runtime and no native libraries.
 */
public class AppActivity extends Activity {
    public Activity that = this;
    public String appId;
    public String logTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StartupRunnable(this, savedInstanceState).run();
    }

    /** Takes the app id from the launch intent's "appid" extra. */
    public void parseIntent(Intent intent) {
        appId = intent.getStringExtra("appid");
    }

    /** No native libraries to load here; hands over to the callback at once. */
    public void __initSo(Callback callback) {
        Logger.d(logTag, "__initSo");
        callback.onInitFinished();
    }
}
