/*
 * Backs a two-page ViewPager. Page 0 is the chat session fragment obtained from the IMUtil
 * singleton, and page 1 is a new MineFriendFragment, with fixed titles for the same positions.
 */
package com.evnetor.mine.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evnetor.im.IMUtil;
import com.evnetor.mine.fragment.MineFriendFragment;

public class MineChatPagerAdapter extends FragmentPagerAdapter {

    public MineChatPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases in getPageTitle and getItem; an uncovered position
        // would get an empty title and a null fragment.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case 0:
                title = "消息";
                break;

            case 1:
                title = "我的好友";
                break;

            default:
                title = "";
                break;
        }

        return title;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = IMUtil.getInstance().getChatSessionFragment();
                break;

            case 1:
                fragment = new MineFriendFragment();
                break;
        }

        return fragment;
    }
}
