/*
 * Stores download records for videos, and their course details, in a local SQLite database reached
 * through one lazily built instance. Rows of downloadInfo are keyed by vid, bitrate and fileType,
 * and courseInfo rows by id. Writes are queued on one background thread, and some of them wait
 * through write until they finish. Every read queries on the caller's thread and turns rows into
 * PolyvDownloadInfo or CourseDetail objects. release empties the download table when the database
 * uses the bare file name, closes it and clears the instance, so the next getInstance opens it
 * afresh.
 */
package com.dordevio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.log.PolyvCommonLog;
import com.dordevio.app.bean.CourseDetail;
import com.dordevio.app.bean.PolyvDownloadInfo;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.lorsanex.footstone.log.Logger;

/**
 * 下载列表视频数据库（SQLite）辅助类
 */
public class PolyvDownloadSQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = "PolyvDownloadSQLiteHelp";
    /**
     * The single instance, built by getInstance and set back to null by release; release acts on
     * it whichever object it is called on.
     */
    private static PolyvDownloadSQLiteHelper sqLiteHelper;
    private static final String DATABASENAME = "downloadlist.db";

    /**
     * All writes go through this one thread, in submission order, and (except delete and the
     * updates of a row's info and progress, see write) return before they run. The reads below
     * run synchronously on the caller's thread, so a read issued right after another write may
     * not see that write yet.
     */
    private static final Executor SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final String TABLE_NAME = "downloadInfo";

    /**
     * Raising this number runs onUpgrade, which drops both tables, so every stored record is lost
     * on a version change.
     */
    private static final int VERSION = 7;

    /**
     * The composite primary key lets one vid hold several rows, one per bitrate and file type
     * pair. percent starts at 0 because the single-row insert does not set it. otherId and sort
     * are not listed here; onCreate adds them.
     */
    private static final String CREATE = "create table if not exists "
            + TABLE_NAME
            + "(vid varchar(20),timer" +
            " varchar(20),size int,bitrate int," +
            "fileType int,percent int default 0," +
            "total int default 0," +
            "vocational_id int default 0," +
            "vocational_name varchar(100)," +
            "cid int default 0," +
            "c_name varchar(100)," +
            "zid int default 0," +
            "z_name varchar(100)," +
            "firstImage  varchar(256)," +
            "playTimer varchar(20)," +
            "downState int default 0," +
            "uid int default 0," +
            "class_id int default 0," +
            "primary key (vid, bitrate, fileType)" +
            ")";
    /**
     * SQLite does not enforce the varchar lengths, so a title longer than 20 characters is stored
     * whole.
     */
    private static final String CREATE_COURSE = "create table if not exists "
            + "courseInfo"
            + "(id int,vocational_id int,vocational_name varchar(100)," +
            "title varchar(20)," +
            "image varchar(256), " +
            "primary key (id)" +
            ")";

    /**
     * Double-checked locking builds the helper once, on the application context. The path under
     * the download directory is used only when the SDK reports multiple download accounts and that
     * directory exists. Otherwise the bare name resolves to the app's default database directory:
     * with one account, or with no download directory, the file is simply downloadlist.db.
     */
    public static PolyvDownloadSQLiteHelper getInstance(Context context) {
        if (sqLiteHelper == null) {
            synchronized (PolyvDownloadSQLiteHelper.class) {
                if (sqLiteHelper == null) {
                    File downloadDir = PolyvSDKClient.getInstance().getDownloadDir();
                    String file = downloadDir == null ? DATABASENAME :
                            downloadDir.getAbsolutePath() + File.separator + DATABASENAME;
                    if (!PolyvSDKClient.getInstance().isMultiDownloadAccount()) {
                        file = DATABASENAME;
                    }
                    sqLiteHelper = new PolyvDownloadSQLiteHelper(
                            context.getApplicationContext(),
                            file,
                            null,
                            VERSION);
                }
            }
        }
        return sqLiteHelper;
    }

    private PolyvDownloadSQLiteHelper(Context context, String name,
                                      SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs when the database file has no schema version yet, and again from onUpgrade after both
     * tables are dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // On a brand-new file the table is absent, isFieldExist returns false and the drops do
        // nothing. A table that was created without vocational_id is discarded with its rows, and
        // courseInfo goes with it.
        if (!this.isFieldExist(db, TABLE_NAME, "vocational_id")) {
            db.execSQL("drop table if exists " + TABLE_NAME);
            db.execSQL("drop table if exists courseInfo");
        }
        db.execSQL(CREATE);
        db.execSQL(CREATE_COURSE);
        // otherId and sort are added only by these ALTER statements, and the existence checks make
        // them run once per table.
        if (!this.isFieldExist(db, TABLE_NAME, "otherId")) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN otherId int");
        }
        if (!this.isFieldExist(db, TABLE_NAME, "sort")) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN sort int");
        }
    }

    /**
     * Every upgrade discards all download and course rows, as the tables are dropped before
     * onCreate rebuilds them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + TABLE_NAME);
        db.execSQL("drop table if exists courseInfo");
        onCreate(db);
    }

    /**
     * 检查表中字段是否存在
     *
     * @param db        数据库实例
     * @param tableName 表名
     * @param fieldName 字段名
     */
    private boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        // Reads the stored CREATE TABLE text. SQLite rewrites this text on ALTER TABLE ADD COLUMN,
        // so added columns are found too. The table name is formatted into the SQL, so it must be
        // a plain name such as the constant passed here.
        String findSql = String.format("select sql from sqlite_master where type = 'table' and name = '%s'", tableName);
        String createSql = null;
        Cursor c = db.rawQuery(findSql, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    createSql = c.getString(c.getColumnIndex("sql"));
                }
            } finally {
                c.close();
            }
        }
        // The check is a substring search, so a name counts as present if it appears anywhere in
        // the statement, even inside another column's name or type. A missing table gives false.
        return createSql != null && createSql.contains(fieldName);
    }

    /**
     * Queues a plain insert and returns at once. A row whose key already exists makes execSQL
     * throw on the write thread rather than in the caller, and the stored row is left unchanged.
     */
    public void insert(final PolyvDownloadInfo info) {
        SINGLE_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                getWritableDatabase()
                        .execSQL(
                                "insert into "
                                        + TABLE_NAME
                                        + "(vid,timer,size,bitrate, fileType,vocational_id,vocational_name,cid,c_name,zid,z_name,downState,firstImage,playTimer,total,uid,class_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                new Object[]{info.getVid(), info.getTimer(),
                                        info.getSize(), info.getBitrate(),
                                        info.getFileType(), info.getVocational_id(), info.getVocational_name(),
                                        info.getCid(), info.getC_name(), info.getZid(), info.getZ_name(),
                                        info.getState(), info.getFirstImage(), info.getPlayTimer(),
                                        info.getTotal(), info.getUid(), info.getClassId()
                                });
            }
        });
    }

    /**
     * Inserts the whole list in one transaction on the write thread. The list is read only when
     * the task runs, so the caller should not change it after the call.
     */
    public void insert(final List<PolyvDownloadInfo> infos) {
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();
                    for (PolyvDownloadInfo info : infos) {
                        // CONFLICT_IGNORE keeps an existing row with the same vid, bitrate and
                        // fileType as it is and skips the new one, while the other rows still go
                        // in.
                        db.insertWithOnConflict(TABLE_NAME, null, createValues(info), SQLiteDatabase.CONFLICT_IGNORE);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null) {
                        db.endTransaction();
                    }
                }
            }
        });
    }

    /**
     * Maps the object onto the downloadInfo columns by name. Unlike the single-row insert it also
     * writes percent. otherId and sort stay unset.
     */
    private ContentValues createValues(PolyvDownloadInfo info) {
        ContentValues cv = new ContentValues();
        cv.put("vid", info.getVid());
        cv.put("timer", info.getTimer());
        cv.put("size", info.getSize());
        cv.put("bitrate", info.getBitrate());
        cv.put("fileType", info.getFileType());
        cv.put("percent", info.getPercent());
        cv.put("total", info.getTotal());
        cv.put("uid", info.getUid());
        cv.put("class_id", info.getClassId());
        cv.put("cid", info.getCid());
        cv.put("c_name", info.getC_name());
        cv.put("zid", info.getZid());
        cv.put("z_name", info.getZ_name());
        cv.put("vocational_id", info.getVocational_id());
        cv.put("vocational_name", info.getVocational_name());
        cv.put("downState", info.getState());
        cv.put("firstImage", info.getFirstImage());
        cv.put("playTimer", info.getPlayTimer());
        return cv;
    }

    /**
     * Queued like the single-row insert; a second course with the same id fails on the write
     * thread because of the primary key.
     */
    public void insertCourse(final CourseDetail info) {
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                getWritableDatabase()
                        .execSQL(
                                "insert into "
                                        + "courseInfo"
                                        + "(vocational_id,vocational_name,title,image,id) values(?,?,?,?,?)",
                                new Object[]{info.vocational_id, info.vocational_name,
                                        info.title, info.image,
                                        info.id
                                });
            }
        });
    }

    /**
     * Sets percent and downState to 0 on every row with this cid. The rows remain in the table.
     * Unlike the other writes it returns once done, as its callers reload their lists right after.
     */
    public void delete(final PolyvDownloadInfo info) {
        // Only cid is matched, so every bitrate and file type of every video under that cid is
        // reset, and getDownSuccessCount still counts these rows.
        write(new Runnable() {
            @Override
            public void run() {
                getWritableDatabase().execSQL(
                        "update " + TABLE_NAME
                                + " set percent=?,downState=? where cid=?",
                        new Object[]{0, 0, info.getCid()
                        });
            }
        });
    }

    /**
     * Runs a write on the write thread and returns once it is done, so that a read right after
     * sees it.
     */
    private void write(Runnable write) {
        // The FutureTask gives the caller something to wait on. Because the executor has one
        // thread, every write queued before this one finishes first.
        FutureTask<Void> task = new FutureTask<>(write, null);
        SINGLE_EXECUTOR.execute(task);
        try {
            // get blocks the calling thread until the task ends, so write must not be called from
            // a task already on the write thread, or it waits on itself forever. A failure inside
            // the task arrives as an ExecutionException and is only logged here, not passed on.
            task.get();
        } catch (Exception e) {
            PolyvCommonLog.exception(e);
        }
    }

    /**
     * Matches the full primary key, so at most one row changes. It returns once done:
     * DownloadService posts event 6 right after the finished row, and the lists reload on it.
     */
    public void update(final PolyvDownloadInfo info, final long percent, final long total, final int state) {
        write(new Runnable() {
            @Override
            public void run() {
                // percent and total are bound as longs into integer columns, so byte counts above
                // the int range are kept whole.
                getWritableDatabase().execSQL(
                        "update " + TABLE_NAME
                                + " set percent=?, total=?, downState=? where vid=? and bitrate=? and fileType=?",
                        new Object[]{percent, total, state, info.getVid(), info.getBitrate(), info.getFileType()
                        });
            }
        });

    }

    /**
     * Matches on vid alone and also sets bitrate and fileType, which are part of the primary key.
     * "or ignore" skips a row whose new key another row of that vid holds: a vid's only row is
     * rewritten, key included, and of rows at two bitrates or file types only the one at info's
     * key changes. It returns once done: DownloadService reads the row back right after its
     * start-up reconciliation.
     */
    public void update(final PolyvDownloadInfo info) {
        write(new Runnable() {
            @Override
            public void run() {
                getWritableDatabase()
                        .execSQL(
                                "update or ignore "
                                        + TABLE_NAME
                                        + " set timer=?, bitrate=?,fileType=?,size=?, downState=?,firstImage=? where vid=?",
                                new Object[]{info.getTimer(), info.getBitrate(), info.getFileType(),
                                        info.getSize(), info.getState(), info.getFirstImage(), info.getVid()});
            }
        });
    }

    /**
     * Queued without waiting. It matches on vid alone, so each bitrate and file type row of that
     * video gets the same uid.
     */
    public void updateUid(final PolyvDownloadInfo info) {
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                getWritableDatabase()
                        .execSQL("update " + TABLE_NAME + " set uid =? where vid=?",
                                new Object[]{info.getUid(), info.getVid()});
            }
        });
    }

    /**
     * Queued without waiting, and sets playTimer on each row of the vid. Because playTimer is
     * declared varchar, SQLite stores an int such as 95 as the text '95', and getPolyvDownloadInfo
     * reads it back with getInt as 95.
     */
    public void update(final int playTimer, final String vid, final int state) {
        Logger.e("LorsanexUpdate:" + playTimer + " " + vid);
        SINGLE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                getWritableDatabase()
                        .execSQL("update " + TABLE_NAME + " set playTimer=? where vid=?",
                                new Object[]{playTimer, vid});
            }
        });
    }

    /**
     * True when a courseInfo row has this id; the primary key allows at most one.
     */
    public boolean isAdd(int id) {
        boolean flag = false;
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select id from courseInfo" + " where id=?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(id)});
            if (cursor.getCount() < 1) {
                flag = false;
            } else {
                flag = true;
            }
            return flag;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True only when exactly one row has this key. bitrate and fileType are bound as strings, and
     * SQLite applies the integer affinity of those columns before comparing, so '3' matches a
     * stored 3.
     */
    public boolean isAdd(String vid, int bitrate, int fileType) {
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select vid from " + TABLE_NAME + " where vid=? and bitrate=? and fileType=?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{vid, String.valueOf(bitrate), String.valueOf(fileType)});
            if (cursor.getCount() == 1) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts every row of the vocational id whatever its downState or percent, so rows that are
     * queued, still downloading or reset by delete are all included.
     */
    public int getDownSuccessCount(int vocational_id) {
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select vid from " + TABLE_NAME + " where vocational_id=?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(vocational_id)});
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no row matches. The key allows at most one row, so the loop runs once.
     */
    public PolyvDownloadInfo getDownloadInfoByVid(String vid, int bitrate, int fileType) {
        PolyvDownloadInfo info = null;
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select * from " + TABLE_NAME + " where vid=? and bitrate=? and fileType=?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{vid, String.valueOf(bitrate), String.valueOf(fileType)});
            if (cursor.getCount() == 1) {
                while (cursor.moveToNext()) {
                    info = getPolyvDownloadInfo(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * size, percent and total are read with getLong, as they are stored.
     */
    private PolyvDownloadInfo getPolyvDownloadInfo(Cursor cursor) {
        // Columns are looked up by name, so the cursor must come from a select of every column. A
        // missing column makes getColumnIndex return -1, and the get call that follows then fails.
        String vid = cursor.getString(cursor.getColumnIndex("vid"));
        String timer = cursor.getString(cursor.getColumnIndex("timer"));
        long size = cursor.getLong(cursor.getColumnIndex("size"));
        int bitrate = cursor.getInt(cursor.getColumnIndex("bitrate"));
        long percent = cursor.getLong(cursor.getColumnIndex("percent"));
        long total = cursor.getLong(cursor.getColumnIndex("total"));
        int fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
        int cid = cursor.getInt(cursor.getColumnIndex("cid"));
        int uid = cursor.getInt(cursor.getColumnIndex("uid"));
        int class_id = cursor.getInt(cursor.getColumnIndex("class_id"));
        String c_name = cursor.getString(cursor.getColumnIndex("c_name"));
        int zid = cursor.getInt(cursor.getColumnIndex("zid"));
        String z_name = cursor.getString(cursor.getColumnIndex("z_name"));
        int vocational_id = cursor.getInt(cursor.getColumnIndex("vocational_id"));
        String vocational_name = cursor.getString(cursor.getColumnIndex("vocational_name"));
        String firstImage = cursor.getString(cursor.getColumnIndex("firstImage"));
        int playTimer = cursor.getInt(cursor.getColumnIndex("playTimer"));
        int downState = cursor.getInt(cursor.getColumnIndex("downState"));

        PolyvDownloadInfo info = new PolyvDownloadInfo(cid, c_name, vid, timer, size, bitrate, uid, class_id);
        info.setFileType(fileType);
        info.setPercent(percent);
        info.setTotal(total);
        info.setZid(zid);
        info.setZ_name(z_name);
        info.setVocational_id(vocational_id);
        info.setVocational_name(vocational_name);
        info.setState(downState);
        info.setFirstImage(firstImage);
        info.setPlayTimer(playTimer);
        info.setUid(uid);
        info.setClassId(class_id);
        return info;
    }

    /**
     * Matches on vid only, so a video stored at two bitrates or file types gives a count of 2, and
     * the method returns null. A null vid becomes the text "null" through the concatenation.
     */
    public PolyvDownloadInfo getDownloadInfoByVid(String vid) {
        PolyvDownloadInfo info = null;
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select * from " + TABLE_NAME + " where vid=?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{vid + ""});
            if (cursor.getCount() == 1) {
                while (cursor.moveToNext()) {
                    info = getPolyvDownloadInfo(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Follows the same single-row rule as the lookup by vid: with two rows for the vid it returns
     * null and touches neither.
     */
    public PolyvDownloadInfo getDownloadInfoByVidAndUid(String vid, int uid) {
        PolyvDownloadInfo info = null;
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select * from " + TABLE_NAME + " where vid=?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{vid + ""});
            if (cursor.getCount() == 1) {
                while (cursor.moveToNext()) {
                    info = getPolyvDownloadInfo(cursor);
                    // A row owned by another uid is handed to this uid only while its downState is
                    // 0. In any other state the returned object keeps the stored uid, so the
                    // caller must compare it.
                    if (info.getUid() != uid) {
                        // 未开始下载的记录归属到当前用户
                        if (info.getState() == 0) {
                            info.setUid(uid);
                            // The returned object already carries the new uid. The row itself
                            // changes later on the write thread, so a read right after may still
                            // see the old uid.
                            this.updateUid(info);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Returns null unless exactly one row has this cid, so a cid with two videos, or with one
     * video at two bitrates, gives null.
     */
    public PolyvDownloadInfo getDownloadInfoByCid(int cid) {
        PolyvDownloadInfo info = null;
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select * from " + TABLE_NAME + " where cid=?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{cid + ""});
            if (cursor.getCount() == 1) {
                while (cursor.moveToNext()) {
                    info = getPolyvDownloadInfo(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * The result is empty, not null, when nothing matches.
     */
    public LinkedList<PolyvDownloadInfo> getDownloadInfoByVocationalId(int vocationalId) {
        // With no ORDER BY, the list holds the rows in whatever order SQLite returns them.
        LinkedList<PolyvDownloadInfo> list = new LinkedList<PolyvDownloadInfo>();
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select * from " + TABLE_NAME
                + " where vocational_id=? ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{vocationalId + ""});
            while (cursor.moveToNext()) {
                list.addLast(getPolyvDownloadInfo(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Works like the lookup by vocational id but filters on class_id. The list is empty when
     * nothing matches.
     */
    public LinkedList<PolyvDownloadInfo> getDownloadInfoByClassId(int class_id) {
        LinkedList<PolyvDownloadInfo> list = new LinkedList<PolyvDownloadInfo>();
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select * from " + TABLE_NAME
                + " where class_id=? ";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{class_id + ""});
            while (cursor.moveToNext()) {
                list.addLast(getPolyvDownloadInfo(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns every download row, including rows reset by delete, which stay in the table.
     */
    public LinkedList<PolyvDownloadInfo> getAll() {
        LinkedList<PolyvDownloadInfo> list = new LinkedList<PolyvDownloadInfo>();
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select * from " + TABLE_NAME;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                list.addLast(getPolyvDownloadInfo(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns null unless exactly one course row matches.
     */
    public CourseDetail getCourseInfoByVocationalId(int vocationalId) {
        // With several courses under one vocational id the count is above 1 and null is returned;
        // getAllCourseInfo returns all of them.
        CourseDetail info = null;
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select * from " + "courseInfo" + " where vocational_id=?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{vocationalId + ""});
            if (cursor.getCount() == 1) {
                while (cursor.moveToNext()) {
                    int vocational_id = cursor.getInt(cursor.getColumnIndex("vocational_id"));
                    String vocational_name = cursor.getString(cursor.getColumnIndex("vocational_name"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String image = cursor.getString(cursor.getColumnIndex("image"));
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    info = new CourseDetail();
                    info.vocational_id = vocational_id;
                    info.vocational_name = vocational_name;
                    info.title = title;
                    info.image = image;
                    info.id = id;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * The result is empty when nothing matches.
     */
    public LinkedList<CourseDetail> getAllCourseInfo(int vocationalId) {
        // Each matching row becomes a new CourseDetail carrying the same five fields as the single
        // lookup.
        LinkedList<CourseDetail> list = new LinkedList<CourseDetail>();
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "select * from " + "courseInfo"
                + " where vocational_id = ?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{vocationalId + ""});
            while (cursor.moveToNext()) {
                int vocational_id = cursor.getInt(cursor.getColumnIndex("vocational_id"));
                String vocational_name = cursor.getString(cursor.getColumnIndex("vocational_name"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                CourseDetail info = new CourseDetail();
                info.vocational_id = vocational_id;
                info.vocational_name = vocational_name;
                info.title = title;
                info.image = image;
                info.id = id;
                list.add(info);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Acts on the static instance. Rows are deleted only when the database uses the bare file
     * name; a file under the download directory keeps its rows. Afterwards the instance is null,
     * so the next getInstance reopens the file. Any exception is logged and not rethrown.
     */
    public void release() {
        try {
            if (sqLiteHelper != null) {
                if (sqLiteHelper.getDatabaseName().equals(DATABASENAME)) {
                    PolyvCommonLog.d("db", "delete table");
                    sqLiteHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
                }
                sqLiteHelper.close();
                sqLiteHelper = null;
            }
        } catch (Exception e) {
            PolyvCommonLog.exception(e);
        }
    }

}
