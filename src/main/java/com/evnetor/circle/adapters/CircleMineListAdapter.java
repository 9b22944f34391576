/*
 * Shows the user's circles in one ListView as two sections, created circles and then joined
 * circles, each led by a heading row. getCount, getItemViewType, getItem and
 * convertPositionToJoinPosition all share one layout. When createData is non-empty, position 0 is
 * a heading and positions 1..n are created rows; the joined heading and joined rows follow. Circle
 * rows reuse the parent's inflateConvertView and holder, and the join button is shown only in the
 * joined section. The parent's mData is not read here.
 */
package com.evnetor.circle.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.network.model.Circle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import qc.utillibrary.StringUtil;

public class CircleMineListAdapter extends CircleListAdapter {
    private final static String TAG = CircleMineListAdapter.class.toString();

    /**
     * The default empty lists let getCount work before the setters run. The setters keep the
     * caller's list object, so the clear methods empty that same list.
     */
    private ArrayList<Circle> createData = new ArrayList<Circle>();
    private ArrayList<Circle> joinData = new ArrayList<Circle>();

    public void setCreateData(ArrayList<Circle> createData) {
        this.createData = createData;
    }

    public void setJoinData(ArrayList<Circle> joinData) {
        this.joinData = joinData;
    }

    /**
     * Neither the clear methods nor the setters notify the list view, so the display changes only
     * after a notify call.
     */
    public void clearCreateData(){
        createData.clear();
    }
    public void clearJoinData(){
        joinData.clear();
    }

    private class SectionViewHolder {
        TextView title;
    }

    public CircleMineListAdapter(Context context) {
        super(context, null);
    }

    @Override
    public int getCount() {
        int count = 0;
        if (!createData.isEmpty()) {
            count += createData.size() + 1;// section
        }
        if (!joinData.isEmpty()) {
            count += joinData.size() + 1;// section
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        if (!createData.isEmpty() && position < createData.size() + 1) {
            type = 1;
            if (position == 0) {
                type = 0;
            }
        } else {
            type = 1;
            int offset = createData.isEmpty() ? 0 : createData.size() + 1;
            if (position == offset) {
                type = 0;
            }
        }
        return type;
    }

    @Override
    public Object getItem(int position) {
        if (getItemViewType(position) == 0) {
            return null;
        }

        if (!createData.isEmpty() && position < createData.size() + 1) {
            return createData.get(position - 1);
        } else {
            return joinData.get(convertPositionToJoinPosition(position));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // Because the adapter declares two view types, a recycled view always has the same type as
        // the position, so the tag casts below match.
        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = layoutInflater.inflate(R.layout.listview_section_circle_mine, parent, false);
                    SectionViewHolder sectionViewHolder = new SectionViewHolder();
                    sectionViewHolder.title = (TextView) convertView.findViewById(R.id.listview_section_circle_mine_title);
                    convertView.setTag(sectionViewHolder);
                    break;
                case 1:
                    convertView = inflateConvertView(parent);
                    break;
            }
        }

        switch (type) {
            case 0:
                SectionViewHolder sectionViewHolder = (SectionViewHolder) convertView.getTag();
                // When created circles exist, the first heading belongs to the created section;
                // every other heading belongs to the joined section.
                if (!createData.isEmpty() && position == 0) {
                    sectionViewHolder.title.setText("我创建的圈子");
                } else {
                    sectionViewHolder.title.setText("我加入的圈子");
                }

                break;
            case 1:
                CircleListAdapter.CircleNormalViewHolder circleNormalViewHolder = (CircleListAdapter.CircleNormalViewHolder) convertView.getTag();
                final Circle circle;
                if (!createData.isEmpty() && position < createData.size() + 1) {
                    circle = createData.get(position - 1);
                    // Created circles get no join button. The joined branch makes it visible
                    // again, because rows are recycled across the two sections.
                    circleNormalViewHolder.join.setVisibility(View.GONE);
                } else {
                    final int joinPosition = convertPositionToJoinPosition(position);
                    circle = joinData.get(joinPosition);
                    circleNormalViewHolder.join.setVisibility(View.VISIBLE);
                    if (circle.isJoined()) {
                        circleNormalViewHolder.join.setImageResource(R.drawable.btn_circle_quit);
                    } else {
                        circleNormalViewHolder.join.setImageResource(R.drawable.btn_circle_join);
                    }
                    // The click looks the circle up again by the captured index when tapped,
                    // instead of holding the circle object.
                    circleNormalViewHolder.join.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                Circle joinCircle = joinData.get(joinPosition);
                                listener.onClick(joinCircle.getCircleId(), joinCircle.isJoined());
                            }
                        }
                    });
                }

                ImageLoader.getInstance().displayImage(circle.getThumbURL(), circleNormalViewHolder.thumb, MainApplication.LIST_CIRCLE_OPTION);

                circleNormalViewHolder.title.setText(circle.getTitle());

                // Unlike the parent, counts are shown without a unit suffix. A null count leaves
                // the text from the recycled row.
                if (circle.getPostNum() != null)
                    circleNormalViewHolder.postNum.setText(StringUtil.intToTenThousandString(Integer.parseInt(circle.getPostNum())));

                if (circle.getMemberNum() != null)
                    circleNormalViewHolder.memberNum.setText(StringUtil.intToTenThousandString(Integer.parseInt(circle.getMemberNum())));
                circleNormalViewHolder.description.setText(circle.getDescription());

                break;
        }

        return convertView;
    }

    /**
     * The joined index is the position minus the created block minus the joined heading. For
     * example, with 2 created circles, position 4 gives 4-3-1 = 0.
     */
    private int convertPositionToJoinPosition(int position) {
        int offset = createData.isEmpty() ? 0 : createData.size() + 1;
        return position - offset - 1;
    }
}
