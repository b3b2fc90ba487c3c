/*
 * Groups course detail, a username, chapters and video info together.
 */
package com.dordevio.app.bean;

import java.util.List;

public class CourseInfo {

    public CourseDetail courseDetail;

    public String username;

    public List<ChapterInfo> chapter;

    public VideoInfo videoInfo;

}
