/*
 * Shows the courses that have at least one fully downloaded video and lets the user open a
 * course's video list or delete the finished videos of selected courses. The course list is
 * filtered by the vocational id passed in argument "p0". refreshData rebuilds the list from the
 * download database, counting each course's complete videos and their bytes, and reports the
 * summed size to the hosting PolyvDownloadActivity. Edit mode, switched from outside through
 * setEditState, shows the selection checkmarks and the select-all/delete bar. While editing,
 * type_6 EventBus events do not reload the list, so selections survive. Registration with EventBus
 * happens in onActivityCreated and is undone in onDestroyView.
 */
package com.dordevio.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.dordevio.app.PolyvDownListActivity;
import com.dordevio.app.PolyvDownloadActivity;
import com.dordevio.app.R;
import com.dordevio.app.bean.CourseDetail;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.bean.PolyvDownloadInfo;
import com.dordevio.app.utils.FileUtils;
import com.dordevio.app.utils.PolyvDownloadSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

import org.lorsanex.footstone.adapter.BaseRecyclerAdapter;
import org.lorsanex.footstone.adapter.ViewHolderHelper;
import org.lorsanex.footstone.adapter.listener.OnItemChildClickListener;
import org.lorsanex.footstone.adapter.listener.OnItemClickListener;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 下载课程
 */
public class PolyvCourseFragment extends Fragment {

