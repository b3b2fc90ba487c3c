package com.easefun.polyvsdk.video;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Polyv SDK's video view: renders nothing (the layout gives it its background);
 * it keeps the vid and a play position that advances with the clock while playing.
 */
public class PolyvVideoView extends View {
    private String vid;
    /** Position in ms at startedAt (the whole position while paused). */
    private int position;
    private long startedAt;
    private boolean playing;

    public PolyvVideoView(Context context) {
        super(context);
    }

    public PolyvVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes a new video, paused at 0. */
    public void setVid(String vid) {
        this.vid = vid;
        position = 0;
        playing = false;
    }

    public void start() {
        if (!playing) {
            startedAt = SystemClock.uptimeMillis();
            playing = true;
        }
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
    }

    public void seekTo(int ms) {
        position = ms;
        startedAt = SystemClock.uptimeMillis();
    }

    public int getCurrentPosition() {
        if (!playing) {
            return position;
        }
        return position + (int) (SystemClock.uptimeMillis() - startedAt);
    }

    public boolean isPlaying() {
        return playing;
    }
}
