/*
 * Runs background download jobs one at a time on a worker thread, choosing each job by the
 * intent's operation_type extra. The jobs are fetching a new APK and opening the installer,
 * preloading a given list of article ids, stopping the manager, or running a full subscription
 * sync. onStartCommand only queues the intent to ServiceHandler, so jobs run off the main thread
 * in arrival order. For the sync, SubscribeArticleDownloader reports its result map to
 * subscribeListener. The listener merges that map with unfinished schedule records and guess-love
 * entries, then hands the ids to AutoDownloadManager. Every path ends in stopSelf with the latest
 * start id.
 */
package com.sina.sinareader.autodownload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.FeedStatsRecord;
import com.sina.sinareader.common.model.GuessLoveModel;
import com.sina.sinareader.common.model.SubscribeSourceHomeModel;
import com.sina.sinareader.common.util.ImageDownloader2;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoDownloadService extends Service {

	private static final String TAG = AutoDownloadService.class.getSimpleName();

	/**
	 * Handler and looper of the worker thread created in onCreate. onDestroy quits the looper so
	 * the thread ends with the service.
	 */
	private ServiceHandler serviceHandler;
	private Looper workerLooper;

	private AutoDownloadManager downloadManager;
	private SubscribeArticleDownloader subscribeDownloader;
	private Context appContext;

	/**
	 * Target of the APK download, read again in apkDownloadListener.onSuccess to build the install
	 * intent.
	 */
	private File apkFile;
	/**
	 * Start id of the most recently handled command, written on the worker thread. Every stopSelf
	 * call passes it, so the service stops only if no newer start command has arrived.
	 */
	private int startId = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		appContext = this;

		// Background priority keeps downloads from competing with the UI thread. All message
		// handling runs on this thread.
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		workerLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(workerLooper);

		subscribeDownloader = new SubscribeArticleDownloader();

		// The manager asks for the service to end through this callback, which stops with the
		// latest start id.
		downloadManager = new AutoDownloadManager(this, new StopCallback() {
			@Override
			public void onStopRequested() {
				Logger.debug(TAG, "Stop Service Self " + startId);
				stopSelf(startId);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Unregisters the downloader from the event bus so it gets no further events once the
		// service is destroyed.
		subscribeDownloader.release();
		workerLooper.quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent travels to the worker thread as msg.obj, with its start id in arg1.
		// START_NOT_STICKY means the system does not recreate the service after killing it when no
		// starts are pending.
		Message msg = serviceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		serviceHandler.sendMessage(msg);
		return START_NOT_STICKY;
	}

	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			// Recorded before the null check so a later stopSelf refers to this command.
			startId = msg.arg1;

			Intent intent = (Intent) msg.obj;
			if (intent == null) {
				return;
			}

			// A missing extra gives -1, which falls to the default branch and does nothing.
			int type = intent.getIntExtra("operation_type", -1);
			switch (type) {
			case 21:

				// The APK download only starts when external storage is mounted; otherwise only an
				// error toast is shown.
				boolean hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				if (hasSDCard) {
					ToastUtil.showShort(appContext, R.string.apk_new_version_download_start);

					String url = intent.getStringExtra("url");
					int newApkVersion = SinaReaderApp.getInstance().appConfig.getAppLatestVersion();
					ImageDownloader2 downLoader = new ImageDownloader2();
					downLoader.setLoadCallback(apkDownloadListener);
					String path = SinaReaderApp.getInstance().articleManager.articleBodyDir.getParentFile().getAbsolutePath();
					// Example: latest version 25 gives a file name ending in _25.apk, placed in
					// the parent of the article body directory.
					apkFile = new File(path, "SinaReader_" + newApkVersion + ".apk");
					downLoader.downloadToFile(url, apkFile);

				} else {
					ToastUtil.showShort(appContext, R.string.sdcard_check_error);
				}
				break;
			case 2:
				// The ids from data_list go straight to the manager's preload queue.
				List<String> dataList = intent.getStringArrayListExtra("data_list");
				Logger.debug(TAG,"when u r reading background download listsize : "+dataList.size());
				downloadManager.preDownload(dataList);
				break;
			case 4:
				downloadManager.stop();
				break;
			case 11:
				Logger.debug(TAG, "auto download my subscribe list in service");
				subscribeDownloader.setListener(subscribeListener);
				// The listener is set again on each run because onCancelled clears it.
				subscribeDownloader.startDownload();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Both outcomes stop the service 3000 ms later on the worker handler. On success this leaves
	 * time for the installer activity to come up first.
	 */
	private ImageDownloader2.LoadCallback apkDownloadListener = new ImageDownloader2.LoadCallback() {
		@Override
		public void onSuccess() {
			ToastUtil.showShort(appContext, R.string.apk_new_version_download_ok);
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to launch
			// into.
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			startActivity(intent);

			serviceHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Logger.error(TAG, "install new apk, if user cancel install, kill service after 3 seconds ");
					stopSelf(startId);
				}
			}, 3000);
		}

		@Override
		public void onFailure() {
			serviceHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Logger.error(TAG, "down new apk failed, kill service after 3 seconds ");
					stopSelf(startId);
				}
			}, 3000);
		}
	};

	private SubscribeArticleDownloader.SubscribeDownloadListener subscribeListener = new SubscribeArticleDownloader.SubscribeDownloadListener() {

		@Override
		public void onCompleted(Map<String, List<String>> resultMap) {
			// Adds ids from unfinished schedule records into the fetched map in place before
			// deciding whether anything is left to do.
			collectSubscribeArticles(resultMap);
			List<GuessLoveModel> guessList = SinaReaderApp.getInstance().guessLoveCache.queryGuessLove(0, 6);
			// With neither subscription ids nor guess-love entries there is nothing to preload, so
			// the service stops at once.
			if ((resultMap == null || resultMap.size() == 0) && (guessList == null || guessList.size() == 0)) {
				stopSelf(startId);
				return;
			}

			SinaReaderApp.getInstance().settings.onAutoDownloadStart();

			List<String> lists = new ArrayList<String>();

			for (Map.Entry<String, List<String>> entry : resultMap.entrySet()) {
				lists.addAll(entry.getValue());

				// Each blogger's schedule row is deleted once its ids are queued, so
				// collectSubscribeArticles does not pick them up again on the next run.
				SinaReaderApp.getInstance().autoDownloadManager.deleteSchedule(entry.getKey());
			}

			List<String> cacheList = new ArrayList<String>();
			for (GuessLoveModel item : guessList) {
				// Guess-love ids use uid_articleId with no since_id part, unlike subscription
				// keys.
				String id = item.blog_uid + "_" + item.article_id;
				cacheList.add(id);
			}
			// Inserted at index 0 so guess-love articles are preloaded before subscription
			// articles.
			lists.addAll(0, cacheList);

			Logger.debug(TAG,"auto download my subscribe article size : "+lists.size());

			downloadManager.setArticleLists(resultMap);
			downloadManager.preDownload(lists);
		}

		@Override
		public void onCancelled() {
			Logger.debug(TAG, "Stop Service Self because of app in front cancel subscribe download");
			// Clearing the listener first stops further downloader callbacks before the manager
			// and the service are stopped.
			subscribeDownloader.setListener(null);
			downloadManager.stop();
			stopSelf(startId);
		}
	};

	/**
	 * 将未完成的定时下载记录中的文章加入结果表, 以博主uid为键
	 * 
	 * @param resultMap
	 */
	public static void collectSubscribeArticles(Map<String, List<String>> resultMap) {
		
		if (resultMap == null) {
			resultMap = new HashMap<String, List<String>>();
		}

		// Each record is an unfinished schedule row for a currently subscribed blogger. Its saved
		// articles since currentIndex are merged into that blogger's list.
		List<FeedStatsRecord> records = SinaReaderApp.getInstance().autoDownloadManager.loadDownloadSchedules();
		if (records != null) {
			for (FeedStatsRecord record : records) {
				List<String> downloadedIds = resultMap.get(record.uid);
				if (downloadedIds == null) {
					downloadedIds = new ArrayList<String>();
				}

				// 根据下载状态选择要查询的文章类型
				int articles = 0;
				// One of four query codes is chosen from whether the state is negative and whether
				// the index is finished; queryArticlesBySinceId receives it unchanged.
				if (record.downloadState >= 0) {
					articles = record.indexFinished ? 4 : 7;
				} else {
					articles = record.indexFinished ? 3 : 6;
				}
				// The last argument is the remaining count: for example, 20 planned minus 12
				// completed asks for 8 articles.
				List<SubscribeSourceHomeModel> savedArticles = SinaReaderApp.getInstance().subscribeCache.queryArticlesBySinceId(record.uid, record.currentIndex, articles, record.downloadArticleCounts-record.completedArticleCounts);
				for (SubscribeSourceHomeModel article : savedArticles) {
					String key = article.blog_uid + "_" + article.article_id + "_" + article.since_id;
					// Keys already present, such as those fetched in this run, are skipped, so
					// this step adds no duplicates to a blogger's list.
					if (!downloadedIds.contains(key)) {
						downloadedIds.add(key);
					}
				}

				resultMap.put(record.uid, downloadedIds);

			}
		}
	}

	/**
	 * Callback handed to AutoDownloadManager so it can ask the service to stop itself.
	 */
	public interface StopCallback {
		void onStopRequested();
	}
}
