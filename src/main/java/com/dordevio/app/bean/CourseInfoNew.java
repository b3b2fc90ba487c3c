/*
 * Same shape as CourseInfo plus classList, a flat list of ChapterChildInfo items.
 */
package com.dordevio.app.bean;

import java.util.List;

public class CourseInfoNew {

    public CourseDetail courseDetail;

    public String username;

    public List<ChapterChildInfo> classList;
    public List<ChapterInfo> chapter;

    public VideoInfo videoInfo;

}
