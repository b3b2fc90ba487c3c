package com.dordevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordevio.stubserver.CourseServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the course server stand-in in this JVM (its data is the test user's
 * course), waiting on the main looper, and what a screen shows.
 */
public final class TestSupport {
    /** The test user of stubs/data/course-data.json, and the course's category. */
    public static final int UID = 1001;
    public static final String SIGN = "sign";
    public static final int CATE_ID = 1;

    private TestSupport() {
    }

    public static void startServer() {
        CourseServer.start(new File("stubs/data/course-data.json"));
    }

    public static String courseJson(String name) {
        try {
            return new String(Files.readAllBytes(new File("stubs/data", name).toPath()), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's intent for the player: the test user on lesson 101 of this course JSON. */
    public static Intent playerIntent(String courseJson) {
        return new Intent(RuntimeEnvironment.getApplication(), PolyvPlayerActivity.class)
                .putExtra("p0", UID).putExtra("p1", SIGN).putExtra("p2", CATE_ID).putExtra("p3", 101)
                .putExtra("p4", courseJson).putExtra("p5", "林小满")
                .putExtra("p6", "https://www.app.example/avatar/u1001.png");
    }

    /** The lists take one tap per half second of the wall clock. */
    public static void pauseBetweenTaps() {
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (10 ms of its clock a step) until the condition holds; 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
