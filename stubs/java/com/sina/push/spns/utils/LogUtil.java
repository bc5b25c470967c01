// Stand-in for the Sina push client's (SPNS) com.sina.push.spns.utils.LogUtil: its log lines.
package com.sina.push.spns.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "SinaPush";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
