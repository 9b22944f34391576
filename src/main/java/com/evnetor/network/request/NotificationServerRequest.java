/*
 * Loads one page of system notices and turns the reply into a page model of Notification items.
 * The constructor stores paging and starts the inherited cache task. getParams asks for the system
 * view, with no type key. parseResponse returns early for a null list or a zero count, and
 * otherwise builds one Notification per keyed entry of the list object. JSON errors go to
 * deliverParseError.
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

public class NotificationServerRequest extends DBasePageRequest {

    private static final String TAG = NotificationServerRequest.class.toString();


    public NotificationServerRequest(SQLiteDatabase db, String pageIndex, String pageSize, Response.Listener cacheListener, Response.Listener listener, Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        // Runs after both paging fields are assigned, so the cache task sees them.
        loadCacheAsyncTask.execute();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Added before super.getParams(), whose writes win on shared keys. No type key is sent for
        // this view.
        params.put("mod", "user");
        params.put("do", "notice");
        params.put("op", "list");
        params.put("view", "system");
        super.getParams();
        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            JSONObject pageObj = new JSONObject(baseModel.getData());
            DBasePageModel page = new DBasePageModel();
            // Read before paging, so a null list returns a page with no count, page size or page.
            if (pageObj.isNull("list")) {
                listener.onResponse(page);
                return;
            }
            page.setCount(Integer.parseInt(pageObj.getString("count")));
            page.setPageSize(pageObj.getInt("perpage"));
            changeStartToPage(pageObj.getInt("start"), page);

            // Zero count returns the page with paging only, skipping the list object.
            if (page.getCount() == 0) {
                listener.onResponse(page);
                return;
            }

            ArrayList<Notification> list = new ArrayList<Notification>();
            // The list is a keyed object. Each value is read as an entry in the order keys()
            // yields.
            JSONObject listObj = pageObj.getJSONObject("list");
            Iterator<String> iterator = listObj.keys();
            while (iterator.hasNext()) {
                JSONObject obj = (JSONObject) listObj.get(iterator.next());
                Notification notification = new Notification();
                notification.setId(obj.getString("id"));
                notification.setUid(obj.getString("uid"));
                notification.setType(obj.getString("type"));
                // "0" in new means read. Example: "1" or any other string gives isRead false.
                notification.setIsRead("0".equals(obj.getString("new")));
                notification.setAuthorId(obj.getString("authorid"));
                notification.setAuthor(obj.getString("author"));
                notification.setMessage(StringUtil.removeHtmlTag(obj.getString("note")));
                notification.setTime(obj.getString("dateline"));

                notification.setFromId(obj.getString("from_id"));
                notification.setFromIdType(obj.getString("from_idtype"));
                notification.setFromNum(obj.getString("from_num"));
                notification.setCategory(obj.getString("category"));
                notification.setStyle(obj.getString("style"));
                notification.setRowId(obj.getString("rowid"));
                list.add(notification);
            }
            page.setList(list);
            listener.onResponse(page);
        } catch (JSONException e) {
            // A failure on any field discards the page, and only the parse error is delivered.
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object another) {
        // Always 0, so no order is imposed among these requests.
        return 0;
    }
}
