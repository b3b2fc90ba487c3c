package com.dordevio.app.utils;

import com.easefun.polyvsdk.PolyvDownloaderErrorReason;

/**
 * Readable messages for the downloader's error types.
 */
public class PolyvErrorMessageUtils {

    /**
     * fileType is the downloaded file's type (0 = video); the messages are the same for every
     * type.
     */
    public static String getDownloaderErrorMessage(PolyvDownloaderErrorReason.ErrorType type, int fileType) {
        switch (type) {
            case DOWNLOAD_DIR_IS_NULL:
                return "下载目录未设置，请检查存储空间";
            case VIDEO_INFO_LOAD_FAIL:
                return "视频信息加载失败，请重试";
            case NETWORK_ERROR:
                return "网络异常，请检查网络后重试";
            case SERVER_ERROR:
                return "服务器异常，请稍后重试";
            case WRITE_FILE_ERROR:
                return "文件写入失败，请检查存储空间";
            default:
                return "下载失败，请重试";
        }
    }
}
