/*
 * Handles the app's own APK update broadcast. It starts AutoDownloadService with operation type 21
 * and the download url taken from the broadcast extras, then reports a statistics event.
 */
package com.sina.sinareader.common.receiver;

import app.report.StatReporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.sinareader.autodownload.AutoDownloadService;
import com.sina.sinareader.common.util.Logger;

/**
 * 阅读器版本更新广播
 * 
 */
public class SinaReaderUpdateReceiver extends BroadcastReceiver {

	private final static String TAG = SinaReaderUpdateReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent is ignored, and broadcasts with any other action do nothing.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (action.equals("com.sina.sinareader.receiver.APK_UPDATE")) {
			Bundle bundle = intent.getExtras();
			Logger.debug(TAG, "start download apk service");
			Intent serviceIntent = new Intent(context, AutoDownloadService.class);
			// 21：下载更新安装包
			serviceIntent.putExtra("operation_type", 21);
			// The broadcast must carry extras, because getExtras returns null when there are none
			// and this call would then throw.
			serviceIntent.putExtra("url", bundle.getString("url"));
			context.startService(serviceIntent);
			StatReporter.report("READ_OpenApp", "READ_OpenApp", "mode", "way1_3");
		}
	}
}
