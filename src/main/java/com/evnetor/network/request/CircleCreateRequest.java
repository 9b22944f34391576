/*
 * Sends a circle creation under a category. getParams posts the category id, name and description
 * with fixed permission and join values. parseResponse passes the server's DBaseModel to the
 * listener without parsing it.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

/**
 * 圈子创建Request
 * 
 *
 */
public class CircleCreateRequest extends DBaseRequest {
	@SuppressWarnings("unused")
	private static final String TAG = CircleCreateRequest.class.toString();
	private String parentId;


	private String name;
	
	private String description;

	/**
	 * 圈子创建Request
	 * 
	 * @param parentId
	 *            圈子分类id
	 * @param name
	 *            圈子名称
	 * @param description
	 *            圈子描述
	 * @param listener
	 *            联网读取成功时listener
	 * @param errorListener
	 *            连网出错时listener
	 */
	public CircleCreateRequest(String parentId, String name, String description,
			Response.Listener listener, Response.ErrorListener errorListener) {
		super(listener, errorListener);
		this.parentId = parentId;
		this.name = name;
		this.description = description;
	}

	/**
	 * post参数
	 */
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// viewpermission and jointype are fixed at "1" and "0" for every created circle; only
		// parentid, name and descriptionnew come from the caller.
		this.params.put("mod", "group");
		this.params.put("do", "create");
		this.params.put("viewpermission", "1");
		this.params.put("jointype", "0");
		this.params.put("parentid", parentId);
		this.params.put("name", name);
		this.params.put("descriptionnew", description);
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

		// No data is read from the response, so the listener receives the whole DBaseModel and any
		// check of the result is left to it.
		listener.onResponse(baseModel);
	}

	/* (non-Javadoc)
	 * @see com.android.volley.Request#compareTo(com.android.volley.Request)
	 */
	@Override
	public int compareTo(Object another) {
		return 0;
	}
}
