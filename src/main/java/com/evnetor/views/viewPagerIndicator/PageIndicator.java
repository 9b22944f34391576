package com.evnetor.views.viewPagerIndicator;

import android.support.v4.view.ViewPager;

/**
 * Indicators take the pager's page-change events themselves; setOnPageChangeListener lets a caller
 * still receive them.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void notifyDataSetChanged();

    /**
     * Set a page change listener which will receive forwarded events.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
