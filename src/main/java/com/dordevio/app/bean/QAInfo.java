package com.dordevio.app.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable only as far as its fields are. AnswerInfo is Serializable, and the concrete list
 * held in list must be too.
 */
public class QAInfo implements Serializable {

    /**
     * id : 118877
     * create_time : 2020-06-17
     * ask_content : 这项目上哪儿了??????
     * answer_content : . Lecture 4增长模型
     * answer_stats_text : 回复 · 166人查看
     */

    public int id;
    public String avatar;
    public String username;
    public String create_time;
    public String ask_content;
    public String answer_content;
    public String answer_stats_text;

    /**
     * create_time : 2020-04-02 09:58:26
     * content : . 3.9 吉登斯总管理理论
     * type : 2
     */

    public List<AnswerInfo> list;

}
