/*
 * Downloads the subscribe sources of one category at a time, in pages of 100, and stores them in a
 * database table, serving queued categories in order. subscribe appends a category id to
 * pendingCategories and starts page 1 when it is the only entry. Each SyncCallback reply saves its
 * rows, then either asks for the next page or, on a short page, records the written table as the
 * category's current one and moves to the next queued id. Each category has two tables, and
 * resolveTable picks the one not recorded as current, so a refresh is written beside the rows last
 * marked current. subscribe and both callbacks work under the static LOCK, and requestId lets them
 * drop replies to requests that are no longer the latest.
 */
package com.sina.sinareader.subscribe;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.db.SubscribeSourceTable;
import com.sina.sinareader.common.model.SubscribeSourceModel;
import com.sina.sinareader.common.model.json.DataSubscribeSource;
import com.sina.sinareader.common.model.json.ListSubscribeSource;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SubscribeSourceSync extends DatabaseProvider {
	public static final String TAG = SubscribeSourceSync.class.getSimpleName();
	/**
	 * Static, so it is shared by every instance; subscribe and both callbacks hold it while they
	 * change the queue, the page counter and requestId.
	 */
	public static final Object LOCK = new Object();

	/**
	 * Id of the page request whose reply is still wanted; both callbacks ignore replies carrying
	 * any other id.
	 */
	private int requestId = -1;

	/**
	 * Category of the latest loadPage call; cancel uses it to decide which partly loaded rows to
	 * drop.
	 */
	private String categoryId;

	/**
	 * Number of full pages already received for the category being loaded; the next request is for
	 * page pageNum + 1, and it goes back to 0 whenever a category ends.
	 */
	private int pageNum;

	/**
	 * Queue of categories to load; the entry at index 0 is the one being fetched, and it is
	 * removed when its load ends.
	 */
	private Vector<String> pendingCategories = new Vector<String>();

	/**
	 * Holds true for a category from its first loadPage until its load ends; subscribe ignores ids
	 * marked here.
	 */
	private Map<String, Boolean> loadingStates = new HashMap<String, Boolean>();

	/**
	 * Guarded by the instance monitor through setBusy and isBusy, not by LOCK.
	 */
	private boolean busy;

	/**
	 * Set once page 1 of the current category has been asked for again after a failure; a fresh
	 * page 1 request clears it.
	 */
	private boolean retried;

	/**
	 * Handles the reply to one page request. It keeps the category it was made for, so rows are
	 * tagged and stored under that id even if the outer categoryId has since changed.
	 */
	public final class SyncCallback implements RequestCallback {

		private String categoryId;

		public SyncCallback(String categoryId) {
			this.categoryId = categoryId;
		}

		@Override
		public final void onComplete(int requestId, Object responseData) {
			IBaseModel iBaseModel = (IBaseModel) responseData;
			synchronized (LOCK) {
				// A reply to an older or cancelled request is dropped, so only the latest page
				// request can change the queue.
				if (SubscribeSourceSync.this.requestId != requestId) {
					return;
				}
				if (iBaseModel instanceof DataSubscribeSource) {
					SubscribeSourceSync.this.requestId = -1;
					DataSubscribeSource dataSubscribeSource = (DataSubscribeSource) iBaseModel;
					ListSubscribeSource listSubscribeSource = dataSubscribeSource
							.getData();
					List<SubscribeSourceModel> items = null;
					if (listSubscribeSource != null) {
						items = listSubscribeSource.getList();
					}
					saveData(items);
					// A page with fewer than 100 rows, or none, is the last one. Example: pages of
					// 100, 100 and 40 rows lead to requests for pages 1, 2 and 3, with pageNum
					// going 0, 1, 2 and then back to 0.
					if (items == null || items.size() < 100) {
						// resolveTable still names the table just written, so recording it here
						// makes it current, and the next refresh of this category writes into the
						// other table.
						SinaReaderApp.getInstance().settings.setTableName(categoryId,
								resolveTable(categoryId));
						pageNum = 0;
						pendingCategories.remove(categoryId);
						loadingStates.remove(categoryId);
						// The next category starts at page 1 because pageNum was just reset to 0.
						if (pendingCategories.size() > 0) {
							SubscribeSourceSync.this.requestId = loadPage(
									pendingCategories.get(0), pageNum + 1);
							setBusy(true);
						} else {
							setBusy(false);
						}

					} else {
						pageNum++;
						SubscribeSourceSync.this.requestId = loadPage(
								categoryId, pageNum + 1);
					}
				} else {
					// Any other model type ends this category without marking a table current, and
					// the queue moves on.
					pageNum = 0;
					pendingCategories.remove(categoryId);
					loadingStates.remove(categoryId);
					if (pendingCategories.size() > 0) {
						SubscribeSourceSync.this.requestId = loadPage(
								pendingCategories.get(0), pageNum + 1);
					} else {
						setBusy(false);
					}
				}
			}
		}

		@Override
		public final void onFailure(int requestId, RequestError requestError) {
			synchronized (LOCK) {
				if (SubscribeSourceSync.this.requestId != requestId) {
					return;
				}
				// Cleared first; the retry and queue branches below replace it with the id of the
				// new request.
				SubscribeSourceSync.this.requestId = -1;
				if (!NetworkUtils.isNetworkAvailable(SinaReaderApp.getInstance())) {
					// With no network, the whole queue is dropped instead of moving on to the next
					// category.
					cancel();
				} else {
					// With under 100 rows stored, the category is wiped and restarted from page 1,
					// once. Otherwise, or when the restart fails too, the category is done: rows
					// already stored (100 or more) are kept and made current, fewer are not.
					int stored = queryCategory(categoryId).size();
					if (stored < 100 && !retried) {
						deleteCategory(categoryId);
						pageNum = 0;
						SubscribeSourceSync.this.requestId = loadPage(
								categoryId, pageNum + 1);
						// Set after loadPage because a page 1 load clears this flag; this order is
						// what limits the restart to one.
						retried = true;
					} else {
						if (stored >= 100) {
							SinaReaderApp.getInstance().settings.setTableName(categoryId,
									resolveTable(categoryId));
						}
						pageNum = 0;
						pendingCategories.remove(categoryId);
						loadingStates.remove(categoryId);
						if (pendingCategories.size() > 0) {
							SubscribeSourceSync.this.requestId = loadPage(
									pendingCategories.get(0), pageNum + 1);
							setBusy(true);
						} else {
							setBusy(false);
						}

					}
				}
			}
		}

		/**
		 * Inserts every row into the table resolveTable picks for this category, inside one
		 * transaction. Each model is changed in place first: its category_id and subscribe_count
		 * are overwritten. If any insert throws, the exception is printed and the transaction ends
		 * without being marked successful, so it rolls back, while the caller carries on as if the
		 * page were saved.
		 */
		private void saveData(List<SubscribeSourceModel> list) {
			if (list == null || list.size() == 0) {
				return;
			}
			ContentValues values = null;
			try {
				getDefaultDatabase().beginTransaction();
				for (SubscribeSourceModel subscribeSourceModel : list) {
					subscribeSourceModel.category_id = categoryId;
					subscribeSourceModel.subscribe_count = CommonUtils
							.addSuffixValue(subscribeSourceModel.blog_uid,
									subscribeSourceModel.subscribe_count);
					values = new ContentValues();
					values.put("blog_uid",
							subscribeSourceModel.blog_uid);
					values.put("user_nick",
							subscribeSourceModel.user_nick);
					values.put("user_pic",
							subscribeSourceModel.user_pic);
					values.put("subscribed_count",
							subscribeSourceModel.subscribe_count);
					values.put("category_id",
							subscribeSourceModel.category_id);
					getDefaultDatabase().insert(
							resolveTable(categoryId), null, values);
				}
				getDefaultDatabase().setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				getDefaultDatabase().endTransaction();
			}

		}

	}

	/**
	 * Sends the request for one page of a category and returns the id the request manager assigns;
	 * callers store it in requestId. Asking for page 1 first deletes the category's rows from the
	 * target table and clears retried, so each full load starts from an empty table. It sets busy
	 * and marks the category loading, but leaves pendingCategories unchanged.
	 */
	public final int loadPage(String categoryId, int pageNum) {
		setBusy(true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("category_id", categoryId);
		params.put("page_num", String.valueOf(pageNum));
		params.put("page_size", String.valueOf(100));
		this.categoryId = categoryId;
		loadingStates.put(categoryId, true);
		if (pageNum == 1) {
			deleteCategory(categoryId);
			retried = false;
		}
		return SinaReaderApp.getInstance().getRequestManager()
				.getSubscribeSources(params,
						new SyncCallback(categoryId));
	}

	/**
	 * Reads every row stored for the category from the table resolveTable picks, which is the one
	 * loads write into, not the one last recorded as current. The table name is appended while the
	 * category id is bound as a parameter. With no rows the list comes back empty.
	 */
	public static List<SubscribeSourceModel> queryCategory(String categoryId) {
		List<SubscribeSourceModel> list = new ArrayList<SubscribeSourceModel>();
		String tableName = resolveTable(categoryId);
		StringBuilder builder = new StringBuilder();

		builder.append("SELECT * FROM ");
		builder.append(tableName);
		builder.append(" WHERE ");
		builder.append("category_id");
		builder.append("=?");

		String sql = builder.toString();
		Cursor cursor = getDefaultDatabase().rawQuery(sql, new String[] { categoryId });
		Logger.debug(TAG, "cursor.getCount() = " + cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				SubscribeSourceModel item = new SubscribeSourceModel();
				int index = cursor
						.getColumnIndex("blog_uid");
				item.blog_uid = cursor.getString(index);
				index = cursor.getColumnIndex("user_nick");
				item.user_nick = cursor.getString(index);
				index = cursor.getColumnIndex("user_pic");
				item.user_pic = cursor.getString(index);
				index = cursor
						.getColumnIndex("subscribed_count");
				item.subscribe_count = cursor.getLong(index);
				index = cursor.getColumnIndex("category_id");
				item.category_id = cursor.getString(index);
				list.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * Removes the category's rows only from the table resolveTable picks; the other table keeps
	 * its rows.
	 */
	public static void deleteCategory(String categoryId) {
		String tableName = resolveTable(categoryId);
		StringBuilder builder = new StringBuilder();

		builder.append("delete from ");
		builder.append(tableName);
		builder.append(" WHERE ");
		builder.append("category_id");
		builder.append("=?");

		String sql = builder.toString();
		getDefaultDatabase().execSQL(sql, new Object[] { categoryId });
	}

	/**
	 * Returns the table not recorded as current for the category: the temp table when the main one
	 * is recorded, otherwise the main one, also when nothing is recorded. Example: with the main
	 * table recorded, loads go to the temp table; once a load ends and records it, the next load
	 * goes back to the main table. The chosen table is created first if it does not exist.
	 */
	private static String resolveTable(String categoryId) {
		String tableName = SinaReaderApp.getInstance().settings
				.getTableName(categoryId);
		if (!TextUtils.isEmpty(tableName)
				&& tableName.equals(SubscribeSourceTable.getTableName())) {
			tableName = SubscribeSourceTable.getTempTableName();
		} else {
			tableName = SubscribeSourceTable.getTableName();
		}
		if (!SinaReaderApp.getInstance().cacheManager.tableExists(tableName))
			SinaReaderApp.getInstance().cacheManager
					.execSql(tableName.equals(SubscribeSourceTable.getTableName()) ? SubscribeSourceTable.getCreateTableSql() : SubscribeSourceTable.getCreateTempTableSql());
		return tableName;
	}

	/**
	 * Queues a category for loading. Empty ids are ignored; with no network, cancel drops the
	 * queue instead. An id already loading is ignored, and an id already queued is skipped only
	 * while busy is set. The load starts here only when the queue was empty before; otherwise the
	 * callbacks reach it as earlier categories end.
	 */
	public final void subscribe(String categoryId) {
		if (TextUtils.isEmpty(categoryId)) {
			return;
		}
		synchronized (LOCK) {
			if (!NetworkUtils.isNetworkAvailable(SinaReaderApp.getInstance())) {
				cancel();
				return;
			}
			// 已经在加载了
			Boolean loadingState = loadingStates.get(categoryId);
			if (loadingState != null && loadingState) {
				return;
			}
			for (String id : pendingCategories) {
				if (id.equals(categoryId)) {
					if (isBusy()) {
						return;
					}

				}
			}
			pendingCategories.add(categoryId);
			// 没有任务正在执行
			if (pendingCategories.size() == 1) {
				pageNum = 0;
				requestId = loadPage(pendingCategories.get(0), pageNum + 1);
			}
		}

	}

	/**
	 * Cancels the outstanding request and empties the queue. If the category last asked for is
	 * still queued and its target table holds fewer than 100 rows, those rows are deleted and
	 * categoryId and pageNum are reset. It takes no lock itself; subscribe and onFailure call it
	 * while holding LOCK.
	 */
	public final void cancel() {
		SinaReaderApp.getInstance().getRequestManager()
				.cancelRequest(requestId);
		if (pendingCategories.contains(categoryId)) {
			if (queryCategory(categoryId).size() < 100) {
				deleteCategory(categoryId);
				categoryId = "";
				pageNum = 0;
			}
		}
		pendingCategories.clear();
		loadingStates.clear();
	}

	private synchronized void setBusy(boolean busy) {
		this.busy = busy;
	}

	private synchronized boolean isBusy() {
		return busy;
	}
}
