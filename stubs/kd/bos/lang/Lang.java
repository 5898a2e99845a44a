// Stand-in of the platform's language of the current request.
package kd.bos.lang;

public enum Lang {
	zh_CN;

	public static Lang get() {
		return zh_CN;
	}
}
