/*
 * Fetches the first page of each subscribed blogger's article list in turn and stores the
 * articles. It then downloads their thumbnails one by one and reports the article keys, grouped by
 * blogger uid, to its listener. Progress is chained through the app event bus. Each finished list
 * request issues the next one, the completed action starts the image queue, and each image result
 * sends the action that triggers the next download. The app coming to the foreground cancels the
 * run. pendingUsers, pendingArticles and resultMap are shared by all these callbacks. setListener
 * must precede startDownload, because completion is reported only through the listener.
 */
package com.sina.sinareader.autodownload;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.blogapi.PictureUrls;
import com.sina.sinareader.common.broadcast.BroadcastHelper;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinareader.common.model.SubscribeSourceHomeModel;
import com.sina.sinareader.common.model.json.DataSubscribeSourceHome;
import com.sina.sinareader.common.model.json.ListSubscribeSourceHome;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 自动下载订阅文章
 * 1. 首先获取关注者列表
 * 2. 根据关注着的列表获得各个关注者的第一页的第一屏的数据
 * 3. 分析各个关注者的数据, 下载其中的图片资源
 *
 */
public class SubscribeArticleDownloader extends DatabaseProvider implements BroadcastHelper.ActionReceiver {

	private static final String TAG = SubscribeArticleDownloader.class.getSimpleName();
	private BroadcastReceiver receiver;
	private SubscribeDownloadListener listener;

	/**
	 * Id of the single list request in flight. Responses carrying any other id are ignored, and it
	 * is reset to -1 once a response is handled.
	 */
	private int currentRequestId;
	private int downloadedCount;

	/**
	 * running blocks overlapping starts; cancelled makes the image phase stop without reporting.
	 */
	private boolean running = false;
	private boolean cancelled = false;
	private AsyncHttpClient httpClient;
	/**
	 * Maps blogger uid to keys of the form blogUid_articleId_sinceId. It is cleared at start and
	 * after the final report.
	 */
	private Map<String, List<String>> resultMap;
	/**
	 * The head of the list is the blogger being fetched. It is removed when that blogger returns a
	 * short page or the request fails.
	 */
	private List<MySubscribeWidthArticleModel> pendingUsers = new ArrayList<MySubscribeWidthArticleModel>();
	/**
	 * Saved articles whose thumbnails are still to be fetched, consumed from the front.
	 */
	private List<SubscribeSourceHomeModel> pendingArticles = new ArrayList<SubscribeSourceHomeModel>();

