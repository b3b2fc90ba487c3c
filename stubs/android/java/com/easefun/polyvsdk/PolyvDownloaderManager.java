package com.easefun.polyvsdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Polyv SDK's downloader manager: one downloader per (vid, bitrate, fileType),
 * and a queue that lets at most the set count of downloads run at once (no limit until set).
 */
public class PolyvDownloaderManager {
    private static final Map<String, PolyvDownloader> downloaders = new HashMap<>();
    private static final List<Thread> running = new ArrayList<>();
    private static final LinkedList<Thread> waiting = new LinkedList<>();
    private static int queueCount = Integer.MAX_VALUE;

    public static synchronized PolyvDownloader getPolyvDownloader(String vid, int bitrate, int fileType) {
        String key = vid + "_" + bitrate + "_" + fileType;
        PolyvDownloader downloader = downloaders.get(key);
        if (downloader == null) {
            downloader = new PolyvDownloader(vid, bitrate, fileType);
            downloaders.put(key, downloader);
        }
        return downloader;
    }

    public static synchronized void setDownloadQueueCount(int count) {
        queueCount = count;
        startWaiting();
    }

    /** Queues a download task; it starts when a slot is free. */
    static synchronized void enqueue(Thread task) {
        waiting.add(task);
        startWaiting();
    }

    /** Frees the slot of a running task, or takes a waiting one out of the queue. */
    static synchronized void finish(Thread task) {
        if (running.remove(task)) {
            startWaiting();
        } else {
            waiting.remove(task);
        }
    }

    private static void startWaiting() {
        while (running.size() < queueCount && !waiting.isEmpty()) {
            Thread task = waiting.poll();
            running.add(task);
            task.start();
        }
    }
}
