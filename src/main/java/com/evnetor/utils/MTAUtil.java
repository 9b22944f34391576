package com.evnetor.utils;

import android.content.Context;

import qc.utillibrary.DebugFlag;

/**
 * Stand-in for the page analytics service, which can't be had here: it only logs which page
 * shows and hides.
 */
public class MTAUtil {
    private static final String TAG = MTAUtil.class.toString();
    private static MTAUtil instance;

    public static synchronized MTAUtil getInstance() {
        if (instance == null) {
            instance = new MTAUtil();
        }
        return instance;
    }

    public void onResume(Context context) {
        DebugFlag.print(TAG, "page start: " + context.getClass().getSimpleName());
    }

    public void onPause(Context context) {
        DebugFlag.print(TAG, "page end: " + context.getClass().getSimpleName());
    }
}
