/*
 * Shows a paged list of course comments fetched over HTTP, with a button that opens
 * CommentActivity to write a comment. The first load comes through BaseFragment's lazy
 * initPresenter, which resets to page 1; each load-more from the adapter increments page and
 * fetches the next page. Responses are parsed on OkHttp's callback thread and applied to the
 * adapter on the UI thread: page 1 replaces the list and later pages append to it. Network
 * failures roll page back. An EventBus subscription can reload the list and store the user's name
 * and avatar, which are passed on to the comment screen.
 */
package com.dordevio.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.dordevio.app.CommentActivity;
import com.dordevio.app.R;
import com.dordevio.app.bean.CommentInfo;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.bean.HttpInfo;
import com.dordevio.app.bean.PageInfo;
import com.dordevio.app.utils.CropCircleTransformation;

import java.io.IOException;

import org.lorsanex.footstone.adapter.BaseRecyclerAdapter;
import org.lorsanex.footstone.adapter.ViewHolderHelper;
import org.lorsanex.footstone.log.Logger;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pages through course comments. Expects arguments p0 uid, p1 sign, p2 cateId and p3 courseId, in
 * the order packed by getBundle.
 */
public class CommentFragment extends BaseFragment {
    /**
     * The next page to request, counting from 1; it goes up before a load-more fetch and back down
     * when that fetch fails.
     */
    private int page = 1;
    private int uid;
    private String sign;
    private int cateId;
    private int courseId;
    /**
     * userName and userFace are set only by a type_400 event and stay null until one arrives; they
     * are passed to CommentActivity as they are.
     */
    private String userName;
    private String userFace;
    private CommentAdapter commentAdapter;

    /**
     * The arguments become p0, p1 and so on, by position, through getBundle.
     */
    public static CommentFragment newInstance(Object... obj) {
        CommentFragment commentFragment = new CommentFragment();
        commentFragment.setArguments(BaseFragment.getBundle(obj));
        return commentFragment;
    }

