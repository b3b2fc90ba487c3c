package com.easefun.polyvsdk.vo;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Stand-in for the Polyv SDK's video info, read from the video service's JSON
 * ({"vid", "duration", "first_image", "filesize": [one size per bitrate]}).
 */
public class PolyvVideoVO {
    private String duration;
    @JSONField(name = "first_image")
    private String firstImage;
    private long[] filesize;

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFirstImage() {
        return firstImage;
    }

    public void setFirstImage(String firstImage) {
        this.firstImage = firstImage;
    }

    public long[] getFilesize() {
        return filesize;
    }

    public void setFilesize(long[] filesize) {
        this.filesize = filesize;
    }

    /** Size of the file of that bitrate (1-based); 0 when the service lists none. */
    public long getFileSizeMatchVideoType(int bitrate, int fileType) {
        if (filesize == null || bitrate < 1 || bitrate > filesize.length) {
            return 0;
        }
        return filesize[bitrate - 1];
    }
}
