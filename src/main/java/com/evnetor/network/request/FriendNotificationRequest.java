/*
 * Loads friend requests one page at a time as Notification objects. The constructor stores the
 * paging values and starts loadCacheAsyncTask, and hands the database and cache listener to the
 * parent. getParams asks for op request under the user friend module. parseResponse builds a
 * DBasePageModel from the reply data and passes it to the listener, and sends JSON failures to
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public class FriendNotificationRequest extends DBasePageRequest {

    private static final String TAG = FriendNotificationRequest.class.toString();

    public FriendNotificationRequest(SQLiteDatabase db, String pageIndex, String pageSize, Response.Listener cacheListener, Response.Listener listener, Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);

        this.pageIndex = pageIndex;
        this.pageSize = pageSize;

        // Runs after pageIndex and pageSize are assigned, so those values are in place when the
        // task starts.
        loadCacheAsyncTask.execute();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "user");
        params.put("do", "friend");
        params.put("op", "request");

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {

        DebugFlag.print(TAG, response.toString());

        try {
            JSONObject pageObj = new JSONObject(baseModel.getData());

            DBasePageModel pageModel = new DBasePageModel();

            // With no list, the listener gets an empty model: count, page size and page stay unset
            // because they are read only in the else branch.
            if(pageObj.isNull("list")) {

                listener.onResponse(pageModel);
            }
            else {

                // count arrives as a string and is parsed; a missing count, perpage or start
                // throws JSONException and goes to deliverParseError.
                pageModel.setCount(Integer.parseInt(pageObj.getString("count")));
                pageModel.setPageSize(pageObj.getInt("perpage"));
                changeStartToPage(pageObj.getInt("start"), pageModel);

                ArrayList<Notification> arrayList = new ArrayList<>();


                JSONArray array = pageObj.getJSONArray("list");

                for(int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.getJSONObject(i);

                    Notification notification = new Notification();

                    notification.setUid(obj.getString("uid"));
                    notification.setAuthorId(obj.getString("fuid"));
                    notification.setAuthor(obj.getString("fusername"));
                    // The note text has its HTML tags stripped before it is stored as the message.
                    notification.setMessage(StringUtil.removeHtmlTag(obj.getString("note")));
                    notification.setTime(obj.getString("dateline"));

                    arrayList.add(notification);
                }

                pageModel.setList(arrayList);

                listener.onResponse(pageModel);
            }
        } catch (JSONException e) {

            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
