/*
 * Extends ListView by installing its own scroll listener in the constructor and passing any
 * caller's scroll listener through it, so the check for the bottom row runs on every scroll
 * callback. The isLoadingMore flag is the only thing between scroll events and the load callback.
 * The footer is added and removed together with the load listener, so it shows only while loading
 * more can happen.
 */
package com.evnetor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * 描述 : 滑到底部自动加载更多的ListView
 * While a listener is set, a spinner footer is shown and the listener is called once when the last
 * row comes into view; onLoadMoreComplete allows the next call.
 */
public class LoadMoreListView extends ListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private OnScrollListener onScrollListener;
    private boolean isLoadingMore = false;
    private ProgressBar footerView;

    public LoadMoreListView(Context context) {
        this(context, null);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        footerView = new ProgressBar(context);
        // Registered through super because the overridden setOnScrollListener below only stores
        // the caller's listener and would otherwise swallow this one.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // Example: 20 rows with rows 12 to 19 visible gives 12 + 8 = 20 >= 20, so the last
                // row is on screen. This holds on every scroll callback while the bottom stays
                // visible, so only the flag limits it to one call. An empty list (total 0) never
                // triggers it.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && !isLoadingMore && onLoadMoreListener != null) {
                    // Set before calling out, so a scroll callback raised during onLoadMore does
                    // not call it a second time.
                    isLoadingMore = true;
                    onLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    /**
     * A scroll listener set from outside is called from this view's own, so loading more keeps
     * working.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        // The footer is added only when no listener was set before, so replacing one listener with
        // another keeps a single footer.
        if (onLoadMoreListener == null) {
            addFooterView(footerView, null, false);
        }
        onLoadMoreListener = listener;
    }

    public void removeOnLoadMoreListener() {
        // Removes the footer only when setOnLoadMoreListener added one.
        if (onLoadMoreListener != null) {
            removeFooterView(footerView);
        }
        onLoadMoreListener = null;
    }

    public boolean hasOnLoadMoreListener() {
        return onLoadMoreListener != null;
    }

    public boolean isLoadingMore() {
        return isLoadingMore;
    }

    /**
     * Must be called after each load, whether it succeeds or fails, or no further onLoadMore will
     * come.
     */
    public void onLoadMoreComplete() {
        isLoadingMore = false;
    }
}
