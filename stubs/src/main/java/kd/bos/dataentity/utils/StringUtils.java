// Stand-in for the host platform's string helper (dataentity package): empty is null or "".
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}
}
