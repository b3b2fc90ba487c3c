/*
 * Robolectric tests of PolyvPlayerActivity against the course server started before each test.
 * open builds the activity from the host's intent for a course JSON and keeps its controller,
 * which tearDown needs. The tests find the lesson list in the chaptered or flat fragment and tap a
 * lesson. They then advance the main looper and check both the stored play position and the
 * watched share shown on the row.
 */
package com.dordevio.app;

import static com.dordevio.app.TestSupport.texts;
import static com.dordevio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.fragment.CourseFragment;
import com.dordevio.app.fragment.CourseNewFragment;
import com.easefun.polyvsdk.video.PolyvVideoView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

/** Jobs 2-4: the player screen, its chaptered and flat lesson lists. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Assigned only by open, so every test must call open before tearDown runs.
     */
    private ActivityController<PolyvPlayerActivity> controller;

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private PolyvPlayerActivity open(String course) {
        controller = Robolectric.buildActivity(PolyvPlayerActivity.class,
                TestSupport.playerIntent(TestSupport.courseJson(course))).setup();
        return controller.get();
    }

    /**
     * Returns the recycler of the first attached fragment of the given type, or fails the test if
     * none is attached.
     */
    private static RecyclerView lessonList(PolyvPlayerActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.common_recycler);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The stored play position in seconds from the "SP" preferences, or -1 if none was saved yet.
     */
    private static int playProgress() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE)
                .getInt("PLAYPROGRESS", -1);
    }

    @Test
    public void chaptersOpenAChosenLessonPlaysKeepsItsPositionAndSeeks() {
        PolyvPlayerActivity activity = open("course.json");
        View root = activity.getWindow().getDecorView();
        PolyvVideoView video = activity.findViewById(R.id.video_view);
        RecyclerView chapters = lessonList(activity, CourseFragment.class);
        waitFor("the chapters", () -> texts(root).contains("第二章 计划"));
        assertTrue(texts(root).containsAll(Arrays.asList("课程", "评价", "笔记", "问答", "下载")));
        // The current lesson plays from where it was left.
        assertTrue(video.isPlaying() && video.getCurrentPosition() >= 120000);

        // Expands chapter 1 so its lessons appear in a nested recycler inside the chapter row.
        chapters.getChildAt(0).findViewById(R.id.tv_course_control).performClick();
        waitFor("the lessons of chapter 1", () -> texts(root).contains("1.3 管理理论的演进"));
        RecyclerView lessons = chapters.getChildAt(0).findViewById(R.id.common_recycler);
        TestSupport.pauseBetweenTaps();
        lessons.getChildAt(2).performClick();
        // Three seconds of looper time with a save each second gives about 2.5 s, checked with a
        // tolerance of 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The position is stored each second: lesson 103 plays from 0.
        assertTrue(video.isPlaying());
        assertEquals(2.5, playProgress(), 1);

        // A note's time (event 1) seeks; the watched share of the lesson follows the play position.
        EventBus.getDefault().post(new EventInfo(EventInfo.type_1, "180"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(180.5, playProgress(), 1);
        // 180 s of a 06:00 (360 s) lesson is 50%.
        waitFor("the watched share", () -> texts(lessons.getChildAt(2)).contains("时长 06:00 | 已播50%"));
    }

    @Test
    public void flatCourseListsItsClassesAndPlaysTheChosenOne() {
        PolyvPlayerActivity activity = open("course-flat.json");
        View root = activity.getWindow().getDecorView();
        PolyvVideoView video = activity.findViewById(R.id.video_view);
        RecyclerView lessons = lessonList(activity, CourseNewFragment.class);
        waitFor("the classes", () -> texts(root).contains("1.2 管理者的角色"));

        // Index 1 is lesson 102; two seconds of looper time store about 1.5 s.
        lessons.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Lesson 102 starts from 0, where lesson 101 had been at 120 s.
        assertEquals(1.5, playProgress(), 1);
        // About 1.5 s of a 07:00 (420 s) lesson still shows 0%.
        waitFor("the watched share", () -> texts(lessons.getChildAt(1)).contains("时长 07:00 | 已播0%"));
        assertTrue(video.isPlaying());
    }
}
