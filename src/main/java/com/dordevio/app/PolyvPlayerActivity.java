package com.dordevio.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.video.PolyvVideoView;
import com.dordevio.app.bean.ChapterChildInfo;
import com.dordevio.app.bean.ChapterInfo;
import com.dordevio.app.bean.CourseDetail;
import com.dordevio.app.bean.CourseInfoNew;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.bean.PolyvDownloadInfo;
import com.dordevio.app.fragment.CommentFragment;
import com.dordevio.app.fragment.CourseFragment;
import com.dordevio.app.fragment.CourseNewFragment;
import com.dordevio.app.fragment.NoteFragment;
import com.dordevio.app.fragment.QAFragment;
import com.dordevio.app.utils.PolyvDownloadSQLiteHelper;
import com.dordevio.app.utils.PolyvSensorHelper;
import com.dordevio.app.utils.PolyvUserClient;
import com.dordevio.app.utils.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The course player: the video on top, tabs 课程/评价/笔记/问答 over a pager, and 下载, which adds
 * the lessons to the download list and opens the download dialog. Extras p0..p6: uid, sign,
 * cateId, lesson id, course JSON (with a classList for a flat course), user name, avatar URL.
 */
public class PolyvPlayerActivity extends FragmentActivity {
    // 离线缓存加密串
    private String aesString = "YOUR_POLYV_CONFIG_STRING";
    private String aeskey = "YOUR_POLYV_AES_KEY";
    private String iv = "YOUR_POLYV_AES_IV";

