/*
 * Fetches one page of the current user's favorited portal articles and turns the reply into a
 * DBasePageModel of FavoriteNews items. The constructor stores the paging values, getParams puts
 * the portal, favorite and list keys into the inherited params map before the base method runs on
 * it, and parseResponse reads the data string carried by the base model. No database or cache
 * listener is passed to the base constructor, so only the network listener receives the page.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.FavoriteNews;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class MineFavoriteNewsRequest extends DBasePageRequest {

    private static final String TAG = MineFavoriteNewsRequest.class.toString();

    public MineFavoriteNewsRequest(String pageIndex, String pageSize,
                                   Response.Listener listener, Response.ErrorListener errorListener) {
        super(null, null, listener, errorListener);

        // Both paging values stay strings and are stored in inherited fields once the base
        // constructor has returned, so they are in place before any parameters are built.
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "portal");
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

            // A null or absent list gives an empty page with no count or size set, so an empty
            // favorites list reaches the listener as a page rather than an error.
            if (pageObj.isNull("list")) {
                listener.onResponse(page);
            } else {
                // count is fetched as a string and parsed, so 25 and "25" both give 25; a
                // non-numeric value throws NumberFormatException, which the JSONException handler
                // does not catch.
                page.setCount(Integer.parseInt(pageObj.getString("count")));
                page.setPageSize(pageObj.getInt("perpage"));
                changeStartToPage(pageObj.getInt("start"), page);

                ArrayList<FavoriteNews> list = new ArrayList<FavoriteNews>();

                JSONArray array = pageObj.getJSONArray("list");

                // Items keep the server's array order, and one entry missing id, title,
                // description or dateline aborts the whole page.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    FavoriteNews favoriteNews = new FavoriteNews();
                    favoriteNews.setId(obj.getString("id"));
                    favoriteNews.setTitle(obj.getString("title"));
                    favoriteNews.setDescription(obj.getString("description"));
                    favoriteNews.setTime(obj.getString("dateline"));

                    list.add(favoriteNews);
                }

                page.setList(list);

                listener.onResponse(page);
            }
        } catch (JSONException e) {
            // The listener is called only after the full list is built, so a parse failure never
            // leaves it holding a partial page.
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object other) {
        // Any two of these requests compare as equal.
        return 0;
    }
}
