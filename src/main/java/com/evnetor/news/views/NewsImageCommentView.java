/*
 * Composite comment panel: it inflates a comment layout into this LinearLayout, makes any status
 * bar view it gets back transparent, and connects a comment list fragment with an input bar. The
 * context must be a BaseActivity, because both the status bar setup and the fragment lookup go
 * through it. Callers attach a listener for input bar actions, call refresh to empty the input and
 * reload the comments, and call hideKeyboard to drop input focus.
 */
package com.evnetor.news.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.news.fragment.NewsCommentFragment;
import com.evnetor.views.CommentInputBar;

public class NewsImageCommentView extends LinearLayout {
    private static final String TAG = NewsImageCommentView.class.toString();

    private CommentInputBar inputBar;
    private NewsCommentFragment commentFragment;

    public NewsImageCommentView(Context context) {
        this(context, null);
    }

    public NewsImageCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 初始化
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this view as the root puts the layout's children directly under this
        // LinearLayout, so the findViewById lookups below can reach them.
        inflater.inflate(R.layout.view_news_image_comment, this);
        //Config StatusBar
        BaseActivity activity = (BaseActivity) context;
        View statusBar = MainApplication.configStatusBar(activity, this);
        if (statusBar != null)
            statusBar.setBackgroundColor(getResources().getColor(R.color.transparent));

        // The fragment belongs to the activity's fragment manager rather than to this view;
        // refresh relies on this lookup having found it.
        commentFragment = (NewsCommentFragment) activity
                .getSupportFragmentManager()
                .findFragmentById(R.id.news_image_comment_fragment);
        inputBar = (CommentInputBar) findViewById(R.id.news_image_comment_input_bar);
        inputBar.setHint("我要评论");
    }

    /**
     * 设置OnCommentInputBarActionListener
     */
    public void setInputBarListener(CommentInputBar.OnCommentInputBarActionListener listener) {
        inputBar.setListener(listener);
    }

    /**
     * 刷新 清空输入框 重新请求评论数据
     */
    public void refresh() {
        inputBar.clearInput();
        commentFragment.reloadData();
    }

    /**
     * 取消焦点
     */
    public void hideKeyboard() {
        inputBar.releaseInputFocus();
    }
}
