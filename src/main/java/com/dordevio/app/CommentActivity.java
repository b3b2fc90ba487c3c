/*
 * Lets a user rate a course video with one to five stars and a text review, then posts both as a
 * form to the server. The identity and course ids arrive as extras "p0" to "p5" and are saved back
 * under the same keys, so a recreated screen reads them the same way. The avatar is fetched on a
 * background thread and handed to the main thread through the handler. The post runs on OkHttp's
 * callback threads and returns to the UI through runOnUiThread, and a successful post announces
 * itself on the EventBus and closes the screen.
 */
package com.dordevio.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.lorsanex.footstone.log.Logger;
import org.greenrobot.eventbus.EventBus;

public class CommentActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Current rating from 1 to 5. It starts at 5 and is sent as star_rating even when no star has
     * been tapped.
     */
    private int star = 5;
    private int uid;
    private String sign;
    private int cateId, courseId;
    private String userName, userFace;
    /**
     * Written by NetImageLoader's thread and read by the handler on the main thread after message
     * 0 arrives.
     */
    private Bitmap bitmap = null;
    private ImageView ivCommentStar1, ivCommentStar2, ivCommentStar3, ivCommentStar4, ivCommentStar5, ivUserFace;
    private TextView tvUserName;
    private EditText etCommentContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment);
        StatusBarUtils.setStatusBarMode(this, true);

        // A saved state takes precedence over the intent extras, and both use the same keys with
        // the same defaults of 0 and "".
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }

        uid = bundle.getInt("p0", 0);
        sign = bundle.getString("p1", "");
        cateId = bundle.getInt("p2", 0);
        courseId = bundle.getInt("p3", 0);
        userName = bundle.getString("p4", "");
        userFace = bundle.getString("p5", "");
        ivUserFace = findViewById(R.id.iv_user_face);
        tvUserName = findViewById(R.id.tv_user_name);
        // An empty name or avatar string leaves the layout's defaults, and only a non-empty avatar
        // string starts the download thread.
        if (!userName.equals(""))
            tvUserName.setText(userName);
        if (!userFace.equals(""))
            new Thread(new NetImageLoader()).start();

        etCommentContent = findViewById(R.id.et_comment_content);
        ivCommentStar1 = findViewById(R.id.tv_comment_star1);
        ivCommentStar2 = findViewById(R.id.tv_comment_star2);
        ivCommentStar3 = findViewById(R.id.tv_comment_star3);
        ivCommentStar4 = findViewById(R.id.tv_comment_star4);
        ivCommentStar5 = findViewById(R.id.tv_comment_star5);

        findViewById(R.id.iv_title_back).setOnClickListener(this);
        findViewById(R.id.tv_comment_star1).setOnClickListener(this);
        findViewById(R.id.tv_comment_star2).setOnClickListener(this);
        findViewById(R.id.tv_comment_star3).setOnClickListener(this);
        findViewById(R.id.tv_comment_star4).setOnClickListener(this);
        findViewById(R.id.tv_comment_star5).setOnClickListener(this);
        findViewById(R.id.tv_comment).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys onCreate reads back when the screen is recreated.
        outState.putInt("p0", uid);
        outState.putString("p1", sign);
        outState.putInt("p2", cateId);
        outState.putInt("p3", courseId);
        outState.putString("p4", userName);
        outState.putString("p5", userFace);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.tv_comment:
                // An empty review stops here with a toast asking for content, so no request is
                // sent.
                String comment = etCommentContent.getText().toString();
                if (TextUtils.isEmpty(comment)) {
                    Toast.makeText(this, "请输入评价内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                addComment(comment);
                break;
            // Each star view sets the rating to its own position and redraws the whole row.
            case R.id.tv_comment_star1:
                star = 1;
                setStar();
                break;
            case R.id.tv_comment_star2:
                star = 2;
                setStar();
                break;
            case R.id.tv_comment_star3:
                star = 3;
                setStar();
                break;
            case R.id.tv_comment_star4:
                star = 4;
                setStar();
                break;
            case R.id.tv_comment_star5:
                star = 5;
                setStar();
                break;
        }
    }

    /**
     * Resets all five stars to the normal image, then selects the first star ones in order. For
     * star = 3 the first three show as selected and the last two stay normal.
     */
    private void setStar() {
        ivCommentStar1.setImageResource(R.drawable.icon_star_normal);
        ivCommentStar2.setImageResource(R.drawable.icon_star_normal);
        ivCommentStar3.setImageResource(R.drawable.icon_star_normal);
        ivCommentStar4.setImageResource(R.drawable.icon_star_normal);
        ivCommentStar5.setImageResource(R.drawable.icon_star_normal);
        if (star > 0) ivCommentStar1.setImageResource(R.drawable.icon_star_select);
        if (star > 1) ivCommentStar2.setImageResource(R.drawable.icon_star_select);
        if (star > 2) ivCommentStar3.setImageResource(R.drawable.icon_star_select);
        if (star > 3) ivCommentStar4.setImageResource(R.drawable.icon_star_select);
        if (star > 4) ivCommentStar5.setImageResource(R.drawable.icon_star_select);
    }

    /**
     * Builds a form POST carrying uid, sign, the category and video ids, the review text and the
     * rating. It is enqueued so the network work stays off the main thread, and the result comes
     * back in the callback.
     */
    public void addComment(String comment) {
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url("https://www.app-host.example/appApi/course/publishAppraise")
                .tag("publishAppraise")
                .post(new FormEncodingBuilder().add("uid", String.valueOf(uid)).add("sign", sign)
                        .add("course_cate_id", String.valueOf(cateId)).add("course_video_id", String.valueOf(courseId))
                        .add("content", comment).add("star_rating", String.valueOf(star)).build())
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure is logged and shown; the screen stays open for another try.
                Logger.e("Marlow onFailure:" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentActivity.this, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Reads the whole body into a string, which is logged before it is parsed.
                String info = response.body().string();
                Logger.e("Marlow onResponse:" + info);
                final HttpInfo httpInfo = JSON.isValidObject(info) ? JSON.parseObject(info, HttpInfo.class) : null;
                // A body that is no JSON object, or a non-zero errno, counts as failure. A toast is
                // shown only when a parsed object with errmsg exists.
                if (httpInfo == null || httpInfo.errno != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (httpInfo != null) {
                                Toast.makeText(CommentActivity.this, httpInfo.errmsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    CommentInfo commentInfo = JSON.parseObject(httpInfo.data, CommentInfo.class);
                    // Goes back to the main thread to close the keyboard before finish. The type_4
                    // event tells any EventBus subscriber for that type that the post succeeded.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboard(etCommentContent);
                            EventBus.getDefault().post(new EventInfo(EventInfo.type_4));
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the input method service to hide the soft keyboard bound to the view's window. A null
     * service skips this step.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Created on the main thread, so the bitmap fetched by NetImageLoader is set on the view
     * there. Message 0 means the image is ready.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x0) {
                ivUserFace.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * Runs on the thread started in onCreate. It opens the avatar URL, decodes the stream into the
     * bitmap field, and only then sends message 0, so the handler reads a field that is already
     * set. An IOException prints its trace and sends no message, which leaves the default image. A
     * stream that BitmapFactory cannot decode yields null, and that null is still sent on and set
     * on the view.
     */
    class NetImageLoader implements Runnable {
        @Override
        public void run() {
            try {
                URL url_pic = new URL(userFace);
                HttpURLConnection con = (HttpURLConnection) url_pic.openConnection();
                con.setDoInput(true);
                con.connect();
                InputStream input = con.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                handler.sendEmptyMessage(0x0);
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
