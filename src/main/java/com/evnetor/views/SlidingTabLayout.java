/*
 * Keeps a horizontally scrolling row of tab views in step with a ViewPager through one page-change
 * listener. Scroll events move the indicator in the inner strip and scroll the row so the tab
 * under way stays centred, and selection events mark one tab selected. Tabs are built only in
 * setViewPager, so it must be called after the pager has its adapter and after any
 * setCustomTabView. The strip keeps the position, offset and colours that its onDraw reads.
 */
package com.evnetor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 描述 : ViewPager的标签栏
 * One tab per adapter page titled with getPageTitle; a click selects the page, and a line under
 * the selected tab follows the pager's scrolling.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The only child of this scroll view. Every tab lives in it, so a tab's index equals its child
     * index.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private int tabViewLayoutId;
    private int tabViewTextViewId;

    /**
     * One instance, so setViewPager can remove it from the old pager before adding it to a new
     * one.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageScrolled(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            if (tab != null) {
                // Centres the tab at the current scroll point. Example: tab left 300, width 100,
                // offset 0.5, view width 400 gives 300 + 50 - 150 = 200. HorizontalScrollView
                // clamps values past either end.
                scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth())
                        - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only the page just selected has selected state, which a custom tab layout can use
            // for its look.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        tabStrip = new TabStrip(context);
        // The strip wraps its content width, so it can be wider than this view and scroll.
        addView(tabStrip, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * TabStrip.onDraw picks a colour by tab index modulo the number of colours. Passing none hides
     * the indicator.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    /**
     * Each tab is inflated from layoutResId and its title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Rebuilds all tabs from the pager's current adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager first, so that pager stops driving these tabs.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(pageChangeListener);
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter no tabs are built, but the listener stays registered.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View tabView;
            TextView titleView;
            // 0 means setCustomTabView was not called, so a plain centred TextView with 16 dp side
            // padding is used.
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // textViewId must name a TextView inside that layout. The whole inflated view
                // still gets the click listener.
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                int padding = (int) (16 * getResources().getDisplayMetrics().density);
                titleView.setPadding(padding, 0, padding, 0);
                tabView = titleView;
            }
            titleView.setText(adapter.getPageTitle(i));
            // Copied to a final local because the click listener captures it. The listener reads
            // the viewPager field at click time.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Places the indicator under the current page at once, before any scroll event arrives.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    /**
     * The row of tabs; draws the indicator under the selected one, blended towards the next tab
     * while the pager scrolls.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorHeight;
        /**
         * Default single colour until setSelectedIndicatorColors replaces it.
         */
        private int[] colors = {0xFF33B5E5};
        /**
         * Page index and fraction towards the next page, as last reported by the pager.
         */
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default. Without this the indicator is never drawn.
            setWillNotDraw(false);
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            // With no tab at position, as before any tabs exist, or with no colours, nothing is
            // drawn.
            if (tab == null || colors.length == 0) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            // Example: tab spans 0 to 100, next spans 100 to 250, offset 0.4. Left becomes 40 and
            // right becomes 100 + 0.4 × 150 = 160.
            if (next != null && offset > 0f) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            // The colour follows the page the scroll started from, so it changes only when
            // position changes.
            paint.setColor(colors[position % colors.length]);
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
        }
    }
}
