/*
 * Lists started downloads still below 100 percent and drives them through
 * PolyvDownloadListViewAdapter. It shows tasks for the vocational id in "p0", or every task when
 * that id is 0 or less. initData reloads the list from the database, updates the count of tasks in
 * state 1 and matches the download-all/pause-all button to the adapter. When the adapter reports a
 * finished download, the hosting PolyvDownloadActivity's course fragment refreshes so the video
 * appears there, and the count is updated. Edit, select and delete calls go to the adapter; a
 * delete is followed by a reload.
 */
package com.dordevio.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordevio.app.PolyvDownloadActivity;
import com.dordevio.app.R;
import com.dordevio.app.adapter.PolyvDownloadListViewAdapter;
import com.dordevio.app.bean.PolyvDownloadInfo;
import com.dordevio.app.utils.PolyvDownloadSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载中
 */
public class PolyvDownloadFragment extends Fragment {

    private View view;
    private ListView lv_download;
    private TextView tv_downloadall;
    private TextView tv_deleteall;
    /**
     * The adapter holds this same list instance, so initData clears and refills it in place rather
     * than assigning a new one.
     */
    private List<PolyvDownloadInfo> downloadInfos;
    private PolyvDownloadListViewAdapter downloadAdapter;
    private int vocationalId = 0;    //职业分类id
    private int uId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_download, null);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        vocationalId = getArguments().getInt("p0", 0);
        uId = getArguments().getInt("p1", 0);
        initView();
    }

    private void initView() {
        lv_download = view.findViewById(R.id.lv_download);
        tv_downloadall = view.findViewById(R.id.tv_downloadall);
        tv_deleteall = view.findViewById(R.id.tv_deleteall);
        downloadInfos = new ArrayList<>();
        downloadAdapter = new PolyvDownloadListViewAdapter(downloadInfos, getContext(),
                lv_download, uId);
        downloadAdapter.setDownloadSuccessListener(new PolyvDownloadListViewAdapter.DownloadSuccessListener() {
            @Override
            public void onDownloadSuccess(PolyvDownloadInfo item) {
                ((PolyvDownloadActivity) getActivity()).getPolyvCourseFragment()
                        .refreshData();
                getDownCount();
            }
        });
        lv_download.setAdapter(downloadAdapter);
        // The iv_empty image shows whenever the adapter has no rows.
        lv_download.setEmptyView(view.findViewById(R.id.iv_empty));
        tv_downloadall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state is the toggle: unselected starts all downloads,
                // selected pauses them, and the label flips with it.
                if (!tv_downloadall.isSelected()) {
                    downloadAdapter.downloadAll();
                    tv_downloadall.setSelected(true);
                    tv_downloadall.setText("暂停全部");
                } else {
                    downloadAdapter.pauseAll();
                    tv_downloadall.setSelected(false);
                    tv_downloadall.setText("下载全部");
                }
            }
        });
        initData();
    }

    public void initData() {
        downloadInfos.clear();
        // A positive id filters by vocational id; 0 or below loads every record.
        if (vocationalId > 0) {
            downloadInfos.addAll(getTask(PolyvDownloadSQLiteHelper.getInstance(getContext())
                    .getDownloadInfoByVocationalId(vocationalId)));
        } else {
            downloadInfos.addAll(getTask(PolyvDownloadSQLiteHelper.getInstance(getContext())
                    .getAll()));
        }
        downloadAdapter.notifyDataSetChanged();
        getDownCount();
        // The selected state must match the label, as the click handler branches on it.
        tv_downloadall.setSelected(downloadAdapter.downloadAllStatusStop());
        if (downloadAdapter.downloadAllStatusStop()) {
            tv_downloadall.setText("暂停全部");
        } else {
            tv_downloadall.setText("下载全部");
        }
    }

    /**
     * Keeps records whose state is above 0 and whose whole percent is below 100. For example,
     * percent 999 of total 1000 gives 99 and is kept, and a total of 0 counts as 0 percent and is
     * also kept.
     */
    private List<PolyvDownloadInfo> getTask(List<PolyvDownloadInfo> data) {
        if (data == null) {
            return null;
        }
        List<PolyvDownloadInfo> list = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            PolyvDownloadInfo downloadInfo = data.get(i);
            if (downloadInfo.getState() > 0) {
                long percent = downloadInfo.getPercent();
                long total = downloadInfo.getTotal();
                int pro = 0;
                if (total != 0) {
                    pro = (int) (percent * 100 / total);
                }
                if (pro < 100) {
                    list.add(downloadInfo);
                }
            }
        }
        return list;
    }

    /**
     * Counts tasks in state 1 and writes that number into the tv_deleteall label.
     */
    private void getDownCount() {
        int count = 0;
        for (PolyvDownloadInfo downloadInfo : downloadInfos) {
            if (downloadInfo.getState() == 1) {
                count++;
            }
        }
        tv_deleteall.setText("同时缓存个数(" + count + ")");
    }

    public void setEditState(boolean state) {
        downloadAdapter.setEditState(state);
    }

    public void setSelectedAll() {
        downloadAdapter.setSelectedAll();
    }

    public void UnSetSelectedAll() {
        downloadAdapter.UnSetSelectedAll();
    }

    /**
     * Reloads after the adapter deletes so the list, the count and the button match the database.
     */
    public void setDeleteAll() {
        downloadAdapter.setDeleteAll();
        initData();
    }

    @Override
    public void onDestroy() {
        // Clears the callback so the adapter no longer reaches into this fragment or its activity
        // after destruction.
        downloadAdapter.setDownloadSuccessListener(null);
        super.onDestroy();
    }

}
