/*
 * Loads the portal's news categories, keeps only those whose parent id is "1", and delivers them
 * sorted by display order. It extends the cache request base and starts the inherited cache task
 * from its constructor. getParams sends only mod=portal; parseResponse walks every key of the data
 * object and sorts the kept categories with the comparator field.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseCacheRequest;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.model.NewsCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public class NewsCategoryRequest extends DBaseCacheRequest {

    private static final String TAG = NewsCategoryRequest.class.toString();

    public NewsCategoryRequest(SQLiteDatabase db, Response.Listener<ArrayList<NewsCategory>> cacheListener,
                               Response.Listener<ArrayList<NewsCategory>> listener,
                               Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);

        // Each new instance starts its own cache load while it is being constructed.
        loadCacheAsyncTask.execute();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "portal");

        super.getParams();

        return params;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            ArrayList<NewsCategory> result = new ArrayList<NewsCategory>();

            JSONObject data = new JSONObject(baseModel.getData());

            // The keys serve only to reach each category object; their text plays no part in the
            // result.
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();

                // Each value must be a JSON object; any other value throws ClassCastException,
                // which the JSONException handler does not catch.
                JSONObject categoryObj = (JSONObject) data.get(key);

                String parentId = categoryObj.getString("upid");
                // A category whose upid is "0", "3" or empty is skipped, so only direct children
                // of category 1 are kept.
                if (!StringUtil.isEmpty(parentId) && parentId.equals("1")) {
                    NewsCategory newsCategory = new NewsCategory();
                    newsCategory.setCategoryId(categoryObj.getString("catid"));
                    newsCategory.setCategoryName(categoryObj.getString("catname"));
                    // Display order is stored as text and parsed only by the comparator, so it
                    // must be an integer string.
                    newsCategory.setDisplayOrder(categoryObj.getString("displayorder"));

                    result.add(newsCategory);
                }
            }

            // The sort sets the delivery order whatever order the keys came in; orders "10", "2"
            // and "9" come out as 2, 9, 10, and Collections.sort is stable, so equal orders keep
            // their key order.
            Collections.sort(result, comparator);

            // An empty list is delivered when no category has upid "1".
            listener.onResponse(result);
        } catch (JSONException e) {
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }

    /**
     * A non-integer display order throws NumberFormatException from inside the sort, which escapes
     * the JSONException handler.
     */
    Comparator<NewsCategory> comparator = new Comparator<NewsCategory>() {

        @Override
        public int compare(NewsCategory nc1, NewsCategory nc2) {
            // displayOrder values are compared as numbers, so "9" comes before "10".
            return Integer.compare(Integer.parseInt(nc1.getDisplayOrder()), Integer.parseInt(nc2.getDisplayOrder()));
        }
    };
}
