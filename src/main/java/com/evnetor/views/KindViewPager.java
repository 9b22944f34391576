package com.evnetor.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 描述 : 页面切换用的ViewPager
 * Its callers use only ViewPager's own members, so it adds nothing; it exists so layouts and code
 * can name it.
 */
public class KindViewPager extends ViewPager {

    public KindViewPager(Context context) {
        super(context);
    }

    public KindViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
