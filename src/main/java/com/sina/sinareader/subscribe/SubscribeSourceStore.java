/*
 * Caches the list of subscribable sources for each category and serves it in pages of 50.
 * requestSources asks the server for one page, and the inner SourceRequestCallback writes the
 * reply into the category's table inside a transaction, first clearing the category when page 1
 * was requested. It then posts the outcome on the app event bus. querySourcesByPage reads pages
 * from the table remembered in settings and falls back to a separately opened default database
 * when the cache holds nothing for the category. The callback shares pendingRequestId and
 * refreshing with the store, and the query methods share categoryId and tempDatabase with their
 * helpers.
 */
package com.sina.sinareader.subscribe;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.database.DefaultDbFactory;
import com.sina.sinareader.common.db.SubscribeSourceTable;
import com.sina.sinareader.common.model.SubscribeSourceModel;
import com.sina.sinareader.common.model.json.DataSubscribeSource;
import com.sina.sinareader.common.model.json.ListSubscribeSource;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubscribeSourceStore extends DatabaseProvider {

	public static final String TAG = SubscribeSourceStore.class
			.getSimpleName();
	private int pendingRequestId = -1;
	private boolean refreshing;
	private String categoryId;
	/**
	 * Separately opened default database, held only while one query runs and closed before that
	 * query returns.
	 */
	private SQLiteDatabase tempDatabase;

	public final int requestSources(String mCategoryId, int mPageNo) {
		SinaReaderApp.getInstance().getRequestManager()
				.cancelRequest(pendingRequestId);
		// Page 1 counts as a refresh: on success the callback deletes the category's stored rows
		// before inserting and records the refresh time.
		if (mPageNo == 1) {
			refreshing = true;
		} else {
			refreshing = false;
		}
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("category_id", mCategoryId);
		requestParams.put("page_num", String.valueOf(mPageNo));
		requestParams.put("page_size", String.valueOf(50));
		pendingRequestId = SinaReaderApp.getInstance().getRequestManager()
				.getSubscribeSources(requestParams,
						new SourceRequestCallback(refreshing,
								mCategoryId));
		return pendingRequestId;
	}

	private static SubscribeSourceModel fromCursor(Cursor mCursor) {
		SubscribeSourceModel record = new SubscribeSourceModel();
		record.blog_uid = mCursor.getString(mCursor.getColumnIndex("blog_uid"));
		record.user_nick = mCursor
				.getString(mCursor.getColumnIndex("user_nick"));
		record.user_pic = mCursor.getString(mCursor.getColumnIndex("user_pic"));
		record.subscribe_count = mCursor.getLong(mCursor
				.getColumnIndex("subscribed_count"));
		record.category_id = mCursor.getString(mCursor
				.getColumnIndex("category_id"));
		return record;
	}

	public final List<SubscribeSourceModel> querySourcesByPage(int mPageId,
			String mCategoryId) {
		String currentTable = "";
		// Page 1 clears the remembered table and resolves it anew. Later pages reuse the table
		// stored after the previous page and fall back to a fresh lookup when none is stored.
		if (mPageId == 1) {
			SinaReaderApp.getInstance().settings
					.setCurrentTableName(mCategoryId, "");
			currentTable = getOrCreateTable(mCategoryId);
		} else {
			currentTable = SinaReaderApp.getInstance().settings
					.getCurrentTableName(mCategoryId);
		}
		if (TextUtils.isEmpty(currentTable)) {
			currentTable = getOrCreateTable(mCategoryId);
		}
		// Must be set before dataInCache, which reads this field to know which category to check.
		categoryId = mCategoryId;
		List<SubscribeSourceModel> records = new ArrayList<SubscribeSourceModel>();
		SQLiteDatabase db = null;
		// Example: page 3 skips (3 - 1) * 50 = 100 rows and returns rows 101 to 150.
		String sql = "SELECT * FROM "
				+ currentTable
				+ " WHERE category_id=?"
				+ " LIMIT "
				+ 50
				+ " OFFSET "
				+ (mPageId - 1)
				* 50;
		// 缓存中没有该分类的数据时, 从默认数据库读取
		if (dataInCache()) {
			db = getDefaultDatabase();
		} else {
			// When the cache holds no row for the category, the whole category is read without
			// paging from the main source table of a separately opened default database.
			if (tempDatabase != null) {
				tempDatabase.close();
				tempDatabase = null;
			}
			tempDatabase = DefaultDbFactory.openDefaultDatabase();
			db = tempDatabase;
			sql = "SELECT * FROM " + SubscribeSourceTable.getTableName()
					+ " WHERE category_id=?";
		}

		Cursor cursor = db.rawQuery(sql, new String[] { mCategoryId });
		if (cursor.moveToFirst()) {
			do {
				SubscribeSourceModel record = fromCursor(cursor);
				if (SinaReaderApp.getInstance().guestSubscribeManager
						.hasCachedSubscribe(record.blog_uid)) {
					record.subscribe_state = 1;
				}
				records.add(record);
			} while (cursor.moveToNext());
		}
		int queryCount = cursor.getCount();
		// A non-empty result that is not a multiple of 50 clears the remembered table, so the next
		// call resolves it again. Thus 37 rows clear it, while 50 or 0 rows keep currentTable; in
		// the unpaged fallback, 120 rows clear it and 100 keep it.
		if ((queryCount > 0) && ((queryCount % 50) > 0)) {
			SinaReaderApp.getInstance().settings
					.setCurrentTableName(mCategoryId, "");
		} else {
			SinaReaderApp.getInstance().settings
					.setCurrentTableName(mCategoryId, currentTable);
		}
		Logger.debug(TAG, "cursor.getCount() = " + queryCount);
		Logger.debug(TAG, "page = " + mPageId + " # pageSize = 50");
		cursor.close();
		// Releases the fallback database opened above; on the cache path this is already null.
		if (tempDatabase != null) {
			tempDatabase.close();
			tempDatabase = null;
		}
		return records;
	}

	private boolean dataInCache() {
		// Probes at most one row of categoryId in the resolved table; any row means the category
		// has cached data.
		String sql = "SELECT * FROM "
				+ getOrCreateTable(categoryId)
				+ " WHERE category_id=?" + " LIMIT "
				+ 1
				+ " OFFSET "
				+ 0;
		Cursor cursor = getDefaultDatabase().rawQuery(sql,
				new String[] { categoryId });
		int count = cursor.getCount();
		cursor.close();
		return count > 0 ? true : false;
	}

	public final List<SubscribeSourceModel> querySourcesByBlogUid(String blogUid) {
		List<SubscribeSourceModel> records = new ArrayList<SubscribeSourceModel>();
		String sql = "SELECT * FROM suscribe_source WHERE blog_uid=?";
		String[] selectionArgs = new String[] { blogUid };
		SQLiteDatabase db = getDefaultDatabase();
		// With no match in the default database, the same query runs again on a separately opened
		// default database, which is closed before returning.
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		if (cursor.getCount() == 0) {
			cursor.close();
			if (tempDatabase != null) {
				tempDatabase.close();
				tempDatabase = null;
			}
			tempDatabase = DefaultDbFactory.openDefaultDatabase();
			db = tempDatabase;
			cursor = db.rawQuery(sql, selectionArgs);
		}
		if (cursor.moveToFirst()) {
			do {
				records.add(fromCursor(cursor));
			} while (cursor.moveToNext());
		}
		Logger.debug(TAG, "cursor.getCount() = " + cursor.getCount());
		cursor.close();
		if (tempDatabase != null) {
			tempDatabase.close();
			tempDatabase = null;
		}
		return records;
	}

	private static String getOrCreateTable(String mCategoryId) {
		String table = SinaReaderApp.getInstance().settings
				.getTableName(mCategoryId);
		// When settings hold no table name for the category, the main source table is used. A
		// missing table is created with the main-table SQL if it is that main table, and with the
		// temp-table SQL for any other name.
		if (TextUtils.isEmpty(table)) {
			table = SubscribeSourceTable.getTableName();
		}
		if (!SinaReaderApp.getInstance().cacheManager
				.tableExists(table)) {
			SinaReaderApp.getInstance().cacheManager
					.execSql(table.equals(SubscribeSourceTable.getTableName()) ? SubscribeSourceTable.getCreateTableSql() : SubscribeSourceTable.getCreateTempTableSql());
		}
		return table;
	}

	private static void notifySourceListUpdate(boolean refreshing,
			int resultCode, List<SubscribeSourceModel> mSrcs, String mCategoryId) {
		Bundle bundles = new Bundle();
		bundles.putBoolean("is_refreshing", refreshing);
		bundles.putString("category_id", mCategoryId);
		bundles.putParcelableArrayList("data_list", (ArrayList<SubscribeSourceModel>) mSrcs);
		SinaReaderApp.getInstance().getEventBus()
				.sendWithBundle("subscribe_source_update_action",
						resultCode, bundles);
	}

	public static void updateSourceValues(ContentValues mValues,
			String blogUid) {
		// The change is applied by blog_uid to both the main and the temp source tables.
		SQLiteDatabase db = getDefaultDatabase();
		db.update(SubscribeSourceTable.getTableName(), mValues,
				"blog_uid=?", new String[] { blogUid });
		db.update(SubscribeSourceTable.getTempTableName(), mValues,
				"blog_uid=?", new String[] { blogUid });
	}

	public final class SourceRequestCallback implements RequestCallback {

		private boolean refreshing;
		private String categoryId;

		public SourceRequestCallback(boolean mRefresh, String mCategoryId) {
			this.refreshing = mRefresh;
			this.categoryId = mCategoryId;
		}

		@Override
		public final void onComplete(int requestId, Object result) {
			IBaseModel resultModel = (IBaseModel) result;
			if (pendingRequestId == requestId) {
				if (resultModel instanceof DataSubscribeSource) {
					DataSubscribeSource dataSubscribeSource = (DataSubscribeSource) resultModel;
					ListSubscribeSource tabItem = dataSubscribeSource
							.getData();
					List<SubscribeSourceModel> resultSources = tabItem == null ? null
							: tabItem.getList();
					if (resultSources != null && resultSources.size() != 0) {
						try {
							getDefaultDatabase().beginTransaction();
							// The refresh delete runs inside the same transaction, so a failed
							// insert also restores the deleted rows on rollback.
							if (refreshing) {
								String deleteSql  = "delete from " + getOrCreateTable(categoryId) + " WHERE category_id=?";
								getDefaultDatabase().execSQL(deleteSql, new Object[] { categoryId });
							}
							for (SubscribeSourceModel src : resultSources) {
								// 保管categoryId
								src.category_id = categoryId;
								// subscribe_count is adjusted before it is stored, so the stored
								// and notified values match.
								src.subscribe_count = CommonUtils.addSuffixValue(src.blog_uid, src.subscribe_count);
								// subscribe_state is set only on the model for the notification;
								// it is not among the five columns inserted below.
								if (SinaReaderApp
										.getInstance().guestSubscribeManager
										.hasCachedSubscribe(src.blog_uid)) {
									src.subscribe_state = 1;
								}
								ContentValues values = new ContentValues();
								values.put("blog_uid", src.blog_uid);
								values.put("user_nick", src.user_nick);
								values.put("user_pic", src.user_pic);
								values.put("subscribed_count", src.subscribe_count);
								values.put("category_id", src.category_id);
								getDefaultDatabase().insert(getOrCreateTable(categoryId), null, values);
							}
							getDefaultDatabase().setTransactionSuccessful();
							notifySourceListUpdate(refreshing,
									1,
									resultSources, categoryId);
						} catch (Exception e) {
							e.printStackTrace();
							// A failure still sends the received list, but with code 2.
							notifySourceListUpdate(refreshing,
									2, resultSources, categoryId);
						} finally {
							getDefaultDatabase().endTransaction();
						}
					} else {
						notifySourceListUpdate(refreshing,
								1, resultSources, categoryId);
					}
				}
				SubscribeSourceStore.this.refreshing = false;
				pendingRequestId = -1;
				// This refreshing is the callback's own field, not the outer one reset above. The
				// timestamp is saved for every matched page-1 reply, including empty ones.
				if (refreshing) {
					SinaReaderApp.getInstance().settings
							.setSubscribeCategoryTimestamp(categoryId,
									System.currentTimeMillis());
				}
			}
		}

		@Override
		public final void onFailure(int requestId, RequestError error) {
			if (pendingRequestId == requestId) {
				SubscribeSourceStore.this.refreshing = false;
				pendingRequestId = -1;
				notifySourceListUpdate(refreshing,
						2, null, categoryId);
			}
		}
	}

}
