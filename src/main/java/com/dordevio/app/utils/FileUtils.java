package com.dordevio.app.utils;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

public class FileUtils {

    /**
     * Whole bytes below 1K ("512B"), otherwise two decimals in K, M or G (1536 gives "1.50K").
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fK", size / 1024d);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2fM", size / (1024d * 1024));
        }
        return String.format(Locale.US, "%.2fG", size / (1024d * 1024 * 1024));
    }

    /**
     * Bytes free for the app on the external storage.
     */
    public static long getSDCardAvailSpace() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }
}
