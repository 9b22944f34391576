package com.evnetor.im;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.network.NetworkEngine;
import com.evnetor.network.im.IMAddUserRequest;
import com.evnetor.network.model.Friend;
import com.evnetor.utils.DirectUtil;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.MD5Util;

/**
 * Instant messaging runs over the site's own private messages: a chat is ChatActivity, the
 * session list is ChatSessionFragment.
 */
public class IMUtil {
    private static final String TAG = IMUtil.class.toString();
    private static IMUtil instance;
    private static Context appContext;

    /** Whether a new-message notice sounds and vibrates; set from the settings screen. */
    private boolean needSound = true;
    private boolean needVibrator = true;

    /** Called once at program start; addUser queues its request with this context. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized IMUtil getInstance() {
        if (instance == null) {
            instance = new IMUtil();
        }
        return instance;
    }

    public void chatWithUser(Activity activity, Friend friend) {
        DirectUtil.openChatActivity(activity, friend);
    }

    public Fragment getChatSessionFragment() {
        return new ChatSessionFragment();
    }

    /**
     * Registers the current user (whose id is uid) with the IM gateway; the request reads the
     * user itself.
     */
    public void addUser(final String uid) {
        IMAddUserRequest request = new IMAddUserRequest(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                DebugFlag.print(TAG, "im user added: " + uid);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugFlag.print(TAG, "im user not added: " + uid + " " + error.getLocalizedMessage());
            }
        });
        request.setTag(TAG);
        NetworkEngine.getEngine(appContext).addToRequestQueue(request);
    }

    /** The IM password is derived from the uid, so it never needs storing. */
    public String getPassword(String uid) {
        return MD5Util.md5(uid);
    }

    public void setNeedSound(boolean needSound) {
        this.needSound = needSound;
    }

    public void setNeedVibrator(boolean needVibrator) {
        this.needVibrator = needVibrator;
    }
}
