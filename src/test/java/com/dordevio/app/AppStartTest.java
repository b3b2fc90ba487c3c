/*
 * Robolectric test that launches the app's activity with an appid extra and checks three effects
 * of start-up. These are the log tag built from the appid, the first message under that tag
 * followed by more messages, and a database file named after the package at version 1.
 */
package com.dordevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import io.dcloud.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 1: the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpTheDatabaseAndRunsTheStartupStepsToTheirEnd() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)
                .putExtra("appid", "HBX1");
        // setup() takes the activity through create, start and resume. The logging and the
        // database file checked below must therefore exist once get() returns.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();

        assertEquals("Main_Path_HBX1", activity.logTag);
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Main_Path_HBX1")) {
            messages.add(item.msg);
        }
        // The tag is taken after parseIntent, and the native set-up goes on in Callback.
        assertEquals("onCreate appid=HBX1", messages.get(0));
        assertTrue(messages.size() > 1);

        // The file name follows DataBaseConfig's rule: the package name plus .db. The version
        // checked is the one the app passed to DbManager.init.
        File db = RuntimeEnvironment.getApplication().getDatabasePath("com.dordevio.app.db");
        // Opened read-only, so the check cannot create or upgrade the file. Try-with-resources
        // closes it.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(1, database.getVersion());
        }
    }
}
