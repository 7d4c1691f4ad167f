/*
 * Stand-in for the maker's SDK debug output (com.xm.utils.OutputDebug): Android's log.
 */
package com.xm.utils;

import android.util.Log;

public class OutputDebug {
	public static boolean DEBUG = true;

	public static void OutputDebugLogD(String tag, String msg) {
		if (DEBUG) {
			Log.d(String.valueOf(tag), String.valueOf(msg));
		}
	}

	public static void OutputDebugLogE(String tag, String msg) {
		if (DEBUG) {
			Log.e(String.valueOf(tag), String.valueOf(msg));
		}
	}
}
