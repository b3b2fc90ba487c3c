/*
 * Course summary fields, mapped through the footstone db annotations to the table CourseInfo, with
 * vocational_id and not id serving as the row key.
 */
package com.dordevio.app.bean;

import org.lorsanex.footstone.db.annotation.PrimaryKey;
import org.lorsanex.footstone.db.annotation.Table;
import org.lorsanex.footstone.db.enums.AssignType;

/**
 * 课程详情
 */
@Table(value = "CourseInfo")
public class CourseDetail {
    public String image;//封面
    public String faculty_avatar;//学院头图
    public int study_num;//学习人数
    public int is_free; //  1 收费 0 免费
    public String title;//课程名称
    public String faculty_name;//学院名称
    public int count;//课程总数

    public String remarks;//备注

    public int id;
    /**
     * The key is assigned by the app (AssignType.BY_MYSELF), so vocational_id has to be set before
     * the object is saved.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    public int vocational_id;//所属专业ID
    public String vocational_name;//所属专业名称

    public String totlaSize;//缓存总大小

    public int price;

    public boolean isSelect;

}
