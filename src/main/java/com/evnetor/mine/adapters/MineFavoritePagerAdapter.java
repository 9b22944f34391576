/*
 * Backs a two-page ViewPager of favorites. Position 0 creates a MineFavoriteNewsFragment and
 * position 1 a MineFavoritePostFragment, each titled by getPageTitle for the same position.
 */
package com.evnetor.mine.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evnetor.common.BaseFragment;
import com.evnetor.mine.fragment.MineFavoriteNewsFragment;
import com.evnetor.mine.fragment.MineFavoritePostFragment;

public class MineFavoritePagerAdapter extends FragmentPagerAdapter {

    public MineFavoritePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;

        switch (position) {
            case 0:
                title = "新闻";
                break;

            case 1:
                title = "帖子";
                break;

            default:
                title = "";
                break;
        }

        return title;
    }

    @Override
    public Fragment getItem(int position) {
        // Declared as BaseFragment so both cases fit. getCount returns 2, so only positions 0 and
        // 1 produce a fragment and any other position returns null.
        BaseFragment fragment = null;

        switch (position) {
            case 0:
                fragment = new MineFavoriteNewsFragment();
                break;

            case 1:
                fragment = new MineFavoritePostFragment();
                break;
        }

        return fragment;
    }
}
