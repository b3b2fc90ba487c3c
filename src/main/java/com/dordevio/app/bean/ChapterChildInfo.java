package com.dordevio.app.bean;

/**
 * A single lesson; ChapterInfo.child and CourseInfoNew.classList hold lists of these.
 */
public class ChapterChildInfo {


    public int id;
    public int link_other_id;
    public String title;
    public String vid;
    public int course_time;
    public int look_time;
    public int total;//上传 返回-1:未下载,-2 已下载 其他：下载中
    public int downState;//下载状态 0-未下载 1-准备下载 2-暂停 3-下载中 4-取消 5-下载完成 6-失败
    public int sort;
    public int position;
    public int topIndex;
    public boolean isCurrent;

}
