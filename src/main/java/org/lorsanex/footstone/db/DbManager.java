package org.lorsanex.footstone.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, creating it if needed, at the version given to init.
 */
public class DbManager {

    private static SQLiteOpenHelper openHelper;

    private DbManager() {
    }

    public static void init(int version, DataBaseConfig config) {
        openHelper = new SQLiteOpenHelper(config.context, config.dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // No tables are registered yet.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        openHelper.getWritableDatabase();
    }
}
