/*
 * Starts an automatic subscription download when an alarm fires, then re-arms the alarm. onReceive
 * starts AutoDownloadService with operation type 11 only when the setting is on, the app is in the
 * background and the network is available. Ten minutes later it calls scheduleNextRun. That method
 * replaces any pending alarm with one RTC_WAKEUP alarm at the next of 08:00, 11:45, 19:00 or
 * 21:00. The static PendingIntent uses the same action that onReceive checks, so cancel and set
 * always act on the same alarm.
 */
package com.sina.sinareader.autodownload;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduledTaskReceiver extends BroadcastReceiver {

	private static AlarmManager alarmManager;
	private static final Intent scheduledTaskIntent = new Intent("com.sina.sinareader.receiver.SCHEDULED_TASK");
	/**
	 * Built once with request code 0 and flags 0, so cancel and set below always refer to this
	 * same broadcast.
	 */
	private static PendingIntent pendingIntent = PendingIntent.getBroadcast(SinaReaderApp.getInstance(), 0, scheduledTaskIntent, 0);

	private static final String TAG = "ScheduledTaskReceiver";

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent == null || !intent.getAction().equals("com.sina.sinareader.receiver.SCHEDULED_TASK")) {
			return;
		}

		// Even when these checks fail, the next alarm is still scheduled below.
		if (SinaReaderApp.getInstance().settings.isAutoloadSubscribeArticle() && CommonUtils.isAppInBackground(context) && NetworkUtils.isNetworkAvailable(context)) {
			Logger.debug(TAG, "start auto download service");

			Intent serviceIntent = new Intent(context, AutoDownloadService.class);
			serviceIntent.putExtra("operation_type", 11);
			context.startService(serviceIntent);

		}

		// 每隔10分钟进行判断
		SinaReaderApp.getInstance().getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scheduleNextRun();
			}
		}, 60 * 10 * 1000);

	}

	public static void scheduleNextRun() {
		if (alarmManager == null) {
			alarmManager = (AlarmManager) SinaReaderApp.getInstance().getSystemService(Context.ALARM_SERVICE);
		}

		if (alarmManager == null) {
			alarmManager = (AlarmManager) SinaReaderApp.getInstance().getSystemService(Context.ALARM_SERVICE);
		}

		// Cancelling first leaves at most one pending alarm.
		alarmManager.cancel(pendingIntent);

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String timeText = sdf.format(new Date());

		// Only hour and minute are used, so the alarm lands at the slot plus the current seconds
		// plus 2 s.
		int hour = Integer.parseInt(timeText.split(":")[0]);
		int minite = Integer.parseInt(timeText.split(":")[1]);
		
		int pastHour = 0;
		int pastMin = 0;
		
		// hour is between 00:00 - 8:00
		if (hour < 8 || (hour == 8 && minite == 0)) {
			pastHour = 8 - hour;
			pastMin = 0 - minite;
		}
		// hour is between 8:00 - 11:45
		else if (hour >= 8 && hour < 11 || ( hour == 11 && minite <= 45)) {
			pastHour = 11 - hour;
			pastMin = 45 - minite;
		}
		// hour is between 11:45 - 19:00
		else if (hour >= 11 && hour < 19 || (hour == 19 && minite == 0)) {
			pastHour = 19 - hour;
			pastMin = 0 - minite;
		}
		// hour is between 19:00 - 21:00
		else if (hour >= 19 && hour < 21 || (hour == 21 && minite == 0)) {
			pastHour = 21 - hour;
			pastMin = 0 - minite;
		} else {
			// After 21:00 the next slot is 08:00 the following day. At 22:15, 24 + 8 - 22 = 10 h
			// minus 15 min gives 9 h 45 min.
			pastHour = 24 + 8 - hour;
			pastMin = 0 - minite;
		}

		// The largest case, 21:01 to 08:00, is 10 h 59 min, about 3.96e7 ms, well within int
		// range.
		int extraTime = pastHour * 60 * 60 * 1000 + pastMin * 60 * 1000;

		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + extraTime + 2000, pendingIntent);

	}

}
