/*
 * Builds a request for the user's private-message list, keyed mod=user and do=pm, on the paged
 * base request. The constructor hands the database, cache listener, network listener and error
 * listener straight to the base and sets nothing itself.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class MineNotificationListRequest extends DBasePageRequest {

    private static final String TAG = MineNotificationListRequest.class.toString();

    public MineNotificationListRequest(SQLiteDatabase db, Response.Listener cacheListener,
                                       Response.Listener listener, Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);

    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // No op key is added, so the two entries put here are the only ones this method adds
        // before the base method runs.
        params.put("mod", "user");
        params.put("do", "pm");

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
    }

    @Override
    public int compareTo(Object another) {
        // Any two of these requests compare as equal.
        return 0;
    }
}
