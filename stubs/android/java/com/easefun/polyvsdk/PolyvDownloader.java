package com.easefun.polyvsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.easefun.polyvsdk.PolyvDownloaderErrorReason.ErrorType;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Polyv SDK's downloader: fetches {polyv.server}/polyv/file/{vid} into
 * "{vid}_{bitrate}.mp4" in the download folder on a background thread, queued by
 * PolyvDownloaderManager. Listener calls are posted to the main looper; none arrive after stop().
 */
public class PolyvDownloader {
    private final String vid;
    private final int bitrate;
    private volatile IPolyvDownloaderProgressListener listener;
    /** The current run, waiting, running or done; null when stopped or never started. */
    private Task task;

    /** fileType only keys the downloader in the manager; every file is the video. */
    PolyvDownloader(String vid, int bitrate, int fileType) {
        this.vid = vid;
        this.bitrate = bitrate;
    }

    public void setPolyvDownloadProressListener(IPolyvDownloaderProgressListener listener) {
        this.listener = listener;
    }

    /** Queues a download from byte 0; does nothing while one is waiting or running. */
    public synchronized void start(Context context) {
        File dir = PolyvSDKClient.getInstance().getDownloadDir();
        if (dir == null) {
            fail(null, ErrorType.DOWNLOAD_DIR_IS_NULL);
            return;
        }
        if (task != null && !task.done) {
            return;
        }
        task = new Task(new File(dir, vid + "_" + bitrate + ".mp4"));
        PolyvDownloaderManager.enqueue(task);
    }

    /** Ends a running download or leaves the queue; nothing more is reported for it. */
    public synchronized void stop() {
        if (task != null) {
            task.cancelled = true;
            PolyvDownloaderManager.finish(task);
            task = null;
        }
    }

    /** Stops the download and removes the file. */
    public boolean deleteVideo() {
        stop();
        File dir = PolyvSDKClient.getInstance().getDownloadDir();
        return dir != null && new File(dir, vid + "_" + bitrate + ".mp4").delete();
    }

    private interface Call {
        void on(IPolyvDownloaderProgressListener l);
    }

    /** Runs the call on the main looper unless the task was stopped meanwhile. */
    private void post(final Task t, final Call call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IPolyvDownloaderProgressListener l = listener;
                if (l != null && (t == null || !t.cancelled)) {
                    call.on(l);
                }
            }
        });
    }

    private void fail(Task t, final ErrorType type) {
        post(t, new Call() {
            @Override
            public void on(IPolyvDownloaderProgressListener l) {
                l.onDownloadFail(new PolyvDownloaderErrorReason(type));
            }
        });
    }

    private class Task extends Thread {
        private final File file;
        volatile boolean cancelled;
        volatile boolean done;

        Task(File file) {
            super("PolyvDownloader-" + vid);
            this.file = file;
            setDaemon(true);
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(PolyvSDKUtil.getServer() + "/polyv/file/" + vid).openConnection();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    end(ErrorType.SERVER_ERROR);
                    return;
                }
                final long total = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out;
                try {
                    out = new FileOutputStream(file);
                } catch (IOException e) {
                    in.close();
                    end(ErrorType.WRITE_FILE_ERROR);
                    return;
                }
                try {
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Under the downloader's lock, so nothing is written once stop() returned.
                        synchronized (PolyvDownloader.this) {
                            if (cancelled) {
                                return;
                            }
                            out.write(buffer, 0, n);
                        }
                        current += n;
                        final long now = current;
                        post(this, new Call() {
                            @Override
                            public void on(IPolyvDownloaderProgressListener l) {
                                l.onDownload(now, total);
                            }
                        });
                    }
                } finally {
                    out.close();
                    in.close();
                }
                end(null);
            } catch (IOException e) {
                end(ErrorType.NETWORK_ERROR);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /** Frees the queue slot, then reports success (type null) or failure. */
        private void end(ErrorType type) {
            done = true;
            PolyvDownloaderManager.finish(this);
            if (type != null) {
                fail(this, type);
                return;
            }
            post(this, new Call() {
                @Override
                public void on(IPolyvDownloaderProgressListener l) {
                    l.onDownloadSuccess();
                }
            });
        }
    }
}
