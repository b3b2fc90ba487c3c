/*
 * A bottom-anchored dialog fragment where the user types a question and posts it as a form to a
 * course API. Its parameters arrive as positional arguments p0..p3 (uid, sign, cateId, courseId).
 * They are read in onCreate and written back under the same keys in onSaveInstanceState. A tap on
 * the send view checks that there is text and calls publishAsk. The OkHttp callback runs off the
 * main thread and returns through mActivity to show a toast or, on success, to clear the field,
 * post an EventBus event and dismiss. The keyboard is shown in onStart and hidden on dismissal;
 * setCancelable, onFragmentDismiss and setSoftInputMode are hooks for subclasses.
 */
package com.dordevio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.dmcbig.mediapicker.utils.ScreenUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.dordevio.app.bean.EventInfo;
import com.dordevio.app.bean.HttpInfo;

import java.io.IOException;
import java.io.Serializable;

import org.lorsanex.footstone.log.Logger;
import org.greenrobot.eventbus.EventBus;

public class QaInputDialog extends DialogFragment {

    /**
     * Empty public constructor: the fragment manager recreates the dialog through it, so
     * parameters must travel in the arguments set by newInstance and not as constructor arguments.
     */
    public QaInputDialog() {

    }

    private EditText etQaContent;
    private TextView tvQaPush;
    /**
     * Captured in onCreate and used for toasts and to move network-callback work back onto the UI
     * thread.
     */
    private Activity mActivity;
    private View rootView;
    /**
     * uid, sign, cateId and courseId become the form fields of publishAsk; they fall back to 0 and
     * an empty sign when neither arguments nor saved state supply them.
     */
    private int uid;
    private String sign;
    private int cateId;
    private int courseId;

    /**
     * Arguments are positional: pass uid, sign, cateId, courseId in that order, e.g.
     * newInstance(12, "s", 3, 45) stores p0=12, p1="s", p2=3, p3=45, which initParam then reads
     * back.
     */
    public static QaInputDialog newInstance(Object... objects) {
        QaInputDialog dialog = new QaInputDialog();
        dialog.setArguments(getBundle(objects));
        return dialog;
    }

    /**
     * Each object goes under "p" plus its index. Every element is cast to Serializable, so a
     * non-serializable argument throws ClassCastException; null or empty input gives an empty
     * bundle.
     */
    protected static Bundle getBundle(Object... objects) {
        Bundle bundle = new Bundle();
        if (objects != null && objects.length > 0) {
            for (int i = 0; i < objects.length; i++) {
                bundle.putSerializable("p" + i, (Serializable) objects[i]);
            }
        }
        return bundle;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built, to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.inputDialog);
        mActivity = getActivity();
        // On first creation there is no saved state, so the arguments (or an empty bundle when
        // there are none) feed initParam; after recreation the saved bundle carries the same
        // p0..p3 keys.
        if (savedInstanceState == null) {
            if (getArguments() == null) {
                savedInstanceState = new Bundle();
            } else {
                savedInstanceState = getArguments();
            }
        }
        initParam(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys initParam reads back when the dialog is recreated.
        outState.putInt("p0", uid);
        outState.putString("p1", sign);
        outState.putInt("p2", cateId);
        outState.putInt("p3", courseId);
    }

