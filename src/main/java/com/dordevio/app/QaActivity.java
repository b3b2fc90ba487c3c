/*
 * Shows one question with its answer thread and lets the asker post follow-ups. onCreate takes
 * uid, sign and ask_id from the saved state or, on a first start, from the intent extras under p0,
 * p1 and p2, then wires the views and adapter and loads the thread with getQA. Both getQA and
 * addQa post form fields over OkHttp and parse the reply as an HttpInfo envelope. They switch to
 * the UI thread before touching views. A successful addQa clears the input and calls getQA again,
 * and the adapter uses isMyQA and answerCount, both set by getQA, to decide which row offers a
 * follow-up button.
 */
package com.dordevio.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.dordevio.app.bean.AnswerInfo;
import com.dordevio.app.bean.HttpInfo;
import com.dordevio.app.bean.QAInfo;
import com.dordevio.app.utils.CropCircleTransformation;
import com.dordevio.app.utils.StatusBarUtils;

import java.io.IOException;

import org.lorsanex.footstone.adapter.BaseRecyclerAdapter;
import org.lorsanex.footstone.adapter.ViewHolderHelper;
import org.lorsanex.footstone.adapter.listener.OnItemChildClickListener;
import org.lorsanex.footstone.log.Logger;

public class QaActivity extends AppCompatActivity implements View.OnClickListener {
    private int uid;
    private String sign;
    private int ask_id;


    /**
     * Answer count from the last getQA result; QAAdapter compares row positions against it.
     */
    private int answerCount = 0;

    private EditText etQaContent;
    private TextView tv_qa_title;
    private TextView tv_qa_me;
    private TextView tv_qa_name;
    private TextView tv_qa_time;
    private TextView tv_qa_nodata;

    private RelativeLayout common_recycler_layout;
    private RecyclerView common_recycler;
    private QAAdapter qaAdapter;
    private LinearLayout ll_qa_push;

