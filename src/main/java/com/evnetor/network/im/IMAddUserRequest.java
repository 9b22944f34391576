/*
 * Registers the current user with the messaging gateway in one signed POST call. getParams builds
 * a fresh map on each call, holding the fixed fields, a timestamp, the user's details as JSON text
 * and an MD5 signature over all of them. parseNetworkResponse sorts the reply into a success, the
 * gateway's error, or nothing, and deliverResponse passes a success to the listener.
 */
package com.evnetor.network.im;

import com.evnetor.network.ServerUrlList;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evnetor.im.IMUtil;
import com.evnetor.network.model.DUser;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.MD5Util;
import qc.utillibrary.StringUtil;

public class IMAddUserRequest extends Request {
	
	@SuppressWarnings("unused")
	private static final String TAG = IMAddUserRequest.class.toString();
	private Response.Listener listener;
	public IMAddUserRequest(Response.Listener listener, Response.ErrorListener errorListener) {
		super(Method.POST, ServerUrlList.URL_IM_GATEWAY, errorListener);
		this.listener = listener;
	}
	
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "taobao.openim.users.add");
		
		// Formatted once and used both as a field and in the signature, so the two values match.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault()).format(new Date());
		params.put("timestamp", time);
		
		params.put("format", "json");
		params.put("app_key", "YOUR_APP_KEY");
		params.put("v", "2.0");
		params.put("sign_method", "md5");
		
		DUser user = DUser.getCurrentUser();
		String nick = StringUtil.isEmpty(user.getNickName())?user.getUserName():user.getNickName();
		// the nickname is user input, so it is escaped as a JSON string
		String userInfo = "{\"userid\":\"" + user.getId() + "\","
				+ "\"password\":\"" + IMUtil.getInstance().getPassword(user.getId()) + "\","
				+ "\"icon_url\":\"" + user.getPhoto() + "\","
				+ "\"nick\":" + JSONObject.quote(nick)
				+ "}";
		params.put("userinfos", userInfo);
		
		// signature: MD5 of secret + sorted key/value pairs + secret
		String signSource = "YOUR_APP_SECRET"
				+ "app_key" + "YOUR_APP_KEY"
				+ "format" + "json"
				+ "method" + "taobao.openim.users.add"
				+ "sign_method" + "md5"
				+ "timestamp" + time
				+ "userinfos" + userInfo
				+ "v" + "2.0"
				+ "YOUR_APP_SECRET";
		// Pairs follow the sorted key order app_key, format, method, sign_method, timestamp,
		// userinfos, v, and the hex digest is uppercased. A new field must go here in its sorted
		// place with the exact value sent, or the sign no longer covers what is sent.
		params.put("sign", MD5Util.md5(signSource).toUpperCase());
		
		return params;
	}

	@SuppressWarnings("unused")
	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		Response parsedResponse ;
		try {
			
			final String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers,
							"utf-8"));
			DebugFlag.print(TAG, jsonString);
			JSONObject result = new JSONObject(jsonString);
			// A reply that carries openim_users_add_response counts as a success, and the whole
			// reply object goes to the listener.
			if(!result.isNull("openim_users_add_response")){
				parsedResponse = Response.success(result, HttpHeaderParser
						.parseCacheHeaders(response));
			}else if (!result.isNull("error_response")) {
				JSONObject obj = result.getJSONObject("error_response");
				String code = obj.getString("code");
				String msg = obj.getString("msg");
				String subCode = obj.getString("sub_code");
				String subMsg = obj.getString("sub_msg");
				// The sub_msg text becomes the VolleyError message.
				parsedResponse =  Response.error(new VolleyError(subMsg));			
			}else{
				// With neither key present, no Response is returned.
				parsedResponse =  null;
			}

		} catch (UnsupportedEncodingException e) {
			parsedResponse = Response.error(new ParseError(e));
		} catch (JSONException je) {
			parsedResponse = Response.error(new ParseError(je));
		}
		return parsedResponse;
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void deliverResponse(Object response) {
	    // A null listener drops the reply without an error.
	    if(listener != null) {
	    	listener.onResponse(response);
	    }
	}

	@Override
	public int compareTo(Object another) {
		// Reports every pair of these requests as equal in ordering.
		return 0;
	}

}
