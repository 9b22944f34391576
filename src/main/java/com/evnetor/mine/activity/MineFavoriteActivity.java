/*
 * Builds a screen with a title bar and a tab strip linked to a paging view filled by
 * MineFavoritePagerAdapter, set up the same way as the chat screen.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;

import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.mine.adapters.MineFavoritePagerAdapter;
import com.evnetor.views.KindViewPager;
import com.evnetor.views.SlidingTabLayout;

/**
 * 我的收藏
 */
public class MineFavoriteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_favorite);
        initTopDefault(true);
        toolbarTitle.setText("我的收藏");

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.mine_favorite_activity_tab);
        slidingTabLayout.setSelectedIndicatorColors(color(R.color.main_color));
        slidingTabLayout.setCustomTabView(R.layout.tab_mine_post, R.id.tab_mine_post_title);
        KindViewPager viewPager = (KindViewPager) findViewById(R.id.mine_favorite_activity_viewpager);
        viewPager.setAdapter(new MineFavoritePagerAdapter(getSupportFragmentManager()));
        // The tab strip is linked only after the pager has its adapter.
        slidingTabLayout.setViewPager(viewPager);
    }
}
