/*
 * Static front for android.util.Log that drops messages below the level threshold and can prefix
 * the thread name in brackets.
 */
package com.sina.sinareader.common.util;

import android.util.Log;

public final class Logger {

	/**
	 * Compared with the fixed thresholds 0, 1 and 2; the default Log.VERBOSE is 2, so only the
	 * error methods print until level is lowered to 0.
	 */
	public static int level = Log.VERBOSE;
	public static boolean logToFile = false;
	public static boolean logToConsole = false;
	public static boolean showThreadName = false;

	public static void info(String tag, String message) {
		if (level <= 1) {
			Log.i(tag, showThreadName ? "[" + currentThreadName() + "]" + message : message);
		}
	}

	public static void debug(String tag, String message) {
		if (level <= 0) {
			Log.d(tag, showThreadName ? "[" + currentThreadName() + "]" + message : message);
		}
	}

	public static void error(String tag, String message) {
		if (level <= 2) {
			Log.e(tag, showThreadName ? "[" + currentThreadName() + "]" + message : message);
		}
	}

	public static void errorWithThrowable(String tag, String message, Throwable t) {
		if (level <= 2) {
			Log.e(tag, showThreadName ? "[" + currentThreadName() + "]" + message : message, t);
		}
	}

	private static String currentThreadName() {
		Thread thread = Thread.currentThread();
		return thread == null ? "" : thread.getName();
	}
}
