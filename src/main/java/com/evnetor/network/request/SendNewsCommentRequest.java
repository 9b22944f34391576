/*
 * Posts a comment on a portal article chosen by id, and passes the unparsed data string from the
 * DBaseModel straight to the listener.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class SendNewsCommentRequest extends DBaseRequest {
    private static final String TAG = SendNewsCommentRequest.class.toString();

    private String id;
    private String comment;

    public SendNewsCommentRequest(String id, String comment, Response.Listener listener,
                                  Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.id = id;
        this.comment = comment;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "portal");
        params.put("do", "commentcp");
        // The article id is sent as aid and the comment text as message.
        params.put("aid", id);
        params.put("message", comment);
        // The base getParams adds its entries to the same map; its return value is dropped.
        super.getParams();
        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        // The listener gets a String, which is why NewsContentActivity registers a
        // Response.Listener typed to String.
        listener.onResponse(baseModel.getData());
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
