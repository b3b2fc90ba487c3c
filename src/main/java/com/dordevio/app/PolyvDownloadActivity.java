/*
 * Hosts two pages of offline video downloads in a ViewPager, with a tab row, a sliding underline
 * and an edit bar. onCreate reads "vid" and "uid" from the intent, binds views and click handlers,
 * and builds both fragments with one shared argument bundle. It then configures the SDK and its
 * download directory for the uid and starts DownloadService. The edit toggle is held in editState
 * here and pushed to both fragments, while the select-all and delete buttons act only on the
 * second page's fragment. EventBus messages of type_100 update the select-all label, so the
 * activity registers in onCreate and unregisters in onDestroy.
 */
package com.dordevio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.fragment.PolyvCourseFragment;
import com.dordevio.app.fragment.PolyvDownloadFragment;
import com.dordevio.app.utils.FileUtils;
import com.dordevio.app.utils.PolyvUserClient;
import com.dordevio.app.utils.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PolyvDownloadActivity extends FragmentActivity {
    // 离线缓存加密串
    private String aesString = "YOUR_POLYV_CONFIG_STRING";
    /**
     * Key and IV handed, together with aesString, to setConfig in initPolyvCilent.
     */
    private String aeskey = "YOUR_POLYV_AES_KEY";
    private String iv = "YOUR_POLYV_AES_IV";

    private ViewPager vp_download;
    private ImageView iv_finish;
    private TextView tv_downloaded;
    private TextView tv_downloading;
    private View v_tabline;
    private TextView tv_selectall;
    private TextView ivTitleEdit;

    private PolyvCourseFragment courseFragment;
    private PolyvDownloadFragment downloadFragment;
    private int vocationalId = 0;
    private int uId = 0;
    private LinearLayout llEdit;
    private boolean editState = false; //是否处于编辑状态

    /**
     * Gives other code the first page's fragment; the field stays null until initView has run.
     */
    public PolyvCourseFragment getPolyvCourseFragment(){
        return courseFragment;
    }
    /**
     * Configures the SDK in a fixed order: config strings first, then settings and crash
     * reporting, then the per-user download directory and the concurrent download limit. onCreate
     * calls it only after the views and fragments exist.
     */
    public void initPolyvCilent(int uid){


        PolyvSDKClient.getInstance().setConfig(aesString, aeskey, iv,getApplicationContext());// 设置加密串
        PolyvSDKClient.getInstance().initSetting(getApplicationContext()); // 初始化SDK参数设置
        PolyvSDKClient.getInstance().initCrashReport(getApplicationContext()); // 初始化崩溃日志
        initDownloadDir(uid);
        PolyvDownloaderManager.setDownloadQueueCount(3);// 设置同时下载个数

    }
    private void initDownloadDir(int uid) {

            // In multi-account mode the uid, as a decimal string, is passed to
            // PolyvUserClient.login with this activity; otherwise PolyvUserClient sets up a single
            // download directory. A uid of 0 from a missing extra is passed on as "0".
            if (PolyvSDKClient.getInstance().isMultiDownloadAccount()) {
                PolyvUserClient.getInstance().login(String.valueOf(uid),this);
            } else {
                PolyvUserClient.getInstance().initDownloadDir(PolyvDownloadActivity.this);
            }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downlaod);
        EventBus.getDefault().register(this);
        StatusBarUtils.setStatusBarMode(this,true);
        // Both extras default to 0 when absent; they reach the fragments through the bundle built
        // in initView.
        vocationalId = getIntent().getIntExtra("vid",0);
        uId = getIntent().getIntExtra("uid",0);
        // findIdAndNew must run first, since initView and the listeners use the views it looks up.
        findIdAndNew();
        initView();
        initPolyvCilent(uId);
        // 启动下载服务
        startService(new Intent(this, com.dordevio.app.DownloadService.class));
    }
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    private void findIdAndNew() {
        vp_download = findViewById(R.id.vp_download);
        iv_finish = findViewById(R.id.iv_finish);
        tv_downloaded = findViewById(R.id.tv_downloaded);
        tv_downloading = findViewById(R.id.tv_downloading);
        v_tabline = findViewById(R.id.v_tabline);
        tv_selectall = findViewById(R.id.tv_selectall);
        //右边编辑
        ivTitleEdit = findViewById(R.id.iv_title_edit);
        llEdit = findViewById(R.id.ll_edit);
        ivTitleEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips editState and switches the title label between "取消" and "编辑". Entering
                // edit mode shows the bottom bar only on the second page and resets its label to
                // "全选"; leaving edit mode hides the bar on either page.
                if(!editState) {
                    editState = true;
                    ivTitleEdit.setText("取消");
                }else{
                    editState = false;
                    ivTitleEdit.setText("编辑");
                }
                if (editState) {
                    if(vp_download.getCurrentItem() == 0){
                        llEdit.setVisibility(View.GONE);
                    }else{
                        llEdit.setVisibility(View.VISIBLE);
                        tv_selectall.setText("全选");
                    }

                } else {
                    llEdit.setVisibility(View.GONE);
                }

                //改变状态
                courseFragment.setEditState(editState);
                downloadFragment.setEditState(editState);

            }
        });

        //全选
        tv_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label itself holds the select-all state. "全选" means nothing is
                // bulk-selected, so a tap selects all and swaps the label to "取消"; any other text
                // undoes the selection. contentEquals compares against the CharSequence without
                // converting it.
                if("全选".contentEquals(tv_selectall.getText())){
                    downloadFragment.setSelectedAll();
                    tv_selectall.setText("取消");
                }else{
                    downloadFragment.UnSetSelectedAll();
                    tv_selectall.setText("全选");
                }
            }
        });
        //删除
        findViewById(R.id.tv_deleteall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is left entirely to the download fragment, whichever page is showing;
                // the bar holding this button is visible only on the second page.
                downloadFragment.setDeleteAll();
            }
        });
    }

    /**
     * Runs on the main thread so it can touch views. For type_100 messages it copies the message
     * into the select-all label, but only while editing on the second page, so the label follows
     * selection changes made inside the fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo eventInfo){
        if(eventInfo.getType() == EventInfo.type_100){
            //编辑状态
            if(editState){
                //不是第一页
                if(vp_download.getCurrentItem() != 0){
                    tv_selectall.setText(eventInfo.getMessage());
                }
            }

        }

    }

    private void initView() {
        Bundle bundle = new Bundle();
        // The same bundle is shared by both fragments: "p0" is the vocational id and "p1" is the
        // uid.
        bundle.putInt("p0", vocationalId);
        bundle.putInt("p1", uId);
        courseFragment = new PolyvCourseFragment();
        courseFragment.setArguments(bundle);
        downloadFragment = new PolyvDownloadFragment();
        downloadFragment.setArguments(bundle);

        //设置ViewPager
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(courseFragment);
        fragments.add(downloadFragment);

        // The adapter returns these exact instances, so the pager pages are the same objects the
        // edit handlers call through the fields.
        PolyvPlayerFragmentAdapter adapter = new PolyvPlayerFragmentAdapter(getSupportFragmentManager(), fragments);

        //设置缓存页面数量
        vp_download.setAdapter(adapter);
        // With only two pages, a limit of 1 keeps both fragments alive while the pager is shown,
        // so setEditState reaches both of them.
        vp_download.setOffscreenPageLimit(1);
        vp_download.setPageMargin(30);
        vp_download.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                tv_downloading.setSelected(false);
                tv_downloaded.setSelected(false);

                if (position == 0) {
                    tv_downloaded.setSelected(true);
                } else if (position == 1) {
                    tv_downloading.setSelected(true);
                }
                setLineLocation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        iv_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_downloaded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_download.setCurrentItem(0);
            }
        });
        tv_downloading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_download.setCurrentItem(1);
            }
        });

        //我的下载、正在下载状态
        final int startPage = getIntent().getBooleanExtra("isStarting", false) ? 1 : 0;
        // onPageSelected may not fire for the initial page, so the starting tab is marked here
        // directly.
        if (startPage == 1) {
            tv_downloading.setSelected(true);
        } else {
            tv_downloaded.setSelected(true);
        }
        vp_download.setCurrentItem(startPage);

        // Deferred with post because widths and window positions read before the first layout are
        // 0, which would give the underline zero width.
        v_tabline.post(new Runnable() {
            @Override
            public void run() {
                setLineLocation(startPage);
            }
        });

    }
    /**
     * Sizes the underline to half the first tab's width and offsets it by a quarter of that width
     * from the chosen tab's left edge in window coordinates. Example: tabs 200 px wide at x 0 and
     * 200 give a width of 100 and left margins of 50 and 250.
     */
    private void setLineLocation(int position) {
        ViewGroup.MarginLayoutParams lineParams = (ViewGroup.MarginLayoutParams) v_tabline.getLayoutParams();
        lineParams.width = tv_downloaded.getWidth() / 2;
        int[] location = new int[2];
        if (position == 0) {
            tv_downloaded.getLocationInWindow(location);
        } else if (position == 1) {
            tv_downloading.getLocationInWindow(location);
        }
        lineParams.leftMargin = location[0] + tv_downloaded.getWidth() / 4;
        v_tabline.setLayoutParams(lineParams);

        //改变编辑状态
        if(editState){
            // Same bar rule as the edit toggle: visible only while editing and on the second page.
            if(position == 0){
                llEdit.setVisibility(View.GONE);
            }else{
                llEdit.setVisibility(View.VISIBLE);
            }
        }else{
            llEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Pager adapter over a fixed fragment list. The two-argument constructor stores the given list
     * itself, and the one-argument form keeps an empty list, which gives zero pages.
     */
    class PolyvPlayerFragmentAdapter extends FragmentPagerAdapter {
        List<Fragment> fragmentList = new ArrayList<Fragment>();

        public PolyvPlayerFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public PolyvPlayerFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            fragmentList = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
    /**
     * Shows the cached size passed in next to the free space from FileUtils.getSDCardAvailSpace,
     * both formatted by FileUtils.formatFileSize.
     */
    public void setSdcardSize(long size) {
        TextView tv_sdcard = findViewById(R.id.tv_sdcard);
        tv_sdcard.setText("已缓存 " + FileUtils.formatFileSize(size) + "  剩余空间 " + FileUtils.formatFileSize(FileUtils.getSDCardAvailSpace()));
    }
}
