/*
 * Renders circles as rows with a thumbnail, title, post and member counts, description and a join
 * or quit button, and passes button taps to an outside listener. inflateConvertView builds a row,
 * sizes the thumbnail and button from the screen width and tags it with a holder. getView then
 * fills that holder from mData. A tap does not change any state; join state changes only through
 * updateCircleJoinStatus, which flips the flag, moves the member count and redraws the list.
 */
package com.evnetor.circle.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.Circle;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import qc.utillibrary.DisplayUtil;
import qc.utillibrary.StringUtil;

public class CircleListAdapter extends CommonAdapter {
    private final static String TAG = CircleListAdapter.class.toString();

    /**
     * Only one listener is kept, so setting a new one replaces the old; with null, button taps do
     * nothing.
     */
    public void setListener(OnJoinBtnClickListener listener) {
        this.listener = listener;
    }

    /**
     * The boolean is the join state at the moment of the tap, so true means the row was showing
     * the quit image.
     */
    public interface OnJoinBtnClickListener {
        void onClick(String circleId, boolean isJoined);
    }

    protected OnJoinBtnClickListener listener;

    protected class CircleNormalViewHolder {
        CircleImageView thumb;
        TextView title;
        TextView postNum;
        TextView memberNum;
        TextView description;
        ImageButton join;
    }

    /**
     * Null is allowed and adds nothing; CircleMineListAdapter passes null and keeps its own lists.
     */
    public CircleListAdapter(Context context, ArrayList<Circle> circleArrayList) {
        super(context);

        if (circleArrayList != null) {
            addData(circleArrayList);
        }
    }

    /**
     * Searches linearly by id and stops at the first match. The member count is a numeric string,
     * so it is parsed, moved by one and stored back: "12" with isJoin true becomes "13". An id
     * that is not found changes nothing but still triggers the redraw. A non-numeric count makes
     * parseInt throw NumberFormatException.
     */
    public void updateCircleJoinStatus(String circleId, boolean isJoin){
        for (int i = 0; i < mData.size(); i++) {
            Circle circle = (Circle) mData.get(i);
            if (circle.getCircleId().equals(circleId)){
                circle.setIsJoined(isJoin);
                Integer memberNum = Integer.parseInt(circle.getMemberNum());
                circle.setMemberNum(String.valueOf(isJoin?memberNum+1:memberNum-1));
                break;
            }
        }

        // Invalidating makes the ListView rebuild its rows, so the changed button image and count
        // appear.
        notifyDataSetInvalidated();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views already carry the CircleNormalViewHolder tag set in inflateConvertView.
        if (convertView == null) {
            convertView = inflateConvertView(parent);
        }
        CircleNormalViewHolder circleNormalViewHolder = (CircleNormalViewHolder) convertView.getTag();

        final Circle circle = (Circle) mData.get(position);

        ImageLoader.getInstance().displayImage(circle.getThumbURL(), circleNormalViewHolder.thumb, MainApplication.LIST_CIRCLE_OPTION);

        circleNormalViewHolder.title.setText(circle.getTitle());

        // Non-null counts are formatted by StringUtil.intToTenThousandString and get a unit
        // suffix. A null count leaves whatever text the recycled row showed before.
        if (circle.getPostNum() != null)
            circleNormalViewHolder.postNum.setText(StringUtil.intToTenThousandString(Integer.parseInt(circle.getPostNum())) + "篇");

        if (circle.getMemberNum() != null)
            circleNormalViewHolder.memberNum.setText(StringUtil.intToTenThousandString(Integer.parseInt(circle.getMemberNum())) + "人");
        circleNormalViewHolder.description.setText(circle.getDescription());

        if (circle.isJoined()) {
            circleNormalViewHolder.join.setImageResource(R.drawable.btn_circle_quit);
        } else {
            circleNormalViewHolder.join.setImageResource(R.drawable.btn_circle_join);
        }
        // A new listener is set on every bind, so the captured circle always matches the row's
        // current position. The listener reads isJoined only when tapped.
        circleNormalViewHolder.join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(circle.getCircleId(), circle.isJoined());
                }
            }
        });

        return convertView;
    }

    protected View inflateConvertView(ViewGroup parent) {
        View convertView = layoutInflater.inflate(R.layout.listview_item_circle_type_normal, parent, false);
        CircleNormalViewHolder circleNormalViewHolder = new CircleNormalViewHolder();
        circleNormalViewHolder.thumb = (CircleImageView) convertView.findViewById(R.id.listview_item_circle_type_normal_thumb);
        circleNormalViewHolder.title = (TextView) convertView.findViewById(R.id.listview_item_circle_type_normal_title);
        circleNormalViewHolder.postNum = (TextView) convertView.findViewById(R.id.listview_item_circle_type_normal_post_num);
        circleNormalViewHolder.memberNum = (TextView) convertView.findViewById(R.id.listview_item_circle_type_normal_member_num);
        circleNormalViewHolder.description = (TextView) convertView.findViewById(R.id.listview_item_circle_type_normal_description);
        circleNormalViewHolder.join = (ImageButton) convertView.findViewById(R.id.listview_item_circle_type_normal_join);

        // The thumbnail is a square 21% of the screen width; for example, 1080 px gives 226.8,
        // which the int cast cuts to 226. The cast requires the context to be an Activity.
        double thumbSize = DisplayUtil.getScreenWidth((Activity) context) * 0.21;
        LinearLayout.LayoutParams thumbLayoutParams = (LinearLayout.LayoutParams) circleNormalViewHolder.thumb.getLayoutParams();
        thumbLayoutParams.width = (int) thumbSize;
        thumbLayoutParams.height = (int) thumbSize;
        circleNormalViewHolder.thumb.setLayoutParams(thumbLayoutParams);

        // The join button's width is 14.3% of the screen width; for example, 1080 px gives 154.44,
        // which becomes 154.
        double joinWidth = DisplayUtil.getScreenWidth((Activity) context) * 0.143;
        LinearLayout.LayoutParams joinLayoutParams = (LinearLayout.LayoutParams) circleNormalViewHolder.join.getLayoutParams();
        joinLayoutParams.width = (int) joinWidth;
        circleNormalViewHolder.thumb.setLayoutParams(thumbLayoutParams);
        // The holder is stored as the tag so that getView here and in subclasses can fetch it from
        // recycled views.
        convertView.setTag(circleNormalViewHolder);
        return convertView;
    }


}
