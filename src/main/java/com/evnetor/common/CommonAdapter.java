/*
 * Keeps the rows of a list view in one untyped ArrayList that can be appended to or replaced, and
 * each change calls notifyDataSetChanged so the view redraws.
 */
package com.evnetor.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/** A list adapter over a raw ArrayList; subclasses give getView. */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class CommonAdapter extends BaseAdapter {
    protected Context context;
    protected LayoutInflater layoutInflater;
    protected ArrayList mData = new ArrayList();

    public CommonAdapter(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    // A null page leaves the rows as they are but still notifies.
    public void addData(ArrayList data) {
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void updateData(ArrayList data) {
        // Holds the given list itself, not a copy; null becomes an empty list so getCount stays
        // valid.
        mData = data == null ? new ArrayList() : data;
        notifyDataSetChanged();
    }

    public ArrayList getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
