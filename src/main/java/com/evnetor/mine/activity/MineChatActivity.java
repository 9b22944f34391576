/*
 * Sets up a screen with a title bar and two linked widgets, a tab strip over a paging view whose
 * pages come from MineChatPagerAdapter. It also overrides refreshData so that every page fragment
 * that is a BaseFragment reloads itself, and other fragments are left alone.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.common.BaseFragment;
import com.evnetor.mine.adapters.MineChatPagerAdapter;
import com.evnetor.views.KindViewPager;
import com.evnetor.views.SlidingTabLayout;

import java.util.List;

/**
 * 交友聊天: the chat sessions and the friend list
 */
public class MineChatActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_chat);
        initTopDefault(true);
        toolbarTitle.setText("交友聊天");

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.mine_chat_activity_tab);
        slidingTabLayout.setSelectedIndicatorColors(color(R.color.main_color));
        slidingTabLayout.setCustomTabView(R.layout.tab_mine_post, R.id.tab_mine_post_title);
        KindViewPager viewPager = (KindViewPager) findViewById(R.id.mine_chat_activity_viewpager);
        // The adapter takes the activity's support FragmentManager, which is the same manager that
        // refreshData later asks for its fragments.
        viewPager.setAdapter(new MineChatPagerAdapter(getSupportFragmentManager()));
        // The pager already has its adapter at this point, so the tab strip is linked to a pager
        // that has pages.
        slidingTabLayout.setViewPager(viewPager);
    }

    /**
     * Called when a screen opened from a page returns a change (e.g. friend requests accepted in
     * FriendNotificationActivity, opened by MineFriendFragment): the pages reload.
     */
    @Override
    protected void refreshData() {
        // getFragments() on this support manager can return null when no fragment has been added
        // yet, so the null check keeps the loop from failing.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).refreshData();
                }
            }
        }
    }
}
