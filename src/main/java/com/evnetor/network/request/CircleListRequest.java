/*
 * Loads one page of circles under a parent category. The constructor stores the parent id and page
 * fields and starts the inherited cache task, and getParams posts them as gid under the group list
 * action. parseResponse builds a DBasePageModel of Circle entries, passing icon and banner paths
 * through getFileURL. Any JSON failure goes to deliverParseError.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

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

/**
 * 圈子列表Request
 * 
 * 
 */
public class CircleListRequest extends DBasePageRequest {
	@SuppressWarnings("unused")
	private static final String TAG = CircleListRequest.class.toString();
	private String parentId;

	/**
	 * 圈子列表Request
	 * 
	 * @param pageIndex
	 *            页码
	 * @param pageSize
	 *            条目数
	 * @param cacheListener
	 *            读取缓存成功时listener
	 * @param listener
	 *            联网读取成功时listener
	 * @param errorListener
	 *            连网出错时listener
	 */
	public CircleListRequest(SQLiteDatabase db, String parentId,
			String pageIndex, String pageSize,
			Response.Listener cacheListener, Response.Listener listener,
			Response.ErrorListener errorListener) {
		super(db, cacheListener, listener, errorListener);
		this.parentId = parentId;
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		// execute() comes last so the task starts after parentId, pageIndex and pageSize are
		// assigned.
		loadCacheAsyncTask.execute();
	}

	/**
	 * post参数
	 */
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		this.params.put("mod", "group");
		this.params.put("do", "list");
		this.params.put("gid", parentId);
		super.getParams();

		return params;
	}

	/**
	 * 返回结果判断和解析
	 */
	@Override
	protected void parseResponse(JSONObject response, DBaseModel baseModel,
			Response.Listener listener) {
		DebugFlag.print(TAG, response.toString());

		try {
			JSONObject pageObj = new JSONObject(baseModel.getData());
			DBasePageModel page = new DBasePageModel();
			// Count, size and page are set before the list check, so a page with no list still
			// carries them.
			page.setCount(Integer.parseInt(pageObj.getString("count")));
			page.setPageSize(pageObj.getInt("perpage"));
			// The server gives a "start" offset, not a page number; it is passed with the page to
			// changeStartToPage.
			changeStartToPage(pageObj.getInt("start"), page);

			if (pageObj.isNull("list")) {
				listener.onResponse(page);
			} else {
				ArrayList<Circle> list = new ArrayList<Circle>();
				JSONArray array = pageObj.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Circle circle = new Circle();
					// fid, name, description, threads and membernum are required too; a missing
					// key ends parsing of the whole page.
					circle.setCircleId(obj.getString("fid"));
					circle.setTitle(obj.getString("name"));
					circle.setDescription(StringUtil.removeHtmlTag(obj
							.getString("description")));
					circle.setPostNum(obj.getString("threads"));
					circle.setMemberNum(obj.getString("membernum"));

					// icon and banner are required keys. If either is missing on any entry, the
					// whole page is dropped and the error listener runs.
					circle.setThumbURL(this.getFileURL(obj.getString("icon")));

					circle.setBanner(this.getFileURL(obj.getString("banner")));

					// A missing or null "joined" means not joined; otherwise only 1 counts as
					// joined, so 0 or 2 give false.
					if (obj.isNull("joined")) {
						circle.setIsJoined(false);
					} else {
						circle.setIsJoined(obj.getInt("joined") == 1);
					}

					list.add(circle);
				}
				page.setList(list);
				listener.onResponse(page);
			}
		} catch (JSONException e) {
			deliverParseError(e, listener);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.android.volley.Request#compareTo(com.android.volley.Request)
	 */
	@Override
	public int compareTo(Object another) {
		return 0;
	}
}
