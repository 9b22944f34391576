/*
 * Loads one page of posts in a circle. The constructor stores the circle id and page fields and
 * starts the inherited cache task, and getParams posts the thread module's list action with the id
 * as fid. parseResponse builds a DBasePageModel of CirclePost entries, storing empty reply and
 * view counts as "0". Any JSON failure goes to deliverParseError.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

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
 * 圈子帖子列表Request
 *
 */
public class CirclePostListRequest extends DBasePageRequest {
    @SuppressWarnings("unused")
    private static final String TAG = CirclePostListRequest.class.toString();
    private String parentId;
    /**
     * 圈子帖子列表Request
     * @param pageIndex 页码
     * @param pageSize 条目数
     * @param cacheListener 读取缓存成功时listener
     * @param listener 联网读取成功时listener
     * @param errorListener 连网出错时listener
     
     */
    public CirclePostListRequest(SQLiteDatabase db, String parentId, String pageIndex, String pageSize,
    								Response.Listener cacheListener, Response.Listener listener,
                                Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);
        this.parentId = parentId;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        // execute() is the last step so the task starts after parentId and the page fields are
        // set.
        loadCacheAsyncTask.execute();
    }

	/**
	 * post参数
	 */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        this.params.put("mod", "thread");
        this.params.put("do", "list");
        this.params.put("fid", parentId);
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
            JSONObject pageObj = new JSONObject(baseModel.getData());
            DBasePageModel page = new DBasePageModel();
            // count is set before the list check, so an empty result still reports it, while size
            // and page are set only when a list exists.
            page.setCount(Integer.parseInt(pageObj.getString("count")));

            if (pageObj.isNull("list")) {
                listener.onResponse(page);
          
            } else {
                page.setPageSize(pageObj.getInt("perpage"));
                // The page comes from the "start" offset via changeStartToPage, as in the circle
                // list requests.
                changeStartToPage(pageObj.getInt("start"), page);
                ArrayList<CirclePost> list = new ArrayList<CirclePost>();
                JSONArray array = pageObj.getJSONArray("list");
                for (int i = 0; i <  array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    CirclePost circlePost = new CirclePost();
                    // Each key read here is required; a missing one throws JSONException and no
                    // page reaches the listener.
                    circlePost.setPostId(obj.getString("tid"));
                    circlePost.setTitle(obj.getString("subject"));

                    circlePost.setAuthorId(obj.getString("authorid"));
                    circlePost.setAuthor(obj.getString("author"));

                    // The avatar string is stored as returned, without the getFileURL step the
                    // circle requests apply to icons.
                    circlePost.setAuthorPhoto(obj.getString("avatar"));
                    circlePost.setPostTime(obj.getString("dateline"));
                    circlePost.setReplyCount(obj.getString("replies"));
                    // An empty replies value becomes "0", so "" is stored as "0" while "5" stays
                    // "5"; the views value gets the same treatment below.
                    if (StringUtil.isEmpty(circlePost.getReplyCount())) {
                    	circlePost.setReplyCount("0");
                    }    
                    circlePost.setVisitCount(obj.getString("views"));
                    if (StringUtil.isEmpty(circlePost.getVisitCount())) {
                    	circlePost.setVisitCount("0");
                    }     
                    // displayorder is kept as the raw string and is not used to sort the list
                    // here.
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

	/* (non-Javadoc)
	 * @see com.android.volley.Request#compareTo(com.android.volley.Request)
	 */
	@Override
	public int compareTo(Object another) {
		return 0;
	}

}
