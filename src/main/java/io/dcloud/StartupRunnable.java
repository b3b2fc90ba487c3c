/*
 * Runs startup work for an AppActivity: it sets up device paths and image loaders, logs a pull
 * event, parses the launch intent, then hands off to native library loading.
 */
package io.dcloud;

import android.os.Bundle;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.ImageLoaderUtil;

class StartupRunnable implements Runnable{
	final AppActivity activity;
	final Bundle bundle;
	StartupRunnable(AppActivity activity, Bundle bundle){
		this.activity = activity;
		this.bundle = bundle;
	}

	@Override
	public void run() {
		// 初始化路径
		DeviceInfo.initPath(activity.that);
		ImageLoaderUtil.initImageLoader(activity.that);
		ImageLoaderUtil.initImageLoaderL(activity.that);
		AppEventHelper.onEvent(activity, null, "ba_pull", null);
		activity.parseIntent(activity.getIntent());
		// Must follow parseIntent, which supplies the appId used here.
		activity.logTag = "Main_Path_" + activity.appId;
		io.dcloud.feature.internal.splash.SplashTracker.markStage("Main_App");
		Logger.d(activity.logTag, "onCreate appid=" + activity.appId);
		// Startup continues in the Callback given this runnable.
		activity.__initSo(new Callback(this));
	}
}
