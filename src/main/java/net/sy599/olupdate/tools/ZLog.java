/*
 * Wrappers over android.util.Log that tag each line with the caller class's simple name; e logs
 * the exception's text and its stack trace.
 */
package net.sy599.olupdate.tools;

import android.util.Log;

public class ZLog {

	public static void i(Class<?> clazz, String msg) {
		Log.i(clazz.getSimpleName(), msg);
	}

	public static void e(Class<?> clazz, Exception e) {
		Log.e(clazz.getSimpleName(), e.toString(), e);
	}
}
