/*
 * Lists a circle's posts, each row showing the author photo and name, title, formatted post time,
 * reply and visit counts, and a marker image shown when displayOrder is "1". Row views are
 * inflated once, with the photo sized from the screen width, and kept in a holder. Each bind
 * clears the old photo before the image loader loads the new one.
 */
package com.evnetor.circle.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.CirclePost;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import qc.utillibrary.DisplayUtil;
import qc.utillibrary.TimeUtil;

public class CirclePostListAdapter extends CommonAdapter {
    /**
     * Keeps the row's views so binding skips findViewById.
     */
    private class CirclePostViewHolder {
        TextView title;
        ImageView displayOrder;
        CircleImageView authorPhoto;
        TextView author;
        TextView time;
        TextView reply;
        TextView visit;

        /**
         * Clearing the drawable stops a recycled row from showing the previous author's photo
         * while the new one loads.
         */
        public void cleanImage(){
            authorPhoto.setImageDrawable(null);
        }
    }

    public CirclePostListAdapter(Context context, ArrayList<CirclePost> circlePostArrayList) {
        super(context);
        addData(circlePostArrayList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = layoutInflater.inflate(R.layout.listview_item_circle_post, parent, false);
            CirclePostViewHolder circlePostViewHolder = new CirclePostViewHolder();
            circlePostViewHolder.title = (TextView) convertView.findViewById(R.id.listview_item_circle_post_title);
            circlePostViewHolder.displayOrder = (ImageView) convertView.findViewById(R.id.listview_item_circle_post_display_order);
            circlePostViewHolder.author = (TextView) convertView.findViewById(R.id.listview_item_circle_post_author);
            circlePostViewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_circle_post_time);
            circlePostViewHolder.reply = (TextView) convertView.findViewById(R.id.listview_item_circle_post_reply);
            circlePostViewHolder.visit = (TextView) convertView.findViewById(R.id.listview_item_circle_post_visit);
            circlePostViewHolder.authorPhoto = (CircleImageView) convertView.findViewById(R.id.listview_item_circle_post_author_photo);

            // The photo is a square 10% of the screen width; for example, 720 px gives 72 px. The
            // cast requires the context to be an Activity.
            double photoSize = DisplayUtil.getScreenWidth((Activity) context) * 0.1;
            LinearLayout.LayoutParams photoLayoutParams = (LinearLayout.LayoutParams) circlePostViewHolder.authorPhoto.getLayoutParams();
            photoLayoutParams.width = (int) photoSize;
            photoLayoutParams.height = (int) photoSize;
            circlePostViewHolder.authorPhoto.setLayoutParams(photoLayoutParams);

            convertView.setTag(circlePostViewHolder);
        }

        CirclePostViewHolder circlePostViewHolder = (CirclePostViewHolder) convertView.getTag();

        CirclePost circlePost = (CirclePost) mData.get(position);

        circlePostViewHolder.cleanImage();
        ImageLoader.getInstance().displayImage(circlePost.getAuthorPhoto(), circlePostViewHolder.authorPhoto, MainApplication.LIST_PHOTO_OPTION);
        circlePostViewHolder.title.setText(circlePost.getTitle());
        circlePostViewHolder.author.setText(circlePost.getAuthor());
        // The post time is an integer held as a string; it is parsed and then formatted with the
        // pattern. A non-numeric value makes parseInt throw.
        circlePostViewHolder.time.setText(TimeUtil.formatData("yyyy-MM-dd HH:mm:ss", Integer.parseInt(circlePost.getPostTime())));
        circlePostViewHolder.reply.setText(circlePost.getReplyCount());
        circlePostViewHolder.visit.setText(circlePost.getVisitCount());

        // Only exactly "1" shows the marker, and any other value hides it, which also resets
        // recycled rows. A null displayOrder makes equals throw NullPointerException.
        if (circlePost.getDisplayOrder().equals("1")) {
            circlePostViewHolder.displayOrder.setVisibility(View.VISIBLE);
        } else {
            circlePostViewHolder.displayOrder.setVisibility(View.GONE);
        }

        return convertView;
    }
}