    /**
     * True when the loaded question counts as the current user's own; QAAdapter reads it when
     * binding rows.
     */
    private boolean isMyQA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);
        StatusBarUtils.setStatusBarMode(this,true);
        // Saved state is used before the intent because onSaveInstanceState writes the same three
        // keys. Missing values fall back to 0 and an empty sign.
        Bundle bundle = savedInstanceState;
        if(bundle == null){
            bundle = getIntent().getExtras();
        }
         uid = bundle.getInt("p0", 0);
         sign = bundle.getString("p1", "");
         ask_id = bundle.getInt("p2", 0);

         tv_qa_title = findViewById(R.id.tv_qa_title);
         tv_qa_me = findViewById(R.id.tv_qa_me);
         tv_qa_name = findViewById(R.id.tv_qa_name);
         tv_qa_time = findViewById(R.id.tv_qa_time);
         tv_qa_nodata = findViewById(R.id.tv_qa_nodata);

         common_recycler_layout = findViewById(R.id.common_recycler_layout);
         common_recycler = findViewById(R.id.common_recycler);
         ll_qa_push = findViewById(R.id.ll_qa_push);
         etQaContent = findViewById(R.id.et_qa_content);

        findViewById(R.id.iv_title_back).setOnClickListener(this);
        findViewById(R.id.tv_qa_push).setOnClickListener(this);
        qaAdapter = new QAAdapter(this);
        // Only tv_questioning registers for child clicks, so this runs when the follow-up button
        // is tapped. It reveals the input bar, makes the field focusable and opens the keyboard.
        qaAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View v, int position) {
                ll_qa_push.setVisibility(View.VISIBLE);
                etQaContent.setFocusable(true);
               showKeyboard(etQaContent);
            }
        });

        common_recycler.setLayoutManager(new LinearLayoutManager(this));
        common_recycler.setAdapter(qaAdapter);

        // Must follow setContentView so the content view exists when the layout listener is
        // attached.
        setListenerToRootView();
        getQA();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys onCreate reads back when the screen is recreated.
        outState.putInt("p0", uid);
        outState.putString("p1", sign);
        outState.putInt("p2", ask_id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_title_back:
                QaActivity.this.finish();
                break;
            case R.id.tv_qa_push:
                String content = etQaContent.getText().toString();
                // Blank input is rejected with a toast before any request is sent, so addQa is
                // never called from here with empty text.
                if(TextUtils.isEmpty(content)){
                    Toast.makeText(QaActivity.this,"请输入提问内容",Toast.LENGTH_SHORT).show();
                    return;
                }
                addQa(content);
                break;

        }
    }
    /**
     * Loads the thread for ask_id. A new OkHttpClient is built for each call and the request is
     * enqueued, so the callbacks arrive off the main thread. A network failure is only logged, and
     * the screen keeps whatever it already showed.
     */
    public void getQA(){
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new FormEncodingBuilder()
                .add("uid", String.valueOf(uid))
                .add("sign", sign)
                .add("ask_id",String.valueOf(ask_id))
                .build();
        final Request request = new Request.Builder()
                .url("https://www.qa-service.example/appApi/course/askAnswerDetail")
                .tag("askAnswerDetail")
                .post(requestBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.e("Dev onFailure:" + e.getMessage());
            }
            @Override
            public void onResponse(Response response) throws IOException {
                // The body can be read only once, so it is kept in json for both logging and
                // parsing.
                String json = response.body().string();
                Logger.e("Dev onResponse:" + json);
                final HttpInfo httpInfo = JSON.isValidObject(json) ? JSON.parseObject(json, HttpInfo.class) : null;
                // A response that is no JSON object is ignored without any message.
                if (httpInfo != null) {
                    // errno 0 marks success, and data is a second JSON document parsed into
                    // QAInfo. Any other errno shows errmsg as a toast.
                    if (httpInfo.errno == 0) {
                        final QAInfo qaInfo = JSON.parseObject(httpInfo.data,QAInfo.class);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_qa_title.setText(qaInfo.ask_content);
                                // A username of exactly "我" is treated as the current user's
                                // question; only then does the "me" label replace the name. isMyQA
                                // is updated here, before the adapter rebinds below.
                                if(qaInfo.username.equals("我")){
                                    isMyQA = true;
                                    tv_qa_me.setVisibility(View.VISIBLE);
                                    tv_qa_name.setVisibility(View.GONE);
                                }else{
                                    isMyQA = false;
                                    tv_qa_me.setVisibility(View.GONE);
                                    tv_qa_name.setVisibility(View.VISIBLE);
                                }

                                tv_qa_me.setText(qaInfo.username);
                                tv_qa_name.setText(qaInfo.username);
                                tv_qa_time.setText(qaInfo.create_time);

                                // answerCount is set before setDatas so rows bound during the
                                // refresh see the new count. With 3 answers, only position 2 can
                                // show the follow-up button.
                                answerCount = qaInfo.list.size();
                                qaAdapter.setDatas(qaInfo.list);
                                // An empty list swaps the recycler for the no-data text.
                                if (qaAdapter.getDataCount() > 0) {
                                    tv_qa_nodata.setVisibility(View.GONE);
                                    common_recycler_layout.setVisibility(View.VISIBLE);
                                } else {
                                    tv_qa_nodata.setVisibility(View.VISIBLE);
                                    common_recycler_layout.setVisibility(View.GONE);
                                }

                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), httpInfo.errmsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }


            }
        });
    }
    /**
     * Posts a follow-up to continueAsk with the same credentials plus content. Unlike getQA, a
     * network failure here also shows a toast.
     */
    public void addQa(final String content){
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new FormEncodingBuilder()
                .add("uid", String.valueOf(uid))
                .add("sign", sign)
                .add("ask_id",String.valueOf(ask_id))
                .add("content",content)
                .build();
        final Request request = new Request.Builder()
                .url("https://www.qa-service.example/appApi/course/continueAsk")
                .tag("continueAsk")
                .post(requestBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.e("Dev onFailure:" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(QaActivity.this, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                Logger.e("Dev onResponse:" + json);
                final HttpInfo httpInfo = JSON.isValidObject(json) ? JSON.parseObject(json, HttpInfo.class) : null;
                if (httpInfo!= null) {
                    if(httpInfo.errno == 0){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the field and hiding the keyboard run on the UI thread.
                                // The refresh below needs no thread switch because getQA only
                                // enqueues a request.
                                etQaContent.setText("");
                                hideKeyboard(etQaContent);
                            }
                        });

                        getQA();
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(QaActivity.this, httpInfo.errmsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    //软键盘
    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as hideKeyboard
            // does after a successful post.
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides through the field's window token; with flags 0 the keyboard closes even though
            // it was opened with SHOW_FORCED.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setListenerToRootView() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // The listener fires on every layout pass of the content view, including the resize when
        // the keyboard opens or closes, and reruns the height check each time.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    isKeyboardShown(activityRootView);
                }
            });
    }


    /**
     * Measures how far the visible window frame ends above the root view's bottom and compares
     * that with 500 dp converted to pixels. Example: at density 3 the threshold is 1500 px, so a
     * covered height of 900 px gives false.
     */
    private boolean isKeyboardShown(View rootView) {
        final int SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD = 500;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD * metrics.density;
    }

    /**
     * Binds AnswerInfo rows into item_answer_content, using mContext from the base adapter for
     * image loading.
     */
    class QAAdapter extends BaseRecyclerAdapter<AnswerInfo> {
        QAAdapter(Activity activity) {
            super(activity, R.layout.item_answer_content);
        }

        @Override
        protected void setItemData(ViewHolderHelper helper, int position, AnswerInfo model) {
            //头像处理
            ImageView answerFace = helper.getView(R.id.iv_user_face);
            // Avatars skip the memory cache but keep full disk caching. The default user icon
            // stands in while loading, on error and for a null source, and dontAnimate turns off
            // the transition.
            RequestOptions options = new RequestOptions();
            options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.icon_user_def)
                    .error(R.drawable.icon_user_def)
                    .fallback(R.drawable.icon_user_def).dontAnimate();
            options.transform(new CropCircleTransformation(mContext,1,Color.parseColor("#E5E5E5")));//设置圆形
            // A null avatar goes to Glide as is, which shows the fallback. An avatar containing
            // "qa-service" anywhere is taken as a full URL. Any other value is treated as a path on
            // the QA host.
            if(model.avatar == null || model.avatar.matches("(.*)qa-service(.*)")){
                Glide.with(mContext)
                        .asDrawable()
                        .load(model.avatar)
                        .apply(options)
                        .into(answerFace);
            }else{
                Glide.with(mContext)
                        .asDrawable()
                        .load("https://www.qa-service.example"+model.avatar)
                        .apply(options)
                        .into(answerFace);

            }
            helper.setText(R.id.tv_user_name, model.username);
            helper.setText(R.id.tv_answer_time, model.create_time);

            //自己提问的最后一条暂无回复时显示追问
            if(model.type == 2 && isMyQA && answerCount -1 == position){
                helper.setVisibility(R.id.tv_questioning,true);
                helper.setItemChildClickListener(R.id.tv_questioning);

            }else {
                helper.setVisibility(R.id.tv_questioning,false);
            }
            TextView tv_answer_content = helper.getView(R.id.tv_answer_content);
            // content is rendered as HTML, so tags in an answer format the text instead of
            // appearing literally.
            tv_answer_content.setText(Html.fromHtml(model.content));

        }
    }
}
