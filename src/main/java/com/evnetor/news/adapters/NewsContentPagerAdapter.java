/*
 * Supplies a fixed pair of pages: the article fragment at position 0 and its comment fragment at
 * position 1. Both receive the same News under the "news" argument. Each fragment is created on
 * its first request and cached in a field, so later calls return the same instance.
 */
package com.evnetor.news.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evnetor.network.model.News;
import com.evnetor.news.fragment.NewsCommentFragment;
import com.evnetor.news.fragment.NewsContentFragment;

public class NewsContentPagerAdapter extends FragmentPagerAdapter {

    private NewsContentFragment newsContentFragment;
    private NewsCommentFragment newsCommentFragment;
    private News news;

    public NewsContentPagerAdapter(FragmentManager fm, News news) {
        super(fm);
        this.news = news;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // A new bundle is built on every call, but it is attached only when a fragment is first
        // created.
        Bundle bundle = new Bundle();
        bundle.putSerializable("news", news);

        if (position == 0) {
            if (newsContentFragment == null) {
                newsContentFragment = new NewsContentFragment();
                newsContentFragment.setArguments(bundle);
            }

            fragment = newsContentFragment;
        } else if (position == 1) {
            if (newsCommentFragment == null) {
                newsCommentFragment = new NewsCommentFragment();
                newsCommentFragment.setArguments(bundle);
            }

            fragment = newsCommentFragment;
        }

        // Positions other than 0 and 1 yield null; getCount keeps the pager within that range.
        return fragment;
    }

    @Override
    public int getCount() {
        // Always the article page plus the comment page.
        return 2;
    }

}
