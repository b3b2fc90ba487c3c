/*
 * Shows a bottom dialog that lists a course's videos with each one's download state, and lets the
 * user queue downloads or open the download manager screen. newInstance packs positional arguments
 * that initParam reads back in onCreate. onViewCreated then parses the course JSON and fills
 * ContentAdapter. Each row bind looks up the video's record in PolyvDownloadSQLiteHelper to work
 * out its state. Clicks don't download anything here: they post EventInfo messages on the default
 * EventBus, and the dialog stays registered from onCreate until dismiss or onDestroy so that
 * incoming type_X events can redraw the rows.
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
import com.dordevio.app.bean.CourseInfoNew;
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

/**
 * Subclasses can change behaviour through the empty hooks setSoftInputMode, setCancelable and
 * onFragmentDismiss, which onCreateView calls while it sets up the dialog window.
 */
public class DownloadDialogNew extends DialogFragment implements View.OnClickListener {
    private View rootView;
    private Activity mActivity;
    private TextView dialogTitle;
    private RecyclerView commonRecycler;
    /**
     * Holds chapter rows for onRecyclerItemChildClick; the list shown in onViewCreated uses
     * contentAdapter instead.
     */
    private CourseAdapter recyclerAdapter;
    private ContentAdapter contentAdapter;
    private BaseRecyclerDivider recyclerDivider;
    /**
     * uid, cateId and courseId come from arguments p0, p2 and p3. vocationalId is not an argument:
     * onViewCreated takes it from the parsed course JSON, and the manager button passes it on.
     */
    private int uid, vocationalId, cateId, courseId;
    private String sign, courseJson;
    /**
     * Click throttling state for isCanClick: the master switch, view ids exempt from the delay,
     * the last accepted click time and the minimum gap in milliseconds.
     */
    private boolean isOnClick = true;
    private List<Integer> noLinitClicks;
    private long oldClickTime, clickSleepTime = 500;

    /**
     * Parameters are positional and must follow initParam's order: uid (Integer), sign (String),
     * cateId (Integer), courseId (Integer), courseJson (String).
     */
    public static DownloadDialogNew newInstance(Object... params) {
        DownloadDialogNew dialog = new DownloadDialogNew();
        dialog.setArguments(getBundle(params));
        return dialog;
    }

