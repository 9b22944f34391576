/*
 * Sends a private message to one user and passes the server's base model to the listener without
 * reading its data.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class MessageSendRequest extends DBaseRequest {

    private static final String TAG = MessageSendRequest.class.toString();

    private String friendId;
    private String message;

    public MessageSendRequest(String friendId, String message, Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);

        this.friendId = friendId;
        this.message = message;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "user");
        params.put("do", "pm");
        params.put("op", "send");
        params.put("uid", friendId);
        // The constructor stores both the recipient id and the text, and they are placed in the
        // map only when getParams runs.
        params.put("message", message);

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {

        DebugFlag.print(TAG, response.toString());

        // Nothing is parsed here, so the caller must read success or failure from the DBaseModel.
        listener.onResponse(baseModel);
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
