/*
 * Renders post-type notifications as list rows. The constructor loads the given list into the
 * inherited data store through addData. getView then inflates a new row or recycles an old one,
 * and fills the avatar, unread dot, time and message for the item at that position. A ViewHolder
 * kept in each row's tag caches the child views, so a recycled row skips the findViewById lookups.
 * Each message passes through filter before display, which cuts a trailing suffix.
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

public class PostNotificationAdapter extends CommonAdapter {
    private static final String TAG = PostNotificationAdapter.class
            .toString();

    public PostNotificationAdapter(Context context,
            ArrayList<Notification> notifications) {
        super(context);
        addData(notifications);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // Only a fresh row is inflated and given a holder; a recycled convertView already carries
        // its holder in the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(
                    R.layout.listview_item_post_notification, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.photo = (CircleImageView) convertView
                    .findViewById(R.id.listview_item_post_notification_photo);
            viewHolder.redFlag = (CircleImageView) convertView
                    .findViewById(R.id.listview_item_post_notification_red_flag);
            viewHolder.time = (TextView) convertView
                    .findViewById(R.id.listview_item_post_notification_time);
            viewHolder.message = (TextView) convertView
                    .findViewById(R.id.listview_item_post_notification_message);
            convertView.setTag(viewHolder);
        }

        Notification notification = (Notification) mData.get(position);
        // Reading the holder back from the tag covers both new and recycled rows. The avatar URL
        // carries the author id, and the dot shows only while isRead is false. The time string
        // must be a decimal integer that fits an int, or Integer.parseInt throws
        // NumberFormatException.
        viewHolder = (ViewHolder) convertView.getTag();
        // 照片
        ImageLoader.getInstance().displayImage(
                ServerUrlList.URL_AVATAR + "?size=middle&uid="
                        + notification.getAuthorId(),
                viewHolder.photo, MainApplication.LIST_PHOTO_OPTION);
        // 标志
        viewHolder.redFlag.setVisibility(notification.isRead() ? View.GONE
                : View.VISIBLE);
        // 时间
        viewHolder.time.setText(TimeUtil.formatData(
                "yyyy-MM-dd HH:mm:ss",
                Integer.parseInt(notification.getTime())));
        // 信息
        viewHolder.message.setText(filter(notification.getMessage()));

        return convertView;
    }

    /**
     * Drops a trailing suffix and trims; a message without it comes back unchanged. Example: "abc
     * 查看" has length 6, lastIndexOf gives 4, substring(0, 4) is "abc " and trim yields "abc".
     */
    private String filter(String message) {
        String suffix = "查看";
        if (message.endsWith(suffix)) {
            return message.substring(0, message.lastIndexOf(suffix)).trim();

        } else
            return message;
    }

    private class ViewHolder {
        CircleImageView photo;
        CircleImageView redFlag;
        TextView time, message;
    }
}
