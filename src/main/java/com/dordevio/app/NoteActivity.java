/*
 * Lets the user write a note for a course video and sends it to the server together with the
 * stored play position. The four ids arrive as extras p0 to p3, or from saved state after
 * recreation, and are kept in fields that addNote reads. On send, the text is checked, the
 * position is read from SharedPreferences and a form POST is queued. If the server reports errno
 * 0, the screen hides the keyboard, posts a type_3 event and closes; otherwise it shows the server
 * message or a network error.
 */
package com.dordevio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.dordevio.app.bean.CommentInfo;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.bean.HttpInfo;
import com.dordevio.app.utils.StatusBarUtils;

import java.io.IOException;

import org.lorsanex.footstone.log.Logger;
import org.greenrobot.eventbus.EventBus;

/**
 * 添加笔记
 */
public class NoteActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText etNoteContent;

    //uid sign course_cate_id course_video_id  content time
    private int uid;
    private String sign;
    private int cateId, courseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        StatusBarUtils.setStatusBarMode(this, true);

        // Saved state, written by onSaveInstanceState under the same keys, takes priority over the
        // launch intent, so the ids survive recreation.
        Bundle extras = savedInstanceState;
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        }
        // A missing key falls back to 0, or to an empty string for sign.
        uid = extras.getInt("p0", 0);
        sign = extras.getString("p1", "");
        cateId = extras.getInt("p2", 0);
        courseId = extras.getInt("p3", 0);
        etNoteContent = findViewById(R.id.et_note_content);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        findViewById(R.id.tv_note).setOnClickListener(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys onCreate reads back when the screen is recreated.
        outState.putInt("p0", uid);
        outState.putString("p1", sign);
        outState.putInt("p2", cateId);
        outState.putInt("p3", courseId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.tv_note:
                String contentNote = etNoteContent.getText().toString();
                // TextUtils.isEmpty checks length only, so text made only of spaces is still sent.
                if (TextUtils.isEmpty(contentNote)) {
                    Toast.makeText(NoteActivity.this, "请输入笔记内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
                // The position defaults to 0 when nothing is stored under PLAYPROGRESS in the "SP"
                // file.
                int time = sp.getInt("PLAYPROGRESS", 0);
                addNote(contentNote, time);
                break;
            default:
                break;
        }
    }

    /**
     * 添加笔记
     */
    public void addNote(final String note, int time) {
        // A new client is built for each note.
        OkHttpClient client = new OkHttpClient();
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // Every field is sent as a string in a form-encoded body; the names must match what the
        // server expects.
        builder.add("uid", String.valueOf(uid));
        builder.add("sign", sign);
        builder.add("course_cate_id", String.valueOf(cateId));
        builder.add("course_video_id", String.valueOf(courseId));
        builder.add("content", note);
        builder.add("time", String.valueOf(time));
        RequestBody body = builder.build();
        final Request request = new Request.Builder()
                .url("https://www.notes-api.example/appApi/course/addNote")
                .tag("addNote")
                .post(body)
                .build();

        Call call = client.newCall(request);
        // enqueue returns at once; OkHttp runs the callbacks on a background thread, so any UI
        // work is posted back with runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.e("Aldric onFailure:" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(NoteActivity.this, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body can be read only once, so it is kept in resStr for logging and parsing.
                String resStr = response.body().string();
                Logger.e("Aldric onResponse:" + resStr);
                // isValidObject guards the parse, so a body that is not a JSON object gives null
                // instead of an exception.
                final HttpInfo httpInfo = JSON.isValidObject(resStr) ? JSON.parseObject(resStr, HttpInfo.class) : null;
                // When the body is no JSON object, nothing is shown and the screen stays open.
                if (httpInfo != null) {
                    if (httpInfo.errno == 0) {
                        CommentInfo commentInfo = JSON.parseObject(httpInfo.data, CommentInfo.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideKeyboard(etNoteContent);
                                // The type_3 event is posted before finish, so subscribers are
                                // told about the new note while this screen closes.
                                EventBus.getDefault().post(new EventInfo(EventInfo.type_3));//刷新笔记
                                finish();
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // errmsg comes from the server response and is shown as is.
                                Toast.makeText(NoteActivity.this, httpInfo.errmsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    public void hideKeyboard(View v) {
        // The keyboard is closed through the view's window token; a null service is skipped.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
