/*
 * Fills a spinner with the five fixed strings of MARRIAGE_STATUS_LIST, so a selected position is
 * also the array index. A chosen position p can be turned back into text with
 * MARRIAGE_STATUS_LIST[p]. getView renders the closed spinner and getDropDownView renders each row
 * of the open list from separate layouts. Each caches its TextView in a holder stored as the view
 * tag, so recycled views skip findViewById.
 */
package com.evnetor.mine.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;

public class MarriageStatusSpinnerAdapter extends CommonAdapter {
    public static final String[] MARRIAGE_STATUS_LIST = new String[]{"保密", "已婚", "未婚", "离异", "丧偶"};

    public MarriageStatusSpinnerAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // The count is taken from the array instead of mData, so the constructor adds no data.
        return MARRIAGE_STATUS_LIST.length;
    }

    @Override
    public Object getItem(int position) {
        // Valid positions are 0..4; any other index throws ArrayIndexOutOfBoundsException.
        return MARRIAGE_STATUS_LIST[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_item_marriage_status, parent, false);

            MarriageStatusViewHolder marriageStatusViewHolder = new MarriageStatusViewHolder();
            marriageStatusViewHolder.name = (TextView) convertView.findViewById(R.id.spinner_item_marriage_status_name);

            convertView.setTag(marriageStatusViewHolder);
        }

        MarriageStatusViewHolder marriageStatusViewHolder = (MarriageStatusViewHolder) convertView.getTag();
        marriageStatusViewHolder.name.setText(MARRIAGE_STATUS_LIST[position]);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The open list uses its own layout and TextView id, distinct from the closed view's.
            convertView = layoutInflater.inflate(R.layout.spinner_drop_item_marriage_status, parent, false);

            MarriageStatusViewHolder marriageStatusViewHolder = new MarriageStatusViewHolder();
            marriageStatusViewHolder.name = (TextView) convertView.findViewById(R.id.spinner_drop_item_marriage_status_name);

            convertView.setTag(marriageStatusViewHolder);
        }

        MarriageStatusViewHolder marriageStatusViewHolder = (MarriageStatusViewHolder) convertView.getTag();
        marriageStatusViewHolder.name.setText(MARRIAGE_STATUS_LIST[position]);

        return convertView;
    }

    private class MarriageStatusViewHolder {
        TextView name;
    }
}
