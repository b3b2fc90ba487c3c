package com.easefun.polyvsdk.download.listener;

import com.easefun.polyvsdk.PolyvDownloaderErrorReason;

/**
 * Stand-in for the Polyv SDK's download progress listener. Calls arrive on the main looper.
 */
public interface IPolyvDownloaderProgressListener {
    void onDownload(long current, long total);

    void onDownloadSuccess();

    void onDownloadFail(PolyvDownloaderErrorReason reason);
}
