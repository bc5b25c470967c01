package com.sina.sinareader;

import com.sina.sinareader.common.model.LaunchBackground;

/**
 * Starts the splash download with a new client for each run. The field lowpic holds whichever URL
 * LaunchBackgroundCallback chose, low or high resolution.
 */
final class BackgroundDownloadTask implements Runnable {
	final LaunchBackgroundCallback callback;
	final String lowpic;
	final LaunchBackground launchBackground;
	
	@Override
	public void run() {
		com.loopj.android.http.a_2 asyncHttpClient = new com.loopj.android.http.a_2();
		// SplashImageDownloader is an inner class, so it has to be created through the loader
		// instance.
		final com.loopj.android.http.d fileDownloadTask = callback.loader.new SplashImageDownloader(lowpic, launchBackground, asyncHttpClient);
		asyncHttpClient.a(lowpic, fileDownloadTask);
	}

	BackgroundDownloadTask(LaunchBackgroundCallback launchbackgroundcallback, String s, LaunchBackground launchbackground) {
		callback = launchbackgroundcallback;
		lowpic = s;
		launchBackground = launchbackground;
	}
}
