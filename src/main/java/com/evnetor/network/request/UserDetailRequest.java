/*
 * Requests one user's space data by uid and hands the unparsed data string of the DBaseModel to
 * the listener, leaving all parsing to the caller.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class UserDetailRequest extends DBaseRequest {
    private static final String TAG = UserDetailRequest.class.toString();

    private String id;

    public UserDetailRequest(String id, Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.id = id;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "user");
        params.put("do", "space");
        params.put("uid", id);
        // The base getParams adds its entries to the same map; its return value is dropped.
        super.getParams();
        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        // With no JSON parsing here, this request has no parse-error path.
        listener.onResponse(baseModel.getData());
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
