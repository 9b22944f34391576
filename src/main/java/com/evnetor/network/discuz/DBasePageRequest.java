/*
 * Adds paging, sort and password fields to cached requests, maps them onto request parameters, and
 * turns a returned start offset back into a page number.
 */
package com.evnetor.network.discuz;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public abstract class DBasePageRequest extends DBaseCacheRequest {

	private static final String TAG = DBasePageRequest.class.toString();
	/** 页码 */
	protected String pageIndex;
	/** 页面大小 */
	protected String pageSize;
	/** 排序 */
	protected String orderBy;
	/** 升序或降序 */
	protected String ascDesc;
	/** 密码 */
	protected String password;

	public DBasePageRequest(SQLiteDatabase db, Response.Listener cacheListener,
			Response.Listener listener, Response.ErrorListener errorListener) {
		this("", db, cacheListener, listener, errorListener);
	}

	public DBasePageRequest(String suffix, SQLiteDatabase db,
			Response.Listener cacheListener, Response.Listener listener, Response.ErrorListener errorListener) {
		super(suffix, db, cacheListener, listener, errorListener);
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// pageIndex and pageSize must be decimal integers because both pass through
		// Integer.parseInt below; perpage defaults to 20.
		if (!StringUtil.isEmpty(pageIndex)) {
			params.put("page", pageIndex);
		}
		if (!StringUtil.isEmpty(pageSize)) {
			params.put("perpage", pageSize);
		}else{
			params.put("perpage", "20");
		}
		if (!StringUtil.isEmpty(pageIndex)) {
			// Offset of the page's first item: page 3 with perpage 20 gives start 20 × (3 − 1) =
			// 40.
			params.put("start",
					String.valueOf(Integer.parseInt(params.get("perpage"))
							* (Integer.parseInt(pageIndex) - 1)));
		}
		if (!StringUtil.isEmpty(orderBy)) {
			params.put("orderby", orderBy);
		}
		if (!StringUtil.isEmpty(ascDesc)) {
			params.put("ascdesc", ascDesc);
		}
		
		if (!StringUtil.isEmpty(password)) {
			params.put("pw", password);
		}
		
		// The base call adds the token into the same params map.
		super.getParams();
		return params;
	}
	
	/**
	 * Inverse of the start computation: start 40 with page size 20 gives 40/20 + 1 = 3. A page
	 * size of 0 would divide by zero, so the index is set to 0 instead.
	 */
	protected void changeStartToPage(int start, DBasePageModel page){
		if(page.getPageSize() == 0){
			DebugFlag.print(TAG, "返回的pageSize为0或还没获取");
			page.setPageIndex(0);
		}else{
			page.setPageIndex(start/page.getPageSize() + 1);
		}
	}
}
