/*
 * Holds a video id, a Token string and an mp4 URL.
 */
package com.dordevio.app.bean;

public class VideoInfo {

    public String videoId;
    public String Token;
    public String mp4_url;

}
