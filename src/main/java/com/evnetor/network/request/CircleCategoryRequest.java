/*
 * Loads the circle category list. The constructor starts the inherited cache task, and getParams
 * adds mod=group. parseResponse reads each value of the "first" object into a CircleCategory,
 * sorts the list by display order and delivers it.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseCacheRequest;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.model.CircleCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

/**
 * 圈子分类列表Request
 * 
 * 
 */
public class CircleCategoryRequest extends DBaseCacheRequest {
	@SuppressWarnings("unused")
	private static final String TAG = CircleCategoryRequest.class.toString();

	/**
	 * Sorts by displayorder as numbers: "9" comes before "10".
	 */
	Comparator<CircleCategory> comparator = new Comparator<CircleCategory>() {
		public int compare(CircleCategory nc1, CircleCategory nc2) {
			// Integer.compare avoids the overflow that subtracting two parsed orders could give; a
			// display order that is not an integer makes parseInt throw NumberFormatException.
			return Integer.compare(Integer.parseInt(nc1.getDisplayOrder()), Integer.parseInt(nc2.getDisplayOrder()));

		}
	};

	/**
	 * 圈子分类列表Request
	 * 
	 * @param cacheListener
	 *            读取缓存成功时listener
	 * @param listener
	 *            联网读取成功时listener
	 * @param errorListener
	 *            连网出错时listener
	 */
	public CircleCategoryRequest(SQLiteDatabase db,
			Response.Listener<ArrayList<CircleCategory>> cacheListener,
			Response.Listener<ArrayList<CircleCategory>> listener,
			Response.ErrorListener errorListener) {
		super(db, cacheListener, listener, errorListener);
		// The cache task is started here, once per request, since an AsyncTask can be executed
		// only once.
		loadCacheAsyncTask.execute();

	}

	/**
	 * post参数
	 */
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		this.params.put("mod", "group");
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
			ArrayList<CircleCategory> result = new ArrayList<CircleCategory>();

			// Categories sit as values of the "first" object, each under its own key; the keys
			// themselves are not kept.
			JSONObject first = new JSONObject(baseModel.getData())
					.getJSONObject("first");
			Iterator<String> iterator = first.keys();
			while (iterator.hasNext()) {
				JSONObject categoryObj = (JSONObject) first.get(iterator
						.next());
				CircleCategory circleCategory = new CircleCategory();
				circleCategory.setCategoryId(categoryObj.getString("fid"));
				circleCategory.setCategoryName(categoryObj.getString("name"));
				circleCategory.setDisplayOrder(categoryObj
						.getString("displayorder"));

				result.add(circleCategory);
			}
			// JSONObject key order is not guaranteed, so the list is sorted afterwards; display
			// orders "2", "10", "9" come out as 2, 9, 10.
			Collections.sort(result, comparator);

			listener.onResponse(result);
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
