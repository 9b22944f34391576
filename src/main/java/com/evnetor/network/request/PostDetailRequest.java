/*
 * Fetches one page of a thread's posts and turns it into a DBasePageModel of PostDetail items. The
 * constructor stores the thread id and paging values, then starts the inherited cache-loading
 * task. getParams adds the thread keys before delegating to the base class. parseResponse builds
 * the page from the base model's data string and hands it to the listener. Any JSONException while
 * parsing goes to deliverParseError instead of the listener.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.PostDetail;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

/**
 * 帖子详情请求
 */
public class PostDetailRequest extends DBasePageRequest {

    private static final String TAG = PostDetailRequest.class.toString();

    private String parentId;//帖子id

    public PostDetailRequest(SQLiteDatabase db, String parentId, String pageIndex, String pageSize, Response.Listener cacheListener, Response.Listener listener,
                             Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);
        this.parentId = parentId;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;

        // Runs as the constructor's final step, once parentId and the paging fields hold their
        // values.
        loadCacheAsyncTask.execute();
    }


    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The thread id goes out as tid. super.getParams() is called after these puts, and its
        // return value is ignored because this.params is what gets returned.
        this.params.put("mod", "thread");
        this.params.put("tid", parentId);
        super.getParams();

        return this.params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            // The payload is the base model's data string, parsed again as a JSON object;
            // malformed data throws JSONException and reaches deliverParseError.
            JSONObject pageObj = new JSONObject(baseModel.getData());

            DBasePageModel page = new DBasePageModel();
            // The stored count is the response count plus one, so a count of 5 is recorded as 6.
            // It is set before the posts check, so even an empty page carries it.
            page.setCount(pageObj.getInt("count") + 1);
            // isNull is true for a missing or null posts key. In that case the listener gets a
            // page with only the count set: no page size, position or list.
            if (pageObj.isNull("posts")) {
                listener.onResponse(page);
            } else {
                page.setPageSize(pageObj.getInt("perpage"));
                // page.getPageIndex(), read further down for the first-post check, is consulted
                // only after changeStartToPage has been given the start offset and this page
                // model.
                changeStartToPage(pageObj.getInt("start"), page);
                ArrayList<PostDetail> list = new ArrayList<PostDetail>();
                JSONArray array = pageObj.getJSONArray("posts");
                PostDetail postDetail;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    postDetail = new PostDetail();
                    postDetail.setPostId(obj.getString("pid"));
                    postDetail.setAuthorId(obj.getString("authorid"));
                    postDetail.setAuthor(obj.getString("author"));
                    postDetail.setAuthorPhoto(obj.getString("avatar"));
                    postDetail.setTime(obj.getString("dateline"));
                    postDetail.setPosition(obj.getString("position"));

                    if (obj.isNull("imagelist")) {
                        postDetail.setMessage(obj.getString("message"));
                    } else {
                        // Each image URL is appended to the message as an HTML img tag between
                        // line breaks. For message hi and one URL u, the result is hi<br/> <img
                        // src="u" /> <br/>.
                        String message = obj.getString("message");
                        JSONArray imageArray = obj.getJSONArray("imagelist");
                        for (int j = 0; j < imageArray.length(); j++) {
                            message += "<br/> <img src=\"" + imageArray.getString(j) + "\" /> <br/>";
                        }
                        postDetail.setMessage(message);
                    }

                    // 获取第一项中的帖子数据
                    if (page.getPageIndex() == 1 && i == 0) {
                        // Only the first post of page 1 gets the thread's subject, view count and
                        // reply count. These come from the thread field, read as a string and
                        // parsed again; if that field is absent, a JSONException aborts the whole
                        // page.
                        JSONObject mainPost = new JSONObject(pageObj.getString("thread"));
                        postDetail.setTitle(mainPost.getString("subject"));
                        postDetail.setVisitNum(mainPost.getString("views")); // 浏览量
                        postDetail.setReplyNum(mainPost.getString("replies")); // 回复量
                        if (!mainPost.isNull("special")) {
                            // 3:悬赏问答
                            postDetail.setSpecial(mainPost.getString("special"));

                            // 是否为悬赏问答贴
                            if ("3".equals(postDetail.getSpecial())) {
                                // 悬赏问答的话，price不大于0表示已经解决
                                String price = mainPost.getString("price");
                                // isSolved stays unset when price is empty. Otherwise a price of 0
                                // or -10 marks the question solved, and 50 leaves it unsolved.
                                if (!StringUtil.isEmpty(price)) {
                                    int iPrice = Integer.parseInt(price);
                                    postDetail.setIsSolved(iPrice <= 0);
                                }
                            }
                        }
                    }

                    list.add(postDetail);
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
        // Returns 0 for any other request, so no ordering is imposed between requests.
        return 0;
    }
}
