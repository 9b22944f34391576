/*
 * Leaves a circle by posting its id as fid under the group module's out action, then delivers the
 * fid string read from the response data to the listener.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

/**
 * 圈子退出Request
 * 
 *
 */
public class CircleQuitRequest extends DBaseRequest {
	@SuppressWarnings("unused")
	private static final String TAG = CircleQuitRequest.class.toString();
	private String circleId;

	/**
	 * 圈子退出Request
	 * 
	 * @param circleId
	 *            圈子id
	 * @param listener
	 *            联网读取成功时listener
	 * @param errorListener
	 *            连网出错时listener
	 */
	public CircleQuitRequest(String circleId, Response.Listener listener,
			Response.ErrorListener errorListener) {
		super(listener, errorListener);
		this.circleId = circleId;
	}

	/**
	 * post参数
	 */
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		this.params.put("mod", "group");
		this.params.put("do", "out");
		this.params.put("fid", circleId);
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
			// This local circleId shadows the field, so the listener gets the fid from the
			// server's data, not the id that was posted.
			String circleId = new JSONObject(baseModel.getData())
					.getString("fid");
			listener.onResponse(circleId);
		} catch (JSONException e) {
			// Unparseable data or a missing fid sends the exception to deliverParseError, and the
			// listener's onResponse is not called.
			deliverParseError(e, listener);
		}
	}

	/* (non-Javadoc)
	 * @see com.android.volley.Request#compareTo(com.android.volley.Request)
	 */
	@Override
	public int compareTo(Object another) {
		// Returns 0 for every request, so no order is set between this and other requests.
		return 0;
	}
}
