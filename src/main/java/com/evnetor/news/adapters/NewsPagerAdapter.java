/*
 * Supplies a ViewPager with one NewsCategoryFragment per category, titled with the category's
 * name. getItemPosition always returns POSITION_NONE, so after a data change every existing page
 * is treated as removed. setNewsCategories also removes, and executes at once, every fragment the
 * manager currently holds. Without that removal, FragmentPagerAdapter would find the old fragments
 * by their tags and reuse them instead of calling getItem for the new categories.
 */
package com.evnetor.news.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.evnetor.network.model.NewsCategory;
import com.evnetor.news.fragment.NewsCategoryFragment;

import java.util.ArrayList;

public class NewsPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<NewsCategory> newsCategories;
    private FragmentManager fragmentManager;

    public NewsPagerAdapter(FragmentManager fm, ArrayList<NewsCategory> newsCategories) {
        super(fm);
        // Must be assigned before setNewsCategories runs, because that method reads the manager.
        fragmentManager = fm;
        setNewsCategories(newsCategories);
    }

    @Override
    public Fragment getItem(int position) {
        return NewsCategoryFragment.newInstance(newsCategories.get(position));
    }

    @Override
    public int getCount() {
        return newsCategories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return newsCategories.get(position).getCategoryName();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void setNewsCategories(ArrayList<NewsCategory> newsCategories) {
        this.newsCategories = newsCategories;

        if (fragmentManager.getFragments() != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment f : fragmentManager.getFragments()) {
                // The list keeps an empty slot for each fragment removed earlier.
                if (f != null) {
                    ft.remove(f);
                }
            }
            ft.commit();
            // Runs the removal synchronously, so the next instantiateItem cannot find the old
            // fragments. commit throws IllegalStateException if it is called after the host has
            // saved its state.
            fragmentManager.executePendingTransactions();
        }
    }
}
