/*
 * Keeps the signed-in account's subscriptions in the "add_subscribed" table of the user database,
 * with an in-memory copy keyed by blog_uid and guarded by lock. Add and cancel requests go through
 * the app's request manager, and AddSubscribeListener and CancelSubscribeListener apply the
 * outcome when it arrives. Each listener captures the account uid when its request is sent and
 * drops the result if a different non-empty uid is signed in by then. An applied result updates
 * the table, the cache, the recommend sources' counts and the article sync manager, then announces
 * itself on the event bus. AddSubscribeListener handles three action types, per its comments: 1
 * for sync, 2 for add and 3 for recommended-category subscription.
 */
package com.sina.sinareader.subscribe;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.model.SubscribeSourceModel;
import com.sina.sinareader.common.model.json.DataAddSubscribe;
import com.sina.sinareader.common.model.json.DataCancleSubscribe;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.pinyin.PinYinUtils;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscribeManager extends DatabaseProvider {
	public static final String TAG = SubscribeManager.class.getSimpleName();
	/**
	 * Hold the id of the most recent request of each kind; every send overwrites them.
	 */
	private int batchRequestId = -1;
	private int singleRequestId = -1;

	//防登陆前后数据同步问题将当前账号已经订阅的用户信息缓存起来
	private Object lock = new Object(); //防止同步块锁不准
	/**
	 * Filled by reloadCache and kept in step by saveSubscribed, removeSubscribed and
	 * clearSubscribed; every access holds lock.
	 */
	private Map<String, SubscribeManagementModel> subscribedCache = new HashMap<String, SubscribeManagementModel>();

	/**
	 * The cache starts from the database rows that have subscribe_state 1.
	 */
	public SubscribeManager() {
		this.reloadCache();
	}

	/**
	 * Sends the single uid as "fuid". The listener stores the current account uid so a result
	 * arriving after an account switch is ignored.
	 */
	public int cancelSubscribe(SubscribeManagementModel model) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("fuid", model.blog_uid);
		singleRequestId = SinaReaderApp.getInstance().getRequestManager().cancelSubscribe(map,
				new CancelSubscribeListener(model, SinaReaderApp.getInstance().account.uid));
		return singleRequestId;
	}

	/**
	 * A single add is a one-element batch with action type 2 and no callback.
	 */
	public int addSubscribe(SubscribeManagementModel model) {
		ArrayList<SubscribeManagementModel> models = new ArrayList<SubscribeManagementModel>();
		models.add(model);
		batchRequestId = sendSubscribeRequest(models, 2, null);
		return batchRequestId;
	}

	public int addSubscribe(SubscribeManagementModel model, SubscribeCallback callback) {
		ArrayList<SubscribeManagementModel> models = new ArrayList<SubscribeManagementModel>();
		models.add(model);
		batchRequestId = sendSubscribeRequest(models, 2, callback);
		return batchRequestId;
	}

	/**
	 * actionType selects how AddSubscribeListener applies the result: 1 sync, 2 add, 3 recommended
	 * category.
	 */
	public int requestSubscribe(ArrayList<SubscribeManagementModel> models, int actionType) {
		batchRequestId = sendSubscribeRequest(models, actionType, null);
		return batchRequestId;
	}

	private int sendSubscribeRequest(ArrayList<SubscribeManagementModel> models, int actionType,
			SubscribeCallback callback) {
		HashMap<String, String> map = new HashMap<String, String>();
		StringBuilder userIds = new StringBuilder();
		int i = 0;
		for (SubscribeManagementModel model : models) {
			userIds.append(model.blog_uid).append(",");
		}
		// 去掉末尾多余的逗号
		if (((i = userIds.length()) > 0)) {
			userIds.deleteCharAt(i - 1);
		}
		map.put("fuid", userIds.toString());
		batchRequestId = SinaReaderApp.getInstance().getRequestManager().addSubscribe(map,
				new AddSubscribeListener(models, actionType, SinaReaderApp.getInstance().account.uid, callback));
		return batchRequestId;
	}

	/**
	 * The row is deleted before the cache entry, and each of the two writes runs on its own.
	 */
	public void removeSubscribed(String blog_uid) {
		getUserDatabase().delete("add_subscribed", "blog_uid=?", new String[] { blog_uid });
		//删除缓存数据
		synchronized (lock) {
			subscribedCache.remove(blog_uid);
		}
	}

	/**
	 * Reads the cursor's current row; the caller positions the cursor and closes it.
	 */
	private static SubscribeManagementModel fromCursor(Cursor cursor) {
		SubscribeManagementModel model = new SubscribeManagementModel();
		model.blog_uid = cursor.getString(cursor.getColumnIndex("blog_uid"));
		model.user_nick = cursor.getString(cursor.getColumnIndex("user_nick"));
		model.user_pinyin = cursor.getString(cursor.getColumnIndex("user_pinyin"));
		model.user_pic = cursor.getString(cursor.getColumnIndex("user_pic"));
		model.subscribe_count = cursor.getLong(cursor.getColumnIndex("subscribe_count"));
		model.subscribe_state = cursor.getInt(cursor.getColumnIndex("subscribe_state"));
		return model;
	}

	/**
	 * Only rows with subscribe_state 1 are returned; an empty table gives an empty list, and the
	 * cursor is closed in both cases.
	 */
	public static List<SubscribeManagementModel> loadAllSubscribed() {
		List<SubscribeManagementModel> models = new ArrayList<SubscribeManagementModel>();
		Cursor cursor = getUserDatabase().query("add_subscribed", null, "subscribe_state=1", null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				models.add(fromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return models;
	}

	/**
	 * Same as the method above, but reads the database it is given instead of the user database.
	 */
	public static List<SubscribeManagementModel> loadAllSubscribed(SQLiteDatabase db) {
		List<SubscribeManagementModel> models = new ArrayList<SubscribeManagementModel>();
		Cursor cursor = db.query("add_subscribed", null, "subscribe_state=1", null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				models.add(fromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return models;
	}

	/**
	 * An empty uid is logged and gives null; otherwise only the first matching row is read,
	 * whatever its state.
	 */
	private static SubscribeManagementModel querySubscribed(String blog_uid) {
		SubscribeManagementModel model = null;
		if (TextUtils.isEmpty(blog_uid)) {
			Logger.error(TAG, "getSubscribed, blog_uid is empty !!!");
		} else {
			Cursor cursor = getUserDatabase().query("add_subscribed", null, "blog_uid=?", new String[] { blog_uid },
					null, null, null);
			if (cursor.moveToFirst()) {
				model = fromCursor(cursor);
			}
			cursor.close();
		}
		return model;
	}

	/**
	 * Reads the database, not the cache; a row that exists in any state other than 1 counts as not
	 * subscribed.
	 */
	public static boolean isSubscribed(String blog_uid) {
		SubscribeManagementModel model = querySubscribed(blog_uid);
		return model != null && model.subscribe_state == 1;
	}

	/**
	 * An empty nickname is replaced with the app name before the pinyin is derived from it. That
	 * pinyin is the key the management list groups by. The cache takes the model even when its
	 * state is not 1.
	 */
	public void saveSubscribed(SubscribeManagementModel model) {
		if (model != null) {
			if (TextUtils.isEmpty(model.user_nick)) {
				model.user_nick = SinaReaderApp.getInstance().getString(R.string.app_name);
			}
			model.user_pinyin = PinYinUtils.getPinYin(model.user_nick);
			SQLiteDatabase db = getUserDatabase();
			ContentValues values = new ContentValues();
			values.put("blog_uid", model.blog_uid);
			values.put("user_nick", model.user_nick);
			values.put("user_pinyin", model.user_pinyin);
			values.put("user_pic", model.user_pic);
			values.put("subscribe_count", model.subscribe_count);
			values.put("subscribe_state", model.subscribe_state);
			db.insert("add_subscribed", null, values);
			//存储缓存
			synchronized (lock) {
				subscribedCache.put(model.blog_uid, model);
			}
		}
	}

	/**
	 * A null list is sent as an empty one. Only state 2 adds a "message", defaulting to the
	 * add-failed string, and the state travels as the event's value.
	 */
	public static void broadcastSubscribeResult(ArrayList<SubscribeManagementModel> subscribeList,String event, int state, String message) {
		if (subscribeList == null) {
			subscribeList = new ArrayList<SubscribeManagementModel>();
		}
		Bundle data = new Bundle();
		data.putParcelableArrayList("key", subscribeList);
		if (state == 2) {
			data.putString("message", TextUtils.isEmpty(message) ? SinaReaderApp.getInstance().getString(
					R.string.subscribe_add_failed) : message);
		}
		SinaReaderApp.getInstance().getEventBus().sendWithBundle(event, state, data);
	}

	/**
	 * State 2 records the account's sync as not done and any other state as done, then posts the
	 * state on the sync event.
	 */
	private static void syncSubscribe(int state, String uid) {
		if (state == 2) {
			SinaReaderApp.getInstance().settings.setAddSynSubscribe(false, uid);
		} else {
			SinaReaderApp.getInstance().settings.setAddSynSubscribe(true, uid);
		}
		SinaReaderApp.getInstance().getEventBus().send("subscribe_synchronous_action", state);
	}
	
	/**
	 * Runs the same database query as isSubscribed; it does not consult the cache.
	 */
	public static boolean isSubscribedQuick(String blog_uid){		
		SubscribeManagementModel model = querySubscribed(blog_uid);
		return model != null && model.subscribe_state == 1;
	}
	
	/**
	 * Empties the table and then the cache, leaving both with no subscriptions.
	 */
	public void clearSubscribed() {
		getUserDatabase().execSQL("delete from add_subscribed");
		//清空缓存
		synchronized (lock) {
			subscribedCache.clear();
		}
	}

	/**
	 * Writes one more than the highest known count. Given 10, with stored sources at 12 and 8, the
	 * max is 12 and 13 is written to "subscribed_count".
	 */
	private static void updateSubscribedCount(String blog_uid, long subscribeCount) {
		List<SubscribeSourceModel> sourceModels = SinaReaderApp.getInstance().recommendManager
				.querySourcesByBlogUid(blog_uid);
		for (SubscribeSourceModel sourceModel : sourceModels) {
			if (sourceModel.subscribe_count > subscribeCount) {
				subscribeCount = sourceModel.subscribe_count;
			}
		}
		ContentValues cv = new ContentValues();
		cv.put("subscribed_count", ++subscribeCount);
		SinaReaderApp.getInstance().recommendManager.updateSourceValues(cv, blog_uid);
	}

	public final class AddSubscribeListener implements RequestCallback {
		private ArrayList<SubscribeManagementModel> models;
		/**
		 * The default is overwritten by the constructor's argument.
		 */
		private int actionType = 2;
		private String ownerUid;
		private SubscribeCallback callback;

		private AddSubscribeListener(ArrayList<SubscribeManagementModel> models, int actionType, String ownerUid) {
			this.models = models;
			this.actionType = actionType;
			this.ownerUid = ownerUid;
		}

		public AddSubscribeListener(ArrayList<SubscribeManagementModel> models, int actionType, String ownerUid,
				SubscribeCallback callback) {
			this(models, actionType, ownerUid);
			this.callback = callback;
		}

		@Override
		public void onFailure(int requestId, RequestError error) {
			// Failures are acted on only while no one is signed in or the requesting account still
			// is.
			if (TextUtils.isEmpty(SinaReaderApp.getInstance().account.uid)
					|| SinaReaderApp.getInstance().account.uid.equals(ownerUid)) {
				String message = null;
				// Only a ParseException supplies a message; other errors leave it null, so
				// broadcastSubscribeResult falls back to its default text.
				if (error instanceof ParseException) {
					message = ((ParseException) error).getMessage();
				}
				switch (actionType) {
				// 同步订阅
				case 1:
					syncSubscribe(2, ownerUid);
					break;
				// 添加订阅
				case 2:
					broadcastSubscribeResult(models, "add_subscribe_action", 2, message);
					break;
				// 推荐分类加入订阅
				case 3:
					// The recommended-category failure posts its own event with the message,
					// clears the completed flag, then falls into default, which only breaks.
					message = TextUtils.isEmpty(message) ? SinaReaderApp.getInstance().getString(
							R.string.subscribe_add_failed) : message;
					Bundle data = new Bundle();
					data.putString("message", message);
					SinaReaderApp.getInstance().getEventBus()
							.sendWithBundle("recommend_subscribe_category_add_subscribe_action", 2, data);
					SinaReaderApp.getInstance().settings.setRecommendSubscribeCategoryCompleted(false);
				default:
					break;
				}
				// After any failure, the local rows for every requested uid are removed, whatever
				// the action type.
				for (SubscribeManagementModel model : models) {
					removeSubscribed(model.blog_uid);
				}
			}
		}

		@Override
		public void onComplete(int requestId, Object object) {
			IBaseModel model = (IBaseModel) object;
			if (TextUtils.isEmpty(SinaReaderApp.getInstance().account.uid)
					|| SinaReaderApp.getInstance().account.uid.equals(ownerUid)) {
				for (SubscribeManagementModel m : models) {
					// Every requested uid starts as subscribed; the server map below then
					// overrides only the uids it names.
					m.subscribe_state = 1;
				}
				// 按服务端返回结果更新订阅状态
				if (model instanceof DataAddSubscribe) {
					// For models a and b with server data {a: 0}, a ends with state 0 and b keeps
					// 1.
					Map<String, Integer> data = ((DataAddSubscribe) model).getData();
					if (data != null) {
						for (Map.Entry<String, Integer> entry : data.entrySet()) {
							String blog_uid = entry.getKey();
							int state = entry.getValue();
							for (SubscribeManagementModel m : models) {
								if (m.blog_uid.equals(blog_uid)) {
									m.subscribe_state = state;
									break;
								}
							}
						}
					}
				}
				ArrayList<SubscribeManagementModel> subscribeList;
				switch (actionType) {
				// 同步订阅
				case 1:
					for (SubscribeManagementModel m : models) {
						if (m.subscribe_state == 1) {
							// Rows already saved as subscribed are skipped, so their count is not
							// bumped and their article is not inserted twice.
							if (!isSubscribedQuick(m.blog_uid)) {
								updateSubscribedCount(m.blog_uid, m.subscribe_count);
								saveSubscribed(m);
								MySubscribeWidthArticleModel articleModel = new MySubscribeWidthArticleModel();
								articleModel.blog_uid = m.blog_uid;
								articleModel.user_nick = m.user_nick;
								articleModel.user_pic = m.user_pic;
								articleModel.is_modify = 1;
								articleModel.template_style = 1;
								SinaReaderApp.getInstance().subscribeSyncManager.insertArticle(articleModel);
							}
						} else {
							removeSubscribed(m.blog_uid);
						}
					}
					// Sync is marked done even when some uids were removed rather than saved.
					syncSubscribe(1, ownerUid);// 同步成功
					break;
				// 添加订阅
				case 2:
					subscribeList = new ArrayList<SubscribeManagementModel>();
					for (SubscribeManagementModel m : models) {
						if (m.subscribe_state == 1) {
							subscribeList.add(m);
							if (!isSubscribedQuick(m.blog_uid)) {
								updateSubscribedCount(m.blog_uid, m.subscribe_count);
								saveSubscribed(m);
								MySubscribeWidthArticleModel articleModel = new MySubscribeWidthArticleModel();
								articleModel.blog_uid = m.blog_uid;
								articleModel.user_nick = m.user_nick;
								articleModel.user_pic = m.user_pic;
								articleModel.is_modify = 1;
								articleModel.template_style = 1;
								SinaReaderApp.getInstance().subscribeSyncManager.insertArticle(articleModel);
							}
						} else {
							removeSubscribed(m.blog_uid);
						}
					}
					// The uids the server confirmed go out as 1; when it confirmed none, the requested
					// uids go out as 2, so every receiver learns the result for its uid.
					broadcastSubscribeResult(subscribeList.isEmpty() ? models : subscribeList, "add_subscribe_action", subscribeList.isEmpty() ? 2 : 1, null);
					break;
				// 推荐分类加入订阅
				case 3:
					// The recommended-category case writes no local rows; it only records
					// completion and posts the event.
					SinaReaderApp.getInstance().settings.setRecommendSubscribeCategoryCompleted(true);
					SinaReaderApp.getInstance().getEventBus()
							.send("recommend_subscribe_category_add_subscribe_action", 1);
					break;
				default:
					break;
				}
				// The callback runs after the per-action work, and only when the account check
				// above passed.
				if (callback != null) {
					callback.onDone();
				}
			}
		}

	}

	public final class CancelSubscribeListener implements RequestCallback {
		private SubscribeManagementModel subscribeModel;
		private String ownerUid;

		public CancelSubscribeListener(SubscribeManagementModel subscribeModel, String ownerUid) {
			this.subscribeModel = subscribeModel;
			this.ownerUid = ownerUid;
		}

		@Override
		public void onFailure(int requestId, RequestError error) {
			// 取消过程中已切换账号时忽略结果
			if (TextUtils.isEmpty(SinaReaderApp.getInstance().account.uid)
					|| SinaReaderApp.getInstance().account.uid.equals(ownerUid)) {
				ArrayList<SubscribeManagementModel> models = new ArrayList<SubscribeManagementModel>();
				models.add(subscribeModel);
				broadcastSubscribeResult(models, "delete_subscribe_action", 2, null);
			}

		}

		@Override
		public void onComplete(int requestId, Object object) {
			IBaseModel model = (IBaseModel) object;
			if (TextUtils.isEmpty(SinaReaderApp.getInstance().account.uid)
					|| SinaReaderApp.getInstance().account.uid.equals(ownerUid)) {
				// Any other result type changes nothing and broadcasts nothing.
				if (model instanceof DataCancleSubscribe) {
					ArrayList<SubscribeManagementModel> models = new ArrayList<SubscribeManagementModel>();
					models.add(subscribeModel);
					String blog_uid = subscribeModel.blog_uid;
					long subscribeCount = subscribeModel.subscribe_count;
					List<SubscribeSourceModel> sourceModels = SinaReaderApp.getInstance().recommendManager
							.querySourcesByBlogUid(blog_uid);
					for (SubscribeSourceModel sourceModel : sourceModels) {
						if (sourceModel.subscribe_count > subscribeCount) {
							subscribeCount = sourceModel.subscribe_count;
						}
					}
					ContentValues cv = new ContentValues();
					// Writes one less than the highest known count: a model count of 10 with a
					// stored source at 12 writes 11.
					cv.put("subscribed_count", --subscribeCount);
					SinaReaderApp.getInstance().recommendManager.updateSourceValues(cv, blog_uid);
					// The local row, cache entry and synced article are removed before the success
					// broadcast, so receivers already see the cleared state.
					removeSubscribed(subscribeModel.blog_uid);
					SinaReaderApp.getInstance().subscribeSyncManager.deleteArticle(subscribeModel.blog_uid);
					broadcastSubscribeResult(models, "delete_subscribe_action", 1, null);
				}
			}
		}

	}

	public interface SubscribeCallback {
		void onDone();
	}

	/**
	 * Rebuilds the cache from the database under lock, keeping only the rows with subscribe_state
	 * 1.
	 */
	public void reloadCache() {
		synchronized (lock) {
			subscribedCache.clear();
			for (SubscribeManagementModel entry : loadAllSubscribed()) {
				subscribedCache.put(entry.blog_uid, entry);
			}
		}
	}

	/**
	 * Answers from the cache alone; the result stays in step with the table only as long as every
	 * write goes through this class's methods.
	 */
	public boolean hasCachedSubscribe(String blog_uid) {
		boolean has = false;
		synchronized (lock) {
			has = (subscribedCache.get(blog_uid) != null);
		}
		return has;
	}
}
