/*
 * Shows a list of Friend cards, each with photo, name, sex, age, area and description. Each card
 * also has two buttons that pass the card's friend to an OnActionListener supplied by the caller.
 * The friends given to the constructor are stored through CommonAdapter's addData and read back by
 * position from mData, so cards appear in the order given. What the buttons do is left to the
 * listener.
 */
package com.evnetor.friend.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.Friend;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import qc.utillibrary.StringUtil;

public class FriendListAdapter extends CommonAdapter {
    private static final String TAG = FriendListAdapter.class.toString();

    private OnActionListener listener;

    /**
     * The listener is only used when a button is clicked, not while rows are built.
     */
    public FriendListAdapter(Context context, ArrayList<Friend> friends, OnActionListener listener) {
        super(context);
        addData(friends);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Holder lookups run once per inflated row; recycled rows reuse the holder stored as the
        // view's tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_item_friend, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.photo = (CircleImageView) convertView.findViewById(R.id.listview_item_friend_photo);
            viewHolder.name = (TextView) convertView.findViewById(R.id.listview_item_friend_name);
            viewHolder.sex = (TextView) convertView.findViewById(R.id.listview_item_friend_sex);
            viewHolder.age = (TextView) convertView.findViewById(R.id.listview_item_friend_age);
            viewHolder.area = (TextView) convertView.findViewById(R.id.listview_item_friend_area);
            viewHolder.description = (TextView) convertView.findViewById(R.id.listview_item_friend_description);
            viewHolder.sendMessage = (Button) convertView.findViewById(R.id.listview_item_friend_send_message);
            viewHolder.follow = (Button) convertView.findViewById(R.id.listview_item_friend_follow);
            viewHolder.padding = convertView.findViewById(R.id.listview_item_friend_padding);
            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Each element of mData is cast to Friend, so only Friend objects may be added to this
        // adapter.
        final Friend friend = (Friend) mData.get(position);

        ImageLoader.getInstance().displayImage(friend.getPhoto(), viewHolder.photo, MainApplication.LIST_PHOTO_OPTION);

        String name = friend.getNickName();
        if (StringUtil.isEmpty(name)) {
            name = friend.getUserName();
        }
        viewHolder.name.setText(name);
        viewHolder.sex.setText(friend.getSexString());
        viewHolder.age.setText(friend.getAge() + "岁");

        // Province, city and district are concatenated with no separator.
        viewHolder.area.setText(friend.getProvince() + friend.getCity() + friend.getDistrict());

        viewHolder.description.setText(friend.getDescription());

        // New listeners are set on every bind because rows are recycled. Each one captures this
        // position's friend, so a reused row never acts on the friend it showed before.
        viewHolder.sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSendMessageAction(friend);
            }
        });

        viewHolder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFollowAction(friend);
            }
        });

        // The spacer view is hidden only under the last row, for example at position 4 with 5
        // friends. It is made visible again when a recycled row is bound at any other position.
        if (position == mData.size() - 1) {
            viewHolder.padding.setVisibility(View.GONE);
        } else {
            viewHolder.padding.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class ViewHolder {
        CircleImageView photo;
        TextView name;
        TextView sex;
        TextView age;
        TextView area;
        TextView description;
        Button sendMessage;
        Button follow;
        View padding;
    }

    /**
     * Implemented by the screen that owns the list; each method receives the friend of the row
     * whose button was clicked.
     */
    public interface OnActionListener {
        void onSendMessageAction(Friend friend);
        void onFollowAction(Friend friend);
    }
}
