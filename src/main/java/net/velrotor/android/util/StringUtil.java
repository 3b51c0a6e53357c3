package net.velrotor.android.util;

/**
 * The string helpers of the screens; those the core library has are its own.
 */
public class StringUtil {

	/**
	 * Like the core's, "null" counts as empty.
	 */
	public static boolean isEmpty(String str) {
		return net.velrotor.koreabusappcore.util.StringUtil.isEmpty(str);
	}

	public static boolean isNotEmpty(String str) {
		return net.velrotor.koreabusappcore.util.StringUtil.isNotEmpty(str);
	}

	/**
	 * Not empty, and not only white space.
	 */
	public static boolean hasText(String str) {
		return isNotEmpty(str) && str.trim().length() > 0;
	}

	/**
	 * Each character of token separates, and empty parts are dropped: split("a||b", "|") gives
	 * ["a", "b"].
	 */
	public static String[] split(String src, String token) {
		return net.velrotor.koreabusappcore.util.StringUtil.split(src, token);
	}
}
