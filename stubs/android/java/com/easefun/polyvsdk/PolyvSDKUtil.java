package com.easefun.polyvsdk;

import com.alibaba.fastjson.JSON;
import com.easefun.polyvsdk.vo.PolyvVideoVO;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Polyv SDK's utilities: video info from the local video service, whose address
 * is the system property "polyv.server".
 */
public class PolyvSDKUtil {

    static String getServer() {
        return System.getProperty("polyv.server", "https://localhost");
    }

    /** GETs {server}/polyv/video/{vid}; a status other than 200 throws. */
    public static PolyvVideoVO loadVideoJSON2Video(String vid) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(getServer() + "/polyv/video/" + vid).openConnection();
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("video info of " + vid + ": HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            try {
                return JSON.parseObject(in, PolyvVideoVO.class);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The stack trace as text, cut to maxLength characters when maxLength is positive. */
    public static String getExceptionFullMessage(Throwable e, int maxLength) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        String message = writer.toString();
        if (maxLength > 0 && message.length() > maxLength) {
            message = message.substring(0, maxLength);
        }
        return message;
    }
}
