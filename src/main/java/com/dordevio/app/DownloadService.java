/*
 * Keeps video downloads running in a background service. On creation it repairs the rows saved in
 * PolyvDownloadSQLiteHelper and queues a setup message for each unfinished one, then turns
 * EventBus commands into handler messages. Every command, whether from an event or from startup,
 * goes through handleMessage on the main looper. That method reloads the row by vid and then
 * fetches video info, starts or resumes a PolyvDownloader, or stops it. MyDownloadListener writes
 * progress and outcome back into the same table and posts events, while a one-second RxJava timer
 * posts a type_X event for as long as the service lives.
 */
package com.dordevio.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.easefun.polyvsdk.PolyvDownloader;
import com.easefun.polyvsdk.PolyvDownloaderErrorReason;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.easefun.polyvsdk.PolyvSDKUtil;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderProgressListener;
import com.easefun.polyvsdk.vo.PolyvVideoVO;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.bean.PolyvDownloadInfo;
import com.dordevio.app.utils.PolyvDownloadSQLiteHelper;
import com.dordevio.app.utils.PolyvErrorMessageUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.lorsanex.footstone.log.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p> 下载服务
 */

public class DownloadService extends Service implements Handler.Callback {


    private static final String TAG = "CheckApp";
    /**
     * Timer period in milliseconds; the first tick fires with no delay.
     */
    private static final long checkElapsed = 1000;
    /**
     * Filled lazily by download() and read only by its video-info callback.
     */
    private PolyvDownloadSQLiteHelper downloadSQLiteHelper;
    private Handler handler;
    /**
     * Holds the timer subscription so that onDestroy can stop it.
     */
    private CompositeDisposable compositeDisposable;


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is not read.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.e("Aldric DownloadService onCreate");

        // Registration lets eventBus receive commands; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        // Ticks at 0, 1000, 2000 ms and so on, on an io thread, and each tick posts a type_X event
        // to every subscriber.
        Disposable subscribe = Observable.interval(0, checkElapsed, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        Logger.e(TAG + " Observable accept:" + aLong);
                        //通知刷新
                        EventBus.getDefault().post(new EventInfo(EventInfo.type_X));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
        compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(subscribe);


        // Messages go to this service's handleMessage on the main thread, the same thread eventBus
        // runs on, so commands are handled one at a time.
        handler = new Handler(getMainLooper(), this);
        int count = 0;
        // Startup repair: a row whose bytes reached a positive total is marked state 2. A row left
        // in state 1, which is the state saved when a download starts, is marked 3, the same state
        // a pause writes.
        List<PolyvDownloadInfo> res = PolyvDownloadSQLiteHelper.getInstance(getApplication()).getAll();
        for (PolyvDownloadInfo polyvDownloadInfo : res) {
            if (polyvDownloadInfo.getTotal() > 0 && polyvDownloadInfo.getTotal() == polyvDownloadInfo.getPercent()) {
                polyvDownloadInfo.setState(2);
                PolyvDownloadSQLiteHelper.getInstance(getApplication()).update(polyvDownloadInfo);
            } else if (polyvDownloadInfo.getState() == 1) {
                polyvDownloadInfo.setState(3);
                PolyvDownloadSQLiteHelper.getInstance(getApplication()).update(polyvDownloadInfo);
            }
            // Every row not in state 2 gets a download message, 100 ms apart, so three unfinished
            // rows are handled at 0, 100 and 200 ms.
            if (polyvDownloadInfo.getState() != 2) {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = polyvDownloadInfo.getVid();
                handler.sendMessageDelayed(msg, count * 100);
                count++;
            }
        }

    }

