/*
 * Downloads images for articles in three ways. The first is user-requested single images, run one
 * request at a time: the in-flight image sits at the head of pendingArticles and later requests
 * wait in waitingArticles until the shared downloadListener finishes the current one. The second
 * is a background batch that walks a URL list one request at a time and only while on wifi. The
 * third is a plain download to a given file that reports through LoadCallback. setImageCallback
 * must be called before downloadImage, and downloadArticleImages relies on the handler and context
 * that only the Context constructor sets.
 */
package com.sina.sinareader.common.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.article.ArticleStorage;
import com.sina.sinareader.article.ImageTag;
import com.sina.sinavideo.util.FileNameUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * 该图片下载工具类为链接内的图片服务，用户点击图片链接下载到本地；
 */
public final class ImageDownloader2 {

	private AsyncHttpClient httpClient;
	/**
	 * FIFO of images requested while another download is in flight; created lazily, and an image
	 * already queued (by equals) is not added twice.
	 */
	private LinkedList<ImageTag> waitingArticles;
	/**
	 * Its head is the image the active downloadImage request belongs to; downloadImage adds only
	 * when it is empty, and the listener removes the head when a result arrives.
	 */
	private Vector<ImageTag> pendingArticles;
	private ArticleStorage articleCache;

	/**
	 * Guards only downloadNext; downloadImage itself takes no lock.
	 */
	private final Object lock = new Object();
	private int progress;
	/**
	 * Starts at -1 so the first progress callback, whose step is 0 to 10, always differs and
	 * reports.
	 */
	private int lastStep = -1;
	private String loadingUrl;
	private Handler handler;
	private LoadCallback loadCallback;
	private FinishCallback finishCallback;
	private ImageCallback imageCallback;

	private Context context;

	public static interface ImageCallback {
		/** 当完成图片下载时 执行该方法 **/
		public void onImageReady(ImageTag image);

		/** 当图片下载进度时 执行该方法 **/
		public void onImageLoading(ImageTag image, String loadingUrl);

		/** 当图片下载失败时 执行该方法 **/
		public void onImageFailed(ImageTag image);
	}

	public static interface FinishCallback {
		public void onDone();
	}

	public static interface LoadCallback {
		public void onSuccess();

		public void onFailure();
	}

	/**
	 * Leaves handler and context null; cancelAll tolerates that, but downloadArticleImages needs
	 * both.
	 */
	public ImageDownloader2() {
		httpClient = NetworkUtils.newAsyncHttpClient();
		articleCache = SinaReaderApp.getInstance().articleManager;
	}

	public ImageDownloader2(Context context) {
		this.context = context;
		handler = new Handler();
		httpClient = NetworkUtils.newAsyncHttpClient();
		articleCache = SinaReaderApp.getInstance().articleManager;
	}

