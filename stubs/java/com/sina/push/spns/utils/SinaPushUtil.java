// Stand-in for the Sina push client's (SPNS) com.sina.push.spns.utils.SinaPushUtil: the device
// facts PreferenceUtil asks it for.
package com.sina.push.spns.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class SinaPushUtil {

	public static String getDeviceSerial(Context context) {
		return Build.SERIAL;
	}

	/**
	 * Package of the activity on top of the running task, or null when there is none.
	 */
	public static String getRunningPacketName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return null;
		}
		return tasks.get(0).topActivity.getPackageName();
	}
}