    @Override
    public void onDestroy() {
        if (compositeDisposable != null) {
            // Disposing stops the timer; nulling the field makes the check above skip it on any
            // later call.
            compositeDisposable.dispose();
            compositeDisposable = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only types 10 and above are handled. The message text is a JSON array of vids, and each vid
     * becomes one handler message, 100 ms apart: 10 → what 0 (download), 20 → 1 (start), 30 and
     * 300 → 2 (pause), 200 → 11 (resume).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo event) {
        // count restarts at 0 for each event, so the 100 ms spacing applies only within one vid
        // list.
        int count = 0;
        if (event.getType() >= 10) {
            Logger.e("Aldric Service eventBus：" + event.getType() + " " + event.getMessage());
            if (event.getType() == EventInfo.type_10) {//下载
                // The message must parse as a JSON array of strings; a two-element array yields
                // messages at 0 and 100 ms.
                List<String> res = JSON.parseArray(event.getMessage(), String.class);
                for (String s : res) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = s;
                    handler.sendMessageDelayed(msg, count * 100);
                    count++;
                }
            } else if (event.getType() == EventInfo.type_20) {//开始
                List<String> res = JSON.parseArray(event.getMessage(), String.class);
                for (String s : res) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = s;
                    handler.sendMessageDelayed(msg, count * 100);
                    count++;
                }
            } else if (event.getType() == EventInfo.type_30 || event.getType() == EventInfo.type_300) { //暂停
                List<String> res = JSON.parseArray(event.getMessage(), String.class);
                for (String s : res) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = s;
                    handler.sendMessageDelayed(msg, count * 100);
                    count++;
                }
            } else if (event.getType() == EventInfo.type_200) {//继续
                List<String> res = JSON.parseArray(event.getMessage(), String.class);
                for (String s : res) {
                    Message msg = new Message();
                    msg.what = 11;
                    msg.obj = s;
                    handler.sendMessageDelayed(msg, count * 100);
                    count++;
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // The row is looked up when the message is handled, not when it was posted, so it reflects
        // changes made in between; it is null if no row has that vid.
        PolyvDownloadInfo entity = PolyvDownloadSQLiteHelper.getInstance(getApplication()).
                getDownloadInfoByVid((String) message.obj);
        switch (message.what) {
            case 0://下载
                // download() itself does nothing for a null row.
                download(entity);
                break;
            case 1://开始
                // Any exception, including one from a null row, ends this case silently.
                try {
                    // State 1 is saved before starting, so if the process dies mid-download,
                    // onCreate later finds state 1 and turns it into 3.
                    entity.setState(1);//准备下载状态
                    PolyvDownloadSQLiteHelper.getInstance(getApplication()).update(entity);
                    // The downloader is keyed by vid together with the bitrate and file type saved
                    // on the row.
                    PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(entity.getVid(), entity.getBitrate(), entity.getFileType());
                    // A new listener bound to this row is attached before start, so progress is
                    // written to this row.
                    downloader.setPolyvDownloadProressListener(new MyDownloadListener(getApplication(), entity));
                    downloader.start(getApplication());
                } catch (Exception e) {
                    // ignored
                }

                break;
            case 2://暂停
                try {
                    PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(entity.getVid(), entity.getBitrate(), entity.getFileType());
                    // The row becomes 3 only after stop returns; if stop throws, the saved state
                    // is left as it was.
                    downloader.stop();
                    entity.setState(3);
                    PolyvDownloadSQLiteHelper.getInstance(getApplication()).update(entity);
                } catch (Exception e) {
                    // ignored
                }
                break;
            case 11://继续
                try {
                    // Same steps as case 1.
                    entity.setState(1);
                    PolyvDownloadSQLiteHelper.getInstance(getApplication()).update(entity);
                    PolyvDownloader downloader = PolyvDownloaderManager.getPolyvDownloader(entity.getVid(), entity.getBitrate(), entity.getFileType());
                    downloader.setPolyvDownloadProressListener(new MyDownloadListener(getApplication(), entity));
                    downloader.start(getApplication());
                } catch (Exception e) {
                    // ignored
                }
                break;
        }
        // Returning true marks the message as handled, including for what values not listed above.
        return true;
    }

    /**
     * 创建文件下载，更新列表
     */
    private void download(PolyvDownloadInfo entity) {

        if (downloadSQLiteHelper == null) {
            downloadSQLiteHelper = PolyvDownloadSQLiteHelper.getInstance(getApplication());
        }
        // The task loads video info off the main thread, then calls onloaded on the main thread
        // with the result, or with null on failure.
        LoadVideoInfoTask loadVideoInfoTask = new LoadVideoInfoTask(new ILoadVideoInfoListener() {
            @Override
            public void onloaded(PolyvVideoVO videoVO) {
                // On failure nothing is written, so the row keeps its old info.
                if (videoVO == null) {
                    Logger.e("获取[" + entity.getC_name() + "]的下载信息失败，请重试", 0);
                    return;
                }
                if (downloadSQLiteHelper != null) {
                    // Both branches only log; the row is updated either way.
                    if (entity.getState() == 2) {
                        Logger.e("Aldric 任务已下载完成");
                    } else {
                        Logger.e("Aldric 更新下载任务信息:" + entity.getC_name());
                    }
                    entity.setTimer(videoVO.getDuration());
                    entity.setFirstImage(videoVO.getFirstImage());
                    // Bitrate 1 and file type 0 are stored first because the size lookup below
                    // reads them back from the row.
                    entity.setBitrate(1);
                    entity.setFileType(0);
                    entity.setSize(videoVO.getFileSizeMatchVideoType(entity.getBitrate(), entity.getFileType()));
                    downloadSQLiteHelper.update(entity);
                    PolyvDownloaderManager.getPolyvDownloader(entity.getVid(), entity.getBitrate(), entity.getFileType());
                }
            }
        });
        // With a null row no task runs, so onloaded is never called.
        if (entity != null) {
            loadVideoInfoTask.execute(entity.getVid());
        }
    }

    private interface ILoadVideoInfoListener {
        void onloaded(PolyvVideoVO videoVO);
    }

    /**
     * doInBackground does the lookup and onPostExecute, which runs on the main thread, hands the
     * result to the listener.
     */
    private static class LoadVideoInfoTask extends AsyncTask<String, Void, PolyvVideoVO> {
        private final ILoadVideoInfoListener listener;

        LoadVideoInfoTask(ILoadVideoInfoListener listener) {
            this.listener = listener;
        }

        @Override
        protected PolyvVideoVO doInBackground(String... items) {
            PolyvVideoVO videoVO = null;
            try {
                // Only the first vid is used; any exception is logged and null is returned, which
                // onloaded treats as failure.
                videoVO = PolyvSDKUtil.loadVideoJSON2Video(items[0]);
            } catch (Exception e) {
                Logger.e(PolyvSDKUtil.getExceptionFullMessage(e, -1));
            }
            return videoVO;
        }

        @Override
        protected void onPostExecute(PolyvVideoVO videoVO) {
            super.onPostExecute(videoVO);
            listener.onloaded(videoVO);
        }
    }

    /**
     * An inner class so it can call the service's getApplication(); each start creates one
     * instance bound to the row it updates.
     */
    private class MyDownloadListener implements IPolyvDownloaderProgressListener {
        /**
         * Held weakly and used only for the failure toast.
         */
        private WeakReference<Context> contextWeakReference;
        private PolyvDownloadInfo downloadInfo;
        /**
         * The last total reported by onDownload; it stays 0 if no progress arrived before success
         * or failure.
         */
        private long total;

        MyDownloadListener(Context context, PolyvDownloadInfo downloadInfo) {
            contextWeakReference = new WeakReference<>(context);
            this.downloadInfo = downloadInfo;
        }

        @Override
        public void onDownload(long current, long total) {
            this.total = total;
            downloadInfo.setTotal(total);
            downloadInfo.setPercent(current);
            Logger.e("Aldric onDownload：" + downloadInfo.getC_name() + " " + current + " " + total);
            int state = 1;
            // For example, 500 of 1000 bytes saves state 1, and 1000 of 1000 saves state 2.
            if (current == total) {
                state = 2;
            }
            //更新进度
            PolyvDownloadSQLiteHelper.getInstance(getApplication()).update(downloadInfo, current, total, state);
        }

        @Override
        public void onDownloadSuccess() {
            // With no progress callback total is 0. Using 1 makes percent equal total, so
            // onCreate's check sees a finished row, and PolyvDownListActivity computes 1*100/1 =
            // 100 and lists it.
            if (total == 0) {
                total = 1;
            }
            downloadInfo.setPercent(total);
            downloadInfo.setTotal(total);
            Logger.e("Aldric onDownloadSuccess：" + downloadInfo.getC_name());
            PolyvDownloadSQLiteHelper.getInstance(getApplication()).update(downloadInfo, total, total, 2);
            // type_6 makes PolyvDownListActivity reload its list while it is not in edit mode.
            EventBus.getDefault().post(new EventInfo(EventInfo.type_X));
            EventBus.getDefault().post(new EventInfo(EventInfo.type_6));
        }

        @Override
        public void onDownloadFail(PolyvDownloaderErrorReason reason) {
            // Same fallback as on success so that total is positive, but percent keeps the bytes
            // written so far, so the row stays unfinished; state 3 records the failure.
            if (total == 0) {
                total = 1;
            }
            downloadInfo.setTotal(total);
            Logger.e("Aldric onDownloadFail" + reason.toString());
            PolyvDownloadSQLiteHelper.getInstance(getApplication()).update(downloadInfo, downloadInfo.getPercent(), total, 3);
            // The text is chosen by the reason type and the row's file type, then the numeric code
            // is appended.
            String reasonMsg = PolyvErrorMessageUtils.getDownloaderErrorMessage(reason.getType(), downloadInfo.getFileType());
            reasonMsg += "(error code " + reason.getType().getCode() + ")";
            Logger.e(reasonMsg);
            // The toast appears only while the weakly held context still exists.
            if (contextWeakReference.get() != null) {
                Toast.makeText(contextWeakReference.get(), reasonMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
