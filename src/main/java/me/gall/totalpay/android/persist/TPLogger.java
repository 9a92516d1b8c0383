/*
 * Static pass-throughs: each method hands its tag and message unchanged to the android.util.Log
 * call of the same level.
 */
package me.gall.totalpay.android.persist;

import android.util.Log;

/**
 * The SDK's log calls, written to android.util.Log.
 */
public class TPLogger {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
