/*
 * Feeds a spinner three fixed string resource ids, position 0, 1 and 2 of sexNameList, ignoring
 * the base class data list. getCount and getItem read the array directly. getView builds the
 * collapsed spinner view and getDropDownView the rows of the open list, each with its own layout
 * and holder reuse, so a selected position maps straight to an index of the array.
 */
package com.evnetor.mine.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;

public class SexSpinnerAdapter extends CommonAdapter {

    private int[] sexNameList = {
            R.string.sex_unknown,
            R.string.sex_male,
            R.string.sex_female
    };

    public SexSpinnerAdapter(Context context) {
        super(context);
    }


    @Override
    public int getCount() {
        return sexNameList.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed resource id, not the text, so a caller must resolve it through
        // Resources.
        return sexNameList[position];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_item_sex, parent, false);

            SexViewHolder sexViewHolder = new SexViewHolder();
            sexViewHolder.name = (TextView)convertView.findViewById(R.id.spinner_item_sex_name);
            convertView.setTag(sexViewHolder);
        }

        SexViewHolder sexViewHolder = (SexViewHolder)convertView.getTag();
        sexViewHolder.name.setText(sexNameList[position]);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // The drop-down rows use a separate layout, and their holder lookup uses that layout's own
        // TextView id.
        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_drop_item_sex, parent, false);

            SexViewHolder sexViewHolder = new SexViewHolder();
            sexViewHolder.name = (TextView)convertView.findViewById(R.id.spinner_drop_item_sex_name);
            convertView.setTag(sexViewHolder);
        }

        SexViewHolder sexViewHolder = (SexViewHolder)convertView.getTag();
        sexViewHolder.name.setText(sexNameList[position]);

        return convertView;
    }

    private class SexViewHolder {
        TextView name;
    }
}
