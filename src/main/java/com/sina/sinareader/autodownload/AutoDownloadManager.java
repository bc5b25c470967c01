/*
 * Runs article download tasks one at a time for a service, then may post a notification.
 * preDownload turns "blogUid_articleId[_timestamp]" strings into tasks, queues the new ones, and
 * starts the head task if nothing is running. Each task's listener callback is posted with a 50 ms
 * delay to a background HandlerThread. That runnable removes the task, records it when its
 * timestamp is positive, and starts the next. When the queue is empty, the manager either
 * downloads the collected image URLs (on Wi-Fi in debug mode) or stops the service, and may then
 * post a local notification naming up to three blogs.
 */
package com.sina.sinareader.autodownload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.article.ArticleHtmlBuilder;
import com.sina.sinareader.common.DebugConfig;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinareader.common.util.ImageDownloader2;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.push.PushAlertManager;
import com.sina.sinareader.push.PushLocalModel;
import com.sina.sinareader.push.PushLocalType;
import com.sina.sinareader.subscribe.MySubscribeArticleStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AutoDownloadManager {

	private Context context;
	// 待执行的文章自动下载任务队列
	private ConcurrentLinkedQueue<ArticleDownloadTask> pendingTasks;
	// 标记当前下载任务是否在执行
	private boolean running = false;
	public boolean stopped = false;
	static final String TAG = AutoDownloadManager.class.getSimpleName();
	// 已下载的文章列表
	private Map<String, List<String>> downloadedArticles = new HashMap<String, List<String>>();
	// 文章列表
	private Map<String, List<String>> totalArticles = new HashMap<String, List<String>>();

	public AutoDownloadManager(Context context, AutoDownloadService.StopCallback callback) {
		this.context = context;
		pendingTasks = new ConcurrentLinkedQueue<ArticleDownloadTask>();
		serviceCallback = callback;
		HandlerThread mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		// Listener callbacks are posted here, so queue advancement and updates to the downloaded
		// map run on this background thread. The first downloadNext runs on the thread that called
		// preDownload.
		mHandler = new Handler(mHandlerThread.getLooper());
	}

	private Handler mHandler;
	AutoDownloadService.StopCallback serviceCallback;

	// 开始自动下载文章列表
	private void downloadNext() {
		// peek leaves the task in the queue. Only the listener's posted runnable removes it, so
		// the head stays the active task until it reports back.
		ArticleDownloadTask nextTask = pendingTasks.peek();
		if (nextTask != null) { // 待下载文章队列有文章，则开始自动下载文章
			Logger.debug(TAG, "downLoad article content article_id " + nextTask.getArticleId());
			nextTask.start();
		} else if (NetworkUtils.isWifiConnected(context) && DebugConfig.debugMode) { // 下载文章图片
			running = false;
			Logger.debug(TAG, "downLoad article image");
			// 获取图片地址列表
			List<String> images = ArticleHtmlBuilder.getImageUrls();
			File temp = SinaReaderApp.getInstance().articleManager.getImageDir();
			if (!temp.exists()) {
				temp.mkdir();
			}
			final ImageDownloader2 imageDownloader = new ImageDownloader2(context);
			imageDownloader.setFinishCallback(new ImageDownloader2.FinishCallback() {

				@Override
				public void onDone() {
					// Runs once the downloader reports completion. The shared URL list is cleared
					// before the service is stopped and the notification posted.
					ArticleHtmlBuilder.clearImageUrls(); // 清除图片地址
					
					serviceCallback.onStopRequested();
					Logger.debug(TAG, "all image in article download over, will shutdown Service");

					pushOfflineNotification();
					
					imageDownloader.cancelAll();
				}
			});
			// 开始下载图片内容
			imageDownloader.downloadArticleImages(images);
		} else {
			running = false;
			Logger.debug(TAG, "downLoad all article content complete, will be shutdown service");
			serviceCallback.onStopRequested(); // 下载完毕关闭下载服务

			pushOfflineNotification(); // 离线下载完成后发送离线下载完成的通知

		}
	}

	void pushOfflineNotification() {
		// Nothing is posted when the push service setting is off. That setting defaults to on.
		boolean pushFlag = SinaReaderApp.getInstance().settings.isPushServiceEnabled();
		if (!pushFlag) { // 设置离线下载完成通知
			return;
		}

		// 获取订阅文章列表
		MySubscribeArticleStore mySubscribe = SinaReaderApp.getInstance().subscribeSyncManager;
		// The cap is 2, but the loop breaks only when the position exceeds it, so up to three
		// blogs are read. With five blogs, positions 0, 1 and 2 are visited and position 3 breaks.
		int limitDownloadedCount = downloadedArticles.size(); // 限制已下载文章的个数

		if (downloadedArticles.size() > 2) {
			limitDownloadedCount = 2;
		}

		int downloadedPosition = 0; // 已下载文章的个数
		// HashMap iteration order decides which blogs are picked. A blog with no subscription
		// record still advances the position but adds no name.
		StringBuilder downloadArtLis = new StringBuilder();
		// 遍历已下载的文章列表，保存下载列表的成员
		for (Map.Entry<String, List<String>> mapAr : downloadedArticles.entrySet()) {

			if (downloadedPosition > limitDownloadedCount) {
				downloadArtLis.substring(0, downloadArtLis.length() - 1);
				break;
			}

			MySubscribeWidthArticleModel article = mySubscribe.queryArticle(mapAr.getKey()); // 获取订阅文章
			if (article != null) {
				downloadArtLis.append(article.user_nick);
				downloadArtLis.append("#");
			}

			downloadedPosition++;
		}

		// split drops trailing empty strings, so "a#b#" gives two names. With no names, the empty
		// builder yields one empty string, which the isEmpty check below rejects.
		String[] userNicks = downloadArtLis.toString().split("#"); // 获取作者昵称
		if (userNicks.length == 0) { // 昵称为空，则不发送离线下载通知
			return;
		}
		PushAlertManager pushAlertManager = PushAlertManager.getInstance(context);
		PushLocalModel pushLocalModel = new PushLocalModel();

		// More than two names select the three-name message, which takes the first three.
		if (userNicks.length > 2) { // 昵称个数大于2个
			pushLocalModel.setPushContent(context.getString(R.string.push_content_offline_download_three, userNicks[0], userNicks[1], userNicks[2]));
		} else if (userNicks.length == 2) { // 昵称个数为2个
			pushLocalModel.setPushContent(context.getString(R.string.push_content_offline_download_two, userNicks[0], userNicks[1]));
		} else { // 昵称个数为1个
			if (TextUtils.isEmpty(userNicks[0])) {
				return;
			}
			pushLocalModel.setPushContent(context.getString(R.string.push_content_offline_download_one, userNicks[0]));
		}

		pushLocalModel.setPushType(PushLocalType.Offline_Download);
		pushAlertManager.notifyLocal(pushLocalModel);

	}

	// 停止自动下载文章列表
	public synchronized void stop() {
		running = false;
		// Passing null removes every pending runnable, so no queued onFailed or onDownloaded can
		// continue the chain after stop.
		mHandler.removeCallbacksAndMessages(null); // 移除正在执行的任务
		for (ArticleDownloadTask task : pendingTasks) { // 取消所有待下载的任务
			// Only tasks still marked running are cancelled. The rest are simply dropped by the
			// clear below.
			if (task != null && task.running) {
				task.cancel();
			}
		}
		pendingTasks.clear(); // 清除待下载的文章列表

		serviceCallback.onStopRequested();
	}

	// 添加待下载的文章自动下载任务
	public synchronized void preDownload(List<String> articleList) {
		// An empty list asks the service to stop at once and starts nothing.
		if (articleList.isEmpty()) {
			Logger.error(TAG, "preDownload articleList is empty, quit download serveice!");
			if (serviceCallback != null)
				serviceCallback.onStopRequested();
			return;
		}

		// 未带时间戳的条目沿用上一条的时间戳
		long cacheTime = -1;
		// 生成自动下载任务
		for (String mBlogUidAndArticleId : articleList) {
			// Each entry must contain at least one underscore, because parts[1] is read
			// unconditionally.
			String[] parts = mBlogUidAndArticleId.split("_"); // blogUid_articleId_timestamp

			String blogUid = parts[0];
			String articleId = parts[1];
			boolean needCache = false;
			// Example: "u1_a1_100" followed by "u1_a2" gives both tasks timestamp 100. Only the
			// first has needCache set, so only it writes progress here. Both still count once
			// downloaded, because onDownloaded checks the timestamp.
			if (parts.length == 3) {
				try {
					cacheTime = Long.valueOf(parts[2]);
					needCache = cacheTime > 0;
				} catch (NumberFormatException e) {
					e.printStackTrace();
					// A malformed timestamp becomes -1, and that value carries over to later
					// entries without their own timestamp.
					cacheTime = -1;
				}
			}

			ArticleDownloadTask task = new ArticleDownloadTask(blogUid, articleId, cacheTime);
			task.setListener(taskListener);

			// Equality ignores the timestamp, so an article already queued is skipped even if its
			// timestamp differs.
			if (!pendingTasks.contains(task)) {
				pendingTasks.offer(task); // 添加文章自动下载任务

				if (needCache) { // 保存下载进度
					// Written with false before the download. onDownloaded writes the same fields
					// with true.
					ScheduleDownloadDao.saveProgress(task.getBlogUid(), getTotalCount(task.getBlogUid()), 
							getDownloadedCount(task.getBlogUid()), task.getTimestamp(), false,
							getProgress(task.getBlogUid()));
				}
			}
		}

		// 开始执行自动下载任务
		if (!running) {
			// Set here before the first task starts, and cleared by stop or by downloadNext when
			// the queue runs out. Posted callbacks continue the chain only while it is true. A
			// list arriving during a run only extends the queue.
			running = true;
			downloadNext();
		}
	}

	// 自动下载任务执行监听
	private DownloadTaskListener taskListener = new DownloadTaskListener() {

		@Override
		public void onFailed(final ArticleDownloadTask task) {
			// The 50 ms post moves the continuation onto the handler thread. A failed task is
			// dropped only while running, since stop has already cleared the queue.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (running) {
						pendingTasks.remove(task);
						downloadNext();
					}
				}
			}, 50);
		}

		@Override
		public void onDownloaded(final ArticleDownloadTask task) {
			mHandler.postDelayed(new Runnable() {

				// 开始下一个自动下载任务
				@Override
				public void run() {
					// Removal and the progress record below happen even after stop. Only
					// continuing to the next task depends on running.
					pendingTasks.remove(task);
					if (task.getTimestamp() > 0) {
						List<String> downloads = downloadedArticles.get(task.getBlogUid());
						if (downloads == null)
							downloads = new ArrayList<String>();
						// downloadedArticles is keyed by blog uid. Each finished task with a
						// positive timestamp adds one "blogUid_articleId_timestamp" entry, which
						// is what getDownloadedCount counts.
						downloads.add(task.getBlogUid() + "_" + task.getArticleId() + "_" + task.getTimestamp());
						downloadedArticles.put(task.getBlogUid(), downloads);
						ScheduleDownloadDao.saveProgress(task.getBlogUid(), getTotalCount(task.getBlogUid()),
								getDownloadedCount(task.getBlogUid()), task.getTimestamp(), true,
								getProgress(task.getBlogUid()));
					}

					if (running) {
						downloadNext();
					}
				}
			}, 50);

		}
	};

	/**
	 * The caller's map becomes the total map itself, and all downloaded records are cleared, so
	 * progress restarts at zero for every blog.
	 */
	public final void setArticleLists(Map<String, List<String>> articleLists) {
		if (totalArticles != null)
			totalArticles.clear();
		totalArticles = articleLists;
		if (downloadedArticles != null)
			downloadedArticles.clear();
	}

	public final int getProgress(String key) {
		int downCount = getDownloadedCount(key);
		int totalCount = getTotalCount(key);

		// Result codes: -2 means no known total, -1 means nothing downloaded, 10 means all
		// downloaded. Otherwise the value is tenths rounded down; for example, 3 of 7 gives 4.28,
		// stored as 4.
		int result = -2;
		if (totalCount == 0) {
			result = -2;
		} else if (downCount == 0) {
			result = -1;
		} else if (downCount == totalCount) {
			result = 10;
		} else {
			result = (int) ((downCount / (totalCount * 1.0)) * 10);
		}
		return result;
	}

	/**
	 * A blog missing from the total map counts as 0, which getProgress reports as -2.
	 */
	public final int getTotalCount(String key) {
		List<String> articleList = totalArticles.get(key);
		return articleList == null ? 0 : articleList.size();
	}

	public final int getDownloadedCount(String key) {
		List<String> articleList = downloadedArticles.get(key);
		return articleList == null ? 0 : articleList.size();
	}
}
