/*
 * Holds one note entry with its author name and avatar; Serializable so it can be carried in a
 * Bundle or Intent.
 */
package com.dordevio.app.bean;

import java.io.Serializable;

public class NoteInfo implements Serializable {

    /**
     * id : 80
     * create_time : 2019-08-08 09:02
     * time : 16
     * title : 圣诞节圣诞节
     */

    public int id;
    public String create_time;
    public int time;
    public String username;
    public String avatar;
    public String title;
    public String content;

    public boolean canDel;

}
