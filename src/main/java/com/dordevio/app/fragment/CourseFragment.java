/*
 * Shows a course as chapters that each expand into a nested list of lessons, marking the lesson
 * whose id equals courseId and showing each lesson's watched percentage. The list stays empty
 * until a type_2 event brings the course as JSON. A type_5 event updates the watched time of the
 * current lesson. Tapping a lesson stores it in courseId and posts a type_0 event with its vid,
 * title, id and watched time. The fields courseId, selectTitle and selectPosition are shared by
 * the event handler and both inner adapters, so changes to them appear at the next rebind.
 */
package com.dordevio.app.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.dordevio.app.R;
import com.dordevio.app.bean.ChapterChildInfo;
import com.dordevio.app.bean.ChapterInfo;
import com.dordevio.app.bean.CourseInfo;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.utils.TimeUtils;

import org.lorsanex.footstone.adapter.BaseRecyclerAdapter;
import org.lorsanex.footstone.adapter.ViewHolderHelper;
import org.lorsanex.footstone.adapter.listener.OnItemClickListener;
import org.lorsanex.footstone.log.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CourseFragment extends BaseFragment {

    /**
     * uid, sign and cateId are only read from the arguments here; courseId starts from the
     * arguments and is replaced whenever a lesson is picked.
     */
    private int uid, cateId, courseId;
    private String sign, title, vid;
    /**
     * selectTitle and selectPosition hold the topIndex and position of the last picked lesson, and
     * stay -1 until the first pick so that the first tap always goes through.
     */
    private int page = 1, selectTitle = -1, selectPosition = -1;
    private CourseAdapter courseAdapter;

    /**
     * initView reads the arguments back under keys p0 to p3, in the order uid, sign, cateId,
     * courseId.
     */
    public static CourseFragment newInstance(Object... obj) {
        CourseFragment fragment = new CourseFragment();
        fragment.setArguments(getBundle(obj));
        return fragment;
    }

    @Override
    int getLayoutId(Bundle savedInstanceState) {
        return R.layout.layout_recycler;
    }

    @Override
    void initView(View rootView, Bundle savedInstanceState) {
        // Without saved state the fragment arguments are used, or an empty bundle, so each read
        // below falls back to its default of 0 or "" when nothing was passed.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments() == null ? new Bundle() : getArguments();
        }
        uid = savedInstanceState.getInt("p0", 0);
        sign = savedInstanceState.getString("p1", "");
        cateId = savedInstanceState.getInt("p2", 0);
        courseId = savedInstanceState.getInt("p3", 0);
        courseAdapter = new CourseAdapter(mActivity);
        setRecyclerAdapter(courseAdapter, false);
        recyclerDivider.setColor(ContextCompat.getColor(mActivity, R.color.colorLineDivider));
    }

    /**
     * 初始化Presenter
     */
    @Override
    void initPresenter() {
        Logger.e("Lorsanex initPresenter");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo eventInfo) {
        switch (eventInfo.getType()) {
            case EventInfo.type_5:
                if (courseAdapter != null && courseAdapter.getDataCount() > 0) {
                    // The message is parsed as a whole number in the same unit as course_time.
                    // Every lesson, in any chapter, whose id matches courseId takes it, and the
                    // percentage changes on the rebind below.
                    int time = Integer.valueOf(eventInfo.getMessage());
                    for (ChapterInfo chapterInfo : courseAdapter.getDatas()) {
                        for (ChapterChildInfo chapterChildInfo : chapterInfo.child) {
                            if (chapterChildInfo.id == courseId)
                                chapterChildInfo.look_time = time;
                        }
                    }
                    courseAdapter.notifyDataSetChanged();
                }
                break;

            case EventInfo.type_2:
                // The payload is the whole course as JSON; only its chapter list is kept, and it
                // replaces what the adapter held.
                CourseInfo courseInfo = JSON.parseObject(eventInfo.getMessage(), CourseInfo.class);
                Logger.e("courseInfo:" + JSON.toJSONString(courseInfo));
                courseAdapter.setDatas(courseInfo.chapter);
                break;
        }
    }

    @Override
    public void onRecyclerItemChildClick(View view, int position) {
        super.onRecyclerItemChildClick(view, position);
        // Flipping isOpen and rebinding makes setItemData either build this chapter's nested
        // lesson list or hide it.
        ChapterInfo chapterInfo = courseAdapter.getItem(position);
        chapterInfo.isOpen = !chapterInfo.isOpen;
        courseAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    /**
     * Binds one chapter row. An open chapter gets a new ContentAdapter over its child list each
     * time it is bound, so its lesson rows always show the current courseId.
     */
    class CourseAdapter extends BaseRecyclerAdapter<ChapterInfo> {
        public CourseAdapter(Context context) {
            super(context, R.layout.item_course_title);
        }

        @Override
        protected void setItemData(ViewHolderHelper helper, int position, ChapterInfo item) {
            // title is read as a list with at least two entries: the first is shown alone as the
            // number, then again before the second as the full title.
            helper.setText(R.id.tv_course_num, item.title.get(0));
            helper.setText(R.id.tv_course_title, item.title.get(0) + " " + item.title.get(1));

            Drawable drawable;
            TextView textView = helper.getView(R.id.tv_course_control);
            RecyclerView recyclerView = helper.getView(R.id.common_recycler);
            if (item.isOpen) {
                textView.setText("");
                drawable = CourseFragment.this.getResources().getDrawable(R.drawable.icon_control_close);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(CourseFragment.this.mActivity));
                final ContentAdapter contentAdapter = new ContentAdapter(mContext);
                contentAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Positions past the data rows plus headers are ignored.
                        if (position < (contentAdapter.getDataCount() + contentAdapter.getHeaderViewsCount())) {
                            if (isCanClick(view)) {
                                ChapterChildInfo chapterChildInfo = contentAdapter.getItem(position);
                                // Tapping the lesson that is already selected does nothing, so no
                                // duplicate type_0 event is posted.
                                if (selectTitle >= 0 && selectPosition >= 0 && selectTitle == chapterChildInfo.topIndex && selectPosition == chapterChildInfo.position) {
                                    return;
                                }
                                selectTitle = chapterChildInfo.topIndex;
                                selectPosition = chapterChildInfo.position;
                                // Rebinding the chapters rebuilds every nested list. The highlight
                                // test there compares against courseId, which is set just below in
                                // this same handler.
                                courseAdapter.notifyDataSetChanged();

                                courseId = chapterChildInfo.id;
                                title = chapterChildInfo.title;
                                vid = chapterChildInfo.vid;
                                // NoteFragment handles type_0 by switching its notes to this
                                // courseId.
                                EventBus.getDefault().post(new EventInfo(EventInfo.type_0, vid, title, courseId,
                                        chapterChildInfo.look_time));
                            }
                        }
                    }
                });
                recyclerView.setAdapter(contentAdapter);
                contentAdapter.setDatas(item.child);
            } else {
                textView.setText("");
                drawable = CourseFragment.this.getResources().getDrawable(R.drawable.icon_control_open);
                recyclerView.setVisibility(View.GONE);
            }
            // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
            // set to its minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(null, null, drawable, null);
            helper.setItemChildClickListener(R.id.tv_course_control);
        }
    }

    /**
     * Binds one lesson: the mark view follows isCurrent, and the title colour and state icon
     * follow whether its id equals courseId.
     */
    class ContentAdapter extends BaseRecyclerAdapter<ChapterChildInfo> {
        public ContentAdapter(Context context) {
            super(context, R.layout.item_course_content);
        }

        @Override
        protected void setItemData(ViewHolderHelper helper, int position, ChapterChildInfo item) {
            TextView textView = helper.getView(R.id.tv_course_title);
            textView.setText(item.title);

            if (item.isCurrent) {
                helper.setVisibility(R.id.tv_course_mark, true);
            } else {
                helper.setVisibility(R.id.tv_course_mark, false);
            }

            if (item.id == courseId) {
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.colorTheme));
                helper.setImageResource(R.id.iv_course_state, R.drawable.icon_play_select);
            } else {
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlack));
                helper.setImageResource(R.id.iv_course_state, R.drawable.icon_play_normal);
            }

            // Integer percent watched, truncated: a look_time of 45 and a course_time of 60 give
            // 4500 / 60 = 75. A course_time of 0 or less leaves 0 and avoids dividing by zero.
            int percent = 0;
            if (item.course_time > 0) {
                percent = item.look_time * 100 / item.course_time;
            }
            helper.setText(R.id.tv_course_hint, "时长 " + TimeUtils.formatSeconds(item.course_time) + " | 已播" + percent + "%");
        }
    }
}
