/*
 * Extends DCloudApplication and, after its own startup, initializes DbManager with 1 and a
 * DataBaseConfig built from this application.
 */
package com.dordevio.app;

import io.dcloud.application.DCloudApplication;

import org.lorsanex.footstone.db.DataBaseConfig;
import org.lorsanex.footstone.db.DbManager;

public class MyApplication extends DCloudApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        DbManager.init(1, new DataBaseConfig(this));
    }
}
