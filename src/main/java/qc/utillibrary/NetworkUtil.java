package qc.utillibrary;

import java.util.Map;
import java.util.TreeMap;

public class NetworkUtil {
	/** "a=1&b=2" in key order, so that equal maps give equal strings. */
	public static String getParamsString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}
}
