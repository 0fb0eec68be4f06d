// Stand-in for the host platform's resource manager: gives back the text it is handed.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String bundle) {
		return text;
	}
}
