/*
 * Feeds a ViewPager with a fixed first page for the user's own circles, followed by one page per
 * category. getItem, getCount and getPageTitle all apply the same shift of one, so page i>0 maps
 * to category i-1. When the categories change, setCircleCategories removes every existing
 * fragment, and getItemPosition returning POSITION_NONE makes the pager build all pages again.
 */
package com.evnetor.circle.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.evnetor.circle.fragment.CircleCategoryFragment;
import com.evnetor.circle.fragment.CircleMineFragment;
import com.evnetor.network.model.CircleCategory;

import java.util.ArrayList;

public class CirclePagerAdapter extends FragmentPagerAdapter {
    private ArrayList<CircleCategory> circleCategories;
    private FragmentManager fragmentManager;

    public CirclePagerAdapter(FragmentManager fm, ArrayList<CircleCategory> circleCategoryArrayList) {
        super(fm);
        // The manager is kept so setCircleCategories can remove the fragments it holds.
        fragmentManager = fm;
        circleCategories = circleCategoryArrayList;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        if (position == 0) {
            fragment = CircleMineFragment.newInstance();
        } else {
            // Each category page receives its category object; position 0 never reads the list.
            fragment =  CircleCategoryFragment.newInstance(circleCategories.get(position - 1));
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // This is one more than the number of categories because of the fixed first page, so an
        // empty list still gives one page.
        return circleCategories.size() + 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "我的圈子" : circleCategories.get(position - 1).getCategoryName();
    }

    /**
     * Makes the pager recreate every page when the data set changes.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Only swaps the list and removes the fragments; the pager rebuilds once it is notified that
     * the data changed. executePendingTransactions runs the removals immediately, so they finish
     * before that rebuild.
     */
    public void setCircleCategories(ArrayList<CircleCategory> circleCategories) {
        this.circleCategories = circleCategories;
        if (fragmentManager.getFragments()!=null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment f : fragmentManager.getFragments()) {
                // The list keeps an empty slot for each fragment removed earlier.
                if (f != null) {
                    ft.remove(f);
                }
            }
            ft.commit();
            fragmentManager.executePendingTransactions();
        }
    }
}
