/*
 * Runs callback.onStart on this new thread, then posts onComplete to the main thread, so
 * onComplete always follows onStart.
 */
package com.sina.sinareader.common.util;

import android.os.Handler;
import android.os.Looper;

public final class WorkerThread extends Thread {

	public static interface WorkerCallback {

		public void onStart();

		public void onComplete();
	}

	private WorkerCallback callback;
	private Object download;
	Handler handler;

	public WorkerThread(WorkerCallback callback) {
		this.callback = callback;
		handler = new Handler(Looper.getMainLooper());
		download = null;
	}

	@Override
	public void run() {
		// Runs on the worker thread, not on the thread that called start.
		callback.onStart();
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onComplete();
			}
		});
	}
}
