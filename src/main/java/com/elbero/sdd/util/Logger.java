/*
 * Each method forwards to android.util.Log at its level only when LOG_ENABLED is true. With the
 * constant false every call does nothing, so changing it turns all app logging on.
 */
package com.elbero.sdd.util;

import android.util.Log;

public class Logger {
	private static final boolean LOG_ENABLED = false;

	public static void logVerbose(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.v(tag, msg);
		}
	}

	public static void logInfo(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.i(tag, msg);
		}
	}

	public static void logDebug(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.d(tag, msg);
		}
	}

	public static void logError(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.e(tag, msg);
		}
	}
}
