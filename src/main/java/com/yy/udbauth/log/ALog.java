/*
 * Thin wrappers over android.util.Log; e tags each line with obj's simple class name.
 */
package com.yy.udbauth.log;

import android.util.Log;

/**
 * SDK内部日志
 */
public class ALog {

	public static void e(Object obj, String msg) {
		Log.e(obj.getClass().getSimpleName(), msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
