package com.sina.sinareader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sina.sinareader.common.model.LaunchBackground;
import com.sina.sinareader.common.util.NetworkUtils;

/**
 * Starts the splash download with a new client for each run. The field imageUrl holds whichever URL
 * LaunchBackgroundCallback chose, low or high resolution.
 */
final class BackgroundDownloadTask implements Runnable {
	final LaunchBackgroundCallback callback;
	final String imageUrl;
	final LaunchBackground launchBackground;
	
	@Override
	public void run() {
		AsyncHttpClient asyncHttpClient = NetworkUtils.newAsyncHttpClient();
		// SplashImageDownloader is an inner class, so it has to be created through the loader
		// instance.
		final AsyncHttpResponseHandler fileDownloadTask = callback.loader.new SplashImageDownloader(imageUrl, launchBackground, asyncHttpClient);
		asyncHttpClient.get(imageUrl, fileDownloadTask);
	}

	BackgroundDownloadTask(LaunchBackgroundCallback callback, String imageUrl, LaunchBackground launchBackground) {
		this.callback = callback;
		this.imageUrl = imageUrl;
		this.launchBackground = launchBackground;
	}
}
