/*
 * Fetches one page of post notifications and turns the reply into a page model of Notification
 * objects. Building the request sets the page index and size, then starts the inherited
 * cache-loading task at once. getParams adds the query keys for the post notice list.
 * parseResponse reads the data block and calls the listener with the page, or hands a
 * JSONException to deliverParseError. The parsing matches the reward and system requests field for
 * field.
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

public class PostNotificationRequest extends DBasePageRequest {
    private static final String TAG = PostNotificationRequest.class.toString();

    public PostNotificationRequest(SQLiteDatabase db, String pageIndex,
            String pageSize, Response.Listener cacheListener,
            Response.Listener listener,
            Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);
        // The paging fields are set before loadCacheAsyncTask runs, so they are already in place
        // when that task starts.
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        loadCacheAsyncTask.execute();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Fills the shared params map with the keys that pick the post notice list, then calls
        // super.getParams. That call's return value is ignored, and the same map is returned.
        params.put("mod", "user");
        params.put("do", "notice");
        params.put("op", "list");
        params.put("view", "mypost");
        params.put("type", "post");
        super.getParams();
        return params;
    }

    /**
     * A missing or null "list" sends a bare page model with no count or list set. Any
     * JSONException, such as a missing field in one item, drops the whole page, and the error
     * listener is called.
     */
    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel,
            Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            // The payload is the base model's data string, parsed again into an object.
            JSONObject dataJsonObject = new JSONObject(baseModel.getData());
            // 未获取到数据
            DBasePageModel page = new DBasePageModel();
            if (dataJsonObject.isNull("list")) {
                listener.onResponse(page);
            } else {
                // count comes as a string and is parsed with Integer.parseInt, while perpage and
                // start are read as ints. start is passed to changeStartToPage together with the
                // page.
                page.setCount(Integer
                        .parseInt(dataJsonObject.getString("count")));
                page
                        .setPageSize(dataJsonObject.getInt("perpage"));
                changeStartToPage(dataJsonObject.getInt("start"),
                        page);
                ArrayList<Notification> notifications = new ArrayList<Notification>();
                JSONObject listJsonObject = dataJsonObject.getJSONObject("list");
                // 获取数据
                for (Iterator<?> iterator = listJsonObject.keys(); iterator
                        .hasNext();) {
                    // Each value under "list" is one notification object, looked up by its key;
                    // the keys themselves are not kept.
                    JSONObject object = (JSONObject) listJsonObject.get(iterator
                            .next().toString());
                    // A "new" value equal to "0" marks an item read, and any other value, such as
                    // "1", marks it unread. The note has its HTML tags removed before it is
                    // stored.
                    Notification notification = new Notification();
                    notification.setId(object.getString("id"));
                    notification.setUid(object.getString("uid"));
                    notification.setType(object.getString("type"));
                    notification.setIsRead("0".equals(object
                            .getString("new")));
                    notification.setAuthorId(object.getString("authorid"));
                    notification.setAuthor(object.getString("author"));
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
     * Any two requests compare as equal.
     */
    @Override
    public int compareTo(Object another) {
        return 0;
    }

}
