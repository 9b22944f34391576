/*
 * Shows one of two states from an inflated layout: a waiting panel while loading, or a finished
 * panel that acts as a retry button. refreshLoadingView switches between them, and the two notice
 * TextViews are exposed so callers can change their wording.
 */
package com.evnetor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnetor.R;

/**
 * 描述 : 加载时等待的view
 */
public class LoadingView extends RelativeLayout {
    private static final String TAG = LoadingView.class.toString();
    private RelativeLayout contentFinish;
    private LinearLayout contentWait;
    private OnLoadingViewActionListener listener;
    private TextView waitNotice, finishNotice;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public interface OnLoadingViewActionListener {
        void onRetry(View view);
    }

    public void setListener(OnLoadingViewActionListener listener) {
        this.listener = listener;
    }

    private void initView(Context context) {
        LayoutInflater
                .from(context)
                .inflate(R.layout.view_loading, this);
        contentWait = (LinearLayout) findViewById(R.id.loading_content_wait);
        contentFinish = (RelativeLayout) findViewById(R.id.loading_content_finish);
        // The whole finished panel is the click target; with no listener set, the click does
        // nothing.
        contentFinish.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRetry(v);
                }
            }
        });
        waitNotice = (TextView) findViewById(R.id.loading_wait_notice);
        finishNotice = (TextView) findViewById(R.id.loading_finish_notice);
    }

    /**
     * true shows only the finished retry panel, false only the waiting panel; after this call the
     * two are never visible together.
     */
    public void refreshLoadingView(boolean finish) {
        contentWait.setVisibility(finish ? GONE : VISIBLE);
        contentFinish.setVisibility(finish ? VISIBLE : GONE);
    }

    /**
     * Returns the live view, so text set on it shows at once; getFinishNotice works the same way.
     */
    public TextView getWaitNotice() {
        return waitNotice;
    }

    public TextView getFinishNotice() {
        return finishNotice;
    }
}
