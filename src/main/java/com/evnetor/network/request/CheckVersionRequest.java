/*
 * Fetches version information with a GET to the domain plus version path, parses the JSON body
 * into a Version, and hands it to the stored listener on delivery; decoding or JSON failures
 * become a ParseError response.
 */
package com.evnetor.network.request;

import com.evnetor.network.ServerUrlList;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evnetor.network.model.Version;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionRequest extends Request {
	@SuppressWarnings("unused")
	private static final String TAG = CheckVersionRequest.class.toString();
	protected static final String PROTOCOL_CHARSET = "utf-8";

	/**
	 * Kept here because the base Volley Request holds only the error listener; deliverResponse
	 * passes results to this one.
	 */
	private Response.Listener responseListener;

	public CheckVersionRequest(Response.Listener listener,
			Response.ErrorListener errorListener) {

		super(Method.GET,
				ServerUrlList.URL_DOMAIN + ServerUrlList.URL_VERSION,
				errorListener);
		responseListener = listener;
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		Response parsedResponse;
		try {
			// The charset comes from the Content-Type header, and utf-8 is used when the header
			// names none.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers,
							PROTOCOL_CHARSET));

			JSONObject result = new JSONObject(jsonString);
			Version version = new Version();
			// All four keys are required; a missing one throws JSONException and yields an error
			// response with no Version.
			version.setCurrentVersionCode(result.getString("currentVersionCode"));
			version.setCurrentVersionName(result.getString("currentVersionName"));
			version.setDownloadURL(result.getString("downloadURL"));
			version.setUpdateInfo(result.getString("updateInfo"));
			// Cache headers from the network response become the cache entry stored with the
			// result.
			parsedResponse = Response.success(version,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			parsedResponse = Response.error(new ParseError(e));
		} catch (JSONException je) {
			parsedResponse = Response.error(new ParseError(je));
		}
		return parsedResponse;

	}

	@Override
	protected void deliverResponse(Object response) {
		responseListener.onResponse(response);
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}

}
