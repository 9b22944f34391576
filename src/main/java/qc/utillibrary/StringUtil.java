package qc.utillibrary;

public class StringUtil {
	/** True for null, "" and the literal "null" that some servers send. */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0 || "null".equals(s);
	}

	/** 12345 gives "1.2万"; below 10000 the number itself. */
	public static String intToTenThousandString(int num) {
		if (num < 10000) {
			return String.valueOf(num);
		}
		return String.format(java.util.Locale.US, "%.1f万", num / 10000.0);
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isRightPhone(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	/** Strips tags and turns the common entities back into text. */
	public static String removeHtmlTag(String html) {
		if (html == null) {
			return null;
		}
		return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/**
	 * The part of source after the first start and before the next end that follows it; to the
	 * end of source when end is null or not found, and "" when start is not found.
	 */
	public static String substring(String source, String start, String end) {
		int from = source.indexOf(start);
		if (from < 0) {
			return "";
		}
		from += start.length();
		int to = end == null ? -1 : source.indexOf(end, from);
		return to < 0 ? source.substring(from) : source.substring(from, to);
	}
}
