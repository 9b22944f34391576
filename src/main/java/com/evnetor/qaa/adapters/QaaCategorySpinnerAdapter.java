/*
 * Spinner adapter for question categories. The closed spinner and its drop-down list each inflate
 * their own row layout. Each row shows the name of the QaaCategory at that position in the adapter
 * data. A row keeps its TextView in a holder stored as the view tag, so a reused row skips the
 * lookup and only its text changes. The constructor makes the given list the adapter data, and
 * every item must be a QaaCategory because both view methods cast to it.
 */
package com.evnetor.qaa.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.QaaCategory;

import java.util.ArrayList;

public class QaaCategorySpinnerAdapter extends CommonAdapter {
    public QaaCategorySpinnerAdapter(Context context, ArrayList<QaaCategory> qaaCategories) {
        super(context);
        updateData(qaaCategories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_item_qaa_category, parent, false);
            QaaCategorySpinnerViewHolder qaaCategorySpinnerViewHolder = new QaaCategorySpinnerViewHolder();
            qaaCategorySpinnerViewHolder.categoryName = (TextView) convertView.findViewById(R.id.spinner_item_qaa_category_name);
            convertView.setTag(qaaCategorySpinnerViewHolder);
        }
        QaaCategory qaaCategory = (QaaCategory) mData.get(position);
        QaaCategorySpinnerViewHolder qaaCategorySpinnerViewHolder = (QaaCategorySpinnerViewHolder) convertView.getTag();
        qaaCategorySpinnerViewHolder.categoryName.setText(qaaCategory.getCategoryName());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use a layout and text id separate from the closed view, so each method
        // builds holders only for its own layout.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_drop_item_qaa_category, parent, false);
            QaaCategorySpinnerViewHolder qaaCategorySpinnerViewHolder = new QaaCategorySpinnerViewHolder();
            qaaCategorySpinnerViewHolder.categoryName = (TextView) convertView.findViewById(R.id.spinner_drop_item_qaa_category_name);
            convertView.setTag(qaaCategorySpinnerViewHolder);
        }
        QaaCategory qaaCategory = (QaaCategory) mData.get(position);
        QaaCategorySpinnerViewHolder qaaCategorySpinnerViewHolder = (QaaCategorySpinnerViewHolder) convertView.getTag();
        qaaCategorySpinnerViewHolder.categoryName.setText(qaaCategory.getCategoryName());
        return convertView;
    }

    /**
     * Keeps the name view found at inflation so later binds set text without searching the row
     * again.
     */
    private class QaaCategorySpinnerViewHolder {
        TextView categoryName;
    }
}