	/**
	 * Drops delayed batch retries, cancels in-flight requests, closes idle connections at once and
	 * empties the waiting queue; pendingArticles is left as it is.
	 */
	public void cancelAll() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		httpClient.cancelAllRequests(true);
		httpClient.getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
		if(waitingArticles != null){
			waitingArticles.clear();
		}
	}

	public void setLoadCallback(LoadCallback callback) {
		loadCallback = callback;
	}

	public void setFinishCallback(FinishCallback callback) {
		finishCallback = callback;
	}

	public void setImageCallback(ImageCallback callback) {
		imageCallback = callback;
	}

	/** 
	 * 下载图片：
	 * 1.先判断本地是否已有图片，有的话直接callback
	 * 2.如果图片下载队列中没有图片，则添加并开始下载该图片
	 * 3.有图片在下载中，则将该图片加入等待队列
	 * **/
	public void downloadImage(ImageTag image) {
		// Created on first use so the listener and downloadNext find a list.
		if(pendingArticles == null){
			pendingArticles = new Vector<ImageTag>();
		}
		if (!TextUtils.isEmpty(image.url)) {
			Logger.debug("DownloadUtil", "click download image : " + image.url);
			try {
				// A cached file is reported ready at once without touching either queue.
				File file = articleCache.getImageFile(image.url);
				if (file.exists()) {
					imageCallback.onImageReady(image);
				} else {
					// Only starts a request when nothing is in flight, e.g. tapping A then B sends
					// A's request and parks B in waitingArticles until A finishes.
					if(pendingArticles.size() == 0){
						pendingArticles.add(image);
						httpClient.get(image.url, downloadListener);
					}else{
						if(waitingArticles == null){
							waitingArticles = new LinkedList<ImageTag>();
						}
						if(!waitingArticles.contains(image)){
							waitingArticles.add(image);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				httpClient.get(image.url, downloadListener);
			}
		}
	}
	
	/**
	 * 下载后续的图片，
	 */
	private void downloadNext(){
		// Called by the listener after it removes the finished head, so pendingArticles is
		// normally empty here and the else branch runs.
		synchronized (lock) {
			if(!pendingArticles.isEmpty()){
				ImageTag image = pendingArticles.get(0);
				if (!TextUtils.isEmpty(image.url)) {
					Logger.debug("DownloadUtil", "click download image : " + image.url);
					try {
						File file = articleCache.getImageFile(image.url);
						// A head that is already cached is reported, removed, and the recursion
						// moves to the next entry.
						if (file.exists()) {
							imageCallback.onImageReady(image);
							pendingArticles.remove(0);
							downloadNext();
						} else {
							httpClient.get(image.url, downloadListener);
						}
					} catch (IOException e) {
						e.printStackTrace();
						httpClient.get(image.url, downloadListener);
					}
				}
			}else{
				//下载等待队列的任务一个一个的弹出来，并执行下载
				if(waitingArticles != null && waitingArticles.size() > 0){
					// Takes the oldest waiting image; downloadImage then starts it, since
					// pendingArticles is empty.
					ImageTag testArt = waitingArticles.remove(0);
					if(testArt != null){
						downloadImage(testArt);
					}
				}
			}
		}
	}
	
	//下载回调,监听下载进度，下载完成，下载失败等状态
	private AsyncHttpResponseHandler downloadListener = new AsyncHttpResponseHandler() {
		
		@Override
		public void onProgress(long bytesWritten, long totalSize) {
			// Maps bytes to a tenth-of-download step, e.g. 4500 of 10000 bytes gives progress 45,
			// step 4 and image_loading_4.png; callbacks fire only when the step changes.
			int transfered = (int) bytesWritten, length = (int) totalSize;
			progress = (transfered * 100) / length;
			int step = (int) Math.floor(progress / 10);
			if (step != lastStep) {
				// The head of pendingArticles is taken to be the image this response belongs to.
				ImageTag image = pendingArticles.get(0);
				lastStep = step;
				loadingUrl = "file:///android_asset/img/image_loading_" + lastStep + ".png";
				imageCallback.onImageLoading(image, loadingUrl);
			}
		}
		
		/**
		 * 成功加载时，将下载的图片数据保存到缓存文件
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] data) {//data是图片的数据
			// With no pending head the response is ignored.
			if (pendingArticles.size() > 0) {
				try {//将准备好的数据保存到文件, 建立缓存
					ImageTag image = pendingArticles.get(0);
					File cache = SinaReaderApp.getInstance().articleManager.getImageDir();
					File file = new File(cache, FileNameUtils.toFileName(image.url));
					// An existing file is not overwritten.
					if (!file.exists()) {
						file.createNewFile();
						FileOutputStream outputStream = null;
						try {
							outputStream = new FileOutputStream(file);
							outputStream.write(data);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (outputStream != null) {
								outputStream.close();
							}
						}
					}
					// Errors inside the inner write are only printed, so the image is still
					// reported ready; only createNewFile or close failing reaches the outer catch.
					imageCallback.onImageReady(image);
					pendingArticles.remove(0);
					downloadNext();//下载后续的图片
				} catch (IOException e) {
					Logger.errorWithThrowable("DownloadUtil", "click download image", e);
					// Routes a save failure through onFailure so the head is dropped and the chain
					// continues.
					onFailure(0, null, null, new Throwable("save article click_image file failed"));
				}
			}
		}
		
		/**
		 * 图片加载失败时回调
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Logger.error("DownloadUtil", "click dowload image error! " + error);
			// Reset so the next image's first progress step is reported.
			lastStep = -1;
			if (pendingArticles.size() > 0) {
				//图片下载失败时回调，显示错误信息
				imageCallback.onImageFailed(pendingArticles.get(0));
				pendingArticles.remove(0);
				downloadNext();//下载后续的图片
			}
		}
	};

	/**
	 * Consumes the caller's list from the front, one request at a time, and calls
	 * finishCallback.onDone once it is empty.
	 */
	public void downloadArticleImages(List<String> requestList) {
		if (requestList.isEmpty() || requestList.size() <= 0) {
			finishCallback.onDone();
			return;
		}
		// Off wifi or with a blank head, the head is dropped and the call retried 50 ms later, so
		// offline the list drains one entry per 50 ms until onDone.
		if ((!NetworkUtils.isWifiConnected(context)) || TextUtils.isEmpty(requestList.get(0))) {
			if (requestList.size() > 0) {
				requestList.remove(0);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						downloadArticleImages(requestList);
					}
				}, 50);
			} else {
				finishCallback.onDone();
				Logger.error("DownloadUtil", "download article image stop, because of newwork is not wifi");
			}
			return;
		}
		// BackgroundSaver continues the chain when this single request ends.
		httpClient.get(requestList.get(0), new BackgroundSaver(requestList));
	}

	/**
	 * Shares the caller's list; both outcomes remove the head and recurse, so one failed image
	 * does not stop the batch.
	 */
	private final class BackgroundSaver extends AsyncHttpResponseHandler {
		private List<String> requestList;

		public BackgroundSaver(List<String> requestList) {
			this.requestList = requestList;
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] data) {
			try {
				ArticleStorage cache = SinaReaderApp.getInstance().articleManager;
				String url = requestList.get(0);
				// Strips "amp;" before naming the file, so "p?a=1&amp;b=2" becomes "p?a=1&b=2".
				url = url.replaceAll("amp;", "");
				
				File imageDir = cache.getImageDir();
				// The file name comes from the stripped URL, not the requested one.
				File file = new File(imageDir, FileNameUtils.toFileName(url));
				if(!file.exists()){
					file.createNewFile();
					FileOutputStream outputStream = null;
					try {
						outputStream = new FileOutputStream(file);
						outputStream.write(data);
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						if(outputStream != null){
							outputStream.close();
						}
					}
				}
			} catch (IOException e) {
				Logger.errorWithThrowable("DownloadUtil", "background download image save error! ", e);
			}
			// Runs even after a save IOException, so the batch always advances.
			requestList.remove(0);
			downloadArticleImages(requestList);
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Logger.error("DownloadUtil", "background dowload image error! " + error);
			requestList.remove(0);
			downloadArticleImages(requestList);
		}
	};
	
	/**
	 * FileAsyncHttpResponseHandler writes the body into target; loadCallback must be set, and idle
	 * connections are closed after either outcome.
	 */
	public void downloadToFile(String url, final File target) {
		httpClient.get(url, new FileAsyncHttpResponseHandler(target) {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				loadCallback.onSuccess();
				httpClient.getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				loadCallback.onFailure();
				httpClient.getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
			}
		});
	}
}
