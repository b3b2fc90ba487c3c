/*
 * Lists the notes for the current course video page by page from the server, lets the user delete
 * a note or tap its time, and opens NoteActivity to add one. getNote posts a form request with the
 * page number. Its callback runs off the main thread and hands results to the adapter through
 * runOnUiThread, replacing the rows for page 1 and appending them for later pages. The shared page
 * counter goes up in onStartLoadMore and is rolled back by loadFailed. A type_0 event from the
 * course lists switches courseId and reloads, and type_3 only reloads.
 */
package com.dordevio.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.dordevio.app.NoteActivity;
import com.dordevio.app.R;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.bean.HttpInfo;
import com.dordevio.app.bean.NoteInfo;
import com.dordevio.app.bean.PageInfo;
import com.dordevio.app.utils.CropCircleTransformation;
import com.dordevio.app.utils.TimeUtils;

import java.io.IOException;

import org.lorsanex.footstone.adapter.BaseRecyclerAdapter;
import org.lorsanex.footstone.adapter.ViewHolderHelper;
import org.lorsanex.footstone.log.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoteFragment extends BaseFragment {

    private TextView tvNoteAdd;
    /**
     * page is the page last requested; position is the row whose child view was tapped last, which
     * delNote reads.
     */
    private int page = 1, position;
    private int uid, cateId, courseId;
    private String sign;
    private NoteAdapter noteAdapter;

    public static NoteFragment newInstance(Object... obj) {
        NoteFragment fragment = new NoteFragment();
        fragment.setArguments(getBundle(obj));
        return fragment;
    }

    @Override
    int getLayoutId(Bundle savedInstanceState) {
        return R.layout.layout_note;
    }

    @Override
    void initView(View rootView, Bundle savedInstanceState) {
        // Without saved state the arguments are used, or an empty bundle, so the reads below fall
        // back to 0 or "".
        if (savedInstanceState == null) {
            savedInstanceState = getArguments() == null ? new Bundle() : getArguments();
        }

        tvNoteAdd = rootView.findViewById(R.id.tv_note_add);
        // The listener reads uid, sign, cateId and courseId when tapped, not now, so assigning
        // them further down still reaches NoteActivity under the same keys p0 to p3.
        tvNoteAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notes = new Intent(getActivity(), NoteActivity.class);
                notes.putExtra("p0", uid);
                notes.putExtra("p1", sign);
                notes.putExtra("p2", cateId);
                notes.putExtra("p3", courseId);
                startActivity(notes);
            }
        });

        uid = savedInstanceState.getInt("p0", 0);
        sign = savedInstanceState.getString("p1", "");
        cateId = savedInstanceState.getInt("p2", 0);
        courseId = savedInstanceState.getInt("p3", 0);
        noteAdapter = new NoteAdapter(mActivity);
        setRecyclerAdapter(noteAdapter);
        recyclerDivider.setColor(ContextCompat.getColor(mActivity, R.color.colorLineDivider));
    }

    /**
     * 初始化数据方法，该抽象方法由子类实现
     */
    @Override
    void initPresenter() {
        // The first load goes through initData, which resets to page 1.
        initData();
    }

    @Override
    public void initData() {
        super.initData();
        // Page 1 makes the response handler clear the list before adding rows.
        page = 1;
        getNote();
    }

    @Override
    public void onStartLoadMore() {
        super.onStartLoadMore();
        // Moves to the next page; loadFailed steps back if this request fails.
        page += 1;
        getNote();
    }

    public void getNote() {
        // Copied now because page can change, through another load or a failure, before the
        // response arrives.
        final int requestPage = page;
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new FormEncodingBuilder()
                .add("uid", String.valueOf(uid))
                .add("sign", sign)
                .add("course_cate_id", String.valueOf(cateId))
                .add("course_video_id", String.valueOf(courseId))
                .add("page", String.valueOf(page))
                .build();
        Request request = new Request.Builder()
                .url("https://www.app.example/appApi/course/noteList")
                .tag("noteList")
                .post(requestBody)
                .build();
        // OkHttp runs these callbacks on a background thread, so every adapter or Toast call below
        // is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                Logger.e("Lorsanex onFailure:" + e.getMessage());
                loadFailed();
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                String res = response.body().string();
                Logger.e("Lorsanex onResponse:" + res);

                try {
                    // An errno of 0 means success; any other value shows the server's errmsg.
                    final HttpInfo httpInfo = JSON.parseObject(res, HttpInfo.class);
                    if (httpInfo != null && httpInfo.errno == 0) {
                        // The TypeToken only supplies the generic type PageInfo<NoteInfo>, so
                        // fastjson can build the typed list inside data.
                        final PageInfo<NoteInfo> pageInfo = JSON.parseObject(httpInfo.data,
                                new TypeToken<PageInfo<NoteInfo>>() {
                                }.getType());

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The page this request asked for, not the one asked for since.
                                if (requestPage == 1) {
                                    noteAdapter.clearDatas(true);
                                }
                                noteAdapter.notifyDataChangedAfterLoadMore(pageInfo.data);
                            }
                        });
                    } else {
                        // If httpInfo is null this throws, and the catch below turns it into a
                        // failed load.
                        final String message = httpInfo.errmsg;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NoteFragment.this.mActivity, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // A body that does not parse, or an error reply without one.
                    loadFailed();
                }
            }
        });
    }

    /** A page that did not arrive: the next load-more asks for it again, and the user is told. */
    private void loadFailed() {
        // Runs on the UI thread because it touches page and the adapter, as the successful path
        // does.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only pages after the first are rolled back. For example, a failed page 3 sets
                // page to 2, so the next load-more asks for 3 again; a failed page 1 keeps 1.
                if (page > 1) {
                    page--;
                    noteAdapter.setLoadingMoreEnable(false);
                }
                Toast.makeText(mActivity, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRecyclerItemChildClick(View view, int position) {
        super.onRecyclerItemChildClick(view, position);
        // Stored for delNote, which copies it to know which row to remove once the server
        // confirms.
        this.position = position;
        NoteInfo noteInfo = noteAdapter.getItem(position);

        switch (view.getId()) {
            case R.id.tv_note_delete:
                delNote(noteInfo.id);
                break;

            case R.id.tv_note_lenght:
                // Posts type_1 with the note's time as a string, the same value the row shows
                // formatted by TimeUtils.formatSeconds.
                EventBus.getDefault().post(new EventInfo(EventInfo.type_1, String.valueOf(noteInfo.time)));
                break;
        }
    }

    public void delNote(int note_id) {
        // Copied now because another tap can change position before the reply comes back.
        final int deletePosition = position;
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new FormEncodingBuilder()
                .add("uid", String.valueOf(uid))
                .add("sign", sign)
                .add("note_id", String.valueOf(note_id))
                .build();
        Request request = new Request.Builder()
                .url("https://www.app.example/appApi/course/delNote")
                .tag("delNote")
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                // A network failure is only logged; the row stays and the user sees no message.
                Logger.e("Lorsanex onFailure:" + e.getMessage());
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                String res = response.body().string();
                Logger.e("Lorsanex onResponse:" + res);
                // A reply that is not a JSON object gives null, and then neither branch runs and
                // nothing is shown.
                final HttpInfo httpInfo = JSON.isValidObject(res) ? JSON.parseObject(res, HttpInfo.class) : null;
                if (httpInfo != null && httpInfo.errno == 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Removes the row whose delete was tapped for this request.
                            noteAdapter.removeItem(deletePosition);
                        }
                    });
                } else if (httpInfo != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NoteFragment.this.mActivity, httpInfo.errmsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo eventInfo) {
        switch (eventInfo.getType()) {
            // type_0 is posted when a lesson is picked in the course lists; the notes follow that
            // lesson's id.
            case EventInfo.type_0:
                courseId = eventInfo.getCourseId();
                // Reloads only once hasFetchData is set; otherwise only courseId changes, and the
                // later first load uses it.
                if (hasFetchData) {
                    initData();
                }
                break;

            // type_3 reloads from page 1 while keeping the current courseId.
            case EventInfo.type_3:
                initData();
                break;
        }
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    /**
     * Binds one note: a round avatar, user, time, content, formatted note time and chapter title,
     * with the delete view shown only when canDel is true.
     */
    class NoteAdapter extends BaseRecyclerAdapter<NoteInfo> {
        NoteAdapter(Activity activity) {
            super(activity, R.layout.item_note_content);
        }

        @Override
        protected void setItemData(ViewHolderHelper helper, int position, NoteInfo item) {
            RequestOptions options = new RequestOptions();
            // Avatars skip the memory cache but use the disk cache, and the default user icon
            // shows while loading, on error and for a null path.
            options.skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.icon_user_def)
                    .error(R.drawable.icon_user_def)
                    .fallback(R.drawable.icon_user_def).dontAnimate();
            // Crops the avatar to a circle with a 1.0F outline in a light grey.
            options.transform(new CropCircleTransformation(NoteFragment.this.mActivity, 1.0F,
                    Color.parseColor("#E5E5E5")));

            ImageView imageView = helper.getView(R.id.iv_user_face);
            Glide.with(NoteFragment.this.mActivity).asDrawable()
                    .load("https://www.app.example" + item.avatar)
                    .apply(options).into(imageView);

            helper.setText(R.id.tv_user_name, item.username);
            helper.setText(R.id.tv_note_time, item.create_time);
            helper.setText(R.id.tv_note_content, item.content);
            helper.setText(R.id.tv_note_lenght, TimeUtils.formatSeconds(item.time));
            helper.setText(R.id.tv_note_chapter, item.title);
            helper.setVisibility(R.id.tv_note_delete, item.canDel);
            // Registers the delete and time views as child-click targets; onRecyclerItemChildClick
            // tells them apart by view id.
            helper.setItemChildClickListener(R.id.tv_note_delete);
            helper.setItemChildClickListener(R.id.tv_note_lenght);
        }
    }
}
