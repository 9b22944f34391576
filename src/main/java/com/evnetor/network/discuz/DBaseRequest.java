/*
 * Base for POST requests to the forum server, whose replies are JSON objects with success, code
 * and data fields. Volley calls getParams to build the body, and this class adds the login token
 * there. parseNetworkResponse runs on a worker thread, turns the reply into a success or a
 * VolleyError, and keeps the header fields in baseModel. deliverResponse then hands the JSON and
 * that model to the subclass's parseResponse together with the response listener, and subclasses
 * report read failures through deliverParseError.
 */
package com.evnetor.network.discuz;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evnetor.network.ServerUrlList;
import com.evnetor.utils.AccountUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public abstract class DBaseRequest extends Request {

	private static final String TAG = DBaseRequest.class.toString();
	/**
	 * Used to decode reply bytes when the headers name no charset.
	 */
	protected static final String PROTOCOL_CHARSET = "utf-8";
	/** 超时时间，10秒 */
	protected static final int SOCKET_TIMEOUT = 10000;
	private Response.Listener responseListener;
	protected DBaseModel baseModel;
	/**
	 * One policy per request, also set as the request's own so that the socket waits SOCKET_TIMEOUT,
	 * and its retry count grows: one retry, then the error.
	 */
	private final RetryPolicy retryPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.0F);

	/** 请求参数 */
	protected Map<String, String> params;
	/**
	 * Relative paths get the server base, so "data/a.jpg" becomes BASE_URL + "data/a.jpg";
	 * anything starting with "http", including https, comes back unchanged.
	 */
	public static String getFileURL(String url){
		return url.startsWith("http") ? url : ServerUrlList.BASE_URL + url;
	}
	/**
	 * @param server
	 *            服务器
	 * @param suffix
	 *            后缀
	 * @param listener
	 *            回调接口
	 * @param errorListener
	 *            错误回调接口
	 */
	public DBaseRequest(String server, String suffix, Response.Listener listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, server + suffix, errorListener);
		// With DefaultRetryPolicy a retry adds timeout × multiplier, so the second try waits 10000
		// + 10000 × 1.0 = 20000 ms.
		setRetryPolicy(retryPolicy);
		DebugFlag.print(TAG, "url=" + server + suffix);
		responseListener = listener;
		// Subclass getParams overrides write into this shared map, and the cache key is built from
		// it too.
		params = new HashMap<String, String>();
	}

	public DBaseRequest(String suffix, Response.Listener listener,
			Response.ErrorListener errorListener) {
		this(ServerUrlList.URL_SERVER, suffix, listener, errorListener);
	}

	public DBaseRequest(Response.Listener listener, Response.ErrorListener errorListener) {
		this(ServerUrlList.URL_SERVER, "", listener, errorListener);
	}
	
	
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		
		String token = AccountUtil.getToken();
		// With an empty token the request is sent with no token key.
		if (!StringUtil.isEmpty(token)) {
			params.put("token", token);
		}
		
		return params;
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		Response parsedResponse;
		try {
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers,
							PROTOCOL_CHARSET));
			JSONObject result = new JSONObject(jsonString);
			baseModel = new DBaseModel();
			// isNull is true both for an absent key and for a JSON null; in either case the
			// server's message, or else a fixed text, becomes the error.
			if (result.isNull("success")) {
				String error ="未标识请求是否成功";
				if (!result.isNull("message")) {
					error = result.getString("message");
				}				
				DebugFlag.print(TAG, "DiscuzErrorCode = " + error);
				parsedResponse = Response.error(new VolleyError(error));
			}else{
				baseModel.setSuccess(result.getBoolean("success"));
				baseModel.setCode(result.getString("code"));
				baseModel.setData(result.getString("data"));
				// On failure the data field's text becomes the VolleyError message.
				if (baseModel.isSuccess()) {
					parsedResponse = Response.success(result,
							HttpHeaderParser.parseCacheHeaders(response));
				} else {
					DebugFlag.print(TAG, "DiscuzErrorCode = " + baseModel.getCode());
					parsedResponse = Response.error(new VolleyError(baseModel.getData()));					
				}
			}
		} catch (UnsupportedEncodingException e) {
			parsedResponse = Response.error(new ParseError(e));
		} catch (JSONException je) {
			parsedResponse = Response.error(new ParseError(je));
		}
		return parsedResponse;
	}

	@Override
	protected void deliverResponse(Object response) {
		// Runs on the main thread after parseNetworkResponse, and baseModel is the one that parse
		// set for this reply.
		parseResponse((JSONObject) response, baseModel, responseListener);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		if (DebugFlag.isDebug) {
			try {
				// Debug builds only. An error with no networkResponse throws here, and the
				// exception is only printed.
				String jsonString = new String(volleyError.networkResponse.data,
						HttpHeaderParser.parseCharset(volleyError.networkResponse.headers,
								PROTOCOL_CHARSET));
				DebugFlag.print(TAG, jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.parseNetworkError(volleyError);
	}
	
	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	@Override
	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	/**
	 * For parseResponse's catch: a network reply it cannot read goes to the error listener. A
	 * cached reply (another listener) stays silent, as an unreadable cache does.
	 */
	protected void deliverParseError(JSONException e, Response.Listener listener) {
		if (listener == responseListener) {
			deliverError(new ParseError(e));
		}
	}


	/**
	 * Called for network replies with the response listener and for cached replies with the cache
	 * listener; deliverParseError compares the listener to tell which case it is.
	 */
	protected abstract void parseResponse(JSONObject response,
			DBaseModel model, Response.Listener listener);
}
