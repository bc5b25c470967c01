/*
 * Turns a connectivity broadcast into an app event: NetworkUtils decides whether a network is
 * available, and the code, 4 when connected and 5 otherwise, is sent on the application event bus
 * under "net_state_change_action".
 */
package com.sina.sinareader.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;

public class NetStateReceiver extends BroadcastReceiver{
	private static final String TAG = NetStateReceiver.class.getSimpleName();

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		// 4：网络已连接，5：网络已断开
		int status = 5;
		if(NetworkUtils.isNetworkAvailable(context)) {
			status = 4;
			Logger.info(TAG, "net is connected");
		} else {
			Logger.info(TAG, "net is disconnected");
		}
		SinaReaderApp.getInstance().getEventBus().send("net_state_change_action", status);
	}
}
