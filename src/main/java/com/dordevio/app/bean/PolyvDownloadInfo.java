/*
 * Record of one video download, mapped through the footstone db annotations to the table
 * DownloadInfo with cid as its app-assigned key. It combines course, chapter and major ids and
 * names with the video's vid, duration, size, bitrate, progress, state and saved play position.
 * The constructors fill the fields known when a record is created. zid, the chapter and major
 * names, percent, total, state, sort and otherId keep their defaults until their setters are
 * called. toString prints every field.
 */
package com.dordevio.app.bean;

import org.lorsanex.footstone.db.annotation.PrimaryKey;
import org.lorsanex.footstone.db.annotation.Table;
import org.lorsanex.footstone.db.enums.AssignType;

@Table(value = "DownloadInfo")
public class PolyvDownloadInfo {

    /**
     * Assigned by the app (AssignType.BY_MYSELF), so cid must be given through a constructor or
     * setCid before the record is saved.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    private int cid;//课程id
    private String c_name;//课程名称

    private int zid;//章节ID
    private String z_name;//章节名称

    private int vocational_id;//专业ID
    private String vocational_name;//专业名称

    private String vid;//视频id
    private String timer;//视频时长

    private String firstImage;//视频首图

    private int classId;

    private long size;//文件大小
    private int bitrate;//码率
    /**
     * Stored exactly as given; nothing in this class derives percent from size or total.
     */
    private long percent;//下载百分比

    private long total;//文件总大小

    private int fileType;//文件类型

    private int state;//下载状态，-1 未安装，1是等待,3是正在下载,4是暂停,6完成
    private int playTimer;//记录播放进度

    private int uid;

    private int sort;

    private int otherId;//同步课程时用它来记录id

    /**
     * Selection flag, false until setSelect(true); read back through isSelect().
     */
    private boolean isSelect = false;


    /**
     * Leaves every field at its Java default (0, null, false) so setters can fill it in.
     */
    public PolyvDownloadInfo() {

    }

    /**
     * The bitrate, fileType, uid and classId ints sit next to each other, so swapping two of them
     * compiles without error and stores wrong values.
     */
    public PolyvDownloadInfo(int cid, String c_name, String vid, String timer, long size,
                             int bitrate, int fileType, int uid, int classId) {
        this.cid = cid;
        this.c_name = c_name;
        this.vid = vid;
        this.timer = timer;
        this.size = size;
        this.bitrate = bitrate;
        this.fileType = fileType;
        this.uid = uid;
        this.classId = classId;

    }

    /**
     * Same as the nine-argument constructor with fileType fixed at 0; e.g. (5, "A", "v1", "10:00",
     * 2048L, 1, 7, 3) sets cid 5, size 2048, bitrate 1, fileType 0, uid 7, classId 3.
     */
    public PolyvDownloadInfo(int cid, String c_name, String vid, String timer,
                             long size, int bitrate, int uid, int classId) {
        this(cid, c_name, vid, timer, size, bitrate, 0, uid, classId);

    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getCid() {
        return cid;
    }


    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getC_name() {
        return c_name;
    }

    public void setC_name(String c_name) {
        this.c_name = c_name;
    }

    public int getZid() {
        return zid;
    }

    public void setZid(int zid) {
        this.zid = zid;
    }

    public String getZ_name() {
        return z_name;
    }

    public void setZ_name(String z_name) {
        this.z_name = z_name;
    }

    public int getVocational_id() {
        return vocational_id;
    }

    public void setVocational_id(int vocational_id) {
        this.vocational_id = vocational_id;
    }

    public String getVocational_name() {
        return vocational_name;
    }

    public void setVocational_name(String vocational_name) {
        this.vocational_name = vocational_name;
    }

    public String getVid() {
        return vid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getTimer() {
        return timer;
    }

    public void setTimer(String timer) {
        this.timer = timer;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public long getPercent() {
        return percent;
    }

    public void setPercent(long percent) {
        this.percent = percent;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPlayTimer() {
        return playTimer;
    }

    public void setPlayTimer(int playTimer) {
        this.playTimer = playTimer;
    }

    public String getFirstImage() {
        return firstImage;
    }

    public void setFirstImage(String firstImage) {
        this.firstImage = firstImage;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public int getSort() {
        return sort;
    }

    public int getOtherId() {
        return otherId;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setOtherId(int otherId) {
        this.otherId = otherId;
    }

    /**
     * String fields are wrapped in single quotes, so a null name prints as 'null' rather than as
     * an empty value.
     */
    @Override
    public String toString() {
        return "PolyvDownloadInfo{" +
                "cid=" + cid +
                ", c_name='" + c_name + '\'' +
                ", zid=" + zid +
                ", uid=" + uid +
                ", z_name='" + z_name + '\'' +
                ", vocational_id=" + vocational_id +
                ", vocational_name='" + vocational_name + '\'' +
                ", vid='" + vid + '\'' +
                ", timer='" + timer + '\'' +
                ", firstImage='" + firstImage + '\'' +
                ", classId=" + classId +
                ", size=" + size +
                ", bitrate=" + bitrate +
                ", percent=" + percent +
                ", total=" + total +
                ", fileType=" + fileType +
                ", state=" + state +
                ", playTimer=" + playTimer +
                ", sort=" + sort +
                ", otherId=" + otherId +
                ", isSelect=" + isSelect +
                '}';
    }
}
