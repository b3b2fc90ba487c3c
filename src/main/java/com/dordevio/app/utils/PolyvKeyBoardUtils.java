/*
 * Shows or hides the soft keyboard for an EditText through the InputMethodManager obtained from
 * the given context.
 */
package com.dordevio.app.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PolyvKeyBoardUtils {
    // 打开键盘
    public static void openKeybord(EditText mEditText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    // 关闭键盘
    public static void closeKeybord(EditText mEditText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token ties the hide request to the window that holds the EditText, so the
        // view must be attached to one.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
                0); // 强制隐藏键盘
    }
}