    private int uid, cateId, lessonId;
    private String sign, courseJson;
    private CourseInfoNew courseInfo;
    private boolean flat;
    private PolyvVideoView videoView;
    private ViewPager viewPager;
    private PolyvSensorHelper sensorHelper;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Once a second while playing: keeps the position in whole seconds for NoteActivity and
     * reports it to the lesson list (event 5).
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying()) {
                int seconds = videoView.getCurrentPosition() / 1000;
                getSharedPreferences("SP", MODE_PRIVATE).edit().putInt("PLAYPROGRESS", seconds).apply();
                EventBus.getDefault().post(new EventInfo(EventInfo.type_5, String.valueOf(seconds)));
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        EventBus.getDefault().register(this);
        StatusBarUtils.setStatusBarMode(this, true);
        uid = getIntent().getIntExtra("p0", 0);
        sign = getIntent().getStringExtra("p1");
        cateId = getIntent().getIntExtra("p2", 0);
        lessonId = getIntent().getIntExtra("p3", 0);
        courseJson = getIntent().getStringExtra("p4");
        final String name = getIntent().getStringExtra("p5");
        final String avatar = getIntent().getStringExtra("p6");
        // CourseInfoNew reads both shapes: a flat classList, or chapters.
        courseInfo = JSON.parseObject(courseJson, CourseInfoNew.class);
        flat = courseInfo.classList != null && !courseInfo.classList.isEmpty();
        // Set up here, so the service is already listening when 下载 posts event 10.
        initPolyvCilent();
        startService(new Intent(this, DownloadService.class));
        sensorHelper = new PolyvSensorHelper(this);
        videoView = findViewById(R.id.video_view);

        final Fragment[] fragments = {
                flat ? CourseNewFragment.newInstance(uid, sign, cateId, lessonId) : CourseFragment.newInstance(uid, sign, cateId, lessonId),
                CommentFragment.newInstance(uid, sign, cateId, lessonId),
                NoteFragment.newInstance(uid, sign, cateId, lessonId),
                QAFragment.newInstance(uid, sign, cateId, lessonId)};
        viewPager = findViewById(R.id.vp_player);
        // The one-argument adapter keeps setUserVisibleHint, which BaseFragment's lazy load uses.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });
        // All four pages stay alive: each fragment listens on the bus.
        viewPager.setOffscreenPageLimit(3);
        // The pager adds its fragments on its first layout; this runs after it, when they listen.
        viewPager.post(() -> {
            EventBus.getDefault().post(new EventInfo(EventInfo.type_2, courseJson));
            EventBus.getDefault().post(new EventInfo(EventInfo.type_400, name, avatar));
        });
        int[] tabs = {R.id.tv_tab_course, R.id.tv_tab_comment, R.id.tv_tab_note, R.id.tv_tab_qa};
        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            findViewById(tabs[i]).setOnClickListener(v -> viewPager.setCurrentItem(page));
        }
        findViewById(R.id.tv_download).setOnClickListener(v -> download());

        ChapterChildInfo lesson = lessonOf(lessonId);
        if (lesson != null) {
            play(lesson.vid, lesson.look_time);
        }
        handler.post(progressTask);
    }

    /**
     * Same set-up as PolyvDownloadActivity: SDK settings, download dir, three downloads at once.
     */
    private void initPolyvCilent() {
        PolyvSDKClient.getInstance().setConfig(aesString, aeskey, iv, getApplicationContext());// 设置加密串
        PolyvSDKClient.getInstance().initSetting(getApplicationContext()); // 初始化SDK参数设置
        PolyvSDKClient.getInstance().initCrashReport(getApplicationContext()); // 初始化崩溃日志
        if (PolyvSDKClient.getInstance().isMultiDownloadAccount()) {
            PolyvUserClient.getInstance().login(String.valueOf(uid), this);
        } else {
            PolyvUserClient.getInstance().initDownloadDir(this);
        }
        PolyvDownloaderManager.setDownloadQueueCount(3);// 设置同时下载个数
    }

    /**
     * Event 0: play the chosen lesson from its playerTimer seconds. Event 1: seek to a note's time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo eventInfo) {
        switch (eventInfo.getType()) {
            case EventInfo.type_0:
                play(eventInfo.getMessage(), eventInfo.getPlayerTimer());
                break;
            case EventInfo.type_1:
                videoView.seekTo(Integer.parseInt(eventInfo.getMessage()) * 1000);
                break;
        }
    }

    private void play(String vid, int seconds) {
        videoView.setVid(vid);
        videoView.seekTo(seconds * 1000);
        videoView.start();
    }

    /**
     * The lesson with this id in classList or in the chapters, or null.
     */
    private ChapterChildInfo lessonOf(int id) {
        List<ChapterChildInfo> lessons = flat ? courseInfo.classList : new ArrayList<ChapterChildInfo>();
        if (!flat) {
            for (ChapterInfo chapter : courseInfo.chapter) {
                lessons.addAll(chapter.child);
            }
        }
        for (ChapterChildInfo lesson : lessons) {
            if (lesson.id == id) {
                return lesson;
            }
        }
        return null;
    }

    /**
     * Adds the course and one row per lesson to the download database (existing rows are kept),
     * asks the service to load their video info (event 10) and shows the download dialog.
     */
    private void download() {
        PolyvDownloadSQLiteHelper helper = PolyvDownloadSQLiteHelper.getInstance(this);
        CourseDetail detail = courseInfo.courseDetail;
        if (!helper.isAdd(detail.id)) {
            helper.insertCourse(detail);
        }
        List<PolyvDownloadInfo> infos = new ArrayList<>();
        if (flat) {
            for (ChapterChildInfo lesson : courseInfo.classList) {
                infos.add(downloadInfo(lesson, 0, null));
            }
        } else {
            for (ChapterInfo chapter : courseInfo.chapter) {
                for (ChapterChildInfo lesson : chapter.child) {
                    infos.add(downloadInfo(lesson, chapter.id, TextUtils.join(" ", chapter.title)));
                }
            }
        }
        helper.insert(infos);
        List<String> vids = new ArrayList<>();
        for (PolyvDownloadInfo info : infos) {
            vids.add(info.getVid());
        }
        EventBus.getDefault().post(new EventInfo(EventInfo.type_10, JSON.toJSONString(vids)));
        if (flat) {
            DownloadDialogNew.newInstance(uid, sign, cateId, lessonId, courseJson).show(getSupportFragmentManager(), "download");
        } else {
            DownloadDialog.newInstance(uid, sign, cateId, lessonId, courseJson).show(getSupportFragmentManager(), "download");
        }
    }

    /**
     * Bitrate 1 and file type 0, as the service downloads; state 0 is not started.
     */
    private PolyvDownloadInfo downloadInfo(ChapterChildInfo lesson, int zid, String zName) {
        CourseDetail detail = courseInfo.courseDetail;
        PolyvDownloadInfo info = new PolyvDownloadInfo(lesson.id, lesson.title, lesson.vid, null, 0, 1, 0, uid, detail.id);
        info.setZid(zid);
        info.setZ_name(zName);
        info.setVocational_id(detail.vocational_id);
        info.setVocational_name(detail.vocational_name);
        return info;
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorHelper.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorHelper.disable();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(progressTask);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
