package com.dordevio.app.utils;

import java.util.Locale;

public class TimeUtils {

    /**
     * Play time as mm:ss, or hh:mm:ss from one hour on: 75 gives "01:15", 3675 "01:01:15".
     */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
