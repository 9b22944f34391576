/*
 * Fetches one page of the user's friends and maps each entry to a Friend with id, user name and
 * avatar. Unlike the favorite requests, it passes a database and a cache listener to the base and
 * starts the inherited cache task from its constructor. getParams sends user, friend and list, and
 * parseResponse builds the page from the data string held by the base model.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.Friend;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class MineFriendListRequest extends DBasePageRequest {

    private static final String TAG = MineFriendListRequest.class.toString();

    public MineFriendListRequest(SQLiteDatabase db, String pageIndex, String pageSize,
                                 Response.Listener cacheListener, Response.Listener listener,
                                 Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);

        this.pageIndex = pageIndex;
        this.pageSize = pageSize;

        // The cache task is started last, after the paging fields are assigned, so those fields
        // already hold the caller's values when it begins.
        loadCacheAsyncTask.execute();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "user");
        params.put("do", "friend");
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

            // A null list delivers an empty page with no count or page size.
            if (pageObj.isNull("list")) {
                listener.onResponse(page);
            } else {
                page.setCount(Integer.parseInt(pageObj.getString("count")));
                page.setPageSize(pageObj.getInt("perpage"));
                // The start offset is handed to the inherited helper after pageSize is set on the
                // same page.
                changeStartToPage(pageObj.getInt("start"), page);

                ArrayList<Friend> list = new ArrayList<Friend>();

                JSONArray array = pageObj.getJSONArray("list");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    Friend friend = new Friend();
                    // The server's uid becomes the friend id and avatar becomes the photo; a
                    // missing key in any entry fails the whole page.
                    friend.setId(obj.getString("uid"));
                    friend.setUserName(obj.getString("username"));
                    friend.setPhoto(obj.getString("avatar"));

                    list.add(friend);
                }

                page.setList(list);

                listener.onResponse(page);
            }
        } catch (JSONException e) {
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0 for any other object.
        return 0;
    }
}