    /**
     * 初始化通过数组传递参数对象的参数
     *
     * @param arguments
     */
    public void initParam(Bundle arguments) {
        // Missing keys fall back to defaults, so a dialog shown without arguments still posts,
        // with zero ids.
        uid = arguments.getInt("p0", 0);
        sign = arguments.getString("p1", "");
        cateId = arguments.getInt("p2", 0);
        courseId = arguments.getInt("p3", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (null != dialog) {
            // Anchors the window at the bottom, centred horizontally, with the popupwindow enter
            // and exit animation.
            dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dialog.getWindow().setWindowAnimations(R.style.popupwindow);

            // This no-argument setCancelable() is a subclass hook. When it returns false, outside
            // touches are ignored and the key listener swallows Back by returning true, while
            // other keys pass through.
            if (!setCancelable()) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }

            // Forwards dismissal to the onFragmentDismiss hook, which is empty here.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onFragmentDismiss(dialog);
                }
            });

            // Lets subclasses adjust the window's soft-input mode before the view is shown.
            setSoftInputMode(dialog.getWindow());
        }
        // attachToRoot is false because the fragment attaches the inflated view to the dialog
        // itself.
        return getLayoutInflater().inflate(R.layout.dialog_qa, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        etQaContent = rootView.findViewById(R.id.et_qa_content);
        tvQaPush = rootView.findViewById(R.id.tv_qa_push);

        tvQaPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TextUtils.isEmpty rejects only null or zero-length text, so text made only of
                // whitespace is still sent.
                String content = etQaContent.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(mActivity, "请输入提问内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                publishAsk(content);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the keyboard comes back when the dialog returns to the
        // foreground; etQaContent is set because onViewCreated runs before onStart.
        showSoftInputFromWindow(etQaContent);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the keyboard on any dismissal, including Back and outside touches, which close the
        // dialog without going through the overridden dismiss().
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard(etQaContent);
            }
        });
    }

    public void publishAsk(String content) {
        // Builds a form-encoded POST from the four parameters and the question text. enqueue runs
        // it on an OkHttp worker thread, so the callbacks below touch views only through
        // runOnUiThread.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody requestBody = new FormEncodingBuilder()
                .add("uid", String.valueOf(uid))
                .add("sign", sign)
                .add("course_cate_id", String.valueOf(cateId))
                .add("course_video_id", String.valueOf(courseId))
                .add("content", content)
                .build();
        Request request = new Request.Builder()
                .url("https://www.course-host.example/appApi/course/publishAsk")
                .tag("publishAsk")
                .post(requestBody)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure is logged and shown. The dialog stays open and keeps its text.
                Logger.e("Tomas onFailure:" + e.getMessage());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read completely into a string here, before any parsing.
                String json = response.body().string();
                Logger.e("Tomas onResponse:" + json);
                // isValidObject guards the parse, so a body that is not a JSON object gives null
                // instead of an exception; httpInfo stays effectively final so the runnables can
                // capture it.
                HttpInfo httpInfo = JSON.isValidObject(json) ? JSON.parseObject(json, HttpInfo.class) : null;
                // Success means errno 0: for example {"errno":0} clears the field, posts EventInfo
                // type_7 and closes the dialog. A JSON object with no errno key also counts, since
                // the field keeps its default 0.
                if (httpInfo != null && httpInfo.errno == 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboard(etQaContent);
                            etQaContent.setText("");
                            EventBus.getDefault().post(new EventInfo(EventInfo.type_7));
                            dismiss();
                        }
                    });
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A body that is no JSON object shows no message.
                            if (httpInfo != null) {
                                Toast.makeText(mActivity, httpInfo.errmsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * The field is made focusable and given focus first, because the input method attaches to the
     * focused view before showSoftInput can open the keyboard.
     */
    public void showSoftInputFromWindow(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Hides using the view's window token; the call is skipped when the service lookup returns
     * null.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Full screen width with height wrapped to content, applied on every resume, when the
        // dialog window exists.
        setWindowHeight(1.0f, 0.0f);
    }

    /**
     * 设置窗体的显示大小
     * 90/100,即90%
     *
     * @param widthPercent  宽度占比
     * @param heightPercent 高度占比
     */
    protected void setWindowHeight(float widthPercent, float heightPercent) {
        // 0 and 1 are exact-match sentinels for wrap-content and match-parent; any other fraction
        // scales the screen size and is truncated, e.g. width 0.9 on a screen 1080 wide gives 972.
        WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();

        if (widthPercent == 0) {
            //自适应
            p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (widthPercent == 1) {
            //全屏
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            p.width = (int) (ScreenUtils.getScreenWidth(getContext()) * widthPercent);
        }

        if (heightPercent == 0) {
            //自适应
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (heightPercent == 1) {
            //全屏
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            p.height = (int) (ScreenUtils.getScreenHeight(getContext()) * heightPercent);
        }

        getDialog().getWindow().setAttributes(p);
    }

    /**
     * Adds the fragment with commitAllowingStateLoss instead of DialogFragment.show, so a call
     * after the activity has saved its state does not throw; the add can then be lost if the
     * activity is recreated.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        hideKeyboard(etQaContent);
        dismissAllowingStateLoss();
    }

    /**
     * Subclass hook called from the dialog's dismiss listener; empty by default.
     */
    public void onFragmentDismiss(DialogInterface dialogInterface) {

    }

    /**
     * Overload of DialogFragment's setCancelable(boolean). A subclass returns false to lock the
     * dialog as onCreateView does.
     */
    public boolean setCancelable() {
        return true;
    }

    /**
     * Subclass hook that receives the dialog window during onCreateView; empty by default.
     */
    public void setSoftInputMode(Window window) {

    }

}
