/*
 * Binds post-related notifications, one row per Notification in mData, which the constructor fills
 * from the given list. Each row loads the author's avatar, shows a red flag while unread, formats
 * the integer time with date and clock, and shows the message after filter removes a trailing
 * "查看".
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
import com.evnetor.network.model.Notification;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import qc.utillibrary.TimeUtil;

public class NotificationPostAdapter extends CommonAdapter {
	private static final String TAG = NotificationPostAdapter.class.toString();

	/**
	 * Caches the avatar, unread flag, time and message views of a row.
	 */
	private class ViewHolder {
		CircleImageView photo;
		CircleImageView redFlag;
		TextView time;
		TextView message;
	}

	public NotificationPostAdapter(Context context, ArrayList<Notification> notifications) {
		super(context);

		addData(notifications);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is inflated and its holder tagged only when there is no recycled view.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.listview_item_post_notification, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.photo = (CircleImageView) convertView.findViewById(R.id.listview_item_post_notification_photo);
			viewHolder.redFlag = (CircleImageView) convertView.findViewById(R.id.listview_item_post_notification_red_flag);
			viewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_post_notification_time);
			viewHolder.message = (TextView) convertView.findViewById(R.id.listview_item_post_notification_message);
			convertView.setTag(viewHolder);
		}
		Notification notification = (Notification) mData.get(position);
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		ImageLoader.getInstance().displayImage(ServerUrlList.URL_AVATAR + "?size=middle&uid=" + notification.getAuthorId(), viewHolder.photo, MainApplication.LIST_PHOTO_OPTION);
		// The red flag is shown only for unread notifications. It is set on every bind, so a
		// recycled row never keeps an earlier state.
		viewHolder.redFlag.setVisibility(notification.isRead() ? View.GONE : View.VISIBLE);
		// The time string must be a decimal integer, or Integer.parseInt throws
		// NumberFormatException.
		viewHolder.time.setText(TimeUtil.formatData("yyyy-MM-dd HH:mm:ss", Integer.parseInt(notification.getTime())));
		viewHolder.message.setText(filter(notification.getMessage()));

		return convertView;
	}
	
	/**
	 * Removes a trailing "查看" and trims the rest. Because endsWith has already matched,
	 * lastIndexOf finds that suffix. For example, "abc 查看" (length 6) gives index 4, then
	 * substring "abc " trims to "abc". A message without the suffix is returned unchanged. A null
	 * message throws NullPointerException.
	 */
	private String filter(String message) {
		if (message.endsWith("查看")) {
			int index = message.lastIndexOf("查看");
			return message.substring(0, index).trim();
		}
		return message;
	}

}
