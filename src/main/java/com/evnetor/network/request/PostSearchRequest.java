/*
 * Searches threads by keyword, optionally within one board, and returns a page of CirclePost
 * summaries. It passes no database or cache listener to the base class and never starts the
 * cache-loading task that the cached page requests start. getParams puts the search keys before
 * the base parameters. parseResponse reads count, paging and the list array from the base model's
 * data.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.CirclePost;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

/**
 * 搜索帖子内容
 */
public class PostSearchRequest extends DBasePageRequest {

    private static final String TAG = PostSearchRequest.class.toString();

    private String keyword;//搜索的关键字
    private String parentId;//版块id

    public PostSearchRequest(String keyword, String parentId, String pageIndex, String pageSize, Response.Listener listener,
                             Response.ErrorListener errorListener) {
        // No database and no cache listener are passed, and no cache task is started in this
        // constructor.
        super(null, null, listener, errorListener);
        this.keyword = keyword;
        this.parentId = parentId;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }


    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        this.params.put("mod", "thread");
        this.params.put("do", "search");
        // keyword is always put; fid is put only when a board id is non-empty, otherwise no fid
        // key is sent.
        this.params.put("keyword", keyword);
        if (!StringUtil.isEmpty(parentId)) {
            this.params.put("fid", parentId);
        }
        super.getParams();

        return this.params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            JSONObject pageObj = new JSONObject(baseModel.getData());

            DBasePageModel page = new DBasePageModel();
            // count is read as a string and then parsed, so both a JSON number 12 and a string
            // "12" give 12. A non-numeric string throws NumberFormatException, which the
            // JSONException handler does not catch.
            page.setCount(Integer.parseInt(pageObj.getString("count")));
            // A null or missing list yields a page with only the count set.
            if (pageObj.isNull("list")) {
                listener.onResponse(page);
            } else {
                page.setPageSize(pageObj.getInt("perpage"));
                changeStartToPage(pageObj.getInt("start"), page);
                ArrayList<CirclePost> list = new ArrayList<CirclePost>();
                JSONArray array = pageObj.getJSONArray("list");
                // Each entry copies tid, subject, author fields, dateline, reply and view counts,
                // and displayorder into a CirclePost. Any missing key throws JSONException, and
                // the whole page goes to deliverParseError.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    CirclePost circlePost = new CirclePost();
                    circlePost.setPostId(obj.getString("tid"));
                    circlePost.setTitle(obj.getString("subject"));
                    circlePost.setAuthorId(obj.getString("authorid"));
                    circlePost.setAuthor(obj.getString("author"));
                    circlePost.setAuthorPhoto(obj.getString("avatar"));
                    circlePost.setPostTime(obj.getString("dateline"));
                    circlePost.setReplyCount(obj.getString("replies"));
                    circlePost.setVisitCount(obj.getString("views"));
                    circlePost.setDisplayOrder(obj.getString("displayorder"));

                    list.add(circlePost);
                }
                page.setList(list);
                listener.onResponse(page);
            }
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
