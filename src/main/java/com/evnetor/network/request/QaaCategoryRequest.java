/*
 * Loads the category list of a question-and-answer group, with an inherited cache path. The
 * constructor stores the group id and starts the cache task. getParams sends mod=forum and the
 * group id as gid. parseResponse maps each forum into a QaaCategory with its fid and name, and
 * gives the listener the whole list or sends the JSON failure to the error path.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseCacheRequest;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.model.QaaCategory;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

/**
 * 获取问答的分类列表
 */
public class QaaCategoryRequest extends DBaseCacheRequest {

    private static final String TAG = QaaCategoryRequest.class.toString();

    private String parentId; // 家族的id

    public QaaCategoryRequest(SQLiteDatabase db, String parentId, Response.Listener<ArrayList<QaaCategory>> cacheListener, Response.Listener<ArrayList<QaaCategory>> listener, Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);
        this.parentId = parentId;
        // Started as the constructor's last step, after parentId is assigned.
        loadCacheAsyncTask.execute();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Unlike the other requests here, the base parameters are gathered first and mod and gid
        // are put afterwards.
        super.getParams();
        this.params.put("mod", "forum");
        this.params.put("gid", parentId);
        return this.params;
    }


    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            ArrayList<QaaCategory> result = new ArrayList<QaaCategory>();
            // Only the forums of the first group in the data array are read; an empty array throws
            // JSONException, which goes to the error listener.
            JSONArray qaaCategoryJSONArray = new JSONArray(baseModel.getData()).getJSONObject(0).getJSONArray("forums");
            // An empty forums array gives the listener an empty list rather than an error.
            for (int i = 0; i < qaaCategoryJSONArray.length(); i++) {
                JSONObject qaaCategoryObj = qaaCategoryJSONArray.getJSONObject(i);
                QaaCategory qaaCategory = new QaaCategory();
                qaaCategory.setCategoryId(qaaCategoryObj.getString("fid"));
                qaaCategory.setCategoryName(qaaCategoryObj.getString("name"));
                result.add(qaaCategory);
            }
            listener.onResponse(result);
        } catch (JSONException e) {
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0 for any other request, so no ordering is imposed.
        return 0;
    }
}
