/*
 * Holds one answer entry as listed in QAInfo.list; it is Serializable so it can travel in a Bundle
 * or Intent with its parent.
 */
package com.dordevio.app.bean;

import java.io.Serializable;

public class AnswerInfo implements Serializable {

    /**
     * create_time : 2020-06-17 03:01:13
     * content : .Yoga
     * type : 2
     * ask_id : 118843
     */

    public String create_time;
    public String username;
    public String avatar;
    public String content;
    public int uid;
    public int type;
    public int ask_id;
    
}
