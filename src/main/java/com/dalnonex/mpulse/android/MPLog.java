package com.dalnonex.mpulse.android;

import android.util.Log;

/**
 * Logging for the SDK; every message goes to Android's log under the caller's tag.
 */
public class MPLog
{
	/**
	 * No level checks of its own: each method hands its arguments straight to the matching
	 * android.util.Log call.
	 */
	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void debug(String tag, String message, Throwable throwable) {
		Log.d(tag, message, throwable);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warn(String tag, String message, Throwable throwable) {
		Log.w(tag, message, throwable);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void error(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
