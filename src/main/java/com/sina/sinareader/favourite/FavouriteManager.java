/*
 * Keeps the user's favourites in the local table myfavourite and syncs them with the server
 * through BlogApi. Each request kind stores its latest request id in a field. The callback
 * listeners compare an incoming reply against that id and against the account uid captured when
 * the request was made, so replies to superseded requests or to another account are dropped.
 * Accepted results are republished on the app event bus. The constructor registers for
 * net_state_change_action, and network events schedule, after a delay, either an upload of locally
 * added favourites (signed-in) or a pre-download of favourite articles (guest). The static methods
 * do the direct database reads and writes.
 */
package com.sina.sinareader.favourite;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;

import com.alibaba.fastjson.JSON;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.autodownload.AutoDownloadService;
import com.sina.sinareader.common.broadcast.BroadcastHelper;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.blogapi.BlogApi;
import com.sina.sinareader.common.model.ArticleSimpleInfoModel;
import com.sina.sinareader.common.model.Favourite;
import com.sina.sinareader.common.model.json.CommonData;
import com.sina.sinareader.common.model.json.DataFavourite;
import com.sina.sinareader.common.model.json.DataGroupAddFav;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavouriteManager extends DatabaseProvider implements
		BroadcastHelper.ActionReceiver {

	private static final String TAG = FavouriteManager.class.getSimpleName();

	/** 是否是刷新操作 */
	private boolean refreshing;

	/** 请求收藏列表数据的ID */
	private int listRequestId;

	/** 取消收藏的请求ID */
	private int cancelRequestId;

	private int addRequestId;

	/** 当前取消收藏的articleId */
	private String cancelArticleId;

	private BlogApi requestManager;

	private BroadcastHelper eventDispatcher;

	/**
	 * Replaced on each list or delete request. Listeners already in flight still work because they
	 * check ids against the fields, not against this reference.
	 */
	private FavouriteRequestListener requestCallback;

	/**
	 * Latest group-add request id; GroupAddListener ignores replies whose id differs.
	 */
	private int groupAddRequestId;

	public FavouriteManager() {
		SinaReaderApp app = SinaReaderApp.getInstance();
		requestManager = app.getRequestManager();
		eventDispatcher = app.getEventBus();

		// The receiver forwards matching broadcasts to onReceive on this object.
		BroadcastReceiver receiver = eventDispatcher
				.createReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("net_state_change_action");
		eventDispatcher.register(receiver, filter);
	}

	public final int requestFavourites(int page) {
		if (page == 1) {
			refreshing = true;
		} else {
			refreshing = false;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page_num", String.valueOf(page));
		// The page size is fixed at 100, the same size loadFavourites uses locally, so local page
		// n and server page n cover the same slice.
		params.put("page_size", String.valueOf(100));

		// The listener captures the uid at request time so a reply arriving after an account
		// switch is ignored.
		this.requestCallback = new FavouriteRequestListener(SinaReaderApp
				.getInstance().account.uid);
		listRequestId = requestManager.getFavorites(params, requestCallback);
		return listRequestId;
	}

	public final int deleteFavourite(String blogUid, final String articleId) {
		// Stored before the request so the callback knows which row to remove or unflag.
		this.cancelArticleId = articleId;

		HashMap<String, String> parems = new HashMap<String, String>();
		parems.put("blog_uid", blogUid);
		parems.put("article_id", articleId);

		this.requestCallback = new FavouriteRequestListener(SinaReaderApp
				.getInstance().account.uid);
		cancelRequestId = requestManager
				.deleteFavourite(parems, requestCallback);
		return cancelRequestId;
	}

	public final int addFavouriteGroup(List<Favourite> list) {
		// Builds a JSON array by hand: each Favourite is serialized and followed by a comma, and
		// the substring below drops the last comma. For example, "[a,b," becomes "[a,b]". The only
		// caller shown passes a non-empty list.
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for (Favourite favourite : list) {
			Logger.debug(TAG, "addFavouriteGroup article_id : "
					+ favourite.article_id + " blog_uid : "
					+ favourite.blog_uid);
			builder.append(JSON.toJSONString(favourite)).append(",");
		}

		String resource = builder.substring(0, builder.length() - 1) + "]";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("resource", resource);

		Logger.debug(TAG, "addFavouriteGroup resource : " + resource);

		// The listener keeps the list so the items can be saved locally once the server replies.
		GroupAddListener addRequestListener = new GroupAddListener(SinaReaderApp
				.getInstance().account.uid, list);
		groupAddRequestId = requestManager.addFavouriteGroup(params,
				addRequestListener);

		Logger.debug(TAG, "addFavouriteGroup uid : "
				+ SinaReaderApp.getInstance().account.uid);
		return groupAddRequestId;
	}

	public final int loadFavourites(int page) {
		// The local page is broadcast first so the screen can fill from cache, then signed-in
		// users also hit the server. Guests get -1 because no request is made.
		ArrayList<Favourite> data = FavouriteManager.getFavouritesPage(page,
				100);
		// An empty local page broadcasts nothing.
		if (!data.isEmpty()) {
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("data_list", data);
			eventDispatcher.sendWithBundle("load_list_fav_action", 1, bundle);
		}

		boolean isGuest = SinaReaderApp.getInstance().account.isGuest;
		if (!isGuest) {
			return requestFavourites(page);
		} else {
			return -1;
		}
	}

	public static ArrayList<Favourite> getFavouritesPage(int page, int count) {
		ArrayList<Favourite> data = new ArrayList<Favourite>();
		// Newest first. The offset skips earlier pages; for example, page 3 with count 100 gives
		// OFFSET 200.
		String SQL = "SELECT * FROM myfavourite ORDER BY time DESC "
				+ " LIMIT " + String.valueOf(count) + " OFFSET "
				+ String.valueOf((page - 1) * count);
		Cursor cursor = getUserDatabase().rawQuery(SQL, null);
		if (cursor.moveToFirst()) {
			do {
				data.add(readFavourite(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return data;
	}

	/**
	 * Same query as getFavouritesPage without paging, run against the database passed in rather
	 * than the user database.
	 */
	public static ArrayList<Favourite> queryAllFavourites(SQLiteDatabase db) {
		ArrayList<Favourite> data = new ArrayList<Favourite>();
		String sql = "SELECT * FROM myfavourite ORDER BY time DESC ";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				data.add(readFavourite(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return data;
	}

	/**
	 * Reads only blog_uid, article_id and article_title into light models, newest first.
	 */
	public static List<ArticleSimpleInfoModel> getSimpleInfoList() {
		List<ArticleSimpleInfoModel> simpleList = new ArrayList<ArticleSimpleInfoModel>();

		String sql = "SELECT * FROM myfavourite ORDER BY time DESC ";
		Cursor cursor = getUserDatabase().rawQuery(sql, null);
		ArticleSimpleInfoModel simpleModel;
		if (cursor.moveToFirst()) {
			do {
				simpleModel = new ArticleSimpleInfoModel();
				simpleModel.blog_uid = cursor.getString(cursor
						.getColumnIndex("blog_uid"));
				simpleModel.article_id = cursor.getString(cursor
						.getColumnIndex("article_id"));
				simpleModel.article_title = cursor.getString(cursor
						.getColumnIndex("article_title"));
				simpleList.add(simpleModel);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return simpleList;

	}

	public static ArrayList<Favourite> getLocalAddFavourites() {
		ArrayList<Favourite> data = new ArrayList<Favourite>();
		// Matches rows whose fav_state equals the LOCAL_ADD ordinal, so the stored value depends
		// on the enum's declaration order.
		Cursor cursor = getUserDatabase().query(
				"myfavourite",
				null,
				"fav_state=?",
				new String[] { String.valueOf(Favourite.FavState.LOCAL_ADD
						.ordinal()) }, null, null, "time DESC");
		if (cursor.moveToFirst()) {
			do {
				data.add(readFavourite(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return data;
	}

	public static void saveFavourites(List<Favourite> list) {
		// An empty list does no database work at all.
		if (!list.isEmpty()) {
			getUserDatabase().beginTransaction();
			try {

				for (Favourite favourite : list) {
					// Inserts only article ids not already stored; existing rows are left
					// unchanged. A duplicate later in the same list finds the row inserted earlier
					// in this transaction and is skipped.
					Cursor c = getUserDatabase().query("myfavourite", null,
							"article_id=?", new String[] { favourite.article_id },
							null, null, null);
					if (!c.moveToFirst()) {

						// HTML markup is stripped from the title before storing, and the caller's
						// Favourite object is changed as well.
						favourite.article_title = Html.fromHtml(
								favourite.article_title).toString();
						ContentValues cv = new ContentValues();
						cv.put("article_id", favourite.article_id);
						cv.put("article_title", favourite.article_title);
						cv.put("blog_uid", favourite.blog_uid);
						cv.put("time", favourite.time);
						cv.put("article_from", favourite.from);
						getUserDatabase().insert("myfavourite", null, cv);
					}
					c.close();
				}
				// All inserts commit together. An exception before this line makes endTransaction
				// roll back every insert in the batch.
				getUserDatabase().setTransactionSuccessful();
			} finally {
				getUserDatabase().endTransaction();
			}

		}

	}

	public static void removeFavourite(String articleId) {
		// Deletes from the user table, then clears the flag in the cache database's
		// article_content table.
		getUserDatabase().delete("myfavourite", "article_id=?",
				new String[] { articleId });
		// 文章已被取消收藏，清除收藏标记
		clearCollectFlag(articleId);
	}

	private static void clearCollectFlag(String articleId) {
		// The update runs only when a cached article row exists and its is_collect is nonzero.
		boolean articleInDB = false;
		Cursor c = SinaReaderApp.getInstance().cacheManager.getWritableDb().query("article_content", null,
				"article_id=?", new String[] { articleId }, null, null, null);
		if (c.moveToFirst()) {
			articleInDB = c.getInt(c.getColumnIndex("is_collect")) == 0 ? false
					: true;
		}
		c.close();
		if (articleInDB) {
			ContentValues cv = new ContentValues();
			cv.put("is_collect", 0);
			SinaReaderApp.getInstance().cacheManager.getWritableDb().update("article_content", cv,
					"article_id=?", new String[] { articleId });

		}
	}

	public static void clearFavourites() {
		// Deletes every favourite row.
		getUserDatabase().delete("myfavourite", null, null);
	}

	/**
	 * Maps one row to a Favourite; the article_from column fills the from field. The cursor must
	 * already sit on a row.
	 */
	private static Favourite readFavourite(Cursor cursor) {
		Favourite favourite = new Favourite();
		favourite.article_id = cursor.getString(cursor
				.getColumnIndex("article_id"));
		favourite.article_title = cursor.getString(cursor
				.getColumnIndex("article_title"));
		favourite.blog_uid = cursor.getString(cursor.getColumnIndex("blog_uid"));
		favourite.time = cursor.getLong(cursor.getColumnIndex("time"));
		favourite.from = cursor.getString(cursor
				.getColumnIndex("article_from"));
		return favourite;
	}

	private Runnable uploadLocalRunnable = new Runnable() {
		@Override
		public final void run() {
			// The network type is checked when the runnable fires, two seconds after the event,
			// not when it is posted.
			if (NetworkUtils.getNetworkType(SinaReaderApp.getInstance()).equals(
					"WIFI")
					|| NetworkUtils.getNetworkType(SinaReaderApp.getInstance())
							.equals("4G")) {
				List<Favourite> list = FavouriteManager.getLocalAddFavourites();
				if (!list.isEmpty()) {
					// All LOCAL_ADD rows are sent in one group request.
					FavouriteManager.this.addFavouriteGroup(list);
				}
			}
		}
	};

	private Runnable downloadRunnable = new Runnable() {

		@Override
		public final void run() {
			if (NetworkUtils.getNetworkType(SinaReaderApp.getInstance()).equals(
					"WIFI")
					|| NetworkUtils.getNetworkType(SinaReaderApp.getInstance())
							.equals("4G")) {
				// Takes the 30 newest favourites and keys each as blog_uid + "_" + article id, for
				// example "u1_a9", for the download service.
				List<Favourite> data = FavouriteManager.getFavouritesPage(1, 30);
				ArrayList<String> dataList = new ArrayList<String>();
				for (Favourite favourite : data) {
					dataList.add(favourite.blog_uid + "_"
							+ favourite.getArticle_id());
				}

				// The settings' favourites toggle turns this pre-download off.
				if (!dataList.isEmpty() && SinaReaderApp.getInstance().settings.isAutoDownloadFavArticle()) {
					Intent intent = new Intent(SinaReaderApp.getInstance(),
							AutoDownloadService.class);
					intent.putExtra("operation_type", 2);
					intent.putExtra("data_list", dataList);
					SinaReaderApp.getInstance().startService(intent);
				}
			}

		}
	};

	/**
	 * Result 4 schedules work and result 5 cancels it. The runnable chosen depends on whether the
	 * account is a guest. Removing before posting collapses repeated events within the two seconds
	 * into a single run.
	 */
	@Override
	public void onReceive(final String action, final int result,
			final Bundle bundle) {
		if ("net_state_change_action".equals(action)) {
			switch (result) {
			case 4:
				if (!SinaReaderApp.getInstance().account.isGuest()) {
					SinaReaderApp.getInstance().getMainHandler()
							.removeCallbacks(uploadLocalRunnable);
					SinaReaderApp.getInstance().getMainHandler()
							.postDelayed(uploadLocalRunnable, 2000);
				} else {
					SinaReaderApp.getInstance().getMainHandler()
							.removeCallbacks(downloadRunnable);
					SinaReaderApp.getInstance().getMainHandler()
							.postDelayed(downloadRunnable, 2000);
				}
				break;

			case 5:
				if (!SinaReaderApp.getInstance().account.isGuest()) {
					SinaReaderApp.getInstance().getMainHandler()
							.removeCallbacks(uploadLocalRunnable);
				} else {
					SinaReaderApp.getInstance().getMainHandler()
							.removeCallbacks(downloadRunnable);
				}
				break;

			default:
				break;
			}
		}
	}

	final class GroupAddListener implements RequestCallback {
		private String ownerUid;

		private boolean repeating;

		List<Favourite> favourites;

		public GroupAddListener(String uid, List<Favourite> list) {
			this.ownerUid = uid;
			this.favourites = list;
			repeating = true;
		}

		@Override
		public final void onComplete(final int requestId, final Object model) {
			IBaseModel reqModel = (IBaseModel) model;
			String currentUid = SinaReaderApp.getInstance().account.uid;
			// A reply is used only for the same account and the latest group-add id; replies to
			// earlier group adds are ignored.
			if (currentUid.equals(ownerUid) && groupAddRequestId == requestId) {
				requestManager.cancelRequest(this, requestId);

				if (reqModel instanceof DataGroupAddFav) {
					// Maps article id to status. Status 0 is only logged, because the favourites
					// below are saved locally whatever each status is.
					Map<String, Integer> data = ((DataGroupAddFav) reqModel)
							.getData();

					Iterator<Map.Entry<String, Integer>> iter = data.entrySet()
							.iterator();
					while (iter.hasNext()) {
						Map.Entry<String, Integer> entry = iter.next();
						String articleId = entry.getKey();
						int status = entry.getValue();

						if (status == 0) { // 添加收藏失败
							Logger.error(TAG,
									"group add favourite failed -> articleId: "
											+ articleId);
						}
					}
				} else if (reqModel instanceof CommonData) {
					CommonData data = (CommonData) reqModel;
					String code = data.code;
					if ("10041".equals(code)) {
						Logger.debug(TAG, data.getMsg());
					}
				}

				if (repeating) {
					// Saves the whole batch locally, then schedules a pre-download of those
					// articles 60 seconds later, which runs only if the auto-download setting is
					// on.
					FavouriteManager.saveFavourites(favourites);
					SinaReaderApp
							.getInstance()
							.getMainHandler()
							.postDelayed(new Runnable() {
								@Override
								public final void run() {
									ArrayList<String> dataList = new ArrayList<String>();
									for (Favourite favourite : favourites) {
										dataList.add(favourite.blog_uid + "_"
												+ favourite.getArticle_id());
									}

									if (!dataList.isEmpty() && SinaReaderApp.getInstance().settings.isAutoDownloadFavArticle()) {
										Intent intent = new Intent(
												SinaReaderApp.getInstance(),
												AutoDownloadService.class);
										intent.putExtra("operation_type", 2);
										intent.putExtra("data_list", dataList);
										SinaReaderApp.getInstance()
												.startService(intent);
									}
								}
							}, 60 * 1000);
				}
			}
		}

		@Override
		public final void onFailure(final int requestId, final RequestError error) {
			SinaReaderApp.getInstance().account.uid.equals(ownerUid);
		}
	}

	final class FavouriteRequestListener implements RequestCallback {
		private String ownerUid;

		public FavouriteRequestListener(String uid) {
			this.ownerUid = uid;
		}

		@Override
		public final void onComplete(final int requestId, final Object model) {
			IBaseModel reqModel = (IBaseModel) model;
			String currentUid = SinaReaderApp.getInstance().account.uid;
			// Replies for a uid other than the current account, for example after switching users,
			// are ignored entirely.
			if (currentUid.equals(ownerUid)) {

				// The reply is dispatched by which stored id matches, so only the latest request
				// of each kind is handled.
				if (listRequestId == requestId) {
					requestManager.cancelRequest(this, requestId);

					if (reqModel != null && (reqModel instanceof DataFavourite)) {
						DataFavourite dataFavourite = (DataFavourite) reqModel;
						List<Favourite> list = dataFavourite.data.list;
						Logger.debug(TAG, "load myfav list from server size : "
								+ list.size());

						// On a refresh with data, isDataChanged compares the newest server item
						// with the newest cached row. If they differ, the cache is wiped,
						// refilled, and the reply falls through to the broadcast below. If they
						// match, only new ids are inserted, the same broadcast is sent here, and
						// the method returns. Later pages and empty results are not saved locally;
						// they are only broadcast.
						if (refreshing && !list.isEmpty()) { // 下拉刷新且加载到有效数据
							boolean needDelete = isDataChanged(list);
							if (needDelete) {
								FavouriteManager.clearFavourites();
								FavouriteManager.saveFavourites(list);
							} else {
								FavouriteManager.saveFavourites(list);
								Bundle bundle = new Bundle();
								bundle.putInt("request_id", requestId);
								bundle.putBoolean("is_refreshing", refreshing);
								bundle.putSerializable("request_result_model",
										dataFavourite);

								eventDispatcher.sendWithBundle(
										"request_favourite_action", 1, bundle);

								CommonUtils
										.clearArticleList("Collect_List");

								return;
							}
						}

						Bundle bundle = new Bundle();
						bundle.putInt("request_id", requestId);
						bundle.putBoolean("is_refreshing", refreshing);
						bundle.putSerializable("request_result_model",
								dataFavourite);

						eventDispatcher.sendWithBundle(
								"request_favourite_action", 1, bundle);

						CommonUtils.clearArticleList("Collect_List");
					}

				} else if (cancelRequestId == requestId) {
					requestManager.cancelRequest(this, requestId);

					if (reqModel != null && reqModel instanceof CommonData) {
						CommonData data = (CommonData) reqModel;

						// Uses the article id saved when the delete started. Success is broadcast
						// with result 1, while the guest path in the adapter uses 0.
						FavouriteManager.removeFavourite(cancelArticleId);

						Bundle bundle = new Bundle();
						bundle.putInt("request_id", requestId);
						bundle.putString("article_id", cancelArticleId);
						bundle.putSerializable("request_result_model", data);

						eventDispatcher.sendWithBundle(
								"cancel_favourite_action", 1, bundle);
					}

				} else if (addRequestId == requestId) {
					requestManager.cancelRequest(this, requestId);

					if (reqModel instanceof CommonData) {
						CommonData data = (CommonData) reqModel;
						Bundle bundle = new Bundle();
						bundle.putInt("request_id", requestId);
						bundle.putSerializable("request_result_model", data);

						eventDispatcher.sendWithBundle(
								"add_favourite_action", 1, bundle);
					}
				}
			}
		}

		@Override
		public final void onFailure(final int requestId, final RequestError error) {
			String currentUid = SinaReaderApp.getInstance().account.uid;
			if (currentUid.equals(ownerUid)) {

				if (listRequestId == requestId) {
					requestManager.cancelRequest(this, requestId);

					Bundle errorBundle = new Bundle();
					errorBundle.putInt("request_id", requestId);

					// The message text comes from a ParseException's getMessage, or from toString
					// for any other error.
					if (error instanceof ParseException) {
						errorBundle.putString("message",
								((ParseException) error).getMessage());
					} else {
						errorBundle.putString("message", error.toString());
					}
					eventDispatcher.sendWithBundle("request_favourite_action",
							2, errorBundle);
					Logger.error(TAG, "request to get the myfavourite list failed");
				} else if (cancelRequestId == requestId) {
					requestManager.cancelRequest(this, requestId);

					// 取消收藏请求失败时也清掉本地的收藏标记
					FavouriteManager.clearCollectFlag(cancelArticleId);

					Bundle errorBundle = new Bundle();
					errorBundle.putInt("request_id", requestId);
					errorBundle.putString("article_id", cancelArticleId);

					eventDispatcher.sendWithBundle("cancel_favourite_action",
							2, errorBundle);
				}
			}
		}

		/**
		 * Compares the first (newest) server item with the newest local row. An empty cache counts
		 * as changed. For example, server "a2" against cached "a1" returns true, and the caller
		 * then clears and refills the cache. The caller guarantees the list is non-empty before
		 * list.get(0).
		 */
		private boolean isDataChanged(List<Favourite> list) {
			boolean needDelete;
			Favourite lastFav = list.get(0);

			if (lastFav == null) {
				needDelete = false;
			} else {
				List<Favourite> cacheList = getFavouritesPage(1, 1);
				if (cacheList == null || cacheList.size() == 0) {
					needDelete = true;
				} else {
					Favourite firstCacheFav = cacheList.get(0);
					needDelete = !lastFav.article_id
							.equals(firstCacheFav.article_id);
				}
			}
			return needDelete;
		}
	}
}