	public SubscribeArticleDownloader() {
		resultMap = new HashMap<String, List<String>>();
		// Registered for the downloader's lifetime; release must be called to unregister it.
		receiver = SinaReaderApp.getInstance().getEventBus().createReceiver(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("download_subscribe_source_home_list_image_action");
		filter.addAction("download_subscribe_source_home_list_completed_action");
		filter.addAction("app_not_in_background");

		SinaReaderApp.getInstance().getEventBus().register(receiver, filter);

		httpClient = NetworkUtils.newAsyncHttpClient();
	}

	@Override
	public void onReceive(String action, int resultCode, Bundle args) {
		// Clearing pendingUsers means no further list request is issued. cancelled makes
		// downloadNextImage drop its queue without calling onCompleted.
		if ("app_not_in_background".equals(action)) {
			if (listener != null) {
				pendingUsers.clear();
				listener.onCancelled();
			}

			running = false;
			cancelled = true;

		} else if ("download_subscribe_source_home_list_image_action".equals(action)) {
			// Both the image result and the list-completed event advance the image queue by one
			// item.
			downloadNextImage();
		} else if ("download_subscribe_source_home_list_completed_action".equals(action)) {
			downloadNextImage();
		}
	}

	/** 对外接口1, 外部调用 */
	public final void startDownload() {

		// A second start while a run is in progress is ignored.
		if (running) {
			return;
		}

		// Cancels the subscription cache's own request before this run starts.
		SinaReaderApp.getInstance().subscribeCache.cancelRequest();

		running = true;
		cancelled = false;
		resultMap.clear();
		pendingArticles.clear();
		downloadedCount = 0;

		// Bloggers are processed in this list's order, starting at index 0.
		pendingUsers = SinaReaderApp.getInstance().subscribeSyncManager.getArticles();

		if (pendingUsers == null || pendingUsers.size() == 0) {
			Logger.debug(TAG, "auto download over, because my subscribe list is empty!");
			// With no subscriptions, the empty map is reported at once without going through the
			// image queue.
			if (listener != null && !cancelled) {
				listener.onCompleted(resultMap);
			}

			return;
		}
		Logger.debug("AutoDownloadService","auto download my subscribe list size : "+pendingUsers.size());
		Logger.debug(TAG, "auto download my subscribe list size : " + pendingUsers.size());

		downloadUserArticles(pendingUsers.get(0).blog_uid);
	}

	/** 服务结束时注销事件接收 */
	public final void release() {
		SinaReaderApp.getInstance().getEventBus().unregister(receiver);
	}

	/** 对外接口2, 外部调用 */
	public final void setListener(SubscribeDownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * 下载某个用户的列表, 首页的数据
	 * 采用sinceid的方式处理
	 * 		如果存在，需要向上取100条；
	 * 		不存在，取10条；
	 */
	public final int downloadUserArticles(String userId) {

		// Any previous list request is cancelled, so only one is in flight.
		SinaReaderApp.getInstance().getRequestManager().cancelRequest(currentRequestId);

		// Example: with a stored since id of 5000, up to 100 articles are requested with direction
		// up from 5000. With none stored, the first 10 are requested.
		long sinceId = SinaReaderApp.getInstance().subscribeCache.getSinceId(userId,true);
		String direction = null;
		if(sinceId > 0){
			direction = "up";
		}
		
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("blog_uid", userId);
		
		int pageSize = (sinceId > 0) ? 100 : 10;
		paramMap.put("page_size", String.valueOf(pageSize));
		paramMap.put("page_num", String.valueOf(1));
		
		if(sinceId > 0){
			paramMap.put("since_id", String.valueOf(sinceId));
			paramMap.put("direction", direction);
		}

		// The account uid captured here lets the callback drop responses that arrive after the
		// logged-in account changes.
		SubscribeListCallback callback = new SubscribeListCallback(SinaReaderApp.getInstance().account.uid, userId, pageSize);
		currentRequestId = SinaReaderApp.getInstance().getRequestManager().getSourceHome(paramMap, callback);
		return currentRequestId;
	}

	/**
	 * 从这里处理列表的内容
	 * 其他的不处理
	 * 
	 */
	public final class SubscribeListCallback implements RequestCallback {

		private String blogUid;
		private String ownerUid;
		private boolean firstPage;
		private int pageSize;

		public SubscribeListCallback(String ownerUid, String blogUid, int pageSize) {
			this.blogUid = blogUid;
			this.ownerUid = ownerUid;
			this.firstPage = true;
			this.pageSize = pageSize;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public final void onComplete(int requestId, final Object model) {
			IBaseModel result = (IBaseModel) model;

			// Stale responses, from another request id or another account, are ignored without
			// advancing the queue.
			if (currentRequestId != requestId || !SinaReaderApp.getInstance().account.uid.equals(ownerUid)) {
				return;
			}

			currentRequestId = -1;

			if (result instanceof DataSubscribeSourceHome) {
				DataSubscribeSourceHome data = (DataSubscribeSourceHome) result;
				ListSubscribeSourceHome articles = data.getData();
				// A response with no data counts as finished for this blogger, and the run moves
				// on.
				if (articles == null) {
					if (!pendingUsers.isEmpty()) {
						pendingUsers.remove(0);
					}
					if (pendingUsers.size() == 0) {
						if (listener != null && !cancelled) {
							SinaReaderApp.getInstance().getEventBus().send("download_subscribe_source_home_list_completed_action", 0);
						}
						running = false;
					} else {
						downloadUserArticles(pendingUsers.get(0).blog_uid);
					}
					return;
				}

				List<SubscribeSourceHomeModel> list = articles.getList();
				saveListToDatabase(list, blogUid);

				int articleNumber = list == null ? 0 : list.size();
				// 本地已经记录的
				List<String> downloadedList = resultMap.get(blogUid);

				// 现在下载的
				if (articleNumber > 0) {
					downloadedCount++;
					// Walking the sorted list backward and inserting at index 0 keeps the sorted
					// order ahead of keys already stored. For example, a, b, c is added as c, then
					// b, then a.
					Collections.sort(list);
					if (downloadedList == null) {
						downloadedList = new ArrayList<String>();
						resultMap.put(blogUid, downloadedList);
					}

					for (int i = list.size() - 1; i >= 0; i--) {
						SubscribeSourceHomeModel article = list.get(i);
						String key = article.blog_uid + "_" + article.article_id + "_" + article.since_id;
						downloadedList.add(0, key);
					}
				}

				// 当前用户可能没有更新数据了
				if (articleNumber < pageSize) {
					if (!pendingUsers.isEmpty()) {
						pendingUsers.remove(0);
					}
				}

				// When every blogger is done, the completed event starts the image phase. It is
				// sent only when a listener is set and the run is not cancelled.
				if (pendingUsers.size() == 0) {
					if (listener != null && !cancelled) {
						SinaReaderApp.getInstance().getEventBus().send("download_subscribe_source_home_list_completed_action", 0);
					}
					running = false;
				} else {
					downloadUserArticles(pendingUsers.get(0).blog_uid);
				}
			}
		}

		@Override
		public final void onFailure(int requestId, RequestError error) {
			if (currentRequestId == requestId && SinaReaderApp.getInstance().account.uid.equals(ownerUid)) {
				currentRequestId = -1;
			} else {
				return;
			}

			// A failed request skips that blogger; it is not retried.
			if (!pendingUsers.isEmpty()) {
				pendingUsers.remove(0);
			}
			if (pendingUsers.size() == 0) {
				if (listener != null && !cancelled) {
					SinaReaderApp.getInstance().getEventBus().send("download_subscribe_source_home_list_completed_action", 0);
				}
				running = false;
			} else {
				downloadUserArticles(pendingUsers.get(0).blog_uid);
			}
		}
	}

	private void downloadNextImage() {
		// An empty queue or a cancelled run ends the image phase. Completion reports a copy of
		// resultMap because the map is cleared right after.
		if (cancelled || pendingArticles == null || pendingArticles.size() <= 0) {
			if (!cancelled) {
				listener.onCompleted(new HashMap<String, List<String>>(resultMap));
				Logger.debug(TAG, "my subscribe second list download completed");
			} else {
				Logger.debug(TAG, "my subscribe second list download cancled!!!");
			}

			
			resultMap.clear();
			pendingArticles.clear();
			return;
		}

		// Takes one article per call. The next call comes only from the event this step sends.
		SubscribeSourceHomeModel model = pendingArticles.remove(0);
		
		if(TextUtils.isEmpty(model.article_pic)){
			// Articles without a picture send the image action at once, moving straight to the
			// next article.
			SinaReaderApp.getInstance().getEventBus().send("download_subscribe_source_home_list_image_action", 0);
		}else{
			Logger.debug(TAG, "download image url : "+ model.article_pic);
			String url = PictureUrls.getThumbnailUrl(model.article_pic);
			// On success the image bytes are stored in ImageLoader under the same thumbnail URL.
			httpClient.get(url, new ImageDownloadHandler(url));
		}
	}

	/***
	 * 图片下载回调
	 * 
	 */
	final class ImageDownloadHandler extends AsyncHttpResponseHandler {

		private String imageUrl;

		public ImageDownloadHandler(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		@Override
		public final void onSuccess(int statusCode, Header[] headers, byte[] data) {
			ImageLoader.getInstance().putData(imageUrl, data);
			SinaReaderApp.getInstance().getEventBus().send("download_subscribe_source_home_list_image_action", 0);
		}

		@Override
		public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Failures also send the image action, so one bad image does not stall the queue.
			SinaReaderApp.getInstance().getEventBus().send("download_subscribe_source_home_list_image_action", 0);
		}
	}

	/**
	 * 保存文章列表到数据库, 成功后加入待下载图片的队列
	 */
	private void saveListToDatabase(List<SubscribeSourceHomeModel> list, String blogUid) {
		if (list == null || list.size() == 0) {
			return;
		}

		try {
			// All articles are saved in one transaction. They are queued for images only if no
			// exception occurs before addAll.
			getDefaultDatabase().beginTransaction();
			for (SubscribeSourceHomeModel article : list) {
				// Each article is stamped with the requested blogger uid, which the key built in
				// onComplete relies on.
				article.blog_uid = blogUid;
				SinaReaderApp.getInstance().subscribeCache.saveArticle(blogUid, article);
			}
			pendingArticles.addAll(list);
			getDefaultDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			getDefaultDatabase().endTransaction();
		}
	}

	/**
	 * Reports either the uid-to-keys map when the image phase finishes, or cancellation when the
	 * app comes to the foreground.
	 */
	public static interface SubscribeDownloadListener {

		public void onCompleted(Map<String, List<String>> resultMap);

		public void onCancelled();
	}

}
