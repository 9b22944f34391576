/*
 * Shows the user's own posts, one row per MinePost in mData. The list passed to the constructor is
 * added through addData. Each row shows the post title, the parent title and a date-only time.
 */
package com.evnetor.mine.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.MinePost;

import java.util.ArrayList;

import qc.utillibrary.TimeUtil;

public class MinePostPrimaryListAdapter extends CommonAdapter {
	private static final String TAG = MinePostPrimaryListAdapter.class.toString();

	/**
	 * Caches the row's three text views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private TextView title;
		private TextView time;
		private TextView parentTitle;
	}

	public MinePostPrimaryListAdapter(Context context, ArrayList<MinePost> minePosts) {
		super(context);

		addData(minePosts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is inflated and its holder tagged only when there is no recycled view. Binding
		// below runs in both cases.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.listview_item_mine_post_primary, parent,
					false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.listview_item_mine_post_primary_title);
			viewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_mine_post_primary_time);
			viewHolder.parentTitle = (TextView) convertView.findViewById(R.id.listview_item_mine_post_primary_parent_title);
			convertView.setTag(viewHolder);
		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		MinePost minePost = (MinePost) mData.get(position);
		viewHolder.title.setText(minePost.getTitle());
		// The time string is parsed as a decimal integer and formatted as a date only. Non-numeric
		// text throws NumberFormatException.
		viewHolder.time.setText(TimeUtil.formatData("yyyy-MM-dd", Integer.parseInt(minePost.getTime())));
		viewHolder.parentTitle.setText(minePost.getParentTitle());

		return convertView;
	}

}
