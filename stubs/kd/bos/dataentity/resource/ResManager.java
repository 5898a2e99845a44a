// Stand-in of the platform's resource manager: gives the text it is handed.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project) {
		return text;
	}
}
