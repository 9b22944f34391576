/*
 * Shows the user's replies, one row per MinePost in mData, which the constructor fills from the
 * given list. Besides the title, author and parent title, each row joins the post's reply list
 * into one text block, with a bracketed date on each line.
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
import java.util.HashMap;

import qc.utillibrary.TimeUtil;

public class MinePostReplyListAdapter extends CommonAdapter {
	private static final String TAG = MinePostReplyListAdapter.class.toString();

	/**
	 * Caches the row's four text views for recycled rows.
	 */
	private class ViewHolder {
		private TextView title;
		private TextView author;
		private TextView parentTitle;
		private TextView content;
	}

	public MinePostReplyListAdapter(Context context, ArrayList<MinePost> minePosts) {
		super(context);

		addData(minePosts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is inflated and its holder tagged only when there is no recycled view.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.listview_item_mine_post_reply, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.listview_item_mine_post_reply_title);
			viewHolder.author = (TextView) convertView.findViewById(R.id.listview_item_mine_post_reply_author);
			viewHolder.parentTitle = (TextView) convertView.findViewById(R.id.listview_item_mine_post_reply_parent_title);
			viewHolder.content = (TextView) convertView.findViewById(R.id.listview_item_mine_post_reply_content);
			convertView.setTag(viewHolder);
		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		MinePost minePost = (MinePost) mData.get(position);
		viewHolder.title.setText(minePost.getTitle());
		viewHolder.author.setText(minePost.getAuthor());
		viewHolder.parentTitle.setText(minePost.getParentTitle());

		// Builds "[date]message" for each reply map, using its "dateline" and "message" keys. A
		// newline goes between entries but not after the last. For example, two replies give
		// "[d1]m1\n[d2]m2". An empty reply list leaves the text empty.
		String content = "";
		int index = 0;
		for (HashMap<String, String> map : minePost.getReplyList()) {
			content += "["
					+ TimeUtil.formatData("yyyy-MM-dd",
							Integer.parseInt(map.get("dateline"))) + "]"
					+ map.get("message");
			// The post-increment compares the current entry's index with the last index (size -
			// 1), so only the final entry skips the newline.
			if (index++ != minePost.getReplyList().size() - 1)
				content += "\n";
		}
		viewHolder.content.setText(content);

		return convertView;
	}

}
