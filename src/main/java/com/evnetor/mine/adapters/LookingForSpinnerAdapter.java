/*
 * Fills a spinner with the five fixed strings of LOOKING_FOR_LIST, so a spinner position and an
 * array index are the same number. Callers can map a selection back with
 * LOOKING_FOR_LIST[position]. getView draws the closed spinner and getDropDownView draws each row
 * of the open list, each with its own layout. Both cache the single TextView in a holder kept as
 * the view tag.
 */
package com.evnetor.mine.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;

public class LookingForSpinnerAdapter extends CommonAdapter {
    public static final String[] LOOKING_FOR_LIST = new String[]{"保密", "朋友", "知己", "恋爱", "结婚"};

    public LookingForSpinnerAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // The count comes from the array rather than mData, so no data has to be added for the
        // spinner to fill.
        return LOOKING_FOR_LIST.length;
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0..4 throw ArrayIndexOutOfBoundsException.
        return LOOKING_FOR_LIST[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_item_looking_for, parent, false);

            LookingForViewHolder lookingForViewHolder = new LookingForViewHolder();
            lookingForViewHolder.name = (TextView) convertView.findViewById(R.id.spinner_item_looking_for_name);

            convertView.setTag(lookingForViewHolder);
        }

        LookingForViewHolder lookingForViewHolder = (LookingForViewHolder) convertView.getTag();
        lookingForViewHolder.name.setText(LOOKING_FOR_LIST[position]);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows inflate their own layout and look up a different TextView id than the
        // closed view.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_drop_item_looking_for, parent, false);

            LookingForViewHolder lookingForViewHolder = new LookingForViewHolder();
            lookingForViewHolder.name = (TextView) convertView.findViewById(R.id.spinner_drop_item_looking_for_name);

            convertView.setTag(lookingForViewHolder);
        }

        LookingForViewHolder lookingForViewHolder = (LookingForViewHolder) convertView.getTag();
        lookingForViewHolder.name.setText(LOOKING_FOR_LIST[position]);

        return convertView;
    }

    private class LookingForViewHolder {
        TextView name;
    }
}
