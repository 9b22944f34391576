/*
 * Searches groups by keyword and turns the reply into one page of Circle objects. The constructor
 * stores the keyword and paging values. getParams adds the search entries to the shared params map
 * and then calls the parent's getParams. parseResponse reads the base model's data string, fills a
 * DBasePageModel and hands it to the listener, and routes any JSON failure to deliverParseError.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.Circle;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public class CircleSearchRequest extends DBasePageRequest {

    private static final String TAG = CircleSearchRequest.class.toString();

    private String keyword;

    public CircleSearchRequest(String keyword, String pageIndex, String pageSize, Response.Listener listener, Response.ErrorListener errorListener) {
        // Passes null for the database and the cache listener, and unlike the notification and
        // friend search requests it starts no cache task.
        super(null, null, listener, errorListener);

        this.keyword = keyword;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "group");
        params.put("do", "search");
        params.put("keyword", keyword);

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {

        DebugFlag.print(TAG, response.toString());
        try {
            JSONObject pageObj = new JSONObject(baseModel.getData());

            DBasePageModel pageModel = new DBasePageModel();
            // Paging fields are read before the list check, so a reply without count, perpage or
            // start goes to deliverParseError even when it has no list; count is read as a string
            // and then parsed.
            pageModel.setCount(Integer.parseInt(pageObj.getString("count")));
            pageModel.setPageSize(pageObj.getInt("perpage"));
            changeStartToPage(pageObj.getInt("start"), pageModel);

            // A null or absent list delivers a model that has paging set but no list.
            if(pageObj.isNull("list")) {

                listener.onResponse(pageModel);
            }
            else {
                ArrayList<Circle> arrayList = new ArrayList<>();


                JSONArray array = pageObj.getJSONArray("list");

                for(int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.getJSONObject(i);

                    Circle circle = new Circle();

                    circle.setCircleId(obj.getString("fid"));
                    circle.setTitle(obj.getString("name"));
                    circle.setDescription(StringUtil.removeHtmlTag(obj.getString("description")));
                    circle.setPostNum(obj.getString("threads"));
                    circle.setMemberNum(obj.getString("membernum"));
                    circle.setThumbURL(getFileURL(obj.getString("icon")));

                    // A missing or null joined means not joined; otherwise only the integer 1
                    // counts as joined, so 0 or 2 both give false.
                    if(obj.isNull("joined")) {
                        circle.setIsJoined(false);
                    }
                    else {
                        circle.setIsJoined(obj.getInt("joined") == 1);
                    }

                    arrayList.add(circle);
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