    @Override
    void initView(View root, Bundle savedInstanceState) {
        // Saved state is used first (BaseFragment copies the arguments into it), then the
        // arguments, and otherwise an empty bundle, so the reads below fall back to 0 and "".
        if (savedInstanceState == null) {
            if (null == getArguments()) {
                savedInstanceState = new Bundle();
            } else {
                savedInstanceState = getArguments();
            }
        }
        root.findViewById(R.id.tv_comment_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras are read when the button is clicked, so they reflect the fields set
                // below and any later events.
                Intent intent = new Intent(getActivity(), CommentActivity.class);
                intent.putExtra("p0", uid);
                intent.putExtra("p1", sign);
                intent.putExtra("p2", cateId);
                intent.putExtra("p3", courseId);
                intent.putExtra("p4", userName);
                intent.putExtra("p5", userFace);
                startActivity(intent);
            }
        });
        uid = savedInstanceState.getInt("p0", 0);
        sign = savedInstanceState.getString("p1", "");
        cateId = savedInstanceState.getInt("p2", 0);
        courseId = savedInstanceState.getInt("p3", 0);
        // setRecyclerAdapter turns load-more on by default. recyclerDivider was created in
        // onViewCreated before initView ran.
        commentAdapter = new CommentAdapter(mActivity);
        setRecyclerAdapter(commentAdapter);
        recyclerDivider.setColor(ContextCompat.getColor(mActivity, R.color.colorLineDivider));
    }

    @Override
    void initPresenter() {
        initData();
    }

    @Override
    public void initData() {
        super.initData();
        // Going back to page 1 makes the response replace the list instead of appending to it.
        page = 1;
        getComment();
    }

    @Override
    public void onStartLoadMore() {
        super.onStartLoadMore();
        // Incremented before the fetch; loadFailed undoes this if the request fails.
        page++;
        getComment();
    }

    public void getComment() {
        // Captured now because page can change before the response arrives; the UI-thread code
        // compares this copy, not the field.
        final int requestPage = page;
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormEncodingBuilder()
                .add("uid", String.valueOf(uid))
                .add("sign", sign)
                .add("course_cate_id", String.valueOf(cateId))
                .add("page", String.valueOf(page))
                .build();
        Request request = new Request.Builder()
                .url("https://www.quizapp.example/appApi/course/appraiseList")
                .tag("courseComment")
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.e("Tamsin onFailure:" + e.getMessage());
                loadFailed();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // onResponse runs on OkHttp's background thread, so the body is read here and
                // every UI change is posted with runOnUiThread.
                String responseStr = response.body().string();
                Logger.e("Tamsin onResponse:" + responseStr);
                // A body that is not a JSON object is treated like a network failure and goes to
                // loadFailed.
                HttpInfo httpInfo = JSON.isValidObject(responseStr) ? JSON.parseObject(responseStr, HttpInfo.class) : null;
                if (httpInfo != null && httpInfo.errno == 0) {
                    // fastjson is given the Type from Gson's TypeToken so that the generic
                    // CommentInfo element type is kept.
                    final PageInfo<CommentInfo> pageInfo = JSON.parseObject(httpInfo.data, new TypeToken<PageInfo<CommentInfo>>() {
                    }.getType());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The page this request asked for, not the one asked for since.
                            if (requestPage == 1) {
                                commentAdapter.clearDatas(true);
                            }
                            commentAdapter.notifyDataChangedAfterLoadMore(pageInfo.data);
                        }
                    });
                } else if (httpInfo == null) {
                    loadFailed();
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, httpInfo.errmsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /** A page that did not arrive: the next load-more asks for it again, and the user is told. */
    private void loadFailed() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only pages after 1 are rolled back. For example, if page 3 fails, page becomes
                // 2, and the next load-more asks for page 3 again.
                if (page > 1) {
                    page--;
                    commentAdapter.setLoadingMoreEnable(false);
                }
                Toast.makeText(mActivity, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    int getLayoutId(Bundle savedInstanceState) {
        return R.layout.layout_comment;
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    /**
     * Delivered on the main thread. A type_4 event reloads only after the first fetch has
     * happened, so it cannot start loading before the fragment has been shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo eventInfo) {
        if (hasFetchData && eventInfo.getType() == EventInfo.type_4) {
            initData();
        }
        if (eventInfo.getType() == EventInfo.type_400) {
            userName = eventInfo.getMessage();
            userFace = eventInfo.getMessage1();
        }
    }

    /**
     * Binds each CommentInfo to item_comment_content: a round avatar, a star count, the name, the
     * text and the time.
     */
    class CommentAdapter extends BaseRecyclerAdapter<CommentInfo> {

        CommentAdapter(Activity activity) {
            super(activity, R.layout.item_comment_content);
        }

        @Override
        protected void setItemData(ViewHolderHelper helper, int position, CommentInfo item) {
            ImageView ivUserFace = helper.getView(R.id.iv_user_face);
            RequestOptions options = new RequestOptions();
            // The memory cache is skipped and the disk cache is kept, so each bind reads the
            // avatar from disk or the network. A missing or failed image shows icon_user_def.
            options.skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)//设置缓存
                    .placeholder(R.drawable.icon_user_def)
                    .error(R.drawable.icon_user_def)
                    .fallback(R.drawable.icon_user_def);
            options.dontAnimate();
            options.transform(new CropCircleTransformation(mActivity, 1, Color.parseColor("#E5E5E5")));
            Glide.with(mActivity)
                    .asDrawable()
                    .load("https://www.quizapp.example" + item.avatar)
                    .apply(options)
                    .into(ivUserFace);
            // All five stars are hidden first because item views are reused; stars are then shown
            // from star5 downward. For example, a rating of 3 shows star5, star4 and star3 and
            // leaves star1 and star2 hidden.
            helper.setVisibility(false, R.id.tv_comment_star1, R.id.tv_comment_star2, R.id.tv_comment_star3,
                    R.id.tv_comment_star4, R.id.tv_comment_star5);
            if (item.star_rating > 0) {
                helper.setVisibility(true, R.id.tv_comment_star5);
            }
            if (item.star_rating > 1) {
                helper.setVisibility(true, R.id.tv_comment_star4);
            }
            if (item.star_rating > 2) {
                helper.setVisibility(true, R.id.tv_comment_star3);
            }
            if (item.star_rating > 3) {
                helper.setVisibility(true, R.id.tv_comment_star2);
            }
            if (item.star_rating > 4) {
                helper.setVisibility(true, R.id.tv_comment_star1);
            }
            helper.setText(R.id.tv_user_name, item.username);
            helper.setText(R.id.tv_comment_content, item.content);
            helper.setText(R.id.tv_comment_time, item.create_time);
        }
    }
}
