package com.dordevio.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dordevio.app.R;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.bean.PolyvDownloadInfo;
import com.dordevio.app.utils.FileUtils;
import com.dordevio.app.utils.PolyvDownloadSQLiteHelper;
import com.easefun.polyvsdk.PolyvDownloader;
import com.easefun.polyvsdk.PolyvDownloaderManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Download rows over the caller's own list (the downloading tab, or one course's finished
 * videos). Rows follow the download database on every EventInfo(-1) tick; start and pause go to
 * DownloadService as events 20 and 30. States: 0 not started, 1 downloading, 2 finished, 3 paused
 * or failed.
 */
public class PolyvDownloadListViewAdapter extends BaseAdapter {

    public interface DownloadSuccessListener {
        void onDownloadSuccess(PolyvDownloadInfo item);
    }

    private final List<PolyvDownloadInfo> data;
    private final Context context;
    private boolean editState = false;
    private DownloadSuccessListener downloadSuccessListener;

    /**
     * uid is the user the caller's rows belong to; the rows come already chosen, so it is not used
     * here. The adapter handles the ListView's row taps and listens on the event bus only while
     * the ListView is attached to a window.
     */
    public PolyvDownloadListViewAdapter(List<PolyvDownloadInfo> data, Context context,
                                        ListView listView, int uid) {
        this.data = data;
        this.context = context;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(position);
            }
        });
        listView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                register();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getDefault().unregister(PolyvDownloadListViewAdapter.this);
            }
        });
        if (listView.isAttachedToWindow()) {
            register();
        }
    }

    private void register() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void setDownloadSuccessListener(DownloadSuccessListener listener) {
        this.downloadSuccessListener = listener;
    }

    /**
     * Percent of total, as the download dialogs compute it; 0 while total is unknown.
     */
    private static int getProgress(PolyvDownloadInfo info) {
        if (info.getTotal() > 0) {
            return (int) (info.getPercent() * 100 / info.getTotal());
        }
        return 0;
    }

    /**
     * The once-a-second tick: each row re-reads progress and state from the database. A row that
     * reaches 100% here is taken out and reported to the success listener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo event) {
        if (event.getType() != EventInfo.type_X) {
            return;
        }
        PolyvDownloadSQLiteHelper helper = PolyvDownloadSQLiteHelper.getInstance(context);
        List<PolyvDownloadInfo> finished = new ArrayList<>();
        for (PolyvDownloadInfo item : data) {
            PolyvDownloadInfo row = helper.getDownloadInfoByVid(item.getVid());
            if (row == null) {
                continue;
            }
            boolean unfinished = getProgress(item) < 100;
            item.setPercent(row.getPercent());
            item.setTotal(row.getTotal());
            item.setSize(row.getSize());
            item.setState(row.getState());
            if (unfinished && getProgress(item) == 100) {
                finished.add(item);
            }
        }
        data.removeAll(finished);
        notifyDataSetChanged();
        if (downloadSuccessListener != null) {
            for (PolyvDownloadInfo item : finished) {
                downloadSuccessListener.onDownloadSuccess(item);
            }
        }
    }

    /**
     * In edit mode a tap toggles the row's selection and posts the select-all label (event 100).
     * Otherwise an unfinished row is paused when downloading and started when not.
     */
    private void onRowClick(int position) {
        PolyvDownloadInfo item = data.get(position);
        if (editState) {
            item.setSelect(!item.isSelect());
            boolean all = true;
            for (PolyvDownloadInfo info : data) {
                if (!info.isSelect()) {
                    all = false;
                }
            }
            EventBus.getDefault().post(new EventInfo(EventInfo.type_100, all ? "取消" : "全选"));
        } else if (getProgress(item) < 100) {
            List<String> vids = new ArrayList<>();
            vids.add(item.getVid());
            if (item.getState() == 1) {
                item.setState(3);
                EventBus.getDefault().post(new EventInfo(EventInfo.type_30, JSON.toJSONString(vids)));
            } else {
                item.setState(1);
                EventBus.getDefault().post(new EventInfo(EventInfo.type_20, JSON.toJSONString(vids)));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Starts every unfinished row that is not downloading, in one event 20.
     */
    public void downloadAll() {
        List<String> vids = new ArrayList<>();
        for (PolyvDownloadInfo info : data) {
            if (getProgress(info) < 100 && info.getState() != 1) {
                info.setState(1);
                vids.add(info.getVid());
            }
        }
        if (vids.size() > 0) {
            EventBus.getDefault().post(new EventInfo(EventInfo.type_20, JSON.toJSONString(vids)));
        }
        notifyDataSetChanged();
    }

    /**
     * Pauses every downloading row, in one event 30.
     */
    public void pauseAll() {
        List<String> vids = new ArrayList<>();
        for (PolyvDownloadInfo info : data) {
            if (info.getState() == 1) {
                info.setState(3);
                vids.add(info.getVid());
            }
        }
        if (vids.size() > 0) {
            EventBus.getDefault().post(new EventInfo(EventInfo.type_30, JSON.toJSONString(vids)));
        }
        notifyDataSetChanged();
    }

    /**
     * True when any row is downloading, so the caller's button offers "暂停全部".
     */
    public boolean downloadAllStatusStop() {
        for (PolyvDownloadInfo info : data) {
            if (info.getState() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows or hides the select marks; leaving edit mode clears the selection.
     */
    public void setEditState(boolean state) {
        editState = state;
        if (!state) {
            setSelect(false);
        }
        notifyDataSetChanged();
    }

    public void setSelectedAll() {
        setSelect(true);
        notifyDataSetChanged();
    }

    public void UnSetSelectedAll() {
        setSelect(false);
        notifyDataSetChanged();
    }

    private void setSelect(boolean select) {
        for (PolyvDownloadInfo info : data) {
            info.setSelect(select);
        }
    }

    /**
     * Deletes the selected rows as PolyvCourseFragment deletes a course's videos: a running
     * download is stopped first, then the record is reset through the helper and the file removed
     * through the downloader. The rows leave the list.
     */
    public void setDeleteAll() {
        List<PolyvDownloadInfo> deleted = new ArrayList<>();
        for (PolyvDownloadInfo info : data) {
            if (info.isSelect()) {
                PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(info.getVid(),
                        info.getBitrate(), info.getFileType());
                if (info.getState() == 1) {
                    downloader.stop();
                }
                PolyvDownloadSQLiteHelper.getInstance(context).delete(info);
                downloader.deleteVideo();
                deleted.add(info);
            }
        }
        data.removeAll(deleted);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public PolyvDownloadInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_download_video, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PolyvDownloadInfo info = data.get(position);
        int progress = getProgress(info);
        holder.tvTitle.setText(info.getC_name());
        holder.tvSize.setText(FileUtils.formatFileSize(info.getSize()));
        holder.tvProgress.setText(progress + "%");
        holder.pbProgress.setProgress(progress);
        String state;
        if (progress == 100 || info.getState() == 2) {
            state = "已完成";
        } else if (info.getState() == 1) {
            state = "下载中";
        } else if (info.getState() == 3) {
            state = "已暂停";
        } else {
            state = "等待下载";
        }
        holder.tvState.setText(state);
        if (editState) {
            holder.ivSelect.setVisibility(View.VISIBLE);
            holder.ivSelect.setImageResource(info.isSelect() ? R.drawable.icon_gou_select
                    : R.drawable.icon_gou_normal);
        } else {
            holder.ivSelect.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        final TextView tvTitle;
        final TextView tvSize;
        final TextView tvProgress;
        final ProgressBar pbProgress;
        final TextView tvState;
        final ImageView ivSelect;

        ViewHolder(View view) {
            tvTitle = view.findViewById(R.id.tv_title);
            tvSize = view.findViewById(R.id.tv_size);
            tvProgress = view.findViewById(R.id.tv_progress);
            pbProgress = view.findViewById(R.id.pb_progress);
            tvState = view.findViewById(R.id.tv_state);
            ivSelect = view.findViewById(R.id.iv_select);
        }
    }
}
