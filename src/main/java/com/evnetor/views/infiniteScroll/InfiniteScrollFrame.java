/*
 * Runs a looping 16:9 banner: a ViewPager whose adapter adds a copy page at each end, a circle
 * indicator in loop mode, and a title for the current item. When scrolling settles on a copy page,
 * a queued message jumps without animation to the matching real page, so swiping seems endless. A
 * background thread advances the pager every five seconds; dragging stops it and settling restarts
 * it, and hosts call onPause and onResume to stop and restart it.
 */
package com.evnetor.views.infiniteScroll;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.network.model.News;
import com.evnetor.views.viewPagerIndicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;

import qc.utillibrary.DisplayUtil;

/**
 * 描述 : 无限滚动的banner
 */
public class InfiniteScrollFrame extends RelativeLayout implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private TextView title;

    private static final int TIME_AUTO_SCROLL = 5000;
    private static final int TIME_ANIMATION = 400;

    /**
     * Quintic ease-out, (t-1)^5+1: it maps 0 to 0 and 1 to 1 but 0.5 already to about 0.97, so
     * pages move fast and slow down at the end.
     */
    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    public InfiniteScrollFrame(Context context) {
        this(context, null);
    }

    public InfiniteScrollFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfiniteScrollFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.infinite_scroll_frame, this);

        // The context must be an Activity or this cast throws; a 1080px-wide screen gives
        // 1080*9/16 = 607 after integer division.
        int height = DisplayUtil.getScreenWidth((Activity) context) * 9 / 16;// 设置16:9
        AbsListView.LayoutParams layoutParams
                = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        setLayoutParams(layoutParams);

        viewPager = (ViewPager) findViewById(R.id.infinite_scroll_viewpager);
        viewPager.addOnPageChangeListener(this);

        indicator = (CirclePageIndicator) findViewById(R.id.infinite_scroll_indicator);
        indicator.setPadding(DisplayUtil.dip2px(context, 2), DisplayUtil.dip2px(context, -2), 0, 0);
        indicator.setIsLoopViewPager(true);
        indicator.setSnap(true);
        indicator.setOnPageChangeListener(this);

        title = (TextView) findViewById(R.id.infinite_scroll_title);

        // set scroll speed
        try {
            // Swaps ViewPager's private scroller by reflection so each page change animates for
            // TIME_ANIMATION ms; if the field is not found, the exception is printed and the
            // default scroller stays.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext(), sInterpolator);
            mScroller.set(viewPager, scroller);
            scroller.setCustomDuration(TIME_ANIMATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        stopAutoScroll();
    }

    public void onResume() {
        beginAutoScroll();
    }

    public void setAdapter(InfiniteScrollViewPagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // With two or more items, page 1 is the first real item because page 0 is the copy of the
        // last; with one item there are no copies, so the title is set here from item 0, which
        // requires a non-empty list.
        if (adapter.getCount() > 1) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
            title.setText(adapter.getDataList().get(0).getTitle());
        }
        beginAutoScroll();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Log.w("onPageSelected", "position:" + position);

        InfiniteScrollViewPagerAdapter adapter = (InfiniteScrollViewPagerAdapter) viewPager.getAdapter();
        ArrayList<News> dataList = adapter.getDataList();

        // Maps pages to items the same way the adapter does: for 3 items, pages 0 to 4 show items
        // 2, 0, 1, 2, 0.
        if (position == 0) {
            title.setText(dataList.get(dataList.size() - 1).getTitle());
        } else if (position == adapter.getCount() - 1) {
            title.setText(dataList.get(0).getTitle());
        } else {
            title.setText(dataList.get(position - 1).getTitle());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Queues the edge jump to run after this callback, then restarts the timer so the next
            // advance comes a full five seconds after scrolling stops.
            ScrollOverHandler scrollOverHandler = new ScrollOverHandler();
            scrollOverHandler.sendEmptyMessage(0);
            beginAutoScroll();
        } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            stopAutoScroll();
        }
    }

    private class ScrollOverHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Acts only when the scroll offset is a whole multiple of the screen width, that is
            // when a page sits exactly in place. lastReal is the last real page, so page 0 jumps
            // to it and page lastReal+1 jumps to page 1; counts of 0 or 1 make lastReal negative,
            // so nothing jumps.
            if (viewPager.getScrollX() % getContext().getResources().getDisplayMetrics().widthPixels == 0) {
                int curr = viewPager.getCurrentItem();
                int lastReal = viewPager.getAdapter().getCount() - 2;
                if (lastReal >= 0) {
                    if (curr == 0) {
                        viewPager.setCurrentItem(lastReal, false);
                    } else if (curr > lastReal) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }
        }
    }

    private class AutoScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            viewPager.setCurrentItem(indicator.getCurrentItem() + 1);
        }
    }

    private AutoScrollThread autoScrollThread;

    /**
     * Stops the old thread first, so repeated calls replace it rather than add another; the
     * handler is created here, so its messages run on the calling thread's looper and only the
     * sleeping happens in the background.
     */
    private void beginAutoScroll() {
        stopAutoScroll();
        autoScrollThread = new AutoScrollThread(new AutoScrollHandler());
        autoScrollThread.start();
    }

    private void stopAutoScroll() {
        if (autoScrollThread != null) {
            // The flag is set before the interrupt, so when the interrupt cuts the sleep short the
            // loop sees the flag and ends instead of sleeping again.
            autoScrollThread.setIsCancel(true);
            try {
                autoScrollThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            autoScrollThread = null;
        }
    }

    private class AutoScrollThread extends Thread {
        private Handler handler;
        private boolean isCancel = false;

        public AutoScrollThread(Handler handler) {
            this.handler = handler;
        }

        public void setIsCancel(boolean isCancel) {
            this.isCancel = isCancel;
        }

        @Override
        public void run() {
            while (!isCancel) {
                try {
                    Thread.sleep(TIME_AUTO_SCROLL);
                    handler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class FixedSpeedScroller extends Scroller {
        private int customDuration = 1500;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignores the duration ViewPager passes and uses customDuration, which initView sets
            // to TIME_ANIMATION.
            super.startScroll(startX, startY, dx, dy, customDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, customDuration);
        }

        public void setCustomDuration(int time) {
            this.customDuration = time;
        }

        public int getCustomDuration() {
            return customDuration;
        }
    }

}
