/*
 * Lists notification categories followed by chat conversations, using three row types. Positions 0
 * and 5 are section headers, 1 to 4 are fixed category rows, and positions from 6 onward map to
 * entries of mData, which are cast to ChatNotification. getCount drops the chat header when mData
 * is empty. getView inflates a row and its holder only when there is no recycled view, then binds
 * by position.
 */
package com.evnetor.mine.adapters;

import com.evnetor.network.ServerUrlList;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.ChatNotification;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import qc.utillibrary.TimeUtil;

public class MineNotificationListAdapter extends CommonAdapter {
	private static final String TAG = MineNotificationListAdapter.class.toString();

	/**
	 * Must equal the number of type values (0 to 2) returned by getItemViewType, so the list
	 * passes getView only recycled rows of the matching type and holder.
	 */
	private static final int VIEW_TYPE_NUM = 3;
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_CATEGORY = 1;
	private static final int TYPE_CHAT = 2;

	private class SectionViewHolder {
		TextView title;
	}

	private class CategoryViewHolder {
		TextView title;
	}

	private class ChatViewHolder {
		CircleImageView photo;
		CircleImageView redFlag;
		TextView author;
		TextView count;
		TextView time;
		TextView message;
	}

	public MineNotificationListAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		// With chats present, the count is the 5 fixed rows plus the chat header plus the chats.
		// For example, 3 chats give 9 rows. With none, only positions 0 to 4 exist, so the chat
		// section header at position 5 is never requested.
		return mData.size() > 0 ? 6 + mData.size() : 5;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_NUM;
	}

	@Override
	public int getItemViewType(int position) {
		// Any position not listed below, which in practice means 6 and beyond, is a chat row.
		int type = TYPE_CHAT;
		switch (position) {
		case 0:
		case 5:
			type = TYPE_SECTION;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			type = TYPE_CATEGORY;
			break;
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);

		if (convertView == null) {
			switch (type) {
			case TYPE_SECTION:
				convertView = layoutInflater
						.inflate(R.layout.listview_section_mine_notification, parent, false);
				SectionViewHolder sectionViewHolder = new SectionViewHolder();
				sectionViewHolder.title = (TextView) convertView.findViewById(R.id.listview_section_mine_notification_title);
				convertView.setTag(sectionViewHolder);
				break;
			case TYPE_CATEGORY:
				convertView = layoutInflater.inflate(R.layout.listview_item_mine_notification_type_category,
						parent, false);
				CategoryViewHolder categoryViewHolder = new CategoryViewHolder();
				categoryViewHolder.title = (TextView) convertView
						.findViewById(R.id.listview_item_mine_notification_type_category_title);
				convertView.setTag(categoryViewHolder);
				break;
			case TYPE_CHAT:
				convertView = layoutInflater.inflate(R.layout.listview_item_mine_notification_type_chat,
						parent, false);
				ChatViewHolder chatViewHolder = new ChatViewHolder();
				chatViewHolder.photo = (CircleImageView) convertView
						.findViewById(R.id.listview_item_mine_notification_type_chat_photo);
				chatViewHolder.redFlag = (CircleImageView) convertView
						.findViewById(R.id.listview_item_mine_notification_type_chat_red_flag);
				chatViewHolder.author = (TextView) convertView
						.findViewById(R.id.listview_item_mine_notification_type_chat_author);
				chatViewHolder.count = (TextView) convertView
						.findViewById(R.id.listview_item_mine_notification_type_chat_count);
				chatViewHolder.time = (TextView) convertView
						.findViewById(R.id.listview_item_mine_notification_type_chat_time);
				chatViewHolder.message = (TextView) convertView
						.findViewById(R.id.listview_item_mine_notification_type_chat_message);
				convertView.setTag(chatViewHolder);
				break;
			}
		}

		// Section and category titles depend only on position, so they are set again on every bind
		// of a recycled row.
		switch (type) {
		case TYPE_SECTION:
			SectionViewHolder sectionViewHolder = (SectionViewHolder) convertView.getTag();
			switch (position) {
			case 0:
				sectionViewHolder.title.setText("通知");
				break;
			case 5:
				sectionViewHolder.title.setText("聊天");
				break;
			}
			break;
		case TYPE_CATEGORY:
			CategoryViewHolder categoryViewHolder = (CategoryViewHolder) convertView.getTag();
			switch (position) {
			case 1:
				categoryViewHolder.title.setText("系统通知");
				break;
			case 2:
				categoryViewHolder.title.setText("好友请求");
				break;
			case 3:
				categoryViewHolder.title.setText("帖子相关");
				break;
			case 4:
				categoryViewHolder.title.setText("悬赏");
				break;
			}
			break;
		case TYPE_CHAT:
			// Chat rows start after the 6 leading rows, so position 6 maps to mData index 0. With
			// 3 chats, position 8 maps to index 2.
			ChatNotification chatNotification = (ChatNotification) mData.get(position - 6);
			ChatViewHolder chatViewHolder = (ChatViewHolder) convertView.getTag();
			// The avatar is requested from the avatar URL, with the recipient's id as the uid
			// parameter, at middle size.
			ImageLoader.getInstance().displayImage(ServerUrlList.URL_AVATAR + "?size=middle&uid=" + chatNotification.getAuthorIdMessageTo(), chatViewHolder.photo, MainApplication.LIST_PHOTO_OPTION);
			// The red flag marks unread conversations and is hidden once the notification is read.
			chatViewHolder.redFlag.setVisibility(chatNotification.isRead() ? View.GONE : View.VISIBLE);
			chatViewHolder.author.setText(chatNotification.getAuthorMessageTo());
			// The message count is followed by the "条对话" suffix.
			chatViewHolder.count.setText(chatNotification.getPmNum() + "条对话");
			// The time string must hold a decimal integer. Integer.parseInt throws
			// NumberFormatException on anything else, including an empty string.
			chatViewHolder.time.setText(TimeUtil.formatData("yyyy-MM-dd HH:mm:ss", Integer.parseInt(chatNotification.getTime())));
			chatViewHolder.message.setText(chatNotification.getMessage());
			break;
		}

		return convertView;
	}
}
