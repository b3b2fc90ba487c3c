/*
 * Shows a bottom sheet that lists a course's chapters, where each chapter expands into a nested
 * list of its videos with their download state, and lets the user queue downloads or switch them.
 * The course arrives as a JSON string among the arguments "p0" to "p4" and is parsed in
 * onViewCreated to feed the chapter adapter. Each open chapter binds a fresh ContentAdapter whose
 * rows read their state from PolyvDownloadSQLiteHelper by vid. Download requests leave as
 * EventInfo posts that carry a JSON array of vids, and a returning type_X event triggers a rebind
 * that reads those states again. The fragment registers on the EventBus in onCreate and
 * unregisters in dismiss and onDestroy.
 */
package com.dordevio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.dmcbig.mediapicker.utils.ScreenUtils;
import com.dordevio.app.bean.ChapterChildInfo;
import com.dordevio.app.bean.ChapterInfo;
import com.dordevio.app.bean.CourseInfo;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.bean.PolyvDownloadInfo;
import com.dordevio.app.utils.FileUtils;
import com.dordevio.app.utils.PolyvDownloadSQLiteHelper;
import com.dordevio.app.view.CircularProgressView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.lorsanex.footstone.adapter.BaseRecyclerAdapter;
import org.lorsanex.footstone.adapter.BaseRecyclerDivider;
import org.lorsanex.footstone.adapter.ViewHolderHelper;
import org.lorsanex.footstone.adapter.listener.OnItemChildClickListener;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadDialog extends DialogFragment implements View.OnClickListener {
    private Activity mActivity;
    private TextView dialogTitle;
    private RecyclerView commonRecycler;
    private CourseAdapter recyclerAdapter;
    private BaseRecyclerDivider recyclerDivider;
    private int uid, vocationalId, cateId, courseId;
    private String sign, courseJson;

    /**
     * Click throttle state for isCanClick: the time of the last accepted click, a switch that
     * blocks every click when false, the 500 ms window, and view ids that are exempt from the
     * window.
     */
    private long oldClickTime;
    private boolean isOnClick = true;
    private long clickSleepTime = 500;
    private List<Integer> noLinitClicks;
    private View rootView;

    /**
     * Callers must pass the arguments in the order initParam reads them: an int uid, a String
     * sign, an int category id, an int course id, and the course JSON.
     */
    public static DownloadDialog newInstance(Object... args) {
        DownloadDialog fragment = new DownloadDialog();
        fragment.setArguments(getBundle(args));
        return fragment;
    }

    // Arguments are stored under the keys "p0", "p1", ... in the order given
    protected static Bundle getBundle(Object... args) {
        Bundle bundle = new Bundle();
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                // Every argument is cast to Serializable, so a value of any other type throws
                // ClassCastException here. A null or empty array gives an empty bundle, which
                // initParam turns into zeros and empty strings.
                bundle.putSerializable("p" + i, (Serializable) args[i]);
            }
        }
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.common_dialog);
        EventBus.getDefault().register(this);
        mActivity = getActivity();
        // A saved state wins over the arguments. Missing arguments give an empty bundle, so every
        // field falls back to its default.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            if (getArguments() == null) {
                bundle = new Bundle();
            } else {
                bundle = getArguments();
            }
        }
        initParam(bundle);
    }

    /**
     * Reads the five keys with defaults of 0 and "". getInt works on the Integer values that
     * getBundle stored with putSerializable.
     */
    public void initParam(Bundle b) {
        uid = b.getInt("p0", 0);
        sign = b.getString("p1", "");
        cateId = b.getInt("p2", 0);
        courseId = b.getInt("p3", 0);
        courseJson = b.getString("p4", "");
    }

    /**
     * Saves the keys initParam reads, as onCreate takes a saved state before the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("p0", uid);
        outState.putString("p1", sign);
        outState.putInt("p2", cateId);
        outState.putInt("p3", courseId);
        outState.putString("p4", courseJson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is styled here, before the layout is inflated: it is anchored to the bottom
        // centre and uses the popup animation.
        Dialog dialog = getDialog();
        if (null != dialog) {
            dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dialog.getWindow().setWindowAnimations(R.style.popupwindow);
            // setCancelable returns true here, so this block runs only for a subclass that
            // overrides it to return false. In that case the back key is consumed by returning
            // true, and touches outside the dialog are ignored.
            if (!setCancelable()) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                });
            }
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onFragmentDismiss(dialog);
                    // This listener takes the fragment's own place, so the back key and an outside
                    // tap end the fragment here, as the close button does.
                    DownloadDialog.this.dismiss();
                }
            });
            // Hook that receives the dialog window; it does nothing here.
            setSoftInputMode(dialog.getWindow());
        }
        return getLayoutInflater().inflate(R.layout.dialog_download, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        dialogTitle = view.findViewById(R.id.tv_dialog_title);
        commonRecycler = view.findViewById(R.id.common_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        commonRecycler.setLayoutManager(layoutManager);
        recyclerDivider = new BaseRecyclerDivider();
        recyclerDivider.setColor(ContextCompat.getColor(mActivity, R.color.colorLineDivider));
        commonRecycler.addItemDecoration(recyclerDivider);

        recyclerAdapter = new CourseAdapter(getContext());
        recyclerAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View childView, int position) {
                // Positions at or past the data count plus headers, such as a footer, are ignored.
                // The rest must pass the 500 ms throttle before a chapter is toggled.
                if (position < recyclerAdapter.getDataCount() + recyclerAdapter.getHeaderViewsCount()) {
                    if (isCanClick(childView))
                        onRecyclerItemChildClick(childView, position);
                }
            }
        });
        commonRecycler.setAdapter(recyclerAdapter);

        view.findViewById(R.id.tv_dialog_close).setOnClickListener(this);
        view.findViewById(R.id.tv_download_all).setOnClickListener(this);
        view.findViewById(R.id.tv_manager).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tv_sdcard)).setText("剩余空间 " + FileUtils.formatFileSize(FileUtils.getSDCardAvailSpace()));

        // The course JSON is parsed every time the view is created. vocationalId is kept for the
        // manager button, and the chapter list becomes the adapter's data.
        CourseInfo courseInfo = JSON.parseObject(courseJson, CourseInfo.class);
        dialogTitle.setText(courseInfo.courseDetail.title);
        vocationalId = courseInfo.courseDetail.vocational_id;
        recyclerAdapter.setDatas(courseInfo.chapter);
    }

    /**
     * Flips the chapter's isOpen flag and rebinds the whole list. CourseAdapter then shows or
     * hides that chapter's nested video list.
     */
    public void onRecyclerItemChildClick(View childView, int position) {
        ChapterInfo chapterInfo = (ChapterInfo) recyclerAdapter.getItem(position);
        chapterInfo.isOpen = !chapterInfo.isOpen;
        recyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Called from the dismiss listener before the fragment ends. It is empty here, so a subclass
     * can override it.
     */
    public void onFragmentDismiss(DialogInterface dialog) {

    }

    public void setSoftInputMode(Window window) {

    }

    /**
     * Returning true keeps the dialog cancelable by back key and outside touch; onCreateView locks
     * both only when this returns false.
     */
    public boolean setCancelable() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume: full width and 80% of the screen height.
        setWindowHeight(1f, 0.8f);
    }

    /**
     * A value of 0 means WRAP_CONTENT, 1 means MATCH_PARENT, and anything else is a fraction of
     * the screen. With height 0.8 on a 2000 px tall screen, the window is 1600 px high.
     */
    protected void setWindowHeight(float width, float height) {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        if (width == 0) {
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        } else if (width == 1) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            params.width = (int) (ScreenUtils.getScreenWidth(getContext()) * width);
        }
        if (height == 0) {
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else if (height == 1) {
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            params.height = (int) (ScreenUtils.getScreenHeight(getContext()) * height);
        }
        getDialog().getWindow().setAttributes(params);
    }

    /**
     * Adds the fragment in a transaction committed with commitAllowingStateLoss, so showing it
     * after the host has saved its state does not throw.
     */
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Unregisters from the EventBus first, then removes the fragment even if the host's state was
     * already saved.
     */
    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // A dialog that ends without dismiss(), as when the screen is recreated, leaves the bus
        // here.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN mode delivers on the main thread, so the list can be rebound here. Other event types
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo event) {
        if (event.getType() == EventInfo.type_X) {
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds one chapter row: the number and title come from the first two entries of its title
     * list, so that list needs at least two entries, plus an open or close control.
     */
    class CourseAdapter extends BaseRecyclerAdapter<ChapterInfo> {

        public CourseAdapter(Context context) {
            super(context, R.layout.item_course_title);
        }

        @Override
        protected void setItemData(ViewHolderHelper helper, int position, ChapterInfo chapterInfo) {
            helper.setText(R.id.tv_course_num, chapterInfo.title.get(0));
            helper.setText(R.id.tv_course_title, chapterInfo.title.get(1));
            TextView tvControl = helper.getView(R.id.tv_course_control);
            RecyclerView contentRecycler = helper.getView(R.id.common_recycler);

            Drawable drawable;
            if (chapterInfo.isOpen) {
                tvControl.setText("");
                drawable = DownloadDialog.this.getResources().getDrawable(R.drawable.icon_control_close);
                contentRecycler.setVisibility(View.VISIBLE);
                contentRecycler.setLayoutManager(new LinearLayoutManager(mActivity));

                // Every bind of an open chapter creates a new ContentAdapter. Toggling a chapter
                // or any later rebind therefore rebuilds its video rows and reads their states
                // from the database again.
                ContentAdapter commonAdapter = new ContentAdapter(mContext);
                contentRecycler.setAdapter(commonAdapter);
                commonAdapter.setDatas(chapterInfo.child);
            } else {
                tvControl.setText("");
                drawable = DownloadDialog.this.getResources().getDrawable(R.drawable.icon_control_open);
                contentRecycler.setVisibility(View.GONE);
            }
            // setCompoundDrawables uses the drawable's current bounds, so without setBounds the
            // icon would have zero size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvControl.setCompoundDrawables(null, null, drawable, null);
            // Clicks on the control reach the dialog's listener, which toggles isOpen.
            helper.setItemChildClickListener(R.id.tv_course_control);
        }
    }

    /**
     * Binds the videos of one chapter and handles taps on their download button itself.
     */
    class ContentAdapter extends BaseRecyclerAdapter<ChapterChildInfo> implements OnItemChildClickListener {
        public ContentAdapter(Context context) {
            super(context, R.layout.item_course_content);
            setOnItemChildClickListener(this);
        }

        @Override
        protected void setItemData(ViewHolderHelper helper, int position, ChapterChildInfo childInfo) {
            ((TextView) helper.getView(R.id.tv_course_title)).setText(childInfo.title);
            helper.setVisibility(R.id.iv_course_state, false);
            helper.setVisibility(R.id.tv_course_mark, false);

            // Each bind queries the download record by vid. The state it finds is stored on the
            // item so onItemChildClick can act on it.
            PolyvDownloadSQLiteHelper downloadSQLiteHelper = PolyvDownloadSQLiteHelper.getInstance(DownloadDialog.this.getContext());
            PolyvDownloadInfo downloadInfo = downloadSQLiteHelper.getDownloadInfoByVid(childInfo.vid);
            // With no record, every download view is hidden and state 2 is set, and
            // onItemChildClick ignores that state.
            if (downloadInfo == null) {
                helper.setVisibility(R.id.tv_course_down, false);
                helper.setVisibility(R.id.cpv_course_down, false);
                helper.setVisibility(R.id.tv_course_hint, false);
                childInfo.downState = 2;
            } else {
                childInfo.downState = downloadInfo.getState();
                // States 0 and 3 show the start icon, state 1 shows the other icon with the
                // progress ring, and state 2 shows the success icon. Any other value leaves these
                // views as they were.
                switch (childInfo.downState) {
                    case 0:
                        helper.setVisibility(R.id.tv_course_down, true);
                        helper.setVisibility(R.id.cpv_course_down, false);
                        helper.setImageResource(R.id.tv_course_down, R.drawable.icon_down_start);
                        break;
                    case 1:
                        helper.setVisibility(R.id.tv_course_down, true);
                        helper.setVisibility(R.id.cpv_course_down, true);
                        helper.setImageResource(R.id.tv_course_down, R.drawable.icon_down_puse);
                        int progress = 0;
                        // Progress is percent times 100 divided by total, and it stays 0 when
                        // either value is not positive. For 30 of 120 the result is 3000 / 120 =
                        // 25.
                        if (downloadInfo.getTotal() > 0 && downloadInfo.getPercent() > 0) {
                            progress = (int) (downloadInfo.getPercent() * 100 / downloadInfo.getTotal());
                        }
                        CircularProgressView progressView = helper.getView(R.id.cpv_course_down);
                        progressView.setProgress(progress);
                        break;
                    case 2:
                        helper.setVisibility(R.id.tv_course_down, true);
                        helper.setVisibility(R.id.cpv_course_down, false);
                        helper.setImageResource(R.id.tv_course_down, R.drawable.icon_down_success);
                        break;
                    case 3:
                        helper.setVisibility(R.id.tv_course_down, true);
                        helper.setVisibility(R.id.cpv_course_down, false);
                        helper.setImageResource(R.id.tv_course_down, R.drawable.icon_down_start);
                        break;
                }
                if (downloadInfo.getTotal() > 0) {
                    helper.setVisibility(R.id.tv_course_hint, true);
                    // The hint shows the video's size, the total from the download record.
                    helper.setText(R.id.tv_course_hint, FileUtils.formatFileSize(downloadInfo.getTotal()));
                    // A record whose percent equals its total shows the success icon whatever its
                    // stored state is.
                    if (downloadInfo.getTotal() == downloadInfo.getPercent()) {
                        helper.setVisibility(R.id.tv_course_down, true);
                        helper.setImageResource(R.id.tv_course_down, R.drawable.icon_down_success);
                    }
                } else {
                    // A record without a total shows "0M" as its size.
                    helper.setText(R.id.tv_course_hint, "0M");
                }
            }
            helper.setItemChildClickListener(R.id.tv_course_down);
        }

        /**
         * A row in state 2 does nothing. State 1 switches to 3 and posts type_30, and any other
         * state switches to 1 and posts type_20, each with a JSON array holding just this vid. The
         * rebind that follows reads the database again, so the state set here holds only if the
         * record agrees.
         */
        @Override
        public void onItemChildClick(View view, int position) {
            ChapterChildInfo dataInfo = (ChapterChildInfo) getItem(position);
            if (dataInfo.downState == 2) return;
            List<String> vids = new ArrayList<>();
            vids.add(dataInfo.vid);
            if (dataInfo.downState != 1) {
                dataInfo.downState = 1;
                EventBus.getDefault().post(new EventInfo(EventInfo.type_20, JSON.toJSONString(vids)));
            } else {
                dataInfo.downState = 3;
                EventBus.getDefault().post(new EventInfo(EventInfo.type_30, JSON.toJSONString(vids)));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns false while isOnClick is off. Ids listed in noLinitClicks pass at once, and any
     * other click must come at least 500 ms after the last accepted one. With clicks at 1000, 1300
     * and 1600 ms, the first and third pass and the second fails, because a rejected click does
     * not move oldClickTime.
     */
    public boolean isCanClick(View view) {
        if (!isOnClick) return false;
        int viewId = view.getId();
        if (noLinitClicks != null && noLinitClicks.size() > 0) {
            for (Integer id : noLinitClicks) {
                if (viewId == id)
                    return true;
            }
        }
        long nowClickTime = System.currentTimeMillis();
        if (nowClickTime - oldClickTime < clickSleepTime) return false;
        oldClickTime = nowClickTime;
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_dialog_close:
                dismiss();
                break;
            // Collects every video in every chapter, open or not, whose state is 0 or 3, and marks
            // each one as 1. All of them are sent in a single type_20 event; when none qualify, a
            // toast is shown instead.
            case R.id.tv_download_all:
                List<String> vidList = new ArrayList<>();
                for (ChapterInfo chapterInfo : recyclerAdapter.getDatas()) {
                    for (ChapterChildInfo childInfo : chapterInfo.child) {
                        // A closed chapter's videos were never bound, so each state is read here
                        // as the binding reads it: no download record gives 2.
                        PolyvDownloadInfo downloadInfo = PolyvDownloadSQLiteHelper.getInstance(mActivity).getDownloadInfoByVid(childInfo.vid);
                        childInfo.downState = downloadInfo == null ? 2 : downloadInfo.getState();
                        if (childInfo.downState == 0 || childInfo.downState == 3) {
                            childInfo.downState = 1;
                            vidList.add(childInfo.vid);
                        }
                    }
                }
                if (vidList.size() > 0) {
                    recyclerAdapter.notifyDataSetChanged();
                    EventBus.getDefault().post(new EventInfo(EventInfo.type_20, JSON.toJSONString(vidList)));
                } else {
                    Toast.makeText(mActivity, "所有视频已加入任务队列", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_manager:
                // Opens the download manager, passing the course detail's vocational id under the
                // key "vid" and the user id under "uid".
                Intent intent = new Intent(mActivity, PolyvDownloadActivity.class);
                intent.putExtra("vid", vocationalId);
                intent.putExtra("uid", uid);
                mActivity.startActivity(intent);
                break;
        }
    }
}
