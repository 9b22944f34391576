/*
 * Binds each chat session to a recycled row view. The first time a row is inflated, its child
 * views are looked up once and kept in a ViewHolder on the row's tag, and later calls reuse them.
 * Each call sets the partner's avatar, unread dot, name, session count, time and latest message.
 */
package com.evnetor.im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.ServerUrlList;
import com.evnetor.network.model.ChatNotification;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import qc.utillibrary.TimeUtil;

/**
 * One row per chat session, laid out and bound like the chat rows of MineNotificationListAdapter.
 */
public class ChatSessionListAdapter extends CommonAdapter {

    private class ViewHolder {
        CircleImageView photo;
        CircleImageView redFlag;
        TextView author;
        TextView count;
        TextView time;
        TextView message;
    }

    public ChatSessionListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with the parent but not attached, as ListView attaches rows itself.
            convertView = layoutInflater.inflate(R.layout.listview_item_mine_notification_type_chat, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.photo = (CircleImageView) convertView.findViewById(R.id.listview_item_mine_notification_type_chat_photo);
            viewHolder.redFlag = (CircleImageView) convertView.findViewById(R.id.listview_item_mine_notification_type_chat_red_flag);
            viewHolder.author = (TextView) convertView.findViewById(R.id.listview_item_mine_notification_type_chat_author);
            viewHolder.count = (TextView) convertView.findViewById(R.id.listview_item_mine_notification_type_chat_count);
            viewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_mine_notification_type_chat_time);
            viewHolder.message = (TextView) convertView.findViewById(R.id.listview_item_mine_notification_type_chat_message);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The partner is the "to" side of the session.
        ChatNotification chatNotification = (ChatNotification) mData.get(position);
        // The avatar URL ends with the partner's uid, e.g. uid 42 gives URL_AVATAR +
        // "?size=middle&uid=42"; the default user icon covers loading and failure.
        ImageLoader.getInstance().displayImage(ServerUrlList.URL_AVATAR + "?size=middle&uid=" + chatNotification.getAuthorIdMessageTo(), viewHolder.photo, MainApplication.LIST_PHOTO_OPTION);
        // The dot shows only for unread sessions; GONE rather than INVISIBLE also frees its space
        // in the layout.
        viewHolder.redFlag.setVisibility(chatNotification.isRead() ? View.GONE : View.VISIBLE);
        viewHolder.author.setText(chatNotification.getAuthorMessageTo());
        // E.g. a pm count of 3 reads "3条对话".
        viewHolder.count.setText(chatNotification.getPmNum() + "条对话");
        // The time must be a decimal integer string; Integer.parseInt throws NumberFormatException
        // on anything else, including an empty or null value.
        viewHolder.time.setText(TimeUtil.formatData("yyyy-MM-dd HH:mm:ss", Integer.parseInt(chatNotification.getTime())));
        viewHolder.message.setText(chatNotification.getMessage());
        return convertView;
    }
}
