/*
 * Supplies a two-page pager for the user's posts. Page 0 is a MinePostPrimaryFragment titled "主题"
 * and page 1 is a MinePostReplyFragment titled "回复".
 */
package com.evnetor.mine.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evnetor.common.BaseFragment;
import com.evnetor.mine.fragment.MinePostPrimaryFragment;
import com.evnetor.mine.fragment.MinePostReplyFragment;

public class MinePostPagerAdapter extends FragmentPagerAdapter {

	public MinePostPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		// Must agree with the switch cases in getPageTitle and getItem. A position outside 0 to 1
		// would yield an empty title and a null fragment.
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title = "";
		switch (position) {
		case 0:
			title = "主题";
			break;
		case 1:
			title = "回复";
			break;
		}
		return title;
	}

	@Override
	public Fragment getItem(int position) {
		BaseFragment fragment = null;
		switch (position) {
		case 0:
			fragment = new MinePostPrimaryFragment();
			break;
		case 1:
			fragment = new MinePostReplyFragment();
			break;
		}
		return fragment;
	}
}
