/*
 * Renders a chat-style list of Message items in two layouts, one for the user's own messages and
 * one for everyone else's. getItemViewType picks the layout from isMine. getView inflates the
 * matching layout only when there is no view to recycle, and caches its four child views in a
 * ViewHolder stored as the view's tag. Every call then fills that holder from the Message at the
 * position: the avatar image loaded by URL, the formatted time, the author name and the content.
 */
package com.evnetor.common.adapter;

import com.evnetor.network.ServerUrlList;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.Message;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import qc.utillibrary.TimeUtil;

public class MessageAdapter extends CommonAdapter {

    private static final String TAG = MessageAdapter.class.toString();

    public MessageAdapter(Context context, ArrayList<Message> messages) {
        super(context);
        addData(messages);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns (0 and 1), so the
        // ListView keeps a separate recycle pool per layout and never hands a mine-layout view to
        // a friend-layout row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = (Message) mData.get(position);
        // 0 selects the mine layout and 1 the friend layout; mData is the base class's item list,
        // so every item must be a Message or this cast throws ClassCastException.
        return message.isMine() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder viewHolder;
        // Because recycling is per view type, a non-null convertView already has the right layout
        // and a filled holder tag, so only new views are inflated here.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            switch (type) {
                case 0:
                    convertView = layoutInflater.inflate(R.layout.listview_item_message_type_mine, parent, false);
                    viewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_message_type_mine_time);
                    viewHolder.photo = (CircleImageView) convertView.findViewById(R.id.listview_item_message_type_mine_photo);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.listview_item_message_type_mine_name);
                    viewHolder.content = (TextView) convertView.findViewById(R.id.listview_item_message_type_mine_content);
                    break;
                case 1:
                    convertView = layoutInflater.inflate(R.layout.listview_item_message_type_friend, parent, false);
                    viewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_message_type_friend_time);
                    viewHolder.photo = (CircleImageView) convertView.findViewById(R.id.listview_item_message_type_friend_photo);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.listview_item_message_type_friend_name);
                    viewHolder.content = (TextView) convertView.findViewById(R.id.listview_item_message_type_friend_content);
                    break;
                default:
                    convertView = new View(context);
                    break;
            }
            convertView.setTag(viewHolder);
        }
        Message message = (Message) mData.get(position);
        viewHolder = (ViewHolder) convertView.getTag();
        // The avatar URL appends size=middle and the author's id as uid query parameters, e.g.
        // author id 42 gives URL_AVATAR + "?size=middle&uid=42", and ImageLoader loads it into the
        // round photo view.
        ImageLoader.getInstance().displayImage(ServerUrlList.URL_AVATAR + "?size=middle&uid=" + message.getAuthorId(), viewHolder.photo, MainApplication.LIST_PHOTO_OPTION);
        // getTime must hold a decimal integer string, since Integer.parseInt throws
        // NumberFormatException otherwise; the parsed number is passed to TimeUtil.formatData with
        // the date pattern.
        viewHolder.time.setText(TimeUtil.formatData("yyyy-MM-dd HH:mm:ss", Integer.parseInt(message.getTime())));
        viewHolder.name.setText(message.getAuthor());
        viewHolder.content.setText(message.getContent());
        return convertView;
    }

    private class ViewHolder {
        TextView time;
        CircleImageView photo;
        TextView name;
        TextView content;
    }


}
