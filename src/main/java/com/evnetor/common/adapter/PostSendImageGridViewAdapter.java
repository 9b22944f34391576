/*
 * Backs a grid of picked images for a new post, holding up to MAX_SIZE image paths in the base
 * class's item list plus one add cell while there is room. getCount and getView agree that the add
 * cell sits at index mData.size() and exists only when fewer than MAX_SIZE items are held. The add
 * cell forwards clicks to OnPickImageActionListener, and each image cell's delete button removes
 * its item and refreshes the grid.
 */
package com.evnetor.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class PostSendImageGridViewAdapter extends CommonAdapter {

    private OnPickImageActionListener listener;

    private final static String TAG = PostSendImageGridViewAdapter.class.toString();

    public static final int MAX_SIZE = 8;

    public interface OnPickImageActionListener {
        void onPickImageAction();
    }

    public PostSendImageGridViewAdapter(Context context, OnPickImageActionListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // E.g. 3 images give 4 cells with the add cell last; 8 images give exactly 8 cells and no
        // add cell; with more than 8 only the first 8 are shown.
        return (mData.size() < MAX_SIZE) ? mData.size() + 1 : MAX_SIZE;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.grid_view_item_post_send_image, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.grid_view_item_post_send_image);
            viewHolder.delete = (Button) convertView.findViewById(R.id.grid_view_item_post_send_delete);
            viewHolder.add = (Button) convertView.findViewById(R.id.grid_view_item_post_send_add);
            convertView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Same condition as getCount, so the add cell appears only in the extra slot that getCount
        // reserved.
        if ((mData.size() < MAX_SIZE) && (position == mData.size())) {
            viewHolder.image.setVisibility(View.GONE);
            viewHolder.delete.setVisibility(View.GONE);
            viewHolder.add.setVisibility(View.VISIBLE);
            viewHolder.add.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPickImageAction();
                    }
                }
            });
        } else {
            viewHolder.image.setVisibility(View.VISIBLE);
            viewHolder.delete.setVisibility(View.VISIBLE);
            viewHolder.add.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(mData.get(position).toString()), viewHolder.image);
            viewHolder.delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by the position captured when this cell was bound;
                    // notifyDataSetChanged rebinds every cell so the listeners pick up the shifted
                    // positions and the add cell reappears once the count drops below MAX_SIZE.
                    mData.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    private class ViewHolder {
        Button add;
        ImageView image;
        Button delete;
    }

}
