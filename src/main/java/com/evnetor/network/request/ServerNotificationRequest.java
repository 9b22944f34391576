/*
 * Fetches one page of system notifications and builds a page model of Notification objects for the
 * listener. The constructor records the page index and size and starts the inherited cache-loading
 * task. getParams selects the system view and, unlike the post and reward requests, sets no type
 * key. parseResponse rebuilds the JSON from the base model's data and fills the page from the
 * count, perpage, start and list fields.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.Notification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public class ServerNotificationRequest extends DBasePageRequest {
    private static final String TAG = ServerNotificationRequest.class.toString();

    public ServerNotificationRequest(SQLiteDatabase db, String pageIndex,
            String pageSize, Response.Listener cacheListener,
            Response.Listener listener,
            Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);
        // The paging fields are set before loadCacheAsyncTask.execute is called.
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        loadCacheAsyncTask.execute();

    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The four keys pick the system notice list. super.getParams runs afterwards, and its
        // returned map is discarded in favor of params.
        params.put("mod", "user");
        params.put("do", "notice");
        params.put("op", "list");
        params.put("view", "system");
        super.getParams();
        return params;
    }

    /**
     * A missing or null "list" delivers a page model with no count or list set. A JSONException
     * anywhere, such as one item missing "rowid", drops the page and calls the error listener.
     */
    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel,
            Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            // The base model's data string is parsed a second time into an object; malformed data
            // throws JSONException and goes to deliverParseError.
            JSONObject dataJsonObject = new JSONObject(baseModel.getData());
            // 未获取到数据
            DBasePageModel page = new DBasePageModel();
            if (dataJsonObject.isNull("list")) {
                listener.onResponse(page);
            } else {
                // count arrives as a string and goes through Integer.parseInt. perpage and start
                // are read as ints, and start is passed with the page to changeStartToPage.
                page.setCount(Integer
                        .parseInt(dataJsonObject.getString("count")));
                page
                        .setPageSize(dataJsonObject.getInt("perpage"));
                changeStartToPage(dataJsonObject.getInt("start"),
                        page);
                ArrayList<Notification> notifications = new ArrayList<Notification>();
                JSONObject listJsonObject = dataJsonObject.getJSONObject("list");
                // 处理数据
                for (Iterator<?> iterator = listJsonObject.keys(); iterator
                        .hasNext();) {
                    // Each entry under "list" is a notification object found by its key; the key
                    // itself is dropped.
                    JSONObject object = (JSONObject) listJsonObject.get(iterator
                            .next().toString());
                    Notification notification = new Notification();
                    notification.setId(object.getString("id"));
                    notification.setUid(object.getString("uid"));
                    notification.setType(object.getString("type"));
                    // A "new" value equal to "0" sets the item as read. A value such as "1" leaves
                    // it unread, so the adapter shows the dot.
                    notification.setIsRead("0".equals(object
                            .getString("new")));
                    notification.setAuthorId(object.getString("authorid"));
                    notification.setAuthor(object.getString("author"));
                    // Tags are removed from the note before it is stored, and dateline is kept as
                    // a string for the adapter to parse.
                    notification.setMessage(StringUtil.removeHtmlTag(object
                            .getString("note")));
                    notification.setTime(object.getString("dateline"));
                    notification.setFromId(object.getString("from_id"));
                    notification.setFromIdType(object.getString("from_idtype"));
                    notification.setFromNum(object.getString("from_num"));
                    notification.setCategory(object.getString("category"));
                    notification.setStyle(object.getString("style"));
                    notification.setRowId(object.getString("rowid"));
                    notifications.add(notification);
                }
                page.setList(notifications);
                listener.onResponse(page);
            }
        } catch (JSONException e) {
            deliverParseError(e, listener);
        }
    }

    /**
     * Every pair of requests compares as equal.
     */
    @Override
    public int compareTo(Object another) {
        return 0;
    }

}
