// Stand-in for the host platform's serializer: reads JSON with Gson.
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;

public class SerializationUtils {

	public static <T> T fromJsonString(String json, Class<T> type) {
		return new Gson().fromJson(json, type);
	}
}
