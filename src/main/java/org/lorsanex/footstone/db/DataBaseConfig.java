package org.lorsanex.footstone.db;

import android.content.Context;

/**
 * Where the app's database lives: the app's own databases directory, file named after the package.
 */
public class DataBaseConfig {

    final Context context;
    final String dbName;

    public DataBaseConfig(Context context) {
        this.context = context;
        this.dbName = context.getPackageName() + ".db";
    }
}
