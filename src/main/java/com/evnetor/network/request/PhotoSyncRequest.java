/*
 * Sends a user update request with avatarstatus 1 and passes the decoded base model straight to
 * the listener without reading its data.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class PhotoSyncRequest extends DBaseRequest {
    private static final String TAG = PhotoSyncRequest.class.toString();

    public PhotoSyncRequest(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Set before super.getParams(), so a key that call also writes keeps its value. The shared
        // params field is returned.
        params.put("mod", "user");
        params.put("do", "update");
        params.put("avatarstatus", "1");
        super.getParams();
        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        // No payload parsing, so success is only what the base model carries.
        listener.onResponse(baseModel);
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
