/*
 * Lists the user's friends with an avatar, a display name and buttons to send a message or stop
 * following. Each button passes the row's Friend object to the listener given at construction. The
 * constructor passes the friend list to CommonAdapter.addData, and getView reads rows back from
 * mData by position. Each row's child views are found once and cached in a ViewHolder tag.
 */
package com.evnetor.mine.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.Friend;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import qc.utillibrary.StringUtil;

public class MineFriendListAdapter extends CommonAdapter {

    /**
     * Both callbacks receive the whole Friend rather than an id, so the handler can use any of its
     * fields.
     */
    public interface OnActionListener {
        void onSendMessageAction(Friend friend);
        void onStopFollowAction(Friend friend);
    }

    /**
     * Both click handlers call it without a null check, so the constructor must receive a non-null
     * listener.
     */
    private OnActionListener listener;

    public MineFriendListAdapter(Context context, ArrayList<Friend> friends, OnActionListener listener) {
        super(context);
        addData(friends);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_item_mine_friend, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.photo = (CircleImageView) convertView.findViewById(R.id.listview_item_mine_friend_photo);
            viewHolder.name = (TextView) convertView.findViewById(R.id.listview_item_mine_friend_name);
            viewHolder.sendMessageBtn = (ImageButton) convertView.findViewById(R.id.listview_item_mine_friend_send_message);
            viewHolder.stopFollowBtn = (ImageButton) convertView.findViewById(R.id.listview_item_mine_friend_stop_follow);

            convertView.setTag(viewHolder);
        }

        final Friend friend = (Friend) mData.get(position);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // getPhoto is used directly as the image address, whereas the notification list builds its
        // avatar URL from an id.
        ImageLoader.getInstance().displayImage(friend.getPhoto(), viewHolder.photo, MainApplication.LIST_PHOTO_OPTION);

        // Falls back to the user name when StringUtil.isEmpty reports the nickname empty, so
        // nickname "" with user name "bob" shows "bob".
        String name = friend.getNickName();
        if (StringUtil.isEmpty(name)) {
            name = friend.getUserName();
        }
        viewHolder.name.setText(name);

        // Handlers are replaced on every bind so a recycled row acts on the friend it now shows.
        viewHolder.sendMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSendMessageAction(friend);
            }
        });

        viewHolder.stopFollowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStopFollowAction(friend);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        CircleImageView photo;
        TextView name;
        ImageButton sendMessageBtn;
        ImageButton stopFollowBtn;
    }
}
