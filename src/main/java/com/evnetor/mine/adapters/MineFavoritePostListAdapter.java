/*
 * Lists favorited posts as rows with a title, a date and an unlike button. Clicking unlike passes
 * the post's id to an optional listener. The constructor passes its posts to
 * CommonAdapter.addData, and getView reads them back from mData by position. Each row's child
 * views are found once and kept in a ViewHolder tag for reuse.
 */
package com.evnetor.mine.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.FavoritePost;

import java.util.ArrayList;

import qc.utillibrary.TimeUtil;

public class MineFavoritePostListAdapter extends CommonAdapter {
    private static final String TAG = MineFavoritePostListAdapter.class.toString();

    public interface OnActionListener {
        void onUnlikeClick(String postId);
    }

    /**
     * Stays null until setListener is called; the click handler checks for null, so earlier clicks
     * do nothing.
     */
    private OnActionListener listener;

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    public MineFavoritePostListAdapter(Context context, ArrayList<FavoritePost> favoritePosts) {
        super(context);
        addData(favoritePosts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_item_mine_favorite_post, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.listview_item_mine_favorite_post_title);
            viewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_mine_favorite_post_time);
            viewHolder.unlikeBtn = (Button) convertView.findViewById(R.id.listview_item_mine_favorite_post_unlike);

            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        final FavoritePost favoritePost = (FavoritePost) mData.get(position);
        viewHolder.title.setText(favoritePost.getTitle());
        // Shows only year, month and day; getTime must parse as an int, or Integer.parseInt
        // throws.
        viewHolder.time.setText(TimeUtil.formatData("yyyy-MM-dd", Integer.parseInt(favoritePost.getTime())));
        // Reassigned on each bind so a recycled row unlikes the post it currently displays.
        viewHolder.unlikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUnlikeClick(favoritePost.getId());
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        private TextView title;
        private TextView time;
        private Button unlikeBtn;
    }
}
