/*
 * Tests of the download database helper on rows built by row. Rows are keyed by vid, bitrate and
 * file type: inserting an existing key keeps the stored row, while another bitrate adds one.
 * Inserts are awaited by polling the main looper instead of being asserted at once. Each test gets
 * the helper from getInstance and releases it afterwards, and release also drops the stored rows.
 */
package com.dordevio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dordevio.app.TestSupport;
import com.dordevio.app.bean.CourseDetail;
import com.dordevio.app.bean.PolyvDownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** Job 19: download and course rows as the player, service and download screens use them. */
@RunWith(RobolectricTestRunner.class)
public class PolyvDownloadSQLiteHelperTest {
    private PolyvDownloadSQLiteHelper db;

    @Before
    public void setUp() {
        db = PolyvDownloadSQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        PolyvDownloadSQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).release();
    }

    @Test
    public void rowsPerVidBitrateAndFileType() {
        db.insert(Arrays.asList(row(901, "dbv1", 1), row(902, "dbv2", 1)));
        // Afterwards the stored row has percent 500 and state 1.
        db.update(row(901, "dbv1", 1), 500, 1000, 1);
        PolyvDownloadInfo again = row(901, "dbv1", 1);
        again.setC_name("改名");
        // The player inserts every lesson again: the existing key is kept, another bitrate is a new row.
        db.insert(Arrays.asList(again, row(901, "dbv1", 2)));
        TestSupport.waitFor("the second bitrate", () -> db.isAdd("dbv1", 2, 0));

        PolyvDownloadInfo stored = db.getDownloadInfoByVid("dbv1", 1, 0);
        assertEquals("第901课", stored.getC_name());
        assertEquals(500, stored.getPercent());
        assertEquals(1, stored.getState());
        // With two bitrates for dbv1, the vid-only lookup returns null, while dbv2, with one row,
        // is found.
        assertNull(db.getDownloadInfoByVid("dbv1"));
        assertEquals(902, db.getDownloadInfoByVid("dbv2").getCid());
        // Class 77 holds three rows: dbv1 at bitrates 1 and 2, and dbv2.
        assertEquals(3, db.getDownloadInfoByClassId(77).size());
        // With a second bitrate stored, update(info) changes the row of its own key.
        stored.setState(2);
        db.update(stored);
        assertEquals(2, db.getDownloadInfoByVid("dbv1", 1, 0).getState());
        assertEquals(0, db.getDownloadInfoByVid("dbv1", 2, 0).getState());

        // Deleting resets the row's state and percent to 0; the row can still be read afterwards.
        db.delete(row(901, "dbv1", 1));
        TestSupport.waitFor("the reset", () -> db.getDownloadInfoByVid("dbv1", 1, 0).getState() == 0);
        assertEquals(0, db.getDownloadInfoByVid("dbv1", 1, 0).getPercent());
    }

    @Test
    public void courseRowsAndReleaseInSingleAccountMode() {
        CourseDetail course = new CourseDetail();
        course.id = 77;
        course.vocational_id = 3;
        course.title = "管理学原理";
        course.image = "https://localhost/cover/course.png";
        // Before the course is inserted, isAdd(77) must be false.
        assertFalse(db.isAdd(77));
        db.insertCourse(course);
        db.insert(Collections.singletonList(row(903, "dbv3", 1)));
        TestSupport.waitFor("the course and its row", () -> db.isAdd(77) && db.isAdd("dbv3", 1, 0));
        // Courses are filtered by vocational id: 3 finds the inserted course and 4 finds none.
        CourseDetail stored = db.getAllCourseInfo(3).getLast();
        assertEquals("管理学原理", stored.title);
        assertEquals(course.image, stored.image);
        assertEquals(0, db.getAllCourseInfo(4).size());

        // After release, a fresh instance no longer finds dbv3's row.
        db.release();
        db = PolyvDownloadSQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        assertNull(db.getDownloadInfoByVid("dbv3", 1, 0));
    }

    private static PolyvDownloadInfo row(int cid, String vid, int bitrate) {
        // Every row belongs to user 1001, class 77 and vocational id 3, and its name is derived
        // from cid, as in 第901课.
        PolyvDownloadInfo info = new PolyvDownloadInfo(cid, "第" + cid + "课", vid, null, 0, bitrate, 1001, 77);
        info.setVocational_id(3);
        return info;
    }
}
