// Stand-in for the supply-chain library's validation parameter reader: the custom parameter is a JSON object text.
package kd.mpscmm.msbd.common.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class MethodParameterUtil {

	/** The text value of the key in the parameter, null when absent. */
	public static String getValue(String param, String key) {
		if (param == null || param.trim().isEmpty()) {
			return null;
		}
		JsonElement value = JsonParser.parseString(param).getAsJsonObject().get(key);
		return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	/** The field that the parameter maps the key to, else the key itself. */
	public static String getProperytMappingValue(String param, String key) {
		String field = getValue(param, key);
		return CommonUtils.isNull(field) ? key : field;
	}
}
