package com.dordevio.app;

import static com.dordevio.app.TestSupport.texts;
import static com.dordevio.app.TestSupport.waitFor;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command (not part of the test run): opens the course player as the host does,
 * with a course JSON from stubs/data (-Dcourse=course.json or course-flat.json) and the course
 * server stand-in running in this JVM, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {

    @Test
    public void start() {
        TestSupport.startServer();
        Intent intent = TestSupport.playerIntent(TestSupport.courseJson(System.getProperty("course", "course.json")));
        PolyvPlayerActivity activity = Robolectric.buildActivity(PolyvPlayerActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor("the lessons", () -> texts(root).contains("1.1 管理的含义") || texts(root).contains("第一章 管理导论"));
        RecyclerView list = activity.findViewById(R.id.common_recycler);
        View control = list.getChildAt(0).findViewById(R.id.tv_course_control);
        if (control != null) {
            // A chaptered course: open the first chapter.
            control.performClick();
            waitFor("the first chapter's lessons", () -> texts(root).contains("1.1 管理的含义"));
        }
        System.out.println("== PolyvPlayerActivity ==");
        System.out.println(String.join(" | ", texts((View) activity.findViewById(R.id.tv_tab_course).getParent())));
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(String.join(" | ", texts(list.getChildAt(i))));
        }
    }
}
