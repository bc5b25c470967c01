/*
 * Shows toasts through one shared Toast that is built on the main thread and reused, so a new
 * message replaces the pending one instead of stacking.
 */
package com.sina.sinareader.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtil {

	// Cache Toast
	private static Handler handler = null;
	private static Toast toast = null;
	// Set into runable
	public static int duration = Toast.LENGTH_LONG;
	/**
	 * Read by showTask when it runs, so only the last message set before it fires is shown.
	 */
	public static String message = null;

	// Timer task
	public static Runnable showTask = new Runnable() {
		@Override
		public void run() {
			if (toast != null) {
				toast.setDuration(duration);
				toast.setText(message);
				toast.show();
			}
		}
	};

	private static void prepareToast(final Context context) {
		// The Toast is created asynchronously on the main looper; the show is posted later on the
		// same handler, so the Toast exists by the time showTask runs.
		if (toast == null) {
			handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
				}
			});
		}
	}

	// Show toast
	private static void showDelayed(final int duration, final String message) {
		ToastUtil.duration = duration;
		ToastUtil.message = message;
		// Cancelling the pending show collapses calls less than 100 ms apart, so two calls 50 ms
		// apart display only the second message.
		handler.removeCallbacks(showTask);
		handler.postDelayed(showTask, 100);
	}

	public static void showShort(Context context, int resId) {
		prepareToast(context);
		showDelayed(Toast.LENGTH_SHORT, context.getString(resId));
	}

	public static void showShortText(Context context, String message) {
		prepareToast(context);
		showDelayed(Toast.LENGTH_SHORT, message);
	}

	public static void showLong(Context context, int resId) {
		prepareToast(context);
		showDelayed(Toast.LENGTH_LONG, context.getString(resId));
	}

	public static void showLongText(Context context, String message) {
		prepareToast(context);
		showDelayed(Toast.LENGTH_LONG, message);
	}
}