    /**
     * The inflated layout is cached, so a recreated view returns the same layout object instead of
     * a new inflation.
     */
    private View view;
    private RecyclerView lv_course;
    private TextView tv_selectall;
    private int vocationalId = 0;    //职业分类id
    private int uId = 0;
    private LayoutInflater inflates;
    private ImageView ivEmpty;
    /**
     * Read by the adapter when binding rows and by eventBus, which skips reloading while it is
     * true.
     */
    private boolean editState = false;
    private LinearLayout llEdit;
    private CourseAdapter courseAdapter;
    /**
     * Replaced by a new list on each refresh and handed to the adapter, so onItemChildClick scans
     * the same objects the rows show.
     */
    private List<CourseDetail> courseDetailList = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflates = inflater;
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_course, null);
        }
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo eventInfo) {
        // Only type_6 events reload, and not during edit mode, because refreshData replaces the
        // list the user is selecting in.
        if (eventInfo.getType() == EventInfo.type_6) {
            if (!editState) {
                refreshData();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both ids default to 0 when missing; a vocationalId of 0 later means no course filter.
        vocationalId = getArguments().getInt("p0", 0);
        uId = getArguments().getInt("p1", 0);
        // Paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        lv_course = view.findViewById(R.id.lv_course);
        ivEmpty = view.findViewById(R.id.iv_empty);
        llEdit = view.findViewById(R.id.ll_edit);
        lv_course.setVisibility(View.VISIBLE);
        lv_course.setLayoutManager(new LinearLayoutManager(getContext()));
        tv_selectall = view.findViewById(R.id.tv_selectall);
        courseAdapter = new CourseAdapter(getActivity());
        // A row tap opens PolyvDownListActivity with the course title, the user id, the course id
        // as "classId" and the course's vocational_id as "vid".
        courseAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                CourseDetail courseDetail = courseAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), PolyvDownListActivity.class);
                intent.putExtra("title", courseDetail.title);
                intent.putExtra("uid", uId);
                intent.putExtra("classId", courseDetail.id);
                intent.putExtra("vid", courseDetail.vocational_id);
                startActivity(intent);
            }
        });
        lv_course.setAdapter(courseAdapter);
        tv_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label text holds the toggle state: "全选" makes the click select every row and
                // switch the label to "取消", and any other text deselects all.
                if (TextUtils.equals(tv_selectall.getText(), "全选")) {
                    for (CourseDetail detail : courseAdapter.getDatas()) {
                        detail.isSelect = true;
                    }
                    tv_selectall.setText("取消");
                } else {
                    for (CourseDetail detail : courseAdapter.getDatas()) {
                        detail.isSelect = false;
                    }
                    tv_selectall.setText("全选");
                }
                courseAdapter.notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.tv_deleteall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only selected courses are touched, and within them only videos at 100 percent
                // are removed, both from the database and through the Polyv downloader. Integer
                // division decides: percent 1023 of total 1024 gives 99 and stays, while percent
                // equal to total gives 100 and is deleted.
                for (CourseDetail detail : courseAdapter.getDatas()) {
                    if (detail.isSelect) {
                        List<PolyvDownloadInfo> downloadInfoList =
                                PolyvDownloadSQLiteHelper.getInstance(getActivity()).getDownloadInfoByClassId(detail.id);
                        if (downloadInfoList == null) {
                            continue;
                        }
                        for (PolyvDownloadInfo downloadInfo : downloadInfoList) {
                            long total = downloadInfo.getTotal();
                            long percent = downloadInfo.getPercent();
                            int pro = 0;
                            // Guards the division; a record with total 0 gets 0 percent and is
                            // never deleted.
                            if (total != 0) {
                                pro = (int) (percent * 100 / total);
                            }
                            if (pro == 100) {
                                PolyvDownloadSQLiteHelper.getInstance(getActivity()).delete(downloadInfo);
                                PolyvDownloaderManager.getPolyvDownloader(downloadInfo.getVid(), downloadInfo.getBitrate()
                                        , downloadInfo.getFileType()).deleteVideo();
                            }
                        }
                    }
                }
                // Reloading drops courses left with no complete video.
                refreshData();
            }
        });
        refreshData();
    }


    /**
     * Reads the course rows for vocationalId, counts each course's complete videos, keeps only
     * courses with at least one, and updates the adapter, the empty image and the activity's size
     * display. It uses views set up in initView, so it must not run before that.
     */
    public void refreshData() {
        List<CourseDetail> data = PolyvDownloadSQLiteHelper.getInstance(getContext())
                .getAllCourseInfo(vocationalId);
        // Sums the finished bytes of kept courses only, and is passed to the activity as the used
        // storage size.
        long size = 0;
        courseDetailList = new ArrayList<>();
        for (CourseDetail courseDetail : data) {
            int finishedCount = 0;
            long finishedSize = 0;
            List<PolyvDownloadInfo> downList =
                    PolyvDownloadSQLiteHelper.getInstance(getContext()).getDownloadInfoByClassId(courseDetail.id);
            // only fully downloaded videos are counted
            for (PolyvDownloadInfo downloadInfo : downList) {
                // A video counts as complete when total is above 1 and percent equals total. For
                // example, total 2048 with percent 2048 adds one to the count and 2048 bytes. A
                // total of 0 or 1 never counts.
                if (downloadInfo.getTotal() > 1 && downloadInfo.getTotal() == downloadInfo.getPercent()) {
                    finishedCount++;
                    finishedSize += downloadInfo.getTotal();
                }
            }
            courseDetail.count = finishedCount;
            // The formatted size is stored as text; the adapter shows "0M" when it is empty.
            courseDetail.totlaSize = FileUtils.formatFileSize(finishedSize);
            if (courseDetail.count > 0) {
                // A vocationalId of 0 shows every course. Any other value keeps only courses whose
                // vocational_id matches. Courses with no complete video are always dropped.
                if (vocationalId == 0 || vocationalId == courseDetail.vocational_id) {
                    size += finishedSize;
                    courseDetailList.add(courseDetail);
                }
            }
        }
        // Any earlier isSelect flags live on the replaced objects, so a reload effectively clears
        // selection.
        courseAdapter.setDatas(courseDetailList);
        courseAdapter.notifyDataSetChanged();
        if (courseDetailList.size() > 0) {
            ivEmpty.setVisibility(View.GONE);
        } else {
            ivEmpty.setVisibility(View.VISIBLE);
        }
        ((PolyvDownloadActivity) getActivity()).setSdcardSize(size);
    }

    /**
     * Entering edit mode rebinds rows so checkmarks appear and resets the label to "全选" without
     * clearing isSelect flags. Leaving edit mode reloads the data, which also catches up on
     * refreshes skipped by eventBus.
     */
    public void setEditState(boolean state) {
        editState = state;
        if (editState) {
            llEdit.setVisibility(View.VISIBLE);
            courseAdapter.notifyDataSetChanged();
            tv_selectall.setText("全选");
        } else {
            llEdit.setVisibility(View.GONE);
            refreshData();
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Binds each CourseDetail to an item_download_course row and acts as its own child-click
     * listener for the selection checkmark.
     */
    class CourseAdapter extends BaseRecyclerAdapter<CourseDetail>
            implements OnItemChildClickListener {
        private Activity mActivity = null;

        CourseAdapter(Activity mActivity) {
            super(mActivity, R.layout.item_download_course);
            this.mActivity = mActivity;
        }

        @Override
        protected void setItemData(ViewHolderHelper helper, int position,
                                   CourseDetail courseDetail) {
            ImageView iv_icon = helper.getView(R.id.iv_icon);
            RequestOptions options = new RequestOptions();
            // Images skip the memory cache but are cached on disk, and dontAnimate shows them
            // without a transition.
            options.skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate();
            Glide.with(mActivity).asDrawable().load(courseDetail.image).apply(options)
                    .into(iv_icon);
            helper.setText(R.id.tv_seri, courseDetail.title);
            // The count shown is the number of complete videos computed in refreshData, not all
            // videos of the course.
            helper.setText(R.id.tv_state, courseDetail.count + "个视频");
            helper.setText(R.id.tv_size, TextUtils.isEmpty(courseDetail.totlaSize) ? "0M" :
                    courseDetail.totlaSize);
            ImageView ivSelect = helper.getView(R.id.iv_select);
            // The checkmark and its click listener are only set up in edit mode; otherwise the
            // checkmark is hidden.
            if (editState) {
                ivSelect.setVisibility(View.VISIBLE);
                if (courseDetail.isSelect) {
                    ivSelect.setImageResource(R.drawable.icon_gou_select);
                } else {
                    ivSelect.setImageResource(R.drawable.icon_gou_normal);
                }
                helper.setItemChildClickListener(R.id.iv_select);
                helper.setOnItemChildClickListener(this);
            } else {
                ivSelect.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemChildClick(View childView, int position) {
            // Flips the row's selection, then sets the label to "取消" only when every course in
            // courseDetailList is selected. With three courses and two already selected, selecting
            // the third switches the label; deselecting any one switches it back to "全选".
            CourseDetail courseDetail = getItem(position);
            courseDetail.isSelect = !courseDetail.isSelect;
            boolean allSelected = true;
            for (CourseDetail detail : courseDetailList) {
                if (!detail.isSelect) {
                    allSelected = false;
                }
            }
            if (allSelected) {
                tv_selectall.setText("取消");
            } else {
                tv_selectall.setText("全选");
            }
            notifyDataSetChanged();
        }

    }

}
