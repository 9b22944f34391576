/*
 * Supplies a ViewPager with three fixed pages, each with a tab title and a fragment chosen by
 * position 0, 1 or 2. getPageTitle and getItem map positions through matching switch cases, so
 * they and getCount must change together. FragmentPagerAdapter calls getItem only when the
 * fragment manager has no fragment for that position yet, and keeps the returned instance.
 */
package com.evnetor.mine.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evnetor.mine.fragment.NotificationPostFragment;
import com.evnetor.mine.fragment.NotificationRewardFragment;
import com.evnetor.mine.fragment.NotificationServerFragment;

public class SystemNotificationPagerAdapter extends FragmentPagerAdapter {

    public SystemNotificationPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0–2 leaves the title empty.
        String title = "";
        switch (position) {
            case 0:
                title = "系统通知";
                break;
            case 1:
                title = "帖子回复";
                break;
            case 2:
                title = "悬赏提问";
                break;
        }
        return title;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0–2 returns null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new NotificationServerFragment();
                break;
            case 1:
                fragment = new NotificationPostFragment();
                break;
            case 2:
                fragment = new NotificationRewardFragment();
                break;
        }
        return fragment;
    }
}
