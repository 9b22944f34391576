/*
 * Supplies circle category names to a spinner, using one layout for the closed spinner and another
 * for its drop-down list. Both getView and getDropDownView inflate a row only when no recycled
 * view is given, keep its TextView in a ViewHolder stored as the view's tag, and then write the
 * category name for the position.
 */
package com.evnetor.circle.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.CircleCategory;

import java.util.ArrayList;

public class CircleCategorySpinnerAdapter extends CommonAdapter {

    /**
     * Holds the one TextView so recycled rows skip findViewById; the same holder type serves both
     * layouts.
     */
    private class ViewHolder {
        TextView name;
    }

    /**
     * The categories are handed to the base adapter's addData, and positions in both view methods
     * index into mData.
     */
    public CircleCategorySpinnerAdapter(Context context, ArrayList<CircleCategory> circleCategories) {
        super(context);
        addData(circleCategories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_item_circle_category, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.spinner_item_circle_category_name);
            convertView.setTag(viewHolder);
        }

        // The cast is needed because mData is not typed to CircleCategory at compile time.
        CircleCategory circleCategory = (CircleCategory) mData.get(position);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.name.setText(circleCategory.getCategoryName());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Follows the same steps as getView, but with the drop-down layout and its own view id, so
        // the open list can differ from the closed spinner.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_drop_item_circle_category, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.spinner_drop_item_circle_category_name);
            convertView.setTag(viewHolder);
        }

        CircleCategory circleCategory = (CircleCategory) mData.get(position);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.name.setText(circleCategory.getCategoryName());

        return convertView;
    }
}
