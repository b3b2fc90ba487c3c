package com.easefun.polyvsdk;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the Polyv SDK's client settings (not the Polyv SDK itself): keeps the download
 * folder and the multi-account switch that the app reads and sets.
 */
public class PolyvSDKClient {
    private static PolyvSDKClient instance;
    private File downloadDir;
    private boolean multiDownloadAccount;

    public static synchronized PolyvSDKClient getInstance() {
        if (instance == null) {
            instance = new PolyvSDKClient();
        }
        return instance;
    }

    /** The encrypted account string is not needed by the local video service. */
    public void setConfig(String config, String aesKey, String iv, Context context) {
    }

    /** Nothing to set up in the stand-in. */
    public void initSetting(Context context) {
    }

    /** No crash reporting in the stand-in. */
    public void initCrashReport(Context context) {
    }

    public File getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    public boolean isMultiDownloadAccount() {
        return multiDownloadAccount;
    }

    public void setMultiDownloadAccount(boolean multiDownloadAccount) {
        this.multiDownloadAccount = multiDownloadAccount;
    }
}
