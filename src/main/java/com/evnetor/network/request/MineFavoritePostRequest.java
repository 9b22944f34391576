/*
 * Fetches one page of forum threads the user has favorited and converts the reply into a
 * DBasePageModel of FavoritePost items. It mirrors the favorite news request, differing only in
 * sending mod=thread, and passes no database or cache listener to the base. getParams fills the
 * inherited map first and then lets the base method run on it.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.FavoritePost;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class MineFavoritePostRequest extends DBasePageRequest {

    private static final String TAG = MineFavoritePostRequest.class.toString();

    public MineFavoritePostRequest(String pageIndex, String pageSize,
                                   Response.Listener listener, Response.ErrorListener errorListener) {
        super(null, null, listener, errorListener);

        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "thread");
        params.put("do", "favorite");
        params.put("op", "list");

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            JSONObject pageObj = new JSONObject(baseModel.getData());

            DBasePageModel page = new DBasePageModel();

            // With a null or missing list the listener gets a bare page whose count and page size
            // were never set.
            if (pageObj.isNull("list")) {
                listener.onResponse(page);
            } else {
                // The string-then-parse step accepts count sent either as a number or as a numeric
                // string; text such as "abc" throws NumberFormatException outside the
                // JSONException handler.
                page.setCount(Integer.parseInt(pageObj.getString("count")));
                page.setPageSize(pageObj.getInt("perpage"));
                // pageSize is already on the page when the start offset is passed to the inherited
                // helper together with it.
                changeStartToPage(pageObj.getInt("start"), page);

                ArrayList<FavoritePost> list = new ArrayList<FavoritePost>();

                JSONArray array = pageObj.getJSONArray("list");

                // Each entry must carry id, title, description and dateline; a single missing key
                // sends the whole response to the parse-error path.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    FavoritePost favoritePost = new FavoritePost();
                    favoritePost.setId(obj.getString("id"));
                    favoritePost.setTitle(obj.getString("title"));
                    favoritePost.setDescription(obj.getString("description"));
                    favoritePost.setTime(obj.getString("dateline"));

                    list.add(favoritePost);
                }

                page.setList(list);

                listener.onResponse(page);
            }
        } catch (JSONException e) {
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object other) {
        // Every comparison returns 0, so no request orders before another.
        return 0;
    }
}
