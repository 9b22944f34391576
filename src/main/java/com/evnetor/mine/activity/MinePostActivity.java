/*
 * Shows the user's own posts as swipeable pages under a tab strip. onCreate inflates the layout,
 * sets up the toolbar with a fixed title, and then connects a SlidingTabLayout to a KindViewPager
 * whose pages come from MinePostPagerAdapter.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;

import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.mine.adapters.MinePostPagerAdapter;
import com.evnetor.views.KindViewPager;
import com.evnetor.views.SlidingTabLayout;

/**
 * 我的帖子
 */
public class MinePostActivity extends BaseActivity {

    private static final String TAG = MinePostActivity.class.toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_post);
        initTopDefault(true);
        toolbarTitle.setText("我的帖子");

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.mine_post_activity_tab);
        slidingTabLayout.setSelectedIndicatorColors(color(R.color.main_color));
        // Each tab is inflated from tab_mine_post, and its title goes into the tab_mine_post_title
        // text view.
        slidingTabLayout.setCustomTabView(R.layout.tab_mine_post, R.id.tab_mine_post_title);
        KindViewPager viewPager = (KindViewPager) findViewById(R.id.mine_post_activity_viewpager);
        // Keeps up to two pages on each side of the current one alive, so nearby pages are not
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new MinePostPagerAdapter(getSupportFragmentManager()));
        // Called last, once the pager has its adapter and the tab strip has its indicator colour
        // and custom tab view.
        slidingTabLayout.setViewPager(viewPager);
    }
}
