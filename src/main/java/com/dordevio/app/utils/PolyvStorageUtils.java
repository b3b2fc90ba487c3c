/*
 * Collects the app's external files directories across storage volumes, keeping, from API 21, only
 * those on mounted volumes.
 */
package com.dordevio.app.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PolyvStorageUtils {

    private static final String MOUNTED = "mounted";

    public static ArrayList<File> getExternalFilesDirs(Context context) {
        File[] dirs;
        if (Build.VERSION.SDK_INT >= 19) {
            dirs = context.getExternalFilesDirs(null);
        } else {
            // Before API 19 the compat call is used; on those versions it yields only the primary
            // volume's directory.
            dirs = ContextCompat.getExternalFilesDirs(context, null);
        }
        ArrayList<File> existDirs = new ArrayList<>();
        // From API 21 a directory is kept only if it is non-null and its volume reports the
        // mounted state. On older versions every entry is returned as is.
        if (Build.VERSION.SDK_INT >= 21) {
            for (File file : dirs) {
                if (file != null && MOUNTED.equals(Environment.getExternalStorageState(file))) {
                    existDirs.add(file);
                }
            }
        } else {
            existDirs.addAll(Arrays.asList(dirs));
        }
        return existDirs;
    }

}
