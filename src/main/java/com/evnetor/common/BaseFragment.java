/*
 * Gives each fragment its host activity's database, preferences and network engine, copied in
 * onCreate, so the host must be a BaseActivity; refreshData is an empty hook that subclasses
 * override.
 */
package com.evnetor.common;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evnetor.network.NetworkEngine;

public abstract class BaseFragment extends Fragment {

    protected SQLiteDatabase db;
    protected SharedPreferences sp;
    protected NetworkEngine engine;
    protected BaseActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        engine = NetworkEngine.getEngine(getActivity().getApplicationContext());
        activity = (BaseActivity) getActivity();
        // Copied once, so if the activity's background open has not finished yet, this fragment
        // keeps a null db.
        db = activity.getDb();
        sp = activity.getSp();
    }

    public void refreshData() {
        //do nothing
    }
}
