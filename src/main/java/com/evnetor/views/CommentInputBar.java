/*
 * Provides a comment entry row inflated from a layout: an EditText and a send button that hands
 * the trimmed text to a registered listener. A touch flag set by the input and read in onLayout
 * decides whether a relayout keeps or drops the input's focus and the soft keyboard. Typing
 * exactly the SECRET_CODE string and pressing send shows a dialog with the app's version code and
 * name instead of sending.
 */
package com.evnetor.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evnetor.R;

import qc.utillibrary.StringUtil;
import qc.utillibrary.SystemInfoUtil;

/**
 * 描述 : 评论输入栏
 */
public class CommentInputBar extends LinearLayout {
    private Context context;
    private EditText input;
    private static final String SECRET_CODE = "*#*#lnh#*#*";

    public interface OnCommentInputBarActionListener {
        void onSendBtnClick(View view, String content);
    }

    private OnCommentInputBarActionListener listener;

    public void setListener(OnCommentInputBarActionListener listener) {
        this.listener = listener;
    }

    public CommentInputBar(Context context) {
        this(context, null);
    }

    public CommentInputBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CommentInputBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CommentInputBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.bar_comment_input, this);
        input = (EditText) findViewById(R.id.comment_input);
        // Marks a user-started focus on ACTION_DOWN; returning false leaves the touch to the
        // EditText, so it still takes focus and places the cursor.
        input.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isInputWantGetFocus = true;
                }
                return false;
            }
        });
        Button sendBtn = (Button) findViewById(R.id.comment_send);
        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is trimmed before the checks, so whitespace-only input counts as empty and
                // gets a toast; the input is not cleared here, so callers use clearInput after a
                // successful send.
                String comment = input.getText().toString().trim();
                if (StringUtil.isEmpty(comment)) {
                    Toast.makeText(CommentInputBar.this.context, "请输入评论内容", Toast.LENGTH_SHORT).show();
                } else if (SECRET_CODE.equals(comment)) {
                    secretCode();
                } else {
                    if (listener != null) {
                        listener.onSendBtnClick(v, comment);
                    }
                }
            }
        });
    }

    /**
     * Set by a touch on the input and reset by the next onLayout, so it protects focus for one
     * layout pass only.
     */
    private boolean isInputWantGetFocus = false;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Example: the user taps the input, so the flag is true, and the following layout, such as
        // a resize for the keyboard, keeps focus and resets the flag; any later layout while the
        // input still has focus clears it and hides the keyboard.
        if (!isInputWantGetFocus && input.hasFocus()) {
            releaseInputFocus();
        } else {
            isInputWantGetFocus = false;
        }
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    public void clearInput() {
        input.setText("");
        hideKeyboard();
    }

    public void releaseInputFocus() {
        if (input != null) {
            input.clearFocus();
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses this bar's window token, which is the window that also holds the input, so the
        // keyboard opened for the input is closed.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Shows the app version values in a dialog.
     */
    private void secretCode() {
        new MaterialDialog.Builder(context)
                .title(R.string.app_name)
                .content("VersionCode:" + SystemInfoUtil.getVersionCode(context) + "\n" +
                        "VersionName:" + SystemInfoUtil.getVersionName(context))
                .positiveText(R.string.confirm)
                .show();
    }
}
