/*
 * Sends the join call for the friend feature and reports a boolean: true when the reply carries
 * data, false when it does not.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public class FriendJoinRequest extends DBaseRequest {

    private static final String TAG = FriendJoinRequest.class.toString();

    public FriendJoinRequest(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Only these two entries are set here; the parent's getParams runs after them.
        params.put("mod", "friend");
        params.put("do", "join");

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {

        DebugFlag.print(TAG, response.toString());

        // The result depends only on whether the data string is empty according to
        // StringUtil.isEmpty; the content is not parsed, so any non-empty data gives true.
        if(StringUtil.isEmpty(baseModel.getData())) {
            listener.onResponse(false);
        }
        else {
            listener.onResponse(true);
        }
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
