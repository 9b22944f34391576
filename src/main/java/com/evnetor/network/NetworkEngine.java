/*
 * Keeps one lazily created NetworkEngine that wraps a single Volley request queue. Screens add
 * requests to the queue and cancel them by the tag they set.
 */
package com.evnetor.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The app's one Volley request queue. */
public class NetworkEngine {
	private static NetworkEngine engine;
	private RequestQueue requestQueue;

	private NetworkEngine(Context context) {
		// The application context keeps the long-lived queue from holding on to the activity that
		// created it.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	/**
	 * Synchronised so that two first calls cannot create two engines. Any context passed later is
	 * ignored.
	 */
	public static synchronized NetworkEngine getEngine(Context context) {
		if (engine == null) {
			engine = new NetworkEngine(context);
		}
		return engine;
	}

	@SuppressWarnings("rawtypes")
	public void addToRequestQueue(Request request) {
		requestQueue.add(request);
	}

	public void cancel(Object tag) {
		requestQueue.cancelAll(tag);
	}
}
