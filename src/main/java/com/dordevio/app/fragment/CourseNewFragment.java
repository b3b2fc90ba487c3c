/*
 * Shows a course as one flat list of lessons, with the same flow as CourseFragment but without
 * chapters. A type_2 event fills the list from the classList of the course JSON. A type_5 event
 * sets the watched time of the lesson matching courseId. A tap on a lesson makes it current in
 * courseId and posts type_0. ContentAdapter reads courseId when it binds, so each change to it
 * appears after notifyDataSetChanged.
 */
package com.dordevio.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.dordevio.app.R;
import com.dordevio.app.bean.ChapterChildInfo;
import com.dordevio.app.bean.CourseInfoNew;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.utils.TimeUtils;

import org.lorsanex.footstone.adapter.BaseRecyclerAdapter;
import org.lorsanex.footstone.adapter.ViewHolderHelper;
import org.lorsanex.footstone.log.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CourseNewFragment extends BaseFragment {

    /**
     * courseId starts from argument p3 and is replaced by each picked lesson; ContentAdapter
     * compares every row against it.
     */
    private int uid, cateId, courseId;
    private String sign;
    private String title, vid;
    /**
     * selectTitle and selectPosition start at -1, so the first tap is never taken for a repeat.
     */
    private int page = 1, selectTitle = -1, selectPosition = -1;
    private int link_other_id;
    private ContentAdapter contentAdapter;

    public static CourseNewFragment newInstance(Object... obj) {
        CourseNewFragment fragment = new CourseNewFragment();
        fragment.setArguments(getBundle(obj));
        return fragment;
    }

    @Override
    int getLayoutId(Bundle savedInstanceState) {
        return R.layout.layout_recycler;
    }

    @Override
    void initView(View rootView, Bundle savedInstanceState) {
        // Without saved state the arguments are used, or an empty bundle, so missing values fall
        // back to 0 or "".
        if (savedInstanceState == null) {
            savedInstanceState = getArguments() == null ? new Bundle() : getArguments();
        }
        uid = savedInstanceState.getInt("p0", 0);
        sign = savedInstanceState.getString("p1", "");
        cateId = savedInstanceState.getInt("p2", 0);
        courseId = savedInstanceState.getInt("p3", 0);
        contentAdapter = new ContentAdapter(mActivity);
        setRecyclerAdapter(contentAdapter, false);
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
                if (contentAdapter != null && contentAdapter.getDataCount() > 0) {
                    // The message is read as a whole number in course_time's unit and is stored
                    // only on rows whose id equals courseId.
                    int time = Integer.valueOf(eventInfo.getMessage());
                    for (ChapterChildInfo chapterChildInfo : contentAdapter.getDatas()) {
                        if (chapterChildInfo.id == courseId)
                            chapterChildInfo.look_time = time;
                    }
                    contentAdapter.notifyDataSetChanged();
                }
                break;

            case EventInfo.type_2:
                // Only classList from the course JSON is kept; it replaces the adapter's current
                // rows.
                CourseInfoNew courseInfo = JSON.parseObject(eventInfo.getMessage(), CourseInfoNew.class);
                Logger.e("courseInfo:" + JSON.toJSONString(courseInfo));
                contentAdapter.setDatas(courseInfo.classList);
                break;
        }
    }

    @Override
    public void onRecyclerItemClick(int position) {
        super.onRecyclerItemClick(position);
        // Positions past the data rows plus headers are ignored, so only real lessons are picked.
        if (position < contentAdapter.getDataCount() + contentAdapter.getHeaderViewsCount()) {
            ChapterChildInfo chapterChildInfo = contentAdapter.getItem(position);
            // topIndex and position still identify a lesson without chapters; a second tap on the
            // selected lesson returns early and posts nothing.
            if (selectTitle >= 0 && selectPosition >= 0 && selectTitle == chapterChildInfo.topIndex && selectPosition == chapterChildInfo.position) {
                return;
            }
            selectTitle = chapterChildInfo.topIndex;
            selectPosition = chapterChildInfo.position;
            // The rebind compares rows with courseId, which is set just below before this handler
            // returns, so the highlight moves to the tapped lesson.
            contentAdapter.notifyDataSetChanged();

            courseId = chapterChildInfo.id;
            title = chapterChildInfo.title;
            vid = chapterChildInfo.vid;
            link_other_id = chapterChildInfo.link_other_id;
            // As in CourseFragment, the message string carries the vid that the player plays.
            EventBus.getDefault().post(new EventInfo(EventInfo.type_0, vid, title, courseId, chapterChildInfo.look_time));
        }
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    /**
     * Binds one lesson: isCurrent shows the mark, and an id equal to courseId gets the theme
     * colour and the selected play icon.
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

            // Truncated integer percent: a look_time of 30 with a course_time of 120 gives 3000 /
            // 120 = 25. A course_time of 0 or less keeps 0 rather than dividing by zero.
            int percent = 0;
            if (item.course_time > 0) {
                percent = item.look_time * 100 / item.course_time;
            }
            helper.setText(R.id.tv_course_hint, "时长 " + TimeUtils.formatSeconds(item.course_time) + " | 已播" + percent + "%");
        }
    }
}
