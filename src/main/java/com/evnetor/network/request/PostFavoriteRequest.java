/*
 * Adds or removes the favorite mark on a thread. getParams sends mod=thread and do=favorite, the
 * thread id as tid, and op=add or op=del chosen by isFavorite. parseResponse hands the base model
 * to the listener unchanged, whether or not the call succeeded.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

// 帖子收藏/取消收藏
public class PostFavoriteRequest extends DBaseRequest {

    private static final String TAG = PostFavoriteRequest.class.toString();

    private String postId;//帖子id
    private boolean isFavorite; //true添加收藏 false取消收藏

    public PostFavoriteRequest(String postId, boolean isFavorite, Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.postId = postId;
        this.isFavorite = isFavorite;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        this.params.put("mod", "thread");
        this.params.put("do", "favorite");
        this.params.put("tid", postId);
        this.params.put("op", isFavorite ? "add" : "del");

        // The base parameters are added after the favorite keys; the value returned by
        // super.getParams() is not used.
        super.getParams();

        return this.params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        // No success check happens here, so the caller reads the outcome from the DBaseModel it
        // receives.
        listener.onResponse(baseModel);
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0 for any other request, so this request is never ordered ahead of or behind
        // another.
        return 0;
    }
}
