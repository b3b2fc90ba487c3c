/*
 * Shows a paged list of question-and-answer entries for one course, fetched by form POST from a
 * remote endpoint. initView reads uid, sign, category id and course id from the arguments.
 * initPresenter and initData reset the page to 1 and call getQA, and onStartLoadMore asks for the
 * next page. getQA's callback runs off the main thread and posts adapter updates or toasts to
 * mActivity's UI thread, while loadFailed rolls the page counter back. Event-bus events reload the
 * list, and tapping a row opens QaActivity for that entry.
 */
package com.dordevio.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.dordevio.app.QaActivity;
import com.dordevio.app.QaInputDialog;
import com.dordevio.app.R;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.bean.HttpInfo;
import com.dordevio.app.bean.PageInfo;
import com.dordevio.app.bean.QAInfo;

import java.io.IOException;

import org.lorsanex.footstone.adapter.BaseRecyclerAdapter;
import org.lorsanex.footstone.adapter.ViewHolderHelper;
import org.lorsanex.footstone.log.Logger;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QAFragment extends BaseFragment {

    /**
     * uid, sign, cateId and courseId are sent with every getQA request and passed on to
     * QaInputDialog and QaActivity.
     */
    private int uid;
    private String sign;
    private int cateId;
    private int courseId;
    /**
     * Next page to request: initData sets it to 1, onStartLoadMore raises it, and loadFailed
     * lowers it after a failed later page.
     */
    private int page = 1;

    private QAAdapter qaAdapter;


    /**
     * initView reads the packed arguments under keys p0 to p3 as uid, sign, category id and course
     * id.
     */
    public static QAFragment newInstance(Object... args) {
        QAFragment qaFragment = new QAFragment();
        qaFragment.setArguments(getBundle(args));
        return qaFragment;
    }

    @Override
    int getLayoutId(Bundle bundle) {
        return R.layout.layout_qa;
    }

    @Override
    void initView(View view, Bundle savedInstance) {
        // With no saved state and no arguments, an empty Bundle is used, so the ids fall back to 0
        // and sign to "".
        if (savedInstance == null) {
            savedInstance = getArguments() == null ? new Bundle() : getArguments();
        }

        uid = savedInstance.getInt("p0", 0);
        sign = savedInstance.getString("p1", "");
        cateId = savedInstance.getInt("p2", 0);
        courseId = savedInstance.getInt("p3", 0);

        qaAdapter = new QAAdapter(mActivity);
        setRecyclerAdapter(qaAdapter);
        recyclerDivider.setColor(ContextCompat.getColor(mActivity, R.color.colorLineDivider));

        // The push button opens the input dialog with the same four values this list uses.
        view.findViewById(R.id.ll_qa_push).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QaInputDialog.newInstance(uid, sign, cateId, courseId)
                        .show(getChildFragmentManager(), "qaInputDialog");
            }
        });
    }

    @Override
    void initPresenter() {
        initData();
    }

    @Override
    public void initData() {
        super.initData();
        // Resetting to 1 makes the response clear the old rows instead of appending.
        page = 1;
        getQA();
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    @Override
    public void onStartLoadMore() {
        super.onStartLoadMore();
        // The page is raised before the request; if it fails, loadFailed lowers it again, so the
        // same page is asked for next time.
        page++;
        getQA();
    }

    @Override
    public void onRecyclerItemClick(int position) {
        super.onRecyclerItemClick(position);
        // QaActivity receives uid and sign under p0 and p1 and the entry's id under p2.
        QAInfo qaInfo = qaAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), QaActivity.class);
        intent.putExtra("p0", uid);
        intent.putExtra("p1", sign);
        intent.putExtra("p2", qaInfo.id);
        startActivity(intent);
    }

    class QAAdapter extends BaseRecyclerAdapter<QAInfo> {

        QAAdapter(Activity activity) {
            super(activity, R.layout.item_qa_content);
        }

        @Override
        protected void setItemData(ViewHolderHelper helper, int position, QAInfo qaInfo) {
            helper.setText(R.id.tv_qa_title, qaInfo.ask_content);
            // When the username equals the literal shown, the row shows the tv_qa_me view and
            // hides the name view.
            if (qaInfo.username.equals("我")) {
                helper.setVisibility(R.id.tv_qa_me, true);
                helper.setVisibility(R.id.tv_qa_name, false);
            } else {
                helper.setVisibility(R.id.tv_qa_me, false);
                helper.setVisibility(R.id.tv_qa_name, true);
            }
            helper.setText(R.id.tv_qa_name, qaInfo.username);
            helper.setText(R.id.tv_qa_time, qaInfo.create_time);
            helper.setText(R.id.tv_qa_state, qaInfo.answer_stats_text);
            // The answer view appears only when the state text equals this literal, and its
            // content is rendered as HTML.
            if (qaInfo.answer_stats_text.equals("已回答")) {
                helper.setVisibility(R.id.tv_qa_content, true);
                TextView textView = helper.getView(R.id.tv_qa_content);
                textView.setText(Html.fromHtml(qaInfo.answer_content));
            } else {
                helper.setVisibility(R.id.tv_qa_content, false);
            }
        }
    }

    public void getQA() {
        // Captured so the response clears or appends according to the page this request asked for,
        // even if page changes before it returns.
        final int requestPage = page;
        OkHttpClient httpClient = new OkHttpClient();
        RequestBody requestBody = new FormEncodingBuilder().add("uid", String.valueOf(uid)).add("sign", sign)
                .add("course_cate_id", String.valueOf(cateId)).add("course_video_id", String.valueOf(courseId))
                .add("page", String.valueOf(page)).build();
        Request request = new Request.Builder().url("https://www.qa-app.example/appApi/course/getQAList").tag("getQAList").post(requestBody).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.e("Alex onFailure:" + e.getMessage());
                loadFailed();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // OkHttp calls back on a worker thread, so every view or toast step below goes
                // through runOnUiThread.
                String responseStr = response.body().string();
                Logger.e("Alex onResponse:" + responseStr);
                final HttpInfo httpInfo = JSON.isValidObject(responseStr) ? JSON.parseObject(responseStr, HttpInfo.class) : null;
                // A nonzero errno shows the server's errmsg. A body that is no JSON object counts
                // as a failed load, like a network failure.
                if (httpInfo != null && httpInfo.errno == 0) {
                    // data is parsed a second time into a PageInfo of QAInfo, using the generic
                    // type that Gson's TypeToken builds.
                    final PageInfo<QAInfo> pageInfo = JSON.parseObject(httpInfo.data, new TypeToken<PageInfo<QAInfo>>() {
                    }.getType());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Page 1 (as this request asked) means a fresh load, so the old rows
                            // are cleared first; any later page is appended to what is shown.
                            if (requestPage == 1) {
                                qaAdapter.clearDatas(true);
                            }
                            qaAdapter.notifyDataChangedAfterLoadMore(pageInfo.data);
                        }
                    });
                } else if (httpInfo != null) {
                    // A server error only shows errmsg; unlike loadFailed, it leaves page as it
                    // is.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, httpInfo.errmsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    loadFailed();
                }
            }
        });
    }

    /** A page that did not arrive: the next load-more asks for it again, and the user is told. */
    private void loadFailed() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If page 3 fails, page drops to 2 and the next load-more asks for 3 again; a
                // failed page 1 leaves page at 1 and only shows the toast.
                if (page > 1) {
                    page--;
                    qaAdapter.setLoadingMoreEnable(false);
                }
                Toast.makeText(mActivity, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; nothing happens if the
     * input service is unavailable.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Runs on the main thread, so initData and the adapter updates happen there. Delivery depends
     * on useEventBus returning true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventInfo eventInfo) {
        switch (eventInfo.getType()) {
            // the event carries a new course id
            case EventInfo.type_0:
                // courseId is set before the reload, so the new request carries it; hasFetchData
                // holds the reload back until the first fetch has happened.
                courseId = eventInfo.getCourseId();
                if (hasFetchData) {
                    initData();
                }
                break;
            // Reloads from page 1 with the current ids unchanged.
            case EventInfo.type_7:
                if (hasFetchData) {
                    initData();
                }
                break;
        }
    }

}
