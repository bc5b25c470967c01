/*
 * Converts screen broadcasts into event-bus codes: ACTION_SCREEN_ON becomes 6, ACTION_SCREEN_OFF
 * becomes 7, and any other action becomes -1.
 */
package com.sina.sinareader.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.util.Logger;

/**
 * 屏幕开闭状态的监听
 * 
 */
public class ScreenStateReceiver extends BroadcastReceiver {

	private static final String TAG = ScreenStateReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// 6：屏幕点亮，7：屏幕关闭，-1：其他
		int status = -1;
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			status = 6;
			Logger.info(TAG, "screen is on");
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			status = 7;
			Logger.info(TAG, "screen is off");
		}
		// The event is sent even for the -1 case, so listeners on "screen_state_change_action"
		// must ignore codes other than 6 and 7.
		SinaReaderApp.getInstance().getEventBus().send("screen_state_change_action", status);
	}

}
