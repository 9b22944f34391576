/*
 * Global switch for debug logging; null messages are never logged.
 */
package qc.utillibrary;

import android.util.Log;

public class DebugFlag {
	public static boolean isDebug = false;

	public static void print(String tag, String msg) {
		if (msg != null && isDebug)
			Log.d(tag, msg);
	}
}
