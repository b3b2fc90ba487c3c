/*
 * Checks that play times and file sizes are formatted as shown, and that account logins place the
 * download folder and its database. The second test logs two accounts in and out with the
 * multi-account switch on, writing a row for one account and reading it back from each. Because
 * PolyvSDKClient is a single shared instance, setUp saves its download folder and tearDown undoes
 * the changes the tests make.
 */
package com.dordevio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.dordevio.app.TestSupport;
import com.dordevio.app.bean.PolyvDownloadInfo;
import com.easefun.polyvsdk.PolyvSDKClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collections;

/** Time and size formats, and the download folder per account. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The folder that tearDown puts back, so later tests see the client's download folder as it
     * was.
     */
    private File savedDir;

    @Before
    public void setUp() {
        savedDir = PolyvSDKClient.getInstance().getDownloadDir();
    }

    @After
    public void tearDown() {
        // Releases the database helper before the switch and folder are reset, so it is not
        // carried into later tests.
        PolyvDownloadSQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).release();
        PolyvSDKClient.getInstance().setMultiDownloadAccount(false);
        PolyvSDKClient.getInstance().setDownloadDir(savedDir);
    }

    @Test
    public void playTimesAndFileSizes() {
        // 75 s is 1 min 15 s, so "01:15"; 3599 s still fits in minutes, and 3675 s is 1 h 1 min 15
        // s, which adds the hours field.
        assertEquals("01:15", TimeUtils.formatSeconds(75));
        assertEquals("59:59", TimeUtils.formatSeconds(3599));
        assertEquals("01:01:15", TimeUtils.formatSeconds(3675));

        // 1023 stays in bytes, and 1536 / 1024 = 1.5 gives "1.50K" with two decimals.
        assertEquals("1023B", FileUtils.formatFileSize(1023));
        assertEquals("1.50K", FileUtils.formatFileSize(1536));
        assertEquals("1.00M", FileUtils.formatFileSize(1024 * 1024));
        assertEquals("3.00G", FileUtils.formatFileSize(3L * 1024 * 1024 * 1024));
    }

    @Test
    public void eachAccountHasItsOwnDownloadFolderAndDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        PolyvSDKClient sdk = PolyvSDKClient.getInstance();
        File external = context.getExternalFilesDirs(null)[0];
        // The external files folder is marked as mounted, so the test can expect the download
        // folder to be placed under it.
        ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_MOUNTED);
        File base = new File(external, "polyvdownload");
        PolyvUserClient.getInstance().login("1001", context);
        // With the switch off, the folder is the base itself whatever the user id.
        assertEquals(base, sdk.getDownloadDir());

        sdk.setMultiDownloadAccount(true);
        // With the switch on, the same login puts the folder under a subfolder named by the user
        // id.
        PolyvUserClient.getInstance().login("1001", context);
        assertEquals(new File(base, "1001"), sdk.getDownloadDir());
        final PolyvDownloadSQLiteHelper first = PolyvDownloadSQLiteHelper.getInstance(context);
        first.insert(Collections.singletonList(new PolyvDownloadInfo(101, "第一课", "acv1", null, 0, 1, 1001, 1)));
        // The test does not expect the insert to be visible at once, so it polls until isAdd finds
        // the row.
        TestSupport.waitFor("the row", () -> first.isAdd("acv1", 1, 0));
        assertTrue(new File(base, "1001/downloadlist.db").exists());

        PolyvUserClient.getInstance().login("1002", context);
        assertEquals(new File(base, "1002"), sdk.getDownloadDir());
        // Account 1002 gets its own folder and database, so the row written for 1001 is not found.
        assertNull(PolyvDownloadSQLiteHelper.getInstance(context).getDownloadInfoByVid("acv1", 1, 0));

        PolyvUserClient.getInstance().login("1001", context);
        // Logging 1001 back in finds the row again, so it was kept in that account's database
        // file.
        assertNotNull(PolyvDownloadSQLiteHelper.getInstance(context).getDownloadInfoByVid("acv1", 1, 0));
    }
}
