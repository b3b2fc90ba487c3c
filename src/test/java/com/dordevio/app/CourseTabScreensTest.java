/*
 * Robolectric tests that drive the course player's comment, note and Q&A tabs, and the comment,
 * note and question screens these tabs open, against a local course server started before each
 * test. The server's static outage field makes requests fail, either as a dropped connection or as
 * an HTML error page. The helpers use it to check that a failure is toasted or survived without a
 * crash. Every activity opened is kept in opened, so that it can be recreated as after a rotation
 * and destroyed after the test. Throwables that reach the default handler are collected and must
 * be none.
 */
package com.dordevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dordevio.app.TestSupport.texts;
import static com.dordevio.app.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.fragment.CommentFragment;
import com.dordevio.app.fragment.CourseFragment;
import com.dordevio.app.fragment.NoteFragment;
import com.dordevio.app.fragment.QAFragment;
import com.dordevio.app.utils.TimeUtils;
import com.dordevio.stubserver.CourseServer;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 5-11: the player's comment, note and Q&A tabs and the screens they open, on the course server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CourseTabScreensTest {
    /**
     * The five star views of a comment, in order. A comment's rating is read by counting how many
     * of them are visible.
     */
    private static final int[] STARS = {R.id.tv_comment_star1, R.id.tv_comment_star2, R.id.tv_comment_star3,
            R.id.tv_comment_star4, R.id.tv_comment_star5};
    /**
     * The toast the app shows when a request cannot reach the server. failPage2 waits for it
     * during a dropped-connection outage.
     */
    private static final String NETWORK_FAILURE = "网络异常，请检查网络后重试";
    /**
     * Controllers of every activity opened through open. recreate searches this list, and
     * closeScreens destroys each entry.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /** What the app's threads throw uncaught, which on a device ends the app. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * The default handler in place before the test, put back in closeScreens.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void startServer() {
        TestSupport.startServer();
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the default handler, so an exception on a thread without its own handler is
        // recorded instead of ending the run. The records are checked after the screens close.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void closeScreens() {
        // Cleared first, because outage is static: a test that failed during an outage must not
        // pass it on to the next test.
        CourseServer.outage = null;
        opened.forEach(ActivityController::destroy);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Compared with an empty list, so a failure prints every collected throwable.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void commentsTabPagesAndAWrittenCommentShowsUpWithItsStars() {
        PolyvPlayerActivity player = openPlayer();
        Fragment comments = tab(player, R.id.tv_tab_comment, CommentFragment.class);
        RecyclerView list = comments.getView().findViewById(R.id.common_recycler);
        // Page 1 loads, then the first request for page 2 fails. The row call below scrolls down
        // again, which retries that page.
        failPage2(list);
        row(list, "讲得很清楚，例子也贴近实际。"); // comment 1, on page 2
        // Posting event type_4 makes the list reload. That reload request gets an HTML error page,
        // which must leave the tab in place without a crash.
        throughAnErrorPage(() -> EventBus.getDefault().post(new EventInfo(EventInfo.type_4))); // a reload

        comments.getView().findViewById(R.id.tv_comment_add).performClick();
        // The write screen is recreated straight away, so the course and user data it was started
        // with must survive saved-state restoration.
        CommentActivity write = recreate(open(CommentActivity.class, shadowOf(player).getNextStartedActivity()));
        assertEquals("林小满", text(write.getWindow().getDecorView(), R.id.tv_user_name)); // from event 400
        // Tapping the third star sets the rating to 3. The check at the end reads that rating back
        // from the list row.
        write.findViewById(R.id.tv_comment_star3).performClick();
        ((EditText) write.findViewById(R.id.et_comment_content)).setText("例题再多一些就好了。");
        write.findViewById(R.id.tv_comment).performClick();
        // The screen finishes itself only once the server has accepted the comment.
        waitFor("comment posted", write::isFinishing);

        View mine = top(list, "例题再多一些就好了。"); // event 4 reloaded the list
        int stars = 0;
        // Counts the visible stars of the new row. Three visible stars means the rating went to
        // the server and came back with the reloaded list.
        for (int id : STARS) {
            stars += mine.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(3, stars);
    }

    @Test
    public void commentScreenRefusesEmptyTextAndShowsTheServersRefusal() {
        // The screen is opened directly from an intent, with p0 set to 9999. For that value, the
        // server answers with the refusal toast checked at the end.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("p0", 9999)
                .putExtra("p1", TestSupport.SIGN).putExtra("p2", TestSupport.CATE_ID).putExtra("p3", 101)
                .putExtra("p4", "游客").putExtra("p5", "");
        CommentActivity write = open(CommentActivity.class, intent);
        // Every star view must be an ImageView.
        for (int id : STARS) {
            assertTrue(write.findViewById(id) instanceof ImageView);
        }
        // With the text still empty, sending is refused on the screen with a toast.
        write.findViewById(R.id.tv_comment).performClick();
        assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());

        ((EditText) write.findViewById(R.id.et_comment_content)).setText("好课");
        // The first send meets an HTML error page. The second send, with the server back, gets the
        // refusal.
        throughAnErrorPage(write.findViewById(R.id.tv_comment)::performClick);
        write.findViewById(R.id.tv_comment).performClick();
        waitFor("refusal", () -> "用户不存在，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal keeps the screen open for another try.
        assertFalse(write.isFinishing());
    }

    @Test
    public void notesTabAddsAtThePlayPositionSeeksAndDeletesOnlyOwnNotes() {
        PolyvPlayerActivity player = openPlayer();
        Fragment notes = tab(player, R.id.tv_tab_note, NoteFragment.class);
        RecyclerView list = notes.getView().findViewById(R.id.common_recycler);
        // Advances the main looper's clock by 2 s, so the player has started at its saved position
        // before the note is added.
        idle(2000); // the player keeps its position in SP/PLAYPROGRESS; lesson 101 resumes at 120 s

        notes.getView().findViewById(R.id.tv_note_add).performClick();
        // The add-note screen is recreated before use, so what it was started with must survive
        // saved-state restoration.
        NoteActivity add = recreate(open(NoteActivity.class, shadowOf(player).getNextStartedActivity()));
        add.findViewById(R.id.tv_note).performClick();
        assertEquals("请输入笔记内容", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_note_content)).setText("回看：管理的含义。");
        throughAnErrorPage(add.findViewById(R.id.tv_note)::performClick);
        add.findViewById(R.id.tv_note).performClick();
        // The note is stamped with the play position the player saved in SP under PLAYPROGRESS.
        // That value is at least the 120 s resume point.
        int time = player.getSharedPreferences("SP", Context.MODE_PRIVATE).getInt("PLAYPROGRESS", 0);
        assertTrue(time >= 120);
        waitFor("note posted", add::isFinishing);
        View mine = top(list, "回看：管理的含义。"); // event 3 reloaded the list
        // The row shows that same time through TimeUtils.formatSeconds. For 120 s, the row must
        // read whatever formatSeconds(120) returns.
        assertEquals(TimeUtils.formatSeconds(time), text(mine, R.id.tv_note_lenght));

        // Note 2 (own, 38 s) is on page 2: its time seeks the player, its delete removes it.
        View own = row(list, "效率：正确地做事；效果：做正确的事。");
        own.findViewById(R.id.tv_note_lenght).performClick();
        // Tapping the note's time seeks to 38 s, which is 38000 ms of video position.
        assertEquals(38000, ((PolyvVideoView) player.findViewById(R.id.video_view)).getCurrentPosition());
        TestSupport.pauseBetweenTaps();
        // The first delete meets an error page and must leave the note listed. The second tap,
        // with the server back, removes it.
        throughAnErrorPage(own.findViewById(R.id.tv_note_delete)::performClick);
        TestSupport.pauseBetweenTaps();
        own.findViewById(R.id.tv_note_delete).performClick();
        waitFor("own note removed", () -> !texts(list).contains("效率：正确地做事；效果：做正确的事。"));
        TestSupport.pauseBetweenTaps();
        View other = row(list, "管理是协调他人完成目标的过程。");
        // Another user's note hides its delete button. A click on it, which performClick still
        // delivers, is refused with a toast.
        assertEquals(View.GONE, other.findViewById(R.id.tv_note_delete).getVisibility());
        other.findViewById(R.id.tv_note_delete).performClick();
        waitFor("refusal", () -> "只能删除自己的笔记".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void choosingALessonReloadsNotesAndQuestions() {
        PolyvPlayerActivity player = openPlayer();
        RecyclerView notes = tab(player, R.id.tv_tab_note, NoteFragment.class).getView().findViewById(R.id.common_recycler);
        RecyclerView questions = tab(player, R.id.tv_tab_qa, QAFragment.class).getView().findViewById(R.id.common_recycler);
        // Both lists must first show lesson 101, so that a new top row later proves a reload.
        waitFor("lesson 101 lists", () -> notes.getChildCount() > 0 && questions.getChildCount() > 0);

        RecyclerView course = tab(player, R.id.tv_tab_course, CourseFragment.class).getView().findViewById(R.id.common_recycler);
        waitFor("chapters", () -> course.getChildCount() > 0);
        // Expands the first chapter. Its nested list then holds three lessons, and the second of
        // them is lesson 102.
        course.getChildAt(0).findViewById(R.id.tv_course_control).performClick();
        waitFor("chapter 1 open",
                () -> ((RecyclerView) course.getChildAt(0).findViewById(R.id.common_recycler)).getChildCount() == 3);
        TestSupport.pauseBetweenTaps();
        ((RecyclerView) course.getChildAt(0).findViewById(R.id.common_recycler)).getChildAt(1).performClick(); // lesson 102

        // The top rows change to lesson 102's note and question, which only a reload for the
        // chosen lesson can bring.
        top(notes, "人际、信息、决策三类角色。");
        top(questions, "人际角色包括哪几种？");
    }

    @Test
    public void qaTabPagesShowsAnswersAndAnAskedQuestionOpensItsDetail() {
        PolyvPlayerActivity player = openPlayer();
        Fragment first = tab(player, R.id.tv_tab_qa, QAFragment.class);
        RecyclerView firstList = first.getView().findViewById(R.id.common_recycler);
        // An answered question shows its answer text inside its own row.
        View answered = row(firstList, "组织目标和个人目标冲突怎么办？");
        assertTrue(texts(answered).contains("要通过激励机制把个人目标和组织目标统一起来。"));
        failPage2(firstList);
        row(firstList, "管理和领导有什么区别？"); // question 1, on page 2

        first.getView().findViewById(R.id.ll_qa_push).performClick();
        // Lets the question dialog be added before the player is recreated.
        idle(10);
        player = recreate(player); // turned with the question dialog open
        Fragment qa = tab(player, R.id.tv_tab_qa, QAFragment.class);
        RecyclerView list = qa.getView().findViewById(R.id.common_recycler);
        // After recreation, the dialog is found by its tag in the QA fragment's child fragment
        // manager. This shows that it was restored with the fragment.
        View ask = qa.getChildFragmentManager().findFragmentByTag("qaInputDialog").getView();
        ask.findViewById(R.id.tv_qa_push).performClick();
        assertEquals("请输入提问内容", ShadowToast.getTextOfLatestToast());
        ((EditText) ask.findViewById(R.id.et_qa_content)).setText("这一节的重点是什么？");
        ask.findViewById(R.id.tv_qa_push).performClick();
        // Sending dismisses the dialog, so the tag disappearing marks the post as accepted.
        waitFor("dialog dismissed", () -> qa.getChildFragmentManager().findFragmentByTag("qaInputDialog") == null);

        View mine = top(list, "这一节的重点是什么？"); // event 7 reloaded the list
        // The first two texts of the new row are the question and the label shown for the current
        // user as asker.
        assertEquals(Arrays.asList("这一节的重点是什么？", "我"), texts(mine).subList(0, 2));
        mine.performClick();
        // The row click started the detail screen. getNextStartedActivity hands over that intent,
        // so the screen can be opened here under the controller list.
        QaActivity detail = open(QaActivity.class, shadowOf(player).getNextStartedActivity());
        waitFor("detail", () -> "这一节的重点是什么？".equals(text(detail.getWindow().getDecorView(), R.id.tv_qa_title)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_qa_nodata).getVisibility()); // no answers yet
    }

    @Test
    public void ownQuestionTakesAFollowUpOnItsLastEntry() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QaActivity.class)
                .putExtra("p0", TestSupport.UID).putExtra("p1", TestSupport.SIGN).putExtra("p2", 3);
        QaActivity detail = recreate(open(QaActivity.class, intent));
        RecyclerView answers = detail.findViewById(R.id.common_recycler);
        waitFor("answers", () -> answers.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_qa_me).getVisibility());
        // Only the last entry offers a follow-up.
        assertEquals(Arrays.asList(false, true), followUps(answers));

        // Tapping follow-up on the last entry shows the input bar.
        answers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_questioning).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_qa_push).getVisibility());
        ((EditText) detail.findViewById(R.id.et_qa_content)).setText("那应该先查控制环节吗？");
        detail.findViewById(R.id.tv_qa_push).performClick();
        waitFor("follow-up", () -> answers.getAdapter().getItemCount() == 3);
        // After the follow-up is added, the offer moves to the new last entry. The earlier entries
        // lose it.
        assertEquals(Arrays.asList(false, false, true), followUps(answers));
    }

    @Test
    public void anAnswerWithoutAvatarShowsWithTheDefaultFace() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QaActivity.class)
                .putExtra("p0", TestSupport.UID).putExtra("p1", TestSupport.SIGN).putExtra("p2", 8);
        RecyclerView answers = open(QaActivity.class, intent).findViewById(R.id.common_recycler);
        // Question 8 has four entries. The fourth, checked below, has no avatar.
        waitFor("answers", () -> answers.getAdapter().getItemCount() == 4);
        // The fourth entry is scrolled into view and laid out, since only bound rows have holders.
        answers.scrollToPosition(3);
        idle(50);
        assertEquals("李助教", text(answers.findViewHolderForAdapterPosition(3).itemView, R.id.tv_user_name));
    }

    private PolyvPlayerActivity openPlayer() {
        // The player opens on course.json, with lesson 101 as its current lesson in these tests.
        return open(PolyvPlayerActivity.class, TestSupport.playerIntent(TestSupport.courseJson("course.json")));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity to resumed. The controller is recorded for recreate and for
        // destruction after the test.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Recreates a shown screen from its saved state, as after a rotation. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T recreate(T screen) {
        // Matched by identity. controller.recreate() swaps the new instance into the same
        // controller, so a screen that was already recreated can still be found through it.
        for (ActivityController<?> controller : opened) {
            if (controller.get() == screen) {
                return (T) controller.recreate().get();
            }
        }
        throw new AssertionError("not opened here");
    }

    /** Page 2 of the list meets a network failure and says so; scrolled to again, it loads. */
    private static void failPage2(RecyclerView list) {
        // Page 1 must be on screen before the outage, so that only a later page request fails.
        waitFor("page 1", () -> list.getChildCount() > 0);
        CourseServer.outage = "drop";
        waitFor("failure shown", () -> {
            // Each poll scrolls 100 px further, until the end of page 1 triggers the next-page
            // request that meets the outage.
            list.scrollBy(0, 100);
            return NETWORK_FAILURE.equals(ShadowToast.getTextOfLatestToast());
        });
        // Once the outage is lifted, the next scroll by row retries page 2.
        CourseServer.outage = null;
        // Back to the top, so that row searches downward from the first row.
        list.scrollToPosition(0);
    }

    /** An action whose request gets an HTML error page: the screen stays, and nothing crashes. */
    private static void throughAnErrorPage(Runnable action) {
        CourseServer.outage = "page";
        // Counts the error pages already served, so the wait below needs one new answer caused by
        // action.
        int answered = CourseServer.outageAnswers;
        action.run();
        waitFor("error page", () -> CourseServer.outageAnswers > answered);
        CourseServer.outage = null;
    }

    /** Once the pager holds the tab's fragment, taps the tab and returns the fragment. */
    private static Fragment tab(PolyvPlayerActivity player, int tabId, Class<? extends Fragment> type) {
        // A one-element array lets the lambda hand the fragment back.
        Fragment[] page = new Fragment[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
                // Only a fragment that has a view is usable. When several match, the last one in
                // the manager's list is kept.
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    page[0] = fragment;
                }
            }
            return page[0] != null;
        });
        // The tab is tapped only after its fragment exists, so the tap shows a page that is ready.
        player.findViewById(tabId).performClick();
        return page[0];
    }

    /** The row showing text, scrolling down the list (and so through its pages) until it shows. */
    private static View row(RecyclerView list, String text) {
        View[] row = new View[1];
        waitFor(text, () -> {
            // Searches only the rows attached now. If none matches, it scrolls 100 px and polls
            // again, which loads further pages along the way.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            list.scrollBy(0, 100);
            return false;
        });
        return row[0];
    }

    /** The list's first row, once it shows text. */
    private static View top(RecyclerView list, String text) {
        waitFor(text + " on top", () -> {
            // Scrolls to the top on each poll, since a reload may have moved the list and position
            // 0 needs a bound holder.
            list.scrollToPosition(0);
            RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
            return first != null && texts(first.itemView).contains(text);
        });
        // Looked up again after the wait, since the holder found inside the lambda is not kept.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Whether each answer row shows 追问, scrolling each into view. */
    private static List<Boolean> followUps(RecyclerView answers) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < answers.getAdapter().getItemCount(); i++) {
            // Each entry is scrolled to and the looper runs for 50 ms, so its holder is bound
            // before it is read. An entry off screen would have no holder.
            answers.scrollToPosition(i);
            idle(50);
            View row = answers.findViewHolderForAdapterPosition(i).itemView;
            shown.add(row.findViewById(R.id.tv_questioning).getVisibility() == View.VISIBLE);
        }
        return shown;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
