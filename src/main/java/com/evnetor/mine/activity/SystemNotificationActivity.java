/*
 * Shows system notifications as swipeable pages under a tab strip. onCreate inflates the layout,
 * sets up the toolbar with a fixed title, and then connects a SlidingTabLayout to a KindViewPager
 * whose pages come from SystemNotificationPagerAdapter.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;

import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.mine.adapters.SystemNotificationPagerAdapter;
import com.evnetor.views.KindViewPager;
import com.evnetor.views.SlidingTabLayout;

/**
 * 系统通知
 */
public class SystemNotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_notification);
        initTopDefault(true);
        toolbarTitle.setText("系统通知");

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.system_notification_activity_tab);
        slidingTabLayout.setSelectedIndicatorColors(color(R.color.main_color));
        // Each tab is inflated from tab_system_notification, and its title goes into the
        // tab_system_notification_title text view.
        slidingTabLayout.setCustomTabView(R.layout.tab_system_notification, R.id.tab_system_notification_title);
        KindViewPager viewPager = (KindViewPager) findViewById(R.id.system_notification_activity_viewpager);
        // Keeps up to three pages on each side of the current one alive, so nearby pages are not
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new SystemNotificationPagerAdapter(getSupportFragmentManager()));
        // Called last, once the pager has its adapter.
        slidingTabLayout.setViewPager(viewPager);
    }
}
