/*
 * Builds the paged private-message notification request. The constructor stores the page fields
 * and starts the inherited cache task, and getParams adds the user and pm keys. parseResponse
 * turns the response data into a DBasePageModel of ChatNotification entries for the listener. Any
 * JSON failure while parsing goes to deliverParseError, and the listener is not called.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.ChatNotification;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

/**
 * 私信通知Request
 *
 */
public class ChatNotificationRequest extends DBasePageRequest {
    @SuppressWarnings("unused")
    private static final String TAG = ChatNotificationRequest.class.toString();
    private String parentId;

    /**
     * 私信通知Request
     * @param pageIndex 页码
     * @param pageSize 条目数
     * @param cacheListener 读取缓存成功时listener
     * @param listener 联网读取成功时listener
     * @param errorListener 连网出错时listener
     
     */
    public ChatNotificationRequest(SQLiteDatabase db, String pageIndex, String pageSize,
    							Response.Listener cacheListener, Response.Listener listener,
                                Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);
        // The page fields are assigned before execute() so the task starts only once they hold
        // their values; an AsyncTask allows one execute() per instance, so a second call on this
        // request would throw.
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        loadCacheAsyncTask.execute();
    }

    /**
	 * post参数
	 */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The request keys go into the inherited params map, super.getParams() then runs on that
        // same map, and that map is returned.
        this.params.put("mod", "user");
        this.params.put("do", "pm");
        super.getParams();
        return params;
    }

    /**
	 * 返回结果判断和解析
	 */
    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
    	DebugFlag.print(TAG, response.toString());

        try {
            // The page body is read from baseModel.getData(); the raw response is only logged.
            JSONObject pageObj = new JSONObject(baseModel.getData());
            DBasePageModel page = new DBasePageModel();
            page.setCount(Integer.parseInt(pageObj.getString("count")));
            // A missing or JSON-null list leaves only count set, so the page carries no size,
            // index or entries.
            if (pageObj.isNull("list")) {
                listener.onResponse(page);

            } else {
                page.setPageSize(pageObj.getInt("perpage"));
                // Unlike the circle requests, the page number is read straight from the "page" key
                // and is not derived from a start offset.
                page.setPageIndex(pageObj.getInt("page"));
                ArrayList<ChatNotification> list = new ArrayList<ChatNotification>();
                JSONArray array = pageObj.getJSONArray("list");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    ChatNotification chatNotification = new ChatNotification();
                    // Every key read in this loop is required: one missing key in any entry throws
                    // JSONException and the whole page is abandoned.
                    chatNotification.setPlId(obj.getString("plid"));
                    chatNotification.setuId(obj.getString("uid"));
                    // A "new" value of "0" marks the message read, so "0" gives true and "1" or
                    // any other value gives false.
                    chatNotification.setIsRead("0".equals(obj.getString("new")));
                    chatNotification.setAuthorId(obj.getString("authorid"));
                    chatNotification.setTime(obj.getString("dateline"));
                    chatNotification.setTitle(obj.getString("subject"));
                    chatNotification.setMessage(obj.getString("message"));
                    chatNotification.setAuthorIdMessageFrom(obj.getString("msgfromid"));
                    chatNotification.setAuthorMessageFrom(obj.getString("msgfrom"));
                    chatNotification.setAuthorIdMessageTo(obj.getString("msgtoid"));
                    chatNotification.setAuthorMessageTo(obj.getString("tousername"));
                    chatNotification.setPmId(obj.getString("pmid"));
                    chatNotification.setPmNum(obj.getString("pmnum"));
                    chatNotification.setPmType(obj.getString("pmtype"));
                    chatNotification.setLastAuthorId(obj.getString("lastauthorid"));
                    chatNotification.setLastAuthor(obj.getString("lastauthor"));
                    chatNotification.setLastSummary(obj.getString("lastsummary"));
                    chatNotification.setLastTime(obj.getString("lastdateline"));
                    list.add(chatNotification);
                }
                page.setList(list);
                listener.onResponse(page);

            }
        } catch (JSONException e) {
            deliverParseError(e, listener);
        }
    }

	/* (non-Javadoc)
	 * @see com.android.volley.Request#compareTo(com.android.volley.Request)
	 */
	@Override
	public int compareTo(Object another) {
		// Returns 0 for every other request, so this comparison puts no order between them.
		return 0;
	}
}
