/*
 * Fetches one page of reward notifications and parses it into a page model holding Notification
 * objects. The constructor stores the page index and size and then runs the inherited
 * cache-loading task. getParams names the reward notice list, and parseResponse turns the data
 * block into a page and passes it to the listener. A missing or null "list" yields a page with no
 * count or list. Any JSONException is handed to deliverParseError, so no partial page is
 * delivered.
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

public class RewardNotificationRequest extends DBasePageRequest {
    private static final String TAG = RewardNotificationRequest.class.toString();

    public RewardNotificationRequest(SQLiteDatabase db, String pageIndex, String pageSize, Response.Listener cacheListener,
            Response.Listener listener, Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        loadCacheAsyncTask.execute();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Uses the same keys as the post request except type, which is "reward". super.getParams
        // is called after these puts, and its result is discarded.
        params.put("mod", "user");
        params.put("do", "notice");
        params.put("op", "list");
        params.put("view", "mypost");
        params.put("type", "reward");
        super.getParams();
        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            JSONObject dataJsonObject = new JSONObject(baseModel.getData());
            // 未获取到数据
            DBasePageModel page = new DBasePageModel();
            if (dataJsonObject.isNull("list")) {
                listener.onResponse(page);
            } else {
                // count is parsed from a string, perpage and start are read as ints, and start is
                // given to changeStartToPage with the page.
                page.setCount(Integer.parseInt(dataJsonObject.getString("count")));
                page.setPageSize(dataJsonObject.getInt("perpage"));
                changeStartToPage(dataJsonObject.getInt("start"), page);
                ArrayList<Notification> notifications = new ArrayList<Notification>();
                JSONObject listJsonObject = dataJsonObject.getJSONObject("list");
                // 获取数据
                for (Iterator<?> iterator = listJsonObject.keys(); iterator.hasNext();) {
                    // Values under "list" are read by key, and each must be a JSON object.
                    JSONObject object = (JSONObject) listJsonObject.get(iterator.next().toString());
                    Notification notification = new Notification();
                    notification.setId(object.getString("id"));
                    notification.setUid(object.getString("uid"));
                    notification.setType(object.getString("type"));
                    // A "new" value of "0" means read; anything else, such as "1", leaves the red
                    // dot shown by the adapter.
                    notification.setIsRead("0".equals(object.getString("new")));
                    notification.setAuthorId(object.getString("authorid"));
                    notification.setAuthor(object.getString("author"));
                    // HTML tags are stripped here; the adapter later trims a trailing suffix.
                    notification.setMessage(StringUtil.removeHtmlTag(object.getString("note")));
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
     * All requests compare equal.
     */
    @Override
    public int compareTo(Object another) {
        return 0;
    }

}
