/*
 * Shows each friend notification as a row with the author's avatar, name and formatted time, plus
 * refuse and accept buttons. Clicks on those buttons pass the author id to the listener given at
 * construction. The constructor hands the notification list to CommonAdapter.addData, and getView
 * reads rows back from mData by position. A row layout is inflated only when no recycled view is
 * offered, and its child views are cached in a ViewHolder stored as the view's tag.
 */
package com.evnetor.mine.adapters;

import com.evnetor.network.ServerUrlList;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.Notification;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import qc.utillibrary.TimeUtil;

public class FriendNotificationAdapter extends CommonAdapter {
    private static final String TAG = FriendNotificationAdapter.class.toString();

    /**
     * Callback for the two row buttons; each method receives the author id of the notification in
     * the clicked row.
     */
    public interface OnBeFollowActionListener {
        void onRefuse(String authorId);
        void onAccept(String authorId);
    }

    /**
     * May be null; both click handlers check it first, so a null listener makes the buttons do
     * nothing.
     */
    private OnBeFollowActionListener listener;

    public FriendNotificationAdapter(Context context, ArrayList<Notification> notifications, OnBeFollowActionListener listener) {
        super(context);
        addData(notifications);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Child views are looked up only for a freshly inflated row; a recycled convertView
        // already carries its ViewHolder in the tag read below.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_item_friend_notification, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.photo = (CircleImageView) convertView.findViewById(R.id.listview_item_friend_notification_photo);
            viewHolder.author = (TextView) convertView.findViewById(R.id.listview_item_friend_notification_author);
            viewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_friend_notification_time);
            viewHolder.refuseBtn = (Button) convertView.findViewById(R.id.listview_item_friend_notification_refuse);
            viewHolder.acceptBtn = (Button) convertView.findViewById(R.id.listview_item_friend_notification_accept);

            convertView.setTag(viewHolder);
        }

        final Notification notification = (Notification) mData.get(position);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        // The avatar URL is built from the author id, so id 42 gives URL_AVATAR +
        // "?size=middle&uid=42".
        ImageLoader.getInstance().displayImage(ServerUrlList.URL_AVATAR + "?size=middle&uid=" + notification.getAuthorId(), viewHolder.photo,
                MainApplication.LIST_PHOTO_OPTION);
        // getTime must hold a decimal integer that fits in an int, or Integer.parseInt throws.
        viewHolder.time.setText(TimeUtil.formatData("yyyy-MM-dd HH:mm:ss", Integer.parseInt(notification.getTime())));
        viewHolder.author.setText(notification.getAuthor());

        // Handlers are set again on every bind so a recycled row reports the author id of the
        // notification it now shows.
        viewHolder.refuseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRefuse(notification.getAuthorId());
                }
            }
        });
        viewHolder.acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccept(notification.getAuthorId());
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        CircleImageView photo;
        TextView author;
        TextView time;
        Button refuseBtn;
        Button acceptBtn;
    }
}
