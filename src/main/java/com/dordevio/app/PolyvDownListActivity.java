/*
 * Shows the downloads of one class that are fully downloaded and, in edit mode, lets the user
 * select and delete them. The class id, title and uid come from the intent, and the vid extra is
 * only logged. initData refills the single list shared with the adapter from the database, keeping
 * rows whose integer percentage is exactly 100. EventBus events reload that list, or set the
 * select-all label text, depending on whether edit mode is on.
 */
package com.dordevio.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dordevio.app.adapter.PolyvDownloadListViewAdapter;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.bean.PolyvDownloadInfo;
import com.dordevio.app.utils.PolyvDownloadSQLiteHelper;
import com.dordevio.app.utils.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.lorsanex.footstone.log.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PolyvDownListActivity extends FragmentActivity {

    private ImageView iv_title_back;
    private TextView iv_title_name;
    private TextView ivTitleEdit;
    private ListView lv_download;
    private LinearLayout llEdit;
    private TextView tv_selectall;
    /**
     * This one list instance is handed to the adapter; initData clears and refills it in place, so
     * it must not be replaced.
     */
    private List<PolyvDownloadInfo> downloadInfos;
    private int classId, vocationalId;

    private PolyvDownloadListViewAdapter downloadAdapter;

    /**
     * Shared by the edit button, the adapter and the event handler; while true, incoming type_6
     * events do not reload the list.
     */
    private boolean editState = false;
    private int uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_detail);
        StatusBarUtils.setStatusBarMode(this, true);
        // Registered here and unregistered in onDestroy.
        EventBus.getDefault().register(this);
        vocationalId = getIntent().getIntExtra("vid", 0);
        classId = getIntent().getIntExtra("classId", 0);
        String dirName = getIntent().getStringExtra("title");
        uid = getIntent().getIntExtra("uid", 0);
        Logger.e("PolyvDownListActivity init:" + vocationalId + " " + dirName);
        iv_title_back = findViewById(R.id.iv_title_back);
        iv_title_name = findViewById(R.id.iv_title_name);
        lv_download = findViewById(R.id.lv_download);

        downloadInfos = new ArrayList<>();
        downloadAdapter = new PolyvDownloadListViewAdapter(downloadInfos, this, lv_download, uid);
        lv_download.setAdapter(downloadAdapter);
        // The empty view replaces the list whenever no finished downloads are present.
        lv_download.setEmptyView(findViewById(R.id.iv_empty));
        iv_title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_title_name.setText(dirName);

        ivTitleEdit = findViewById(R.id.iv_title_edit);
        llEdit = findViewById(R.id.ll_edit);
        tv_selectall = findViewById(R.id.tv_selectall);
        ivTitleEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering edit mode always resets the select-all label to 全选; leaving it hides
                // the bar but keeps the label as it was.
                if (!editState) {
                    editState = true;
                    ivTitleEdit.setText("取消");
                    tv_selectall.setText("全选");
                } else {
                    editState = false;
                    ivTitleEdit.setText("编辑");
                }
                if (editState) {
                    llEdit.setVisibility(View.VISIBLE);
                } else {
                    llEdit.setVisibility(View.GONE);
                }
                // The adapter gets the same flag so its rows can switch into selection mode.
                downloadAdapter.setEditState(editState);
            }
        });
        tv_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label doubles as state: 全选 means the next tap selects all, and anything else
                // means it clears the selection.
                if ("全选".contentEquals(tv_selectall.getText())) {
                    downloadAdapter.setSelectedAll();
                    tv_selectall.setText("取消");
                } else {
                    downloadAdapter.UnSetSelectedAll();
                    tv_selectall.setText("全选");
                }
            }
        });
        findViewById(R.id.tv_deleteall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After deleting, the list is reloaded here directly. The type_6 event this
                // activity then posts is skipped by its own handler, since edit mode is still on,
                // but other subscribers receive it.
                downloadAdapter.setDeleteAll();
                initData();
                EventBus.getDefault().post(new EventInfo(EventInfo.type_6));
            }
        });
        initData();
    }

    //查看
    public void initData() {
        downloadInfos.clear();

        // Rows are filtered by classId only; getTask then drops those that are not complete.
        List<PolyvDownloadInfo> list = PolyvDownloadSQLiteHelper.getInstance(this).getDownloadInfoByClassId(classId);
        downloadInfos.addAll(getTask(list));
        downloadAdapter.notifyDataSetChanged();
    }

    /**
     * 获取已下载完成的任务
     */
    private List<PolyvDownloadInfo> getTask(List<PolyvDownloadInfo> infoList) {
        // A null list gives null rather than an empty list.
        if (infoList == null) {
            return null;
        }
        List<PolyvDownloadInfo> tasks = new ArrayList<>();
        for (PolyvDownloadInfo info : infoList) {
            long current = info.getPercent();
            long total = info.getTotal();
            int percent = 0;
            if (total > 0)
                percent = (int) (current * 100 / total);
            if (percent == 100) {
                tasks.add(info);
            }
        }
        return tasks;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo event) {
        // type_6 reloads only outside edit mode, so a selection in progress is not cleared.
        if (event.getType() == EventInfo.type_6 && !editState) {
            initData();
        } else if (event.getType() == EventInfo.type_100 && editState) {
            // While editing, a type_100 event's message becomes the select-all label, which also
            // changes what the next tap on it does.
            tv_selectall.setText(event.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
