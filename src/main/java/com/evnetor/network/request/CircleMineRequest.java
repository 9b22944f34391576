/*
 * Loads one page of the user's circles. The constructor stores the isCreate flag and page fields
 * and starts the inherited cache task, and getParams posts the group module's my action.
 * parseResponse builds a DBasePageModel of Circle entries, each marked joined.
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
 * 我的圈子列表Request
 * 
 * 
 */
public class CircleMineRequest extends DBasePageRequest {
	@SuppressWarnings("unused")
	private static final String TAG = CircleMineRequest.class.toString();
	/**
	 * Public, and read in getParams, so its value when the parameters are built decides whether
	 * op=manager is sent.
	 */
	public boolean isCreate;

	/**
	 * 我的圈子列表Request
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
	public CircleMineRequest(SQLiteDatabase db, boolean isCreate,
			String pageIndex, String pageSize,
			Response.Listener cacheListener, Response.Listener listener,
			Response.ErrorListener errorListener) {
		super(db, cacheListener, listener, errorListener);
		this.isCreate = isCreate;
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		loadCacheAsyncTask.execute();
	}

	/**
	 * post参数
	 */
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		this.params.put("mod", "group");
		this.params.put("do", "my");
		if (isCreate) {
			// Only a true isCreate adds op=manager; when false this method adds no op key at all.
			this.params.put("op", "manager");
		}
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

			// Unlike the circle list, count, size and page are read only when a list is present,
			// so an empty result is a bare DBasePageModel.
			if (pageObj.isNull("list")) {
				listener.onResponse(page);
			} else {
				page.setCount(Integer.parseInt(pageObj.getString("count")));
				page.setPageSize(pageObj.getInt("perpage"));
				changeStartToPage(pageObj.getInt("start"), page);

				ArrayList<Circle> list = new ArrayList<Circle>();
				JSONArray array = pageObj.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Circle circle = new Circle();
					circle.setCircleId(obj.getString("fid"));
					circle.setTitle(obj.getString("name"));
					circle.setDescription(StringUtil.removeHtmlTag(obj
							.getString("description")));
					circle.setPostNum(obj.getString("threads"));
					circle.setMemberNum(obj.getString("membernum"));

					// icon and banner are required here as well; a missing one sends the whole
					// page to deliverParseError.
					circle.setThumbURL(this.getFileURL(obj.getString("icon")));

					circle.setBanner(this.getFileURL(obj.getString("banner")));
					// Every circle in this list is marked joined; any joined value in the response
					// is not read.
					circle.setIsJoined(true);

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
