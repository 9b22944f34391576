/*
 * Adds a portal article to the user's favorites or removes it, then passes the server's base model
 * straight back. It extends the plain request base, which takes no database or cache listener, and
 * isFavorite chooses the op value.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class NewsFavoriteRequest extends DBaseRequest {

    private static final String TAG = NewsFavoriteRequest.class.toString();

    private String newsId;

    private boolean isFavorite;

    public NewsFavoriteRequest(String newsId, boolean isFavorite,
                               Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);

        this.newsId = newsId;
        this.isFavorite = isFavorite;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "portal");
        params.put("do", "favorite");
        params.put("aid", newsId);
        // true sends op=add and false sends op=del, both for the same aid.
        params.put("op", isFavorite ? "add" : "del");

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());

        // The data is not parsed; the listener receives the whole DBaseModel to inspect itself.
        listener.onResponse(baseModel);
    }

    @Override
    public int compareTo(Object other) {
        // Any two of these requests compare as equal.
        return 0;
    }
}
