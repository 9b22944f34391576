/*
 * Static checks of the running Android version, plus reads of the heap limit, telephony
 * identifiers and this package's version. The lookups that can fail return a fallback instead of
 * throwing.
 */
package qc.utillibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class SystemInfoUtil {
	public static boolean isAboveGINGERBREAD() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isAboveHONEYCOMB_MR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean isAboveKITKAT() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * The most heap, in bytes, that the VM will try to use for this process.
	 */
	public static long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	/** null where the permission or the telephony service is missing. */
	public static String getIMEI(Context context) {
		try {
			// Any exception gives null. That includes a missing phone-state permission and a null
			// service, which fails at the cast call.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getIMSI(Context context) {
		try {
			// Same fallback as getIMEI.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 when the package lookup fails.
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string when the lookup fails, where getVersionCode gives 0.
			return "";
		}
	}
}