    /**
     * 静态传参数、获取BUNDLE对象
     */
    protected static Bundle getBundle(Object... params) {
        Bundle args = new Bundle();
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                // Each parameter is stored under "p" plus its index, so "p0" is the first. An
                // argument that is not Serializable throws ClassCastException here.
                args.putSerializable("p" + i, (Serializable) params[i]);
            }
        }
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.common_dialog);
        // Registration comes before any view exists, so an event that arrives before onViewCreated
        // reaches eventBus while contentAdapter is still null.
        EventBus.getDefault().register(this);
        mActivity = getActivity();
        Bundle args;
        // A saved state wins over the original arguments because onSaveInstanceState writes the
        // same p-keys.
        if (savedInstanceState == null) {
            if (getArguments() == null) {
                args = new Bundle();
            } else {
                args = getArguments();
            }
        } else {
            args = savedInstanceState;
        }
        initParam(args);
    }

    /**
     * bundle传参数初始化
     */
    public void initParam(Bundle b) {
        // Missing keys fall back to 0 or an empty string, which is what a dialog created with no
        // arguments gets.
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
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
            dialog.getWindow().setWindowAnimations(R.style.popupwindow);
            // A subclass returning false makes the dialog ignore outside taps and swallow the back
            // key, so only the close button can end it.
            if (!setCancelable()) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Returning true consumes the back key before the dialog's own cancel
                            // handling sees it.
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
                    DownloadDialogNew.this.dismiss();
                }
            });
            // Called after the window is configured, giving a subclass a place to adjust keyboard
            // behaviour on the same window.
            setSoftInputMode(dialog.getWindow());
        }

        return getLayoutInflater().inflate(R.layout.dialog_download, container, false);
    }

    /**
     * 子类重写设置输入法模式
     */
    public void setSoftInputMode(Window window) {
    }

    /**
     * 子类重写是否能取消当前Fragment
     */
    public boolean setCancelable() {
        return true;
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
        // The screen shows one flat list of the course's videos (classList), not the expandable
        // chapters of CourseAdapter.
        contentAdapter = new ContentAdapter(getContext());
        commonRecycler.setAdapter(contentAdapter);
        view.findViewById(R.id.tv_dialog_close).setOnClickListener(this);
        view.findViewById(R.id.tv_download_all).setOnClickListener(this);
        view.findViewById(R.id.tv_manager).setOnClickListener(this);
        TextView tvSdcard = view.findViewById(R.id.tv_sdcard);
        // Free space is read once when the view is created and is not refreshed while the dialog
        // stays open.
        tvSdcard.setText("剩余空间 " + FileUtils.formatFileSize(FileUtils.getSDCardAvailSpace()));
        // courseJson must hold a courseDetail object, because the next two lines read its title
        // and vocational_id without a null check.
        CourseInfoNew courseInfo = JSON.parseObject(courseJson, CourseInfoNew.class);
        dialogTitle.setText(courseInfo.courseDetail.title);
        vocationalId = courseInfo.courseDetail.vocational_id;
        contentAdapter.setDatas(courseInfo.classList);
    }

    public void onRecyclerItemChildClick(View view, int position) {
        // Flips the chapter's open flag and rebinds every row, so CourseAdapter.setItemData either
        // builds the nested video list or hides it.
        ChapterInfo chapterInfo = recyclerAdapter.getItem(position);
        chapterInfo.isOpen = !chapterInfo.isOpen;
        recyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied in onResume, after the window exists. It gives full width and 80% of the screen
        // height, for example 1600 px on a 2000 px tall screen.
        setWindowHeight(1.0f, 0.8f);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_dialog_close:
                dismiss();
                break;
            case R.id.tv_download_all:
                // Collects only rows in state 0 (waiting) or 3 (paused). Rows in state 2 are left
                // out, and binding sets state 2 both for finished videos and for videos with no
                // download record.
                List<String> arrayList = new ArrayList();
                for (ChapterChildInfo child : contentAdapter.getDatas()) {
                    if (child.downState == 0 || child.downState == 3) {
                        // The row is marked as downloading before the event is posted so the list
                        // can redraw right away. The next bind replaces this value with the
                        // database state.
                        child.downState = 1;
                        arrayList.add(child.vid);
                    }
                }
                if (arrayList.size() > 0) {
                    contentAdapter.notifyDataSetChanged();
                    // The payload is a JSON array of vids, for example ["a","b"], and another
                    // subscriber acts on it. If nothing qualified, only the toast appears.
                    EventBus.getDefault().post(new EventInfo(EventInfo.type_20, JSON.toJSONString(arrayList)));
                } else {
                    Toast.makeText(mActivity, "所有视频已加入任务队列", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_manager:
                Intent intent = new Intent(mActivity, PolyvDownloadActivity.class);
                // The manager screen receives vocationalId under the key "vid", not a video id.
                intent.putExtra("vid", vocationalId);
                intent.putExtra("uid", uid);
                mActivity.startActivity(intent);
                break;
        }
    }

    protected void setWindowHeight(float width, float height) {
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // 0 means wrap content and 1 means match parent; any other value is a fraction of the
        // screen, so width 0.5 on a 1080 px screen gives 540 px.
        if (width == 0) {
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        } else if (width == 1) {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            lp.width = (int) (ScreenUtils.getScreenWidth(getContext()) * width);
        }
        if (height == 0) {
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else if (height == 1) {
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            lp.height = (int) (ScreenUtils.getScreenHeight(getContext()) * height);
        }
        getDialog().getWindow().setAttributes(lp);
    }

    /**
     * Dialog关闭的listener
     */
    public void onFragmentDismiss(DialogInterface dialog) {
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // commitAllowingStateLoss lets the dialog be shown even after the host has saved its
        // state, where a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // Unregistering first stops events from reaching a dialog that is closing. onDestroy
        // unregisters again for dialogs that end another way.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo eventInfo) {
        switch (eventInfo.getType()) {
            // notifyDataSetChanged rebinds every visible row, and each bind reads its download
            // record again. MAIN mode keeps this adapter work on the UI thread.
            case EventInfo.type_X:
                contentAdapter.notifyDataSetChanged();
                break;
        }
    }

    public boolean isCanClick(View view) {
        //防止快速点击的判断
        if (isOnClick) {
            int viewID = view.getId();
            // A view id listed in noLinitClicks skips the delay and does not update oldClickTime.
            if (null != noLinitClicks && noLinitClicks.size() > 0) {
                for (Integer clickID : noLinitClicks) {
                    if (viewID == clickID) {
                        return true;
                    }
                }
            }
            long newClickTime = System.currentTimeMillis();
            // A click at 1300 ms after one accepted at 1000 ms is rejected (gap 300 < 500).
            // Rejected clicks leave oldClickTime unchanged, so a click at 1600 ms is accepted.
            if (newClickTime - oldClickTime < clickSleepTime) {
                return false;
            }
            oldClickTime = newClickTime;
            return true;
        }
        // With isOnClick false, every click is refused, even on exempt views.
        return false;
    }

    /**
     * 所属课程
     */
    class CourseAdapter extends BaseRecyclerAdapter<ChapterInfo> {

        public CourseAdapter(Context context) {
            super(context, R.layout.item_course_title);
        }

        @Override
        protected void setItemData(ViewHolderHelper holder, int position, ChapterInfo item) {
            // item.title must have at least two entries: index 0 is the number and index 1 is the
            // title.
            holder.setText(R.id.tv_course_num, item.title.get(0));
            holder.setText(R.id.tv_course_title, item.title.get(1));
            TextView controlView = holder.getView(R.id.tv_course_control);
            RecyclerView recyclerView = holder.getView(R.id.common_recycler);
            Drawable drawable;
            if (item.isOpen) {
                controlView.setText("");
                drawable = getResources().getDrawable(R.drawable.icon_control_close);
                //设置RecyclerView
                recyclerView.setVisibility(View.VISIBLE);
                // An open chapter gets a new layout manager and a new ContentAdapter on every
                // bind. Each one re-reads the download database for its children.
                LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
                recyclerView.setLayoutManager(layoutManager);
                ContentAdapter contentAdapter = new ContentAdapter(mContext);
                recyclerView.setAdapter(contentAdapter);
                contentAdapter.setDatas(item.child);
            } else {
                controlView.setText("");
                drawable = getResources().getDrawable(R.drawable.icon_control_open);
                recyclerView.setVisibility(View.GONE);
            }
            // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
            // from its minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            controlView.setCompoundDrawables(null, null, drawable, null);
            // Taps on the expand control reach the adapter's child click listener, the route
            // onRecyclerItemChildClick is written for.
            holder.setItemChildClickListener(R.id.tv_course_control);
        }
    }

    /**
     * 视频目录
     */
    class ContentAdapter extends BaseRecyclerAdapter<ChapterChildInfo> implements OnItemChildClickListener {

        public ContentAdapter(Context context) {
            super(context, R.layout.item_course_content);
            // The adapter handles its own row button taps through onItemChildClick below.
            setOnItemChildClickListener(this);
        }

        @Override
        protected void setItemData(ViewHolderHelper holder, int position, ChapterChildInfo item) {
            TextView courseTitle = holder.getView(R.id.tv_course_title);
            courseTitle.setText(item.title);
            holder.setVisibility(R.id.iv_course_state, false);
            holder.setVisibility(R.id.tv_course_mark, false);
            // This database lookup runs on every bind, so the state shown always comes from the
            // stored record, not from earlier clicks.
            PolyvDownloadSQLiteHelper downloadSQLiteHelper = PolyvDownloadSQLiteHelper.getInstance(DownloadDialogNew.this.getContext());
            PolyvDownloadInfo downloadInfo = downloadSQLiteHelper.getDownloadInfoByVid(item.vid);
            // A video with no record gets state 2 and no download controls. Download-all and the
            // row tap skip it the same way they skip a finished video.
            if (null == downloadInfo) {
                holder.setVisibility(R.id.tv_course_down, false);
                holder.setVisibility(R.id.cpv_course_down, false);
                holder.setVisibility(R.id.tv_course_hint, false);
                //未执行下载
                item.downState = 2;
            } else {
                //当前下载状态
                item.downState = downloadInfo.getState();
                // The record's state selects the icon: 0 and 3 show the start icon, 1 shows pause
                // plus progress, and 2 shows success.
                switch (item.downState) {
                    //等待下载
                    case 0:
                        holder.setVisibility(R.id.tv_course_down, true);
                        holder.setVisibility(R.id.cpv_course_down, false);
                        holder.setImageResource(R.id.tv_course_down, R.drawable.icon_down_start);
                        break;
                    //正在下载
                    case 1:
                        holder.setVisibility(R.id.tv_course_down, true);
                        holder.setVisibility(R.id.cpv_course_down, true);
                        holder.setImageResource(R.id.tv_course_down, R.drawable.icon_down_puse);
                        CircularProgressView progressView = holder.getView(R.id.cpv_course_down);
                        int progress = 0;
                        if (downloadInfo.getTotal() > 0 && downloadInfo.getPercent() > 0) {
                            // The stored "percent" is a byte count, so it is scaled by the total:
                            // 2500 of 10000 gives 25. A zero total or zero count leaves the
                            // progress at 0.
                            progress = (int) (downloadInfo.getPercent() * 100 / downloadInfo.getTotal());
                        }
                        progressView.setProgress(progress);
                        break;
                    //下载完成
                    case 2:
                        holder.setVisibility(R.id.tv_course_down, true);
                        holder.setVisibility(R.id.cpv_course_down, false);
                        holder.setImageResource(R.id.tv_course_down, R.drawable.icon_down_success);
                        break;
                    //暂停下载
                    case 3:
                        holder.setVisibility(R.id.tv_course_down, true);
                        holder.setVisibility(R.id.cpv_course_down, false);
                        holder.setImageResource(R.id.tv_course_down, R.drawable.icon_down_start);
                        break;
                    default:
                        break;
                }
                if (downloadInfo.getTotal() > 0) {
                    holder.setVisibility(R.id.tv_course_hint, true);
                    // The size shown is the record's total, the video's size in bytes.
                    holder.setText(R.id.tv_course_hint, FileUtils.formatFileSize(downloadInfo.getTotal()));
                    // When the downloaded count equals the total, the success icon is shown
                    // whatever the stored state says.
                    if (downloadInfo.getTotal() == downloadInfo.getPercent()) {
                        //下载成功
                        holder.setVisibility(R.id.tv_course_down, true);
                        holder.setImageResource(R.id.tv_course_down, R.drawable.icon_down_success);
                    }
                } else {
                    // With no known total, the hint reads "0M". This branch does not set its
                    // visibility, so the view keeps whatever a reused holder had before.
                    holder.setText(R.id.tv_course_hint, "0M");
                }
            }
            holder.setItemChildClickListener(R.id.tv_course_down);
        }

        @Override
        public void onItemChildClick(View view, int position) {
            ChapterChildInfo item = getItem(position);
            // State 2 (finished or no record) ignores taps.
            if (item.downState == 2) {
                return;
            }
            List<String> arrayList = new ArrayList();
            arrayList.add(item.vid);
            // States 0 and 3 start the video (type_200) and state 1 pauses it (type_300). Each
            // event carries a one-element JSON vid array.
            if (item.downState != 1) {
                item.downState = 1;
                //开始下载单个
                EventBus.getDefault().post(new EventInfo(EventInfo.type_200, JSON.toJSONString(arrayList)));
            } else {
                item.downState = 3;
                //暂停下载单个
                EventBus.getDefault().post(new EventInfo(EventInfo.type_300, JSON.toJSONString(arrayList)));
            }
            // This redraw runs a database read for each row, so the tapped row shows the stored
            // state again unless the handler of the event has already updated it.
            notifyDataSetChanged();
        }
    }
}
