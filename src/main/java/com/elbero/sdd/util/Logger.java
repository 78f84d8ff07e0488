package com.elbero.sdd.util;

import android.util.Log;

public class Logger {
	private static final boolean jj = false;

	public static void logVerbose(String tag, String msg) {
		if (jj) {
			Log.v(tag, msg);
		}
	}

	public static void logInfo(String tag, String msg) {
		if (jj) {
			Log.i(tag, msg);
		}
	}

	public static void logDebug(String tag, String msg) {
		if (jj) {
			Log.d(tag, msg);
		}
	}

	public static void logError(String tag, String msg) {
		if (jj) {
			Log.e(tag, msg);
		}
	}
}
