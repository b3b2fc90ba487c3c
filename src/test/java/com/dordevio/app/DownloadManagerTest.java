/*
 * Robolectric tests of the download manager. Each test opens the course's download dialog through
 * the Downloads rule, starts every video with the download-all button, then opens
 * PolyvDownloadActivity from the dialog's manager button. The first test drives the downloading
 * tab's pause and start controls until all videos finish. The second counts the finished tab's
 * rows on each event 6, and the third deletes videos and then the course. The row helpers at the
 * end locate a list row by its title and read or tap it.
 */
package com.dordevio.app;

import static com.dordevio.app.DownloadDialogTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordevio.app.bean.CourseDetail;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.utils.FileUtils;
import com.easefun.polyvsdk.PolyvSDKClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorsanex.footstone.adapter.BaseRecyclerAdapter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 15-18: the download manager's two tabs, the list adapter, one course's finished videos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class DownloadManagerTest {
    /**
     * Expected total of the five videos' files: 122880 + 184320 + 153600 + 245760 + 204800 =
     * 911360 bytes, formatted the way the app formats sizes. Each test compares it with the course
     * row and the storage line.
     */
    private static final String SIZE = FileUtils.formatFileSize(122880 + 184320 + 153600 + 245760 + 204800);
    /**
     * Supplies openDialog, open, player and the per-test setup around each test; the statically
     * imported row, finished, VIDS and title constants come from the same test class.
     */
    @Rule
    public final DownloadDialogTest.Downloads d = new DownloadDialogTest.Downloads();

    /** Videos the 已下载 tab counted when it had reloaded on each event 6, in order. */
    private final List<Integer> countedOnEvent6 = new ArrayList<>();
    /**
     * Set by the second test before it registers with the EventBus, because eventBus reads this
     * list's adapter on every event.
     */
    private RecyclerView courses;

    /**
     * The server's chunk delay is set before any download starts, so progress can be seen moving
     * and pausing can take effect before a video completes.
     */
    @Test
    public void downloadingTabFollowsProgressAndPausesAndStartsOneAndAll() {
        System.setProperty("course.server.chunkDelayMs", "150");
        View dialog = d.openDialog(TestSupport.courseJson("course.json"));
        dialog.findViewById(R.id.tv_download_all).performClick();
        // The manager is opened only once every video is in state 1, so the downloading tab lists
        // all five rows.
        for (String vid : VIDS) {
            TestSupport.waitFor(vid + " started", () -> row(vid).getState() == 1);
        }
        PolyvDownloadActivity manager = openManager(dialog);
        manager.findViewById(R.id.tv_downloading).performClick();
        ListView list = manager.findViewById(R.id.lv_download);
        TextView all = manager.findViewById(R.id.tv_downloadall);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("暂停全部", all.getText().toString());
        assertTrue(TestSupport.texts(list.getRootView()).contains("同时缓存个数(5)"));

        // The first wait shows progress has appeared; the second shows a later value is strictly
        // larger, so the row's percent is being refreshed.
        TestSupport.waitFor("progress", () -> progress(list, L4) > 0);
        int seen = progress(list, L4);
        TestSupport.waitFor("moving progress", () -> progress(list, L4) > seen);
        // Tapping a row toggles it: the first tap stops it and shows the paused label, and the
        // second starts it again.
        tap(list, L4);
        assertStopped("stubv104");
        assertEquals("已暂停", texts(list, L4).get(3));
        tap(list, L4);
        TestSupport.waitFor("started again", () -> downloading("stubv104"));

        all.performClick();
        assertEquals("下载全部", all.getText().toString());
        // A video may finish before the pause reaches it, so either finished or state 3 is
        // accepted.
        for (String vid : VIDS) {
            TestSupport.waitFor(vid + " paused", () -> finished(vid) || row(vid).getState() == 3);
        }
        // The second click resumes everything; finished rows leave this tab, so an empty adapter
        // means all five are done.
        all.performClick();
        TestSupport.waitFor("all finished", () -> list.getAdapter().getCount() == 0);
        List<String> courses = TestSupport.texts(manager.findViewById(R.id.lv_course));
        assertTrue(courses.toString(), courses.contains("5个视频") && courses.contains(SIZE));
        assertTrue(((TextView) manager.findViewById(R.id.tv_sdcard)).getText().toString().startsWith("已缓存 " + SIZE));
    }

    /** Registered after the tab, so the tab has reloaded when this runs. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo eventInfo) {
        // Runs on the main thread. It sums each course's count from the finished tab's adapter at
        // that moment.
        if (eventInfo.getType() == EventInfo.type_6) {
            int count = 0;
            for (CourseDetail course : ((BaseRecyclerAdapter<CourseDetail>) courses.getAdapter()).getDatas()) {
                count += course.count;
            }
            countedOnEvent6.add(count);
        }
    }

    /** Each video's event 6 reloads the 已下载 tab with that video's finished row. */
    @Test
    public void downloadedTabCountsEachVideoAsItFinishes() {
        View dialog = d.openDialog(TestSupport.courseJson("course.json"));
        PolyvDownloadActivity manager = openManager(dialog);
        courses = manager.findViewById(R.id.lv_course);
        EventBus.getDefault().register(this);
        dialog.findViewById(R.id.tv_download_all).performClick();
        // Unregistering right after the fifth event stops later events from adding to the list
        // being checked.
        TestSupport.waitFor("five events 6", () -> countedOnEvent6.size() == 5);
        EventBus.getDefault().unregister(this);
        // The count seen at event i must exceed i; for example, the fourth event (i = 3) must see
        // at least 4 videos, so each event's reload already includes the video that just finished.
        for (int i = 0; i < 5; i++) {
            assertTrue(countedOnEvent6.toString(), countedOnEvent6.get(i) > i);
        }
        List<String> texts = TestSupport.texts(courses);
        assertTrue(texts.toString(), texts.contains("5个视频") && texts.contains(SIZE));
        assertTrue(((TextView) manager.findViewById(R.id.tv_sdcard)).getText().toString().startsWith("已缓存 " + SIZE));
    }

    @Test
    public void finishedVideosAndCoursesAreSelectedAndDeleted() {
        // The flat course JSON is opened at L1; only L1 and L5 of its rows are checked in the
        // dialog later.
        View dialog = d.openDialog(TestSupport.courseJson("course-flat.json"), L1);
        dialog.findViewById(R.id.tv_download_all).performClick();
        for (String vid : VIDS) {
            TestSupport.waitFor(vid + " finished", () -> finished(vid));
        }
        PolyvDownloadActivity manager = openManager(dialog);
        ViewGroup courses = manager.findViewById(R.id.lv_course);
        assertEquals("[管理学原理, 5个视频, " + SIZE + "]", TestSupport.texts(courses).toString());
        // Clicking the course row starts PolyvDownListActivity; the started intent is taken from
        // the manager's shadow and driven through the rule.
        courses.getChildAt(0).performClick();
        PolyvDownListActivity videos = d.open(PolyvDownListActivity.class, shadowOf(manager).getNextStartedActivity());
        ListView list = videos.findViewById(R.id.lv_download);
        TextView selectAll = videos.findViewById(R.id.tv_selectall);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("已完成", texts(list, L4).get(3));

        // In edit mode each item click selects one video; the label changes only when all five are
        // selected.
        videos.findViewById(R.id.iv_title_edit).performClick();
        for (int i = 0; i < 5; i++) {
            assertEquals("全选", selectAll.getText().toString());
            list.performItemClick(null, i, i);
        }
        assertEquals("取消", selectAll.getText().toString());
        // Deselecting L5 turns the label back, so the delete below removes only the first four
        // videos.
        tap(list, L5);
        assertEquals("全选", selectAll.getText().toString());
        videos.findViewById(R.id.tv_deleteall).performClick();
        // A deleted video's row is reset to percent 0 and its file vid_1.mp4 is gone from the
        // download directory.
        for (int i = 0; i < 4; i++) {
            assertEquals(0, row(VIDS[i]).getPercent());
            assertFalse(new File(PolyvSDKClient.getInstance().getDownloadDir(), VIDS[i] + "_1.mp4").exists());
        }
        assertEquals(1, list.getAdapter().getCount());
        TestSupport.waitFor("count drops", () -> TestSupport.texts(courses).contains("1个视频"));
        // The dialog's icons follow the deletion: L1 shows the start icon again, while L5 keeps
        // the success icon.
        TestSupport.waitFor("not downloaded in the dialog", () -> icon(dialog, L1) == R.drawable.icon_down_start
                && icon(dialog, L5) == R.drawable.icon_down_success);

        // The course tab's own view holds the select-all and delete controls for whole courses.
        View tab = manager.getPolyvCourseFragment().getView();
        manager.findViewById(R.id.iv_title_edit).performClick();
        // The select mark is shown only after the edit button's effect has been processed, so the
        // test waits for it before clicking.
        TestSupport.waitFor("select mark", () -> courses.getChildAt(0).findViewById(R.id.iv_select).isShown());
        courses.getChildAt(0).findViewById(R.id.iv_select).performClick();
        assertEquals("取消", ((TextView) tab.findViewById(R.id.tv_selectall)).getText().toString());
        // Deleting the last course resets its remaining video and leaves the tab's empty view
        // shown.
        tab.findViewById(R.id.tv_deleteall).performClick();
        assertEquals(0, row("stubv105").getPercent());
        assertTrue(tab.findViewById(R.id.iv_empty).isShown());
        TestSupport.waitFor("not downloaded", () -> icon(dialog, L5) == R.drawable.icon_down_start);
    }

    /**
     * The manager button starts the activity from the player, so the intent is read from
     * d.player's shadow rather than the dialog's.
     */
    private PolyvDownloadActivity openManager(View dialog) {
        dialog.findViewById(R.id.tv_manager).performClick();
        return d.open(PolyvDownloadActivity.class, shadowOf(d.player).getNextStartedActivity());
    }

    /** The list row with this title; its texts: title, size, progress, state. */
    private static View rowView(ListView list, String title) {
        // The title text found by find sits two levels below the row's root view.
        return (View) find(list, title).getParent().getParent();
    }

    private static List<String> texts(ListView list, String title) {
        return TestSupport.texts(rowView(list, title));
    }

    /**
     * The third text is the percent, such as "37%", which parses to 37.
     */
    private static int progress(ListView list, String title) {
        return Integer.parseInt(texts(list, title).get(2).replace("%", ""));
    }

    private static void tap(ListView list, String title) {
        // The row's adapter position is taken from its view, so the tap hits the row even when
        // rows reorder.
        list.performItemClick(null, list.getPositionForView(rowView(list, title)), 0);
    }
}
