package com.dordevio.app.bean;

import java.util.List;

public class ChapterInfo {

    /**
     * id : 370
     * pid : 359
     * deep : 1
     * sort : 0
     * title : ["第一章  Lecture 1"]
     * video_id : []
     * url : []
     */

    public int id;
    public int pid;
    public int deep;
    public int sort;
    /**
     * The title arrives as a list of strings, as in the sample above.
     */
    public List<String> title;
    public String url;

    /**
     * isOpen and position are not in the sample payload.
     */
    public boolean isOpen;

    public int position;


    public List<ChapterChildInfo> child;

}
