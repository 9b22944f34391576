/*
 * Spinner adapter for the question status filter, with three fixed entries held in a string
 * resource array rather than in the adapter data list. getCount and getItem read that array, so
 * getItem returns a string resource id, not text. The closed view and the drop-down view each
 * inflate their own layout and set their text from that id.
 */
package com.evnetor.qaa.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;

public class QaaStatusSpinnerAdapter extends CommonAdapter {
    /**
     * The order matters: QaaFragment maps position 1 to status "-1", position 2 to "1" and any
     * other position to no status, so reordering these entries changes the filter that gets sent.
     */
    private int[] statusNameList = {R.string.qaa_status_unlimited,
            R.string.qaa_status_solved, R.string.qaa_status_unresolved};

    public QaaStatusSpinnerAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return statusNameList.length;
    }

    @Override
    public Object getItem(int position) {
        return statusNameList[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_item_qaa_status, parent, false);
            QaaStatusViewHolder qaaStatusViewHolder = new QaaStatusViewHolder();
            qaaStatusViewHolder.name = (TextView) convertView.findViewById(R.id.spinner_item_qaa_status_name);
            convertView.setTag(qaaStatusViewHolder);
        }
        QaaStatusViewHolder qaaStatusViewHolder = (QaaStatusViewHolder) convertView.getTag();
        // setText with an int looks the value up as a string resource, which is why the array
        // holds resource ids.
        qaaStatusViewHolder.name.setText(statusNameList[position]);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_drop_item_qaa_status, parent, false);
            QaaStatusViewHolder qaaStatusViewHolder = new QaaStatusViewHolder();
            qaaStatusViewHolder.name = (TextView) convertView.findViewById(R.id.spinner_drop_item_qaa_status_name);
            convertView.setTag(qaaStatusViewHolder);
        }
        QaaStatusViewHolder qaaStatusViewHolder = (QaaStatusViewHolder) convertView.getTag();
        qaaStatusViewHolder.name.setText(statusNameList[position]);
        return convertView;
    }

    private class QaaStatusViewHolder {
        TextView name;
    }
}
