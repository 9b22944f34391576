/*
 * Fetches one page of private messages exchanged with a given user, as Message objects. The
 * constructor stores the user id and paging values with no database or cache listener. getParams
 * sends op list under the pm action. parseResponse fills a DBasePageModel from the reply data and
 * passes it to the listener, and sends JSON failures to deliverParseError.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.Message;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class MessageListRequest extends DBasePageRequest {

    private static final String TAG = MessageListRequest.class.toString();

    private String friendId;

    public MessageListRequest(String friendId, String pageIndex, String pageSize, Response.Listener listener, Response.ErrorListener errorListener) {
        super(null, null, listener, errorListener);

        this.friendId = friendId;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "user");
        params.put("do", "pm");
        params.put("op", "list");
        // friendId selects whose conversation is listed and is sent as uid.
        params.put("uid", friendId);

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {

        DebugFlag.print(TAG, response.toString());

        try {
            JSONObject pageObj = new JSONObject(baseModel.getData());

            DBasePageModel pageModel = new DBasePageModel();

            // Both a null list and an empty array deliver an empty model with no paging values
            // set.
            if(pageObj.isNull("list")) {

                listener.onResponse(pageModel);
            }
            else {

                JSONArray array = pageObj.getJSONArray("list");

                if(array.length() == 0) {

                    listener.onResponse(pageModel);
                }
                else {

                    // Only a non-empty list reads count, perpage and page; page is taken directly
                    // as the index instead of going through changeStartToPage as the other list
                    // requests do.
                    pageModel.setCount(Integer.parseInt(pageObj.getString("count")));
                    pageModel.setPageSize(pageObj.getInt("perpage"));
                    pageModel.setPageIndex(pageObj.getInt("page"));

                    ArrayList<Message> arrayList = new ArrayList<>();


                    // Reads the same list again, so it holds the same entries as array.
                    JSONArray listArray = pageObj.getJSONArray("list");

                    for(int i = 0; i < listArray.length(); ++i) {
                        JSONObject obj = listArray.getJSONObject(i);

                        Message message = new Message();

                        message.setId(obj.getString("pmid"));
                        message.setAuthorId(obj.getString("authorid"));
                        message.setAuthor(obj.getString("author"));
                        // Message text is stored as received, without the HTML stripping done for
                        // notifications.
                        message.setContent(obj.getString("message"));
                        message.setTime(obj.getString("dateline"));

                        arrayList.add(message);
                    }

                    pageModel.setList(arrayList);

                    listener.onResponse(pageModel);
                }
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
