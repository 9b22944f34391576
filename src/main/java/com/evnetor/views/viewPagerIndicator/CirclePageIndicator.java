package com.evnetor.views.viewPagerIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 描述 : 圆点页面指示器
 * One dot per page, the current one filled white and the others grey. For a loop pager (n + 2
 * pages, first and last are copies) it draws n dots: raw 0 maps to n - 1, raw n + 1 to 0 and raw k
 * to k - 1. With snap the filled dot moves only when a page is selected; without it, it follows
 * the scrolling.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 3 dp in pixels. Each dot is 2 radii wide with a one-radius gap, so centres are 3 radii
     * apart.
     */
    private final float radius;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Looping also needs more than two raw pages. With two or fewer, positions map straight to
     * dots.
     */
    private boolean isLoopViewPager;
    private boolean snap;
    private int currentPage;
    private int scrollPage;
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = 3 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(0xFF888888);
        fillPaint.setColor(0xFFFFFFFF);
    }

    public void setIsLoopViewPager(boolean isLoopViewPager) {
        this.isLoopViewPager = isLoopViewPager;
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    /**
     * The raw pager position, copies included.
     */
    public int getCurrentItem() {
        return currentPage;
    }

    private int rawCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    private boolean isLooping() {
        return isLoopViewPager && rawCount() > 2;
    }

    private int dotCount() {
        return isLooping() ? rawCount() - 2 : rawCount();
    }

    /**
     * Example with 5 real pages (7 raw): raw 0 gives 4, raw 3 gives 2 and raw 6 gives 0.
     */
    private int toDot(int raw) {
        if (!isLooping()) {
            return raw;
        }
        int n = rawCount() - 2;
        if (raw <= 0) {
            return n - 1;
        }
        return raw > n ? 0 : raw - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = dotCount();
        // Example: 4 dots with radius 6 px gives 48 + 18 = 66, plus 1 and the padding. No dots
        // gives padding plus 1.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
                + Math.max(0, count - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = dotCount();
        if (count == 0) {
            return;
        }
        float step = 3 * radius;
        float contentWidth = count * 2 * radius + (count - 1) * radius;
        // Centres the row inside the padded width, then moves to the centre of the first dot.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2 + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, radius, pagePaint);
        }
        // Without snap, the fill slides between dots by the scroll fraction and is capped at the
        // last dot. So when a loop pager scrolls from the last real page onto its copy, the fill
        // stays on the last dot rather than running past the row.
        float filled = snap ? toDot(currentPage) : Math.min(toDot(scrollPage) + pageOffset, count - 1);
        canvas.drawCircle(left + filled * step, cy, radius, fillPaint);
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        // A null view is not accepted.
        viewPager.addOnPageChangeListener(this);
        // Both start at the pager's current position, so the first draw is right before any event
        // arrives.
        currentPage = scrollPage = view.getCurrentItem();
        pageOffset = 0f;
        // Layout is requested because the dot count, and with it the width, can change with the
        // pager.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs a pager set first. currentPage is updated here directly, so in snap mode the
        // filled dot moves at once.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Feeds the non-snap fill. position is the page at the left edge and positionOffset its
        // fraction towards the next page.
        scrollPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
