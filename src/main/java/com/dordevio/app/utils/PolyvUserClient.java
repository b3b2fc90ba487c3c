package com.dordevio.app.utils;

import android.content.Context;

import com.easefun.polyvsdk.PolyvSDKClient;

import java.io.File;
import java.util.ArrayList;

/**
 * Sets the Polyv download folder: "polyvdownload" on the first external files dir, with one
 * sub-folder per account in multi-account mode.
 */
public class PolyvUserClient {
    private static final String DOWNLOAD_DIR_NAME = "polyvdownload";
    private static PolyvUserClient instance;

    public static synchronized PolyvUserClient getInstance() {
        if (instance == null) {
            instance = new PolyvUserClient();
        }
        return instance;
    }

    /**
     * With no mounted external storage the SDK's download dir stays unset, and downloads fail
     * with DOWNLOAD_DIR_IS_NULL.
     */
    public void initDownloadDir(Context context) {
        File dir = getBaseDir(context);
        if (dir != null) {
            dir.mkdirs();
            PolyvSDKClient.getInstance().setDownloadDir(dir);
        }
    }

    /**
     * In multi-account mode the download dir becomes "polyvdownload/<account>", and the download
     * database is released so the next getInstance opens the file in that folder. Otherwise this
     * is initDownloadDir (release() would clear the rows in single-account mode).
     */
    public void login(String account, Context context) {
        if (!PolyvSDKClient.getInstance().isMultiDownloadAccount()) {
            initDownloadDir(context);
            return;
        }
        File baseDir = getBaseDir(context);
        if (baseDir == null) {
            return;
        }
        File dir = new File(baseDir, account);
        dir.mkdirs();
        PolyvSDKClient.getInstance().setDownloadDir(dir);
        // Set first: a helper made here by getInstance then has this dir's path, and release()
        // only closes it instead of clearing the rows of the bare-named database.
        PolyvDownloadSQLiteHelper.getInstance(context).release();
    }

    private File getBaseDir(Context context) {
        ArrayList<File> dirs = PolyvStorageUtils.getExternalFilesDirs(context);
        if (dirs.isEmpty()) {
            return null;
        }
        return new File(dirs.get(0), DOWNLOAD_DIR_NAME);
    }
}
