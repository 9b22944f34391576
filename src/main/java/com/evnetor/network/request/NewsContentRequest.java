/*
 * Fetches one portal article by id and builds a NewsContent holding its metadata and full body
 * text. The constructor stores the id and then starts the inherited cache task, and getParams
 * sends portal and detail with the id as aid. parseResponse takes the metadata from the article
 * object and the body either from a single content object or from a contents array, depending on
 * the article's contents count.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseCacheRequest;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.model.NewsContent;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.TimeUtil;

public class NewsContentRequest extends DBaseCacheRequest {

    private static final String TAG = NewsContentRequest.class.toString();

    private String id;

    public NewsContentRequest(SQLiteDatabase db, String id, Response.Listener<NewsContent> cacheListener,
                              Response.Listener<NewsContent> listener, Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);

        this.id = id;

        loadCacheAsyncTask.execute();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "portal");
        params.put("do", "detail");
        params.put("aid", id);

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            JSONObject dataObj = new JSONObject(baseModel.getData());

            JSONObject articleObj = dataObj.getJSONObject("article");

            NewsContent content = new NewsContent();
            content.setId(articleObj.getString("aid"));
            content.setTitle(articleObj.getString("title"));
            content.setSource(articleObj.getString("from"));
            content.setAuthor(articleObj.getString("author"));
            // dateline is read with getInt here and formatted with the yyyy-MM-dd pattern.
            content.setNewsTime(TimeUtil.formatData("yyyy-MM-dd", articleObj.getInt("dateline")));

            // article.contents holds a part count as text: 1 means the body sits in data.content,
            // any other number means data.contents is an array of parts; a non-numeric value
            // throws NumberFormatException, which the JSONException handler does not catch.
            if (Integer.parseInt(articleObj.getString("contents")) == 1) {
                JSONObject obj = dataObj.getJSONObject("content");
                content.setNewsText(obj.getString("content"));
            } else {
                JSONArray contentArray = dataObj.getJSONArray("contents");

                String contentStr = "";

                // Parts are joined in array order with no separator, so three parts "A", "B", "C"
                // give "ABC", and an empty array gives an empty body.
                for (int i = 0; i < contentArray.length(); i++) {
                    JSONObject contentObj = contentArray.getJSONObject(i);
                    contentStr += contentObj.getString("content");
                }

                content.setNewsText(contentStr);
            }

            // The listener is called only once the body has been fully assembled.
            listener.onResponse(content);

        } catch (JSONException e) {
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object other) {
        // Returns 0 for any other object.
        return 0;
    }
}
