/*
 * Fetches one page of comments on a portal article and converts them into a DBasePageModel of
 * NewsComment items. The shorter constructor delegates with a null page size, and getParams sends
 * parentId as aid. parseResponse fills in the paging information first, then builds each comment,
 * putting a fixed guest label in place of empty user names and formatting the dateline as a date.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.NewsComment;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;
import qc.utillibrary.TimeUtil;

public class NewsCommentRequest extends DBasePageRequest {

    private static final String TAG = NewsCommentRequest.class.toString();

    // 父节点id
    private String parentId;

    public NewsCommentRequest(String parentId, String pageIndex,
                              Response.Listener listener, Response.ErrorListener errorListener) {
        // This path stores null in pageSize.
        this(parentId, pageIndex, null, listener, errorListener);
    }

    public NewsCommentRequest(String parentId, String pageIndex, String pageSize,
                              Response.Listener listener, Response.ErrorListener errorListener) {
        super(null, null, listener, errorListener);

        this.parentId = parentId;

        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "portal");
        params.put("do", "comment");
        params.put("aid", parentId);

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            JSONObject pageObj = new JSONObject(baseModel.getData());

            DBasePageModel page = new DBasePageModel();
            // The paging fields are read before the list check, so count, perpage and start must
            // be present even on an empty reply, or the whole response becomes a parse error.
            page.setCount(Integer.parseInt(pageObj.getString("count")));
            page.setPageSize(pageObj.getInt("perpage"));
            changeStartToPage(pageObj.getInt("start"), page);

            // With a null list the listener still gets the page, with its count and page size
            // already filled in.
            if (pageObj.isNull("list")) {
                listener.onResponse(page);
            } else {
                ArrayList<NewsComment> newsComments = new ArrayList<NewsComment>();

                JSONArray newsCommentArray = pageObj.getJSONArray("list");
                for (int i = 0; i < newsCommentArray.length(); i++) {
                    NewsComment newsComment = new NewsComment();

                    JSONObject newsCommentObj = newsCommentArray.getJSONObject(i);
                    newsComment.setCommentId(newsCommentObj.getString("cid"));
                    String userName = newsCommentObj.getString("username");
                    // An empty user name becomes a fixed guest label, so the stored name is never
                    // blank.
                    if (StringUtil.isEmpty(userName)) {
                        userName = "游客";
                    }
                    newsComment.setCommentUserName(userName);
                    newsComment.setUserPhoto(newsCommentObj.getString("avatar"));
                    newsComment.setComment(newsCommentObj.getString("message"));
                    // dateline is fetched as a string and parsed to int before it is formatted
                    // with the yyyy-MM-dd pattern; a non-numeric value throws
                    // NumberFormatException outside the JSONException handler.
                    newsComment.setTime(TimeUtil.formatData("yyyy-MM-dd",
                            Integer.parseInt(newsCommentObj.getString("dateline"))));

                    newsComments.add(newsComment);
                }

                page.setList(newsComments);

                listener.onResponse(page);
            }
        } catch (JSONException e) {
            // No page reaches the listener once any comment fails to parse.
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object other) {
        // Any two of these requests compare as equal.
        return 0;
    }
}
