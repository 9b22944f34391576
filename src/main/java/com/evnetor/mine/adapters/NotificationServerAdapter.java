/*
 * Shows a list of notifications, each row with an unread marker, a formatted time and the message
 * text with one fixed trailing phrase removed. The constructor hands the list to the base adapter
 * through addData. getView then reads each row from mData by position and reuses inflated rows
 * through a ViewHolder kept in the view's tag.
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

public class NotificationServerAdapter extends CommonAdapter {

    private static final String TAG = NotificationServerAdapter.class.toString();

    public NotificationServerAdapter(Context context, ArrayList<Notification> data) {
        super(context);

        addData(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate and look up child views only when the ListView has no row to recycle; later
        // binds get the views back from the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_item_server_notification, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.time = (TextView)convertView.findViewById(R.id.listview_item_server_notification_time);
            viewHolder.message = (TextView)convertView.findViewById(R.id.listview_item_server_notification_message);
            viewHolder.redFlag = (CircleImageView)convertView.findViewById(R.id.listview_item_server_notification_red_flag);
            convertView.setTag(viewHolder);
        }

        Notification notification = (Notification)mData.get(position);

        ViewHolder viewHolder = (ViewHolder)convertView.getTag();
        // Visibility is set on every bind because a recycled row keeps the marker state of the
        // notification it showed before.
        viewHolder.redFlag.setVisibility(notification.isRead() ? View.GONE : View.VISIBLE);
        // getTime must hold a decimal integer that fits in an int, or parseInt throws
        // NumberFormatException; the number is passed unchanged to TimeUtil.formatData with this
        // pattern.
        viewHolder.time.setText(TimeUtil.formatData("yyyy-MM-dd HH:mm:ss", Integer.parseInt(notification.getTime())));
        viewHolder.message.setText(filter(notification.getMessage()));

        return convertView;
    }

    /**
     * 过滤消息中固定的后缀
     */
    private String filter(String message) {
        // message must not be null. Only a message ending with the suffix is cut, at its last
        // occurrence, then trimmed: "欢迎 看看我能做什么" becomes "欢迎".
        if(message.endsWith("看看我能做什么")) {
            message = message.substring(0, message.lastIndexOf("看看我能做什么")).trim();
        }
        return message;
    }

    private class ViewHolder {
        CircleImageView redFlag;
        TextView time;
        TextView message;
    }
}
