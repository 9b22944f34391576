/*
 * Renders system notifications as text-only list rows with no avatar. getView inflates or recycles
 * a row from its own server layout and shows an unread dot, a formatted time and a filtered
 * message for the item at that position. The constructor hands the list to addData on the
 * inherited store, and each row's tag holds a ViewHolder with the three child views.
 */
package com.evnetor.mine.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.Notification;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import qc.utillibrary.TimeUtil;

public class ServerNotificationAdapter extends CommonAdapter {
    private static final String TAG = ServerNotificationAdapter.class.toString();

    public ServerNotificationAdapter(Context context, ArrayList<Notification> notifications) {
        super(context);
        addData(notifications);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_item_server_notification, parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_server_notification_time);
            viewHolder.message = (TextView) convertView
                    .findViewById(R.id.listview_item_server_notification_message);
            viewHolder.redFlag = (CircleImageView) convertView
                    .findViewById(R.id.listview_item_server_notification_red_flag);
            convertView.setTag(viewHolder);
        }

        Notification notification = (Notification) mData.get(position);
        // The holder always comes from the tag, whether it was just set or the row was recycled.
        // The dot is visible only for unread items, and the time must parse as an int or parseInt
        // throws.
        viewHolder = (ViewHolder) convertView.getTag();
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
     * Cuts a longer trailing suffix than the other two adapters and trims the rest; without the
     * suffix the message is returned unchanged.
     */
    private String filter(String message) {
        String suffix = "看看我能做什么";
        if (message.endsWith(suffix)) {
            return message.substring(0, message.lastIndexOf(suffix)).trim();

        } else
            return message;
    }

    private class ViewHolder {
        CircleImageView redFlag;
        TextView time, message;
    }
}
