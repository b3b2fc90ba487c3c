package com.dordevio.app.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Status bar icon colour.
 */
public class StatusBarUtils {

    /**
     * dark true gives dark icons (for a light status bar), false light icons. Only API 23 and
     * above can change the icon colour; below that nothing happens.
     */
    public static void setStatusBarMode(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }
}
