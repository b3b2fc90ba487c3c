/*
 * Exercises a BaseRecyclerAdapter subclass inside a RecyclerView that an activity really shows.
 * The activity, adapter and listeners are built fresh before each test. Each test changes data or
 * sends touches, then runs the main looper with settle(). It then compares the texts on screen and
 * the events the listeners recorded. Row positions count the header, loading rows append after
 * full pages, and ItemTouchHelper drags and swipes change the adapter's data list.
 */
package org.lorsanex.footstone.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dordevio.app.R;
import com.dordevio.app.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorsanex.footstone.adapter.callback.ItemDragAndSwipeCallback;
import org.lorsanex.footstone.adapter.exposure.ItemViewReporterFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 20: the footstone list library in a shown RecyclerView. */
@RunWith(RobolectricTestRunner.class)
public class SuperRecyclerAdapterTest {
    private ActivityController<Activity> controller;
    private RecyclerView recycler;
    private BaseRecyclerAdapter<String> adapter;
    /**
     * Item and child click listeners, and the load-more listener, append here in call order, so a
     * test can compare the exact sequence.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        recycler = new RecyclerView(controller.get());
        recycler.setLayoutManager(new LinearLayoutManager(controller.get()));
        // Each row shows its string as the title and shows the download view. That view is
        // registered for child clicks, which the child click listener then reports.
        adapter = new BaseRecyclerAdapter<String>(controller.get(), R.layout.item_course_content) {
            @Override
            protected void setItemData(ViewHolderHelper helper, int position, String item) {
                helper.setText(R.id.tv_course_title, item);
                helper.setVisibility(R.id.tv_course_down, true);
                helper.setItemChildClickListener(R.id.tv_course_down);
            }
        };
        // The position passed is the adapter position, so it counts a header row.
        adapter.setOnItemClickListener((view, position) -> events.add("item " + position));
        adapter.setOnItemChildClickListener((view, position) -> events.add("child " + position));
        recycler.setAdapter(adapter);
        // Setting the list as the content view attaches it, so layout passes give it children to
        // find and touch.
        controller.get().setContentView(recycler);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void headerEmptyFooterRowsAndClicksWithTheRowPosition() {
        adapter.setHeaderView(label("头部"));
        adapter.setFooterView(label("尾部"));
        adapter.setEmptyView(true, label("暂无数据"));
        settle();
        // With no data, the empty view sits between the header and the footer.
        assertEquals(Arrays.asList("头部", "暂无数据", "尾部"), shown());

        adapter.setDatas(new ArrayList<>(Arrays.asList("甲", "乙", "丙")));
        settle();
        assertEquals(Arrays.asList("头部", "甲", "乙", "丙", "尾部"), shown());

        // 乙 is data index 1, but the header takes position 0, so the click reports "item 2". The
        // child click on 丙 likewise reports 3.
        row("乙").performClick();
        row("丙").findViewById(R.id.tv_course_down).performClick();
        assertEquals(Arrays.asList("item 2", "child 3"), events);
    }

    @Test
    public void rowsAddedWithoutAFullRefreshShowBelowTheHeader() {
        adapter.setHeaderView(label("头部"));
        adapter.setDatas(new ArrayList<>(Arrays.asList("甲", "乙")));
        settle();

        adapter.addDatas(new ArrayList<>(Arrays.asList("丙", "丁")), false);
        settle();
        // The index counts data items only: 甲 0, 乙 1, 丙 2, 丁 3. Index 4 therefore appends 戊 after
        // 丁, and the header stays on top.
        adapter.addData(4, "戊", false);
        settle();
        assertEquals(Arrays.asList("头部", "甲", "乙", "丙", "丁", "戊"), shown());
    }

    @Test
    public void loadMoreFiresOncePerPageAndStopsOnAShortPage() {
        // Load more uses the loading layout and a page size of 2, so a page shorter than 2 ends
        // loading.
        adapter.openLoadMore(R.layout.layout_loading, 2);
        adapter.setOnLoadMoreListener(() -> events.add("more"));
        adapter.setDatas(new ArrayList<>(Arrays.asList("1", "2")));
        settle();
        adapter.notifyDataSetChanged();
        settle();
        // A full first page of 2 items shows the loading row, and the listener has fired exactly
        // once.
        assertEquals(Arrays.asList("1", "2", "加载中..."), shown());
        assertEquals(Arrays.asList("more"), events);

        adapter.notifyDataChangedAfterLoadMore(Arrays.asList("3", "4"));
        settle();
        assertEquals(Arrays.asList("1", "2", "3", "4", "加载中..."), shown());
        // Another full page of 2 keeps the loading row and fires the listener a second time.
        assertEquals(Arrays.asList("more", "more"), events);

        adapter.notifyDataChangedAfterLoadMore(Arrays.asList("5"));
        settle();
        // A page of 1 is short, so the loading row goes away and the listener is not called again;
        // the count stays at 2.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), shown());
        assertEquals(2, events.size());
    }

    @Test
    public void itemTouchHelperReordersADraggedRowAndRemovesASwipedOne() {
        // The adapter's callback lets the helper move and remove items in the adapter's data.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemDragAndSwipeCallback(adapter));
        touchHelper.attachToRecyclerView(recycler);
        adapter.enableDragItem(touchHelper);
        adapter.enableSwipeItem();
        adapter.setDatas(new ArrayList<>(Arrays.asList("甲", "乙", "丙")));
        settle();

        // Drag 甲 down past 乙 (the first move only hands the gesture to the helper).
        View first = row("甲");
        // Touches are in the list's coordinates; the first row starts at the top, so its middle is
        // half its height.
        int y = first.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, 10, y);
        touchHelper.startDrag(recycler.getChildViewHolder(first));
        touch(MotionEvent.ACTION_MOVE, 10, y + 5);
        // Moving one row height plus 10 px takes the dragged row's middle past 乙's, which triggers
        // the swap.
        touch(MotionEvent.ACTION_MOVE, 10, y += first.getHeight() + 10);
        touch(MotionEvent.ACTION_UP, 10, y);
        settle();
        // The drag changed the order in the data list itself, not only on screen.
        assertEquals(Arrays.asList("乙", "甲", "丙"), adapter.getDatas());

        // Swipe 丙 towards the end edge, past the threshold.
        View last = row("丙");
        // This row is lower down the list, so its middle is measured from its top.
        y = last.getTop() + last.getHeight() / 2;
        // Moving to 80% of the list's width carries the row far enough that the swipe counts as
        // done.
        float end = recycler.getWidth() * 0.8f;
        touch(MotionEvent.ACTION_DOWN, 10, y);
        touchHelper.startSwipe(recycler.getChildViewHolder(last));
        touch(MotionEvent.ACTION_MOVE, 20, y);
        touch(MotionEvent.ACTION_MOVE, end, y);
        touch(MotionEvent.ACTION_UP, end, y);
        settle();
        assertEquals(Arrays.asList("乙", "甲"), adapter.getDatas());
        // The swiped row is gone from both the data and the shown list.
        assertEquals(Arrays.asList("乙", "甲"), shown());
    }

    @Test
    public void itemReporterNeedsALinearLayoutManager() {
        assertNotNull(ItemViewReporterFactory.getItemReporter(recycler));
        recycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // A StaggeredGridLayoutManager is rejected with IllegalArgumentException, whereas a
        // LinearLayoutManager gets a reporter.
        assertThrows(IllegalArgumentException.class, () -> ItemViewReporterFactory.getItemReporter(recycler));
    }

    private TextView label(String text) {
        TextView view = new TextView(controller.get());
        view.setText(text);
        return view;
    }

    /** Lets layout passes and animations run. */
    private static void settle() {
        // Moves the main looper's clock on by one second, so posted layout work and item
        // animations run before a test checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The non-empty texts the list shows, top to bottom. */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        for (String text : TestSupport.texts(recycler)) {
            // Empty texts are dropped, so views showing no text do not enter the lists that tests
            // compare.
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    private View row(String title) {
        // Only rows currently laid out as children are searched, so callers settle first.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView titleView = recycler.getChildAt(i).findViewById(R.id.tv_course_title);
            // getText returns a CharSequence, so contentEquals compares it by content.
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return recycler.getChildAt(i);
            }
        }
        // A missing title fails the test and names the row.
        throw new AssertionError("no row " + title);
    }

    private void touch(int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // The down time and event time are both now, and the meta state is 0. The event goes
        // through the list's own touch handling, so an attached ItemTouchHelper sees it.
        recycler.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }
}
