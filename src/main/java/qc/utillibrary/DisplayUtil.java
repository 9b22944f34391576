/*
 * Converts dp to pixels and reads screen size from the display metrics of a context or an
 * activity's window.
 */
package qc.utillibrary;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before the int cast rounds to the nearest pixel. Example: 3 dp at density 1.5
		// gives 4.5 + 0.5, which is 5, where truncating would give 4.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Activity activity) {
		return getMetrics(activity).widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		return getMetrics(activity).heightPixels;
	}

	private static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
