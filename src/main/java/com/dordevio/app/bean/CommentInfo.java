/*
 * Public-field holder for one rated comment: a star score, text, creation time, and the author's
 * name and avatar.
 */
package com.dordevio.app.bean;

public class CommentInfo {

    /**
     * id : 368
     * star_rating : 5
     * title : good
     * create_time : 2020-01-08 03:17:38
     */
    public int id;
    public int star_rating;
    public String content;
    public String create_time;
    public String username;
    public String avatar;

    
}
