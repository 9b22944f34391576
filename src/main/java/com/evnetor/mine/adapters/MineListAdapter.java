/*
 * Builds the fixed seven-row list for the "mine" screen: row 0 is a profile header and rows 1 to 6
 * are menu entries. getItemViewType picks the layout for each position, and getView either
 * inflates a new row and caches its views in a holder tag, or reuses a recycled row of the same
 * type. The header switches between login/register buttons and the current user's details,
 * depending on whether AccountUtil has a token. The unread count and friend-request flag are set
 * from outside through setters and are read whenever a menu row is bound.
 */
package com.evnetor.mine.adapters;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.DUser;
import com.evnetor.utils.AccountUtil;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.Badge;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import qc.utillibrary.StringUtil;

public class MineListAdapter extends CommonAdapter {
	private static final String TAG = MineListAdapter.class.toString();

	/**
	 * Unread count passed to every menu row's badge. It only shows up once rows are bound again
	 * after the setter is called.
	 */
	private int unreadCount = 0;
	/**
	 * Whether the badge's point indicator is shown. Like unreadCount, it is read only when a row
	 * is bound.
	 */
	private boolean showFriendRequestFlag = false;

	/**
	 * The row count is fixed and does not depend on mData: one header plus six menu rows, which
	 * are positions 1 to 6 in getView's switch.
	 */
	private static final int COUNT = 7;
	/**
	 * Must equal the number of distinct values getItemViewType returns, with types numbered from
	 * 0. That lets the list recycle header and menu rows separately, so the tag casts in getView
	 * always match.
	 */
	private static final int VIEW_TYPE_NUM = 2;
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_INFO = 1;

	/**
	 * Caches the header's child views so a recycled header row is not searched again with
	 * findViewById.
	 */
	private class HeaderViewHolder {
		CircleImageView photo;
		View noLoggedInView;
		Button loginBtn;
		Button registerBtn;
		View loggedInView;
		TextView name;
		TextView sex;
		TextView age;
		TextView area;
	}

	/**
	 * Caches the icon, badge and title of a menu row.
	 */
	private class InfoViewHolder {
		CircleImageView icon;
		Badge badge;
		TextView title;
	}

