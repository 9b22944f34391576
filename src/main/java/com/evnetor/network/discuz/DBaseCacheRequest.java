/*
 * Adds a local SQLite cache of successful replies to the base POST request. A network reply with
 * success true is written to the cache in the background, keyed by URL and request parameters, and
 * is then passed on as the JSON object. The caller runs loadCacheAsyncTask on its own to read the
 * last stored reply for the same URL and parameters and hand it to cacheListener through the
 * subclass's parseResponse, so cached data can appear before or without a network reply. A null
 * database turns off both saving and loading.
 */
package com.evnetor.network.discuz;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.NetworkCacheUtil;

public abstract class DBaseCacheRequest extends DBaseRequest {

	private static final String TAG = DBaseCacheRequest.class.toString();
	private SQLiteDatabase db;
	private Response.Listener cacheListener;

	protected LoadCacheAsyncTask loadCacheAsyncTask;

	public DBaseCacheRequest(SQLiteDatabase db, Response.Listener cacheListener,
			Response.Listener listener, Response.ErrorListener errorListener) {
		this("", db, cacheListener, listener, errorListener);
	}

	public DBaseCacheRequest(String suffix, SQLiteDatabase db,
			Response.Listener cacheListener, Response.Listener listener, Response.ErrorListener errorListener) {
		super(suffix, listener, errorListener);
		this.db = db;
		this.cacheListener = cacheListener;
		// Made once per request, and an AsyncTask runs only once, so each instance can load its
		// cache only once.
		loadCacheAsyncTask = new LoadCacheAsyncTask();
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		Response parsedResponse;
		try {
			final String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers,
							PROTOCOL_CHARSET));
			JSONObject result = new JSONObject(jsonString);
			// Unlike the base class, a missing success key is not turned into a message here:
			// getBoolean throws and the reply becomes a ParseError.
			baseModel = new DBaseModel();
			baseModel.setSuccess(result.getBoolean("success"));
			baseModel.setCode(result.getString("code"));
			baseModel.setData(result.getString("data"));
			if (baseModel.isSuccess()) {
				if (db != null) {
					// Only replies with success true are stored here.
					new SaveCacheAsyncTask().execute(jsonString);
				}
				parsedResponse = Response.success(result,
						HttpHeaderParser.parseCacheHeaders(response));
			} else {
				DebugFlag.print(TAG, "DiscuzErrorCode = " + baseModel.getCode());
				parsedResponse = Response.error(new VolleyError(baseModel.getData()));
				
			}
		} catch (UnsupportedEncodingException e) {
			parsedResponse = Response.error(new ParseError(e));
		} catch (JSONException je) {
			parsedResponse = Response.error(new ParseError(je));
		}
		return parsedResponse;
	}

	private class SaveCacheAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String result;
			String jsonString = params[0];
			if (jsonString != null) {
				// Keyed by the URL and the params map as getParams filled it for sending, while
				// the load below calls getParams() again, so both keys are built from the same
				// values.
				NetworkCacheUtil.saveCache(db, getUrl(), DBaseCacheRequest.this.params,
						jsonString);
				result = "success";
			} else {
				result = "fail";
			}
			return result;
		}
	}

	public class LoadCacheAsyncTask extends AsyncTask<String, String, String> {

		protected LoadCacheAsyncTask() {
		}

		@Override
		protected String doInBackground(String... params) {
			String jsonString = null;
			if (db != null) {
				try {
					// An AuthFailureError from getParams leaves jsonString null, which
					// onPostExecute treats like an empty cache.
					jsonString = NetworkCacheUtil.loadCache(db, getUrl(),
							getParams());
				} catch (AuthFailureError e) {
					e.printStackTrace();
				}
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String jsonString) {
			// Runs on the main thread. Bad cached JSON is only printed, and with no cacheListener
			// the cached reply is read but not delivered.
			try {
				if (jsonString == null) {
					DebugFlag.print(TAG, "cache null");
				} else {
					JSONObject response = new JSONObject(jsonString);
					if (cacheListener != null) {
						DBaseModel baseModel = new DBaseModel();
						baseModel.setSuccess(response.getBoolean("success"));
						baseModel.setCode(response.getString("code"));
						baseModel.setData(response.getString("data"));
						parseResponse(response, baseModel, cacheListener);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
