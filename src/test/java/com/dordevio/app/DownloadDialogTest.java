/*
 * Robolectric tests for the player's download dialog, in its chaptered and flat forms, and for
 * DownloadService. Videos come from the local course server, and progress is read back from the
 * rows of PolyvDownloadSQLiteHelper. The Downloads rule starts the server and the service, marks
 * external storage mounted and slows the served chunks so that a download can be paused midway.
 * Afterwards it stops the downloaders, dismisses the dialog, closes the screens and checks that
 * none of them stays on the event bus. Static helpers find a lesson row by its title and read its
 * icon, size hint and database row. They treat states 1, 2 and 3 as downloading, finished and
 * stopped.
 */
package com.dordevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dordevio.app.bean.PolyvDownloadInfo;
import com.dordevio.app.utils.PolyvDownloadSQLiteHelper;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.easefun.polyvsdk.PolyvSDKClient;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 12-14: the download dialogs and DownloadService, downloading from the local video service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class DownloadDialogTest {
    /**
     * Video ids the course JSON may name. openDialog waits for info on each id the JSON contains,
     * and after stops a downloader for every one.
     */
    static final String[] VIDS = {"stubv101", "stubv102", "stubv103", "stubv104", "stubv105"};
    /**
     * Lesson titles, used to find the rows in the dialog by their text.
     */
    static final String L1 = "1.1 管理的含义", L2 = "1.2 管理者的角色", L4 = "2.1 计划的类型", L5 = "2.2 目标管理";
    @Rule
    public final Downloads d = new Downloads();

    @Test
    public void chapteredDialogStartsPausesAndRestartsADownload() {
        View dialog = d.openDialog(TestSupport.courseJson("course.json"));
        // The free-space line is filled only when storage counts as mounted, which before
        // arranges.
        assertTrue(((TextView) dialog.findViewById(R.id.tv_sdcard)).getText().toString().startsWith("剩余空间 "));
        ((View) find(dialog, "管理导论").getParent()).findViewById(R.id.tv_course_control).performClick();
        TestSupport.waitFor("start icons", () -> icon(dialog, L1) == R.drawable.icon_down_start);

        // The first tap starts the download, the second pauses it and the third restarts it. The
        // restarted download runs to the end.
        down(dialog, L1).performClick();
        TestSupport.waitFor("progress in the database", () -> downloading("stubv101"));
        TestSupport.waitFor("pause icon", () -> icon(dialog, L1) == R.drawable.icon_down_puse);
        down(dialog, L1).performClick();
        assertStopped("stubv101");
        down(dialog, L1).performClick();
        TestSupport.waitFor("finished", () -> finished("stubv101"));
        // The finished file holds 122880 bytes, which is 120 × 1024. The hint below shows this as
        // 120.00K.
        assertEquals(122880, new File(PolyvSDKClient.getInstance().getDownloadDir(), "stubv101_1.mp4").length());
        TestSupport.waitFor("success icon", () -> icon(dialog, L1) == R.drawable.icon_down_success);
        assertEquals("120.00K", hint(dialog, L1)); // the video's size, not the course JSON's total
    }

    /** The flat dialog pauses with event 300; then download all fetches the rest. */
    @Test
    public void flatDialogPausesADownloadingLessonAndDownloadsAll() {
        // The titles make openDialog wait for start icons on these rows before any tap.
        View dialog = d.openDialog(TestSupport.courseJson("course-flat.json"), L1, L2, L5);
        down(dialog, L2).performClick();
        TestSupport.waitFor("progress in the database", () -> downloading("stubv102"));
        down(dialog, L2).performClick();
        assertStopped("stubv102");

        // Download all must also finish the paused stubv102 and every other lesson.
        dialog.findViewById(R.id.tv_download_all).performClick();
        for (String vid : VIDS) {
            TestSupport.waitFor(vid + " finished", () -> finished(vid));
        }
        TestSupport.waitFor("success icons", () -> icon(dialog, L2) == R.drawable.icon_down_success
                && icon(dialog, L5) == R.drawable.icon_down_success);
        assertEquals("200.00K", hint(dialog, L5));
        // With every video done, a second download all only toasts.
        dialog.findViewById(R.id.tv_download_all).performClick();
        assertEquals("所有视频已加入任务队列", ShadowToast.getTextOfLatestToast());
    }

    /** Download all leaves a finished video of a chapter that was never opened. */
    @Test
    public void downloadAllSkipsAFinishedVideoOfAClosedChapter() {
        // A row for stubv104 that is already finished: state 2, with percent equal to total.
        PolyvDownloadInfo done = new PolyvDownloadInfo(104, L4, "stubv104", null, 0, 1, 0, TestSupport.UID, 1);
        done.setState(2);
        done.setTotal(100);
        done.setPercent(100);
        db().insert(Arrays.asList(done));
        View dialog = d.openDialog(TestSupport.courseJson("course.json"));
        dialog.findViewById(R.id.tv_download_all).performClick();
        TestSupport.waitFor("stubv105 finished", () -> finished("stubv105")); // queued after stubv104
        // The state and percent stay as inserted, so download all did not download this video
        // again.
        assertEquals(2, row("stubv104").getState());
        assertEquals(100, row("stubv104").getPercent());
    }

    /**
     * Both dialogs come back with their course when the player is recreated (rotation); the back
     * key closes them and takes them off the event bus.
     */
    @Test
    public void dialogsComeBackWhenThePlayerIsRecreatedAndCloseOnBack() {
        for (String json : new String[]{"course.json", "course-flat.json"}) {
            d.openDialog(TestSupport.courseJson(json));
            Fragment old = d.player.getSupportFragmentManager().findFragmentByTag("download");
            // Recreates the newest screen, which is the player just opened, and keeps the new
            // instance for the next steps and for after.
            d.player = (PolyvPlayerActivity) d.screens.get(d.screens.size() - 1).recreate().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog fragment from before recreation must be off the bus.
            assertFalse(EventBus.getDefault().isRegistered(old));
            DialogFragment dialog = (DialogFragment) d.player.getSupportFragmentManager().findFragmentByTag("download");
            assertEquals("管理学原理", ((TextView) dialog.requireView().findViewById(R.id.tv_dialog_title)).getText().toString());
            // Back on the dialog dismisses it, and it must also leave the bus and the fragment
            // manager.
            dialog.requireDialog().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(EventBus.getDefault().isRegistered(dialog));
            assertNull(d.player.getSupportFragmentManager().findFragmentByTag("download"));
        }
        // Nothing is left for after to dismiss.
        d.player = null;
    }

    /** An unknown vid (HTTP 404) toasts its error and stays unfinished, with a start icon. */
    @Test
    public void failedDownloadToastsItsErrorAndStaysUnfinished() {
        // stubv999 is unknown to the server, which answers with 404.
        View dialog = d.openDialog(TestSupport.courseJson("course-flat.json").replace("stubv105", "stubv999"), L5);
        down(dialog, L5).performClick();
        TestSupport.waitFor("failed", () -> row("stubv999").getState() == 3);
        assertEquals("服务器异常，请稍后重试(error code 4)", ShadowToast.getTextOfLatestToast());
        // The row stays incomplete: its percent remains below its total.
        assertTrue(row("stubv999").getPercent() < row("stubv999").getTotal());
        TestSupport.waitFor("start icon", () -> icon(dialog, L5) == R.drawable.icon_down_start);
    }

    /**
     * At start the service marks a complete row finished and one cut off while downloading paused;
     * the paused row keeps its state once its video info has loaded.
     */
    @Test
    public void serviceReconcilesItsRowsAtStart() {
        PolyvDownloadInfo complete = new PolyvDownloadInfo(101, L1, "stubv101", null, 0, 1, 0, TestSupport.UID, 1);
        PolyvDownloadInfo cutOff = new PolyvDownloadInfo(102, L2, "stubv102", null, 0, 1, 0, TestSupport.UID, 1);
        // Both rows are left in state 1, as if the service stopped mid-download. One is at 100 of
        // 100 and the other at 40 of 100.
        for (PolyvDownloadInfo info : Arrays.asList(complete, cutOff)) {
            info.setState(1);
            info.setTotal(100);
        }
        complete.setPercent(100);
        cutOff.setPercent(40);
        db().insert(Arrays.asList(complete, cutOff));
        // The rows are written asynchronously, so the test waits until the second one can be read.
        TestSupport.waitFor("the rows", () -> row("stubv102") != null);

        // A new service instance over these rows does the reconciliation as it starts.
        ServiceController<DownloadService> restarted = Robolectric.buildService(DownloadService.class).create();
        TestSupport.waitFor("video info", () -> row("stubv102").getSize() > 0);
        // 100 of 100 becomes finished, state 2. 40 of 100 becomes stopped, state 3.
        assertEquals(2, row("stubv101").getState());
        assertEquals(3, row("stubv102").getState());
        restarted.destroy();
    }

    /** The download service, the screens a test opens and the player's 下载 dialog, ended after the test. */
    public static class Downloads extends ExternalResource {
        private final List<ActivityController<?>> screens = new ArrayList<>();
        private ServiceController<DownloadService> service;
        PolyvPlayerActivity player;

        @Override
        protected void before() {
            TestSupport.startServer();
            // A device's storage is mounted; Robolectric's only when told.
            ShadowEnvironment.setExternalStorageState(
                    RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], Environment.MEDIA_MOUNTED);
            // Slower chunks, so a download still runs when a test pauses it.
            System.setProperty("course.server.chunkDelayMs", "60");
            service = Robolectric.buildService(DownloadService.class).create();
        }

        @Override
        protected void after() {
            // Stops each video's downloader, so that no transfer writes to the database or files
            // after the test.
            for (String vid : VIDS) {
                PolyvDownloaderManager.getPolyvDownloader(vid, 1, 0).stop();
            }
            // player is null when the test already closed the dialog itself.
            if (player != null) {
                ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("download")).dismiss();
            }
            boolean onBus = false;
            for (ActivityController<?> screen : screens) {
                // Each screen goes through pause and stop to destroy, and is then checked against
                // the event bus.
                screen.pause().stop().destroy();
                onBus |= EventBus.getDefault().isRegistered(screen.get());
            }
            service.destroy();
            // Cleared so the slower chunks do not reach later tests.
            System.clearProperty("course.server.chunkDelayMs");
            db().release();
            // Asserted last, so the service, the property and the database are released even when
            // this check fails.
            assertFalse("a closed screen stays on the event bus", onBus);
        }

        <T extends Activity> T open(Class<T> type, Intent intent) {
            // setup() takes the screen to resumed. Its controller is kept for after and for
            // recreation in a test.
            screens.add(Robolectric.buildActivity(type, intent).setup());
            return type.cast(screens.get(screens.size() - 1).get());
        }

        /** The player on this course, 下载 tapped: the dialog once its rows have video info and start icons. */
        View openDialog(String json, String... titles) {
            player = open(PolyvPlayerActivity.class, TestSupport.playerIntent(json));
            player.findViewById(R.id.tv_download).performClick();
            // The rows land on the helper's thread; the service's first message (0 ms) reads them.
            for (long end = System.currentTimeMillis() + 5000; row(VIDS[0]) == null && System.currentTimeMillis() < end; ) {
                Thread.yield();
            }
            // Then runs the main looper, so the dialog fragment is shown and has a view.
            shadowOf(Looper.getMainLooper()).idle();
            View view = player.getSupportFragmentManager().findFragmentByTag("download").getView();
            // The service's video info (event 10) rewrites a row's state: it lands before a tap.
            for (String vid : VIDS) {
                // Only videos named in the JSON get rows, so the others are skipped.
                if (json.contains(vid)) {
                    TestSupport.waitFor("video info of " + vid, () -> row(vid) != null && row(vid).getSize() > 0);
                }
            }
            for (String title : titles) {
                TestSupport.waitFor("start icon of " + title, () -> icon(view, title) == R.drawable.icon_down_start);
            }
            return view;
        }
    }

    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view showing the text, or null when none does.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The download button of the dialog's lesson row with this title. */
    static View down(View dialog, String title) {
        // Two levels above the title view is the lesson row, which holds the download button.
        return ((View) find(dialog, title).getParent().getParent()).findViewById(R.id.tv_course_down);
    }

    static int icon(View dialog, String title) {
        View down = find(dialog, title) == null ? null : down(dialog, title);
        // 0 when the row is missing or its button is not shown, as in a chapter not yet expanded.
        // Otherwise it returns the resource id of the button's drawable.
        return down == null || !down.isShown() ? 0 : shadowOf(((ImageView) down).getDrawable()).getCreatedFromResId();
    }

    /** The size hint of the dialog's lesson row with this title. */
    static String hint(View dialog, String title) {
        return ((TextView) ((View) find(dialog, title).getParent()).findViewById(R.id.tv_course_hint)).getText().toString();
    }

    static PolyvDownloadInfo row(String vid) {
        return db().getDownloadInfoByVid(vid);
    }

    static boolean downloading(String vid) {
        PolyvDownloadInfo row = row(vid);
        // State 1 with a percent strictly between 0 and total. For example, 40 of 100 counts, but
        // 0 or 100 does not.
        return row.getState() == 1 && row.getPercent() > 0 && row.getPercent() < row.getTotal();
    }

    static boolean finished(String vid) {
        // Finished needs state 2 together with percent equal to total.
        return row(vid).getState() == 2 && row(vid).getPercent() == row(vid).getTotal();
    }

    /** State 3 reaches the database and the bytes stop growing for a second. */
    static void assertStopped(String vid) {
        TestSupport.waitFor(vid + " paused", () -> row(vid).getState() == 3);
        // The percent read right after state 3 must stay the same for a second of wall time, and
        // stay below the total.
        long percent = row(vid).getPercent();
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitFor("a second", () -> System.currentTimeMillis() > end);
        assertEquals(3, row(vid).getState());
        assertEquals(percent, row(vid).getPercent());
        assertTrue(percent < row(vid).getTotal());
    }

    static PolyvDownloadSQLiteHelper db() {
        // The helper instance shared through the application, the same one the service and dialogs
        // write to.
        return PolyvDownloadSQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
    }
}
