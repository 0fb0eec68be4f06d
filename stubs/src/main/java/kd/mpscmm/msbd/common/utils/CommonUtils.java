// Stand-in for the supply-chain library's common helper: the null-or-empty test.
package kd.mpscmm.msbd.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class CommonUtils {

	public static boolean isNull(Object value) {
		return value == null || value instanceof String && ((String) value).isEmpty()
				|| value instanceof Collection && ((Collection<?>) value).isEmpty()
				|| value instanceof Map && ((Map<?, ?>) value).isEmpty()
				|| value.getClass().isArray() && Array.getLength(value) == 0;
	}
}
