/*
 * Wraps android.util.Log so that debug and error logging can be switched off globally with one
 * flag.
 */
package com.mobile.xmfamily.utils;

import android.util.Log;

/**
 * 调试信息输出
 */
public class OutputDebug {
	/**
	 * The flag is public and mutable, and it is checked on every call, so changing it takes effect
	 * at once for all callers.
	 */
	public static boolean DEBUG = true;

	public static void OutputDebugLogD(String tag, String msg) {
		if (DEBUG) {
			// String.valueOf makes a null message print as "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void OutputDebugLogE(String tag, String msg) {
		if (DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