	public MineListAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		return COUNT;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_NUM;
	}

	/**
	 * Only position 0 is the header. Every other position, 1 to 6, falls through to the menu-row
	 * type.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_INFO;
		switch (position) {
		case 0:
			type = TYPE_HEADER;
			break;
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);

		// A null convertView means no recycled row of this type exists. The row is inflated and
		// its holder is stored as the tag, and the binding code below relies on that tag.
		if (convertView == null) {
			switch (type) {
			case TYPE_HEADER:
				convertView = layoutInflater.inflate(R.layout.listview_item_mine_fragment_header, parent, false);
				HeaderViewHolder headerViewHolder = new HeaderViewHolder();
				headerViewHolder.photo = (CircleImageView) convertView
						.findViewById(R.id.listview_item_mine_fragment_header_photo);
				headerViewHolder.noLoggedInView = convertView
						.findViewById(R.id.listview_item_mine_fragment_header_not_logged_in);
				headerViewHolder.loginBtn = (Button) convertView
						.findViewById(R.id.listview_item_mine_fragment_header_btn_login);
				headerViewHolder.registerBtn = (Button) convertView
						.findViewById(R.id.listview_item_mine_fragment_header_btn_register);
				headerViewHolder.loggedInView = convertView
						.findViewById(R.id.listview_item_mine_fragment_header_logged_in);
				headerViewHolder.name = (TextView) convertView
						.findViewById(R.id.listview_item_mine_fragment_header_name);
				headerViewHolder.sex = (TextView) convertView
						.findViewById(R.id.listview_item_mine_fragment_header_sex);
				headerViewHolder.age = (TextView) convertView
						.findViewById(R.id.listview_item_mine_fragment_header_age);
				headerViewHolder.area = (TextView) convertView
						.findViewById(R.id.listview_item_mine_fragment_header_area);
				convertView.setTag(headerViewHolder);
				break;
			case TYPE_INFO:
				convertView = layoutInflater.inflate(R.layout.listview_item_mine_fragment_info, parent, false);
				InfoViewHolder infoViewHolder = new InfoViewHolder();
				infoViewHolder.icon = (CircleImageView) convertView
						.findViewById(R.id.listview_item_mine_fragment_info_icon);
				infoViewHolder.badge = (Badge) convertView.findViewById(R.id.listview_item_mine_fragment_info_badge);
				infoViewHolder.title = (TextView) convertView.findViewById(R.id.listview_item_mine_fragment_info_title);
				convertView.setTag(infoViewHolder);
				break;
			}
		}

		// Binding runs for both new and recycled rows, so every view that can differ between
		// states is set again here.
		switch (type) {
		case TYPE_HEADER:
			final HeaderViewHolder headerViewHolder = (HeaderViewHolder) convertView.getTag();
			// Resets the photo and its click handler on every bind, so a recycled header never
			// keeps an earlier user's image before the loader replaces it.
			headerViewHolder.photo.setImageResource(R.drawable.icon_user_default);
			headerViewHolder.photo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DirectUtil.openUserDetailActivity((BaseActivity) context);
				}
			});
			// An empty token means the user is not logged in. The login and register buttons are
			// shown and the user-details block is hidden.
			if (StringUtil.isEmpty(AccountUtil.getToken())) {
				headerViewHolder.noLoggedInView.setVisibility(View.VISIBLE);
				headerViewHolder.loggedInView.setVisibility(View.GONE);
				headerViewHolder.loginBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						DirectUtil.openLoginActivity((BaseActivity) context);
					}
				});
				headerViewHolder.registerBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						DirectUtil.openRegisterActivity((BaseActivity) context);
					}
				});
			} else {
				headerViewHolder.noLoggedInView.setVisibility(View.GONE);
				headerViewHolder.loggedInView.setVisibility(View.VISIBLE);
				DUser user = DUser.getCurrentUser();
				// The loader is started only for a non-empty photo URI. Otherwise the default icon
				// set above stays, and the same default covers loading and failure.
				if (!StringUtil.isEmpty(user.getPhoto())) {
					DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_user_default)
							.showImageForEmptyUri(R.drawable.icon_user_default).showImageOnFail(R.drawable.icon_user_default).cacheInMemory(true)
							.cacheOnDisk(true).build();
					ImageLoader.getInstance().displayImage(user.getPhoto(), headerViewHolder.photo, options);
				}
				headerViewHolder.name.setText(user.getUserName());
				headerViewHolder.sex.setText(user.getSexString());
				// The age is shown followed by the "岁" suffix.
				headerViewHolder.age.setText(user.getAge() + "岁");
				// Province and city are joined with no separator, and each part is skipped when
				// empty or equal to DUser.UNKNOWN. For example, province "A" with an unknown city
				// gives "A". If both are skipped, the field shows DUser.UNKNOWN.
				String area = "";
				if (!StringUtil.isEmpty(user.getProvince()) && !user.getProvince().equals(DUser.UNKNOWN))
					area = area + user.getProvince();
				if (!StringUtil.isEmpty(user.getCity()) && !user.getCity().equals(DUser.UNKNOWN))
					area = area + user.getCity();
				if (StringUtil.isEmpty(area))
					area = DUser.UNKNOWN;
				headerViewHolder.area.setText(area);
			}
			break;
		case TYPE_INFO:
			InfoViewHolder infoViewHolder = (InfoViewHolder) convertView.getTag();
			String title = "";
			// Keeps -1 only if the position matches none of the cases below. With getCount
			// returning 7, positions 1 to 6 always set it.
			int resId = -1;
			boolean isShowBadge = false;
			switch (position) {
			case 1:
				title = "系统通知";
				resId = R.drawable.icon_mine_notice;
				break;
			case 2:
				title = "交友聊天";
				resId = R.drawable.icon_mine_chat;
				isShowBadge = true;
				break;
			case 3:
				title = "我的帖子";
				resId = R.drawable.icon_mine_post;
				break;
			case 4:
				title = "我的收藏";
				resId = R.drawable.icon_mine_favorite;
				break;
			case 5:
				title = "个人资料";
				resId = R.drawable.icon_mine_profile;
				break;
			case 6:
				title = "设置";
				resId = R.drawable.icon_mine_setting;
				break;
			}
			infoViewHolder.icon.setImageResource(resId);
			infoViewHolder.title.setText(title);
			// Only the chat row (position 2) shows the badge. The count and point are still pushed
			// to every menu row's badge, hidden or not.
			infoViewHolder.badge.setVisibility(isShowBadge ? View.VISIBLE : View.GONE);
			infoViewHolder.badge.updateCountNum(unreadCount);
			infoViewHolder.badge.showPoint(showFriendRequestFlag);
			break;
		}

		return convertView;
	}

	/**
	 * Call this before refreshing the list. The value is read only when rows are next bound.
	 */
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public void setShowFriendRequestFlag(boolean showFriendRequestFlag) {
		this.showFriendRequestFlag = showFriendRequestFlag;
	}
}
