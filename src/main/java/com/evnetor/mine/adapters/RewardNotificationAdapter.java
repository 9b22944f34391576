/*
 * Renders reward-type notifications as list rows, built the same way as the post adapter's rows.
 * The constructor fills the inherited data through addData, and getView inflates or recycles a row
 * and binds the avatar, unread dot, formatted time and filtered message for one position. It
 * reuses the post notification layout and its view ids, so a change to that layout affects both
 * adapters. A ViewHolder in each row's tag saves repeated view lookups.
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

public class RewardNotificationAdapter extends CommonAdapter {
    private static final String TAG = RewardNotificationAdapter.class.toString();

    public RewardNotificationAdapter(Context context, ArrayList<Notification> notifications) {
        super(context);
        addData(notifications);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // A null convertView means a new row: it is inflated with attachToRoot false, since the
        // list attaches rows itself, and a new holder is stored in its tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_item_post_notification, parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.photo = (CircleImageView) convertView
                    .findViewById(R.id.listview_item_post_notification_photo);
            viewHolder.redFlag = (CircleImageView) convertView
                    .findViewById(R.id.listview_item_post_notification_red_flag);
            viewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_post_notification_time);
            viewHolder.message = (TextView) convertView
                    .findViewById(R.id.listview_item_post_notification_message);
            convertView.setTag(viewHolder);
        }

        Notification notification = (Notification) mData.get(position);
        // The holder comes from the tag for both new and recycled rows. The dot is hidden once the
        // item is read, and a time string that is not an int-sized integer makes Integer.parseInt
        // throw.
        viewHolder = (ViewHolder) convertView.getTag();
        // 照片
        ImageLoader.getInstance().displayImage(
                ServerUrlList.URL_AVATAR + "?size=middle&uid=" + notification.getAuthorId(),
                viewHolder.photo, MainApplication.LIST_PHOTO_OPTION);
        // 标志
        viewHolder.redFlag.setVisibility(notification.isRead() ? View.GONE : View.VISIBLE);
        // 时间
        viewHolder.time.setText(TimeUtil.formatData("yyyy-MM-dd HH:mm:ss",
                Integer.parseInt(notification.getTime())));
        // 信息
        viewHolder.message.setText(filter(notification.getMessage()));

        return convertView;
    }

    /**
     * Returns the message without a trailing suffix, trimmed; for example "done 查看" becomes
     * "done". Any other message is returned as is.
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
