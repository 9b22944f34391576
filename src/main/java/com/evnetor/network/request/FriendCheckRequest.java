/*
 * Sends the friend check call with mod friend and do check, plus whatever the parent's getParams
 * adds.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class FriendCheckRequest extends DBaseRequest {

    private static final String TAG = FriendCheckRequest.class.toString();

    public FriendCheckRequest(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {

        params.put("mod", "friend");
        params.put("do", "check");

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {

        // Only logs the reply; this method does not call the listener, so callers get no success
        // callback from it.
        DebugFlag.print(TAG, response.toString());
    }

    @Override
    public int compareTo(Object another) {
        // Every request compares as equal to any other object.
        return 0;
    }
}
