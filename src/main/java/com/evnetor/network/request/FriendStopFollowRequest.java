/*
 * Sends the friend ignore call for one user id and hands the server's base model to the listener
 * unread.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class FriendStopFollowRequest extends DBaseRequest {

    private static final String TAG = FriendStopFollowRequest.class.toString();

    private String friendId;

    public FriendStopFollowRequest(String friendId, Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);

        this.friendId = friendId;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "user");
        params.put("do", "friend");
        // op is ignore here, where the follow request sends add; the other entries match that
        // request.
        params.put("op", "ignore");
        params.put("uid", friendId);

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {

        DebugFlag.print(TAG, response.toString());

        // No data is parsed, so the caller must inspect the DBaseModel to learn whether the call
        // succeeded.
        listener.onResponse(baseModel);
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
