/*
 * Fills a list with one row per NewsComment, showing the commenter's avatar, name, time and text.
 * The constructor passes the comments to CommonAdapter.addData, and getView reads each row's
 * comment from mData by position. Rows follow the view-holder pattern: a row is inflated once, its
 * holder is stored in the view's tag, and recycled rows reuse both.
 */
package com.evnetor.news.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.NewsComment;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import qc.utillibrary.DisplayUtil;

public class NewsCommentListAdapter extends CommonAdapter {

    public NewsCommentListAdapter(Context context, ArrayList<NewsComment> dataList) {
        super(context);
        this.addData(dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        NewsCommentViewHolder viewHolder;

        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.listview_item_news_comment, parent, false);
            viewHolder = new NewsCommentViewHolder();

            viewHolder.photo = (CircleImageView) view.findViewById(R.id.listview_item_news_comment_photo);
            viewHolder.userName = (TextView) view.findViewById(R.id.listview_item_news_comment_username);
            viewHolder.time = (TextView) view.findViewById(R.id.listview_item_news_comment_time);
            viewHolder.content = (TextView) view.findViewById(R.id.listview_item_news_comment_content);

            // 头像为屏幕宽度10%
            double size = DisplayUtil.getScreenWidth((Activity) context) * 0.1;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.photo.getLayoutParams();
            params.width = (int) size;
            params.height = (int) size;
            viewHolder.photo.setLayoutParams(params);

            view.setTag(viewHolder);
        } else {
            view = convertView;
        }

        NewsComment comment = (NewsComment) mData.get(position);

        viewHolder = (NewsCommentViewHolder) view.getTag();
        // Clears the old avatar first, so a recycled row never shows the previous commenter's
        // picture while the new one loads.
        viewHolder.cleanImage();
        ImageLoader.getInstance().displayImage(comment.getUserPhoto(), viewHolder.photo);
        viewHolder.userName.setText(comment.getCommentUserName());
        viewHolder.time.setText(comment.getTime());
        viewHolder.content.setText(comment.getComment());

        return view;
    }

    /**
     * Holds the row's views so they are looked up only when the row is inflated.
     */
    private class NewsCommentViewHolder {
        CircleImageView photo;
        TextView userName;
        TextView time;
        TextView content;

        public void cleanImage() {
            photo.setImageDrawable(null);
        }
    }

}
