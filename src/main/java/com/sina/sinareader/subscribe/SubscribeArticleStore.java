/*
 * Caches the articles of one subscribed source in a per-source SQLite table and keeps that table
 * in step with the server. requestArticles reads the stored since_id bounds through getSinceId and
 * sends a page request. The inner ArticleRequestCallback writes the returned articles through
 * saveArticle inside one transaction, then notifyArticleListUpdate posts the result on the app
 * event bus. The instance fields pendingRequestId and fetchNewer are shared with that callback, so
 * only the latest request is applied. The static query and update methods work on the same tables,
 * each resolving its table through getOrCreateTable.
 */
package com.sina.sinareader.subscribe;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.autodownload.ScheduleDownloadDao;
import com.sina.sinareader.common.StringCleaner;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.db.SubscribeSourceHomeTable;
import com.sina.sinareader.common.model.ArticleSimpleInfoModel;
import com.sina.sinareader.common.model.SubscribeSourceHomeModel;
import com.sina.sinareader.common.model.json.DataSubscribeSourceHome;
import com.sina.sinareader.common.model.json.ListSubscribeSourceHome;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubscribeArticleStore extends DatabaseProvider {

	public static final String TAG = SubscribeArticleStore.class
			.getSimpleName();
	/**
	 * Id of the request whose reply will be applied; it is set to -1 after completion, failure or
	 * cancelRequest, so the callback drops replies that carry an older id.
	 */
	private int pendingRequestId;
	private boolean fetchNewer;

	/**
	 * 请求获取订阅文章
	 * 
	 * @param mSrcId
	 *            订阅源ID
	 * @param mIsfetchNewer
	 *            较前/较后的文章
	 * @return 请求ID
	 */
	public final int requestArticles(String mSrcId, boolean mIsfetchNewer) {
		// Drops any request still running first, so two replies cannot both write to the table;
		// the callback's id check also ignores the old reply.
		SinaReaderApp.getInstance().getRequestManager()
				.cancelRequest(pendingRequestId);
		long sinceId = 0;
		String direction = null;
		fetchNewer = mIsfetchNewer;
		// With an empty table this is 0, and the request carries no since_id or direction, so it
		// asks for the first page. Example: stored since_ids 100, 150 and 200 give since_id 200
		// with direction up when fetching newer, and 100 with direction down when fetching older.
		sinceId = getSinceId(mSrcId, fetchNewer);
		if (sinceId > 0L) {
			direction = fetchNewer ? "up" : "down";
		}
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("blog_uid", mSrcId);
		requestParams.put("page_size", String.valueOf(10));
		requestParams.put("page_num", String.valueOf(1));
		if (sinceId > 0) {
			requestParams.put("since_id", String.valueOf(sinceId));
			requestParams.put("direction", direction);
		}
		// The callback captures the source id and direction at request time, so a later call with
		// other arguments does not change how this reply is stored or reported.
		this.pendingRequestId = SinaReaderApp
				.getInstance()
				.getRequestManager()
				.getSourceHome(requestParams,
						new ArticleRequestCallback(mSrcId, fetchNewer));
		return pendingRequestId;
	}

	/**
	 * 封装文章
	 * 
	 * @param mRecord
	 *            文章filds
	 * @return filds
	 */
	private static ContentValues toContentValues(SubscribeSourceHomeModel mRecord) {
		// Column template_stytle is filled from image_show_type, and fromCursor reads it back the
		// same way, so both methods must change together.
		ContentValues values = new ContentValues();
		values.put("blog_uid", mRecord.blog_uid);
		values.put("since_id", mRecord.since_id);
		values.put("article_id", mRecord.article_id);
		values.put("article_title", mRecord.article_title);
		values.put("article_desc", mRecord.article_desc);
		values.put("article_pic", mRecord.article_pic);
		values.put("article_pubdate", mRecord.article_pubdate);
		values.put("template_stytle", mRecord.image_show_type);
		values.put("is_read", mRecord.is_read);
		return values;
	}

	/**
	 * 获取文章
	 * 
	 * @param mCursor
	 *            cursor
	 * @return 封装好的文章
	 */
	private static SubscribeSourceHomeModel fromCursor(Cursor mCursor) {
		SubscribeSourceHomeModel record = new SubscribeSourceHomeModel();
		record.blog_uid = mCursor.getString(mCursor
				.getColumnIndex("blog_uid"));
		record.since_id = mCursor.getLong(mCursor
				.getColumnIndex("since_id"));
		record.article_id = mCursor.getString(mCursor
				.getColumnIndex("article_id"));
		record.article_title = mCursor.getString(mCursor
				.getColumnIndex("article_title"));
		record.article_desc = mCursor.getString(mCursor
				.getColumnIndex("article_desc"));
		record.article_pic = mCursor.getString(mCursor
				.getColumnIndex("article_pic"));
		record.article_pubdate = mCursor.getString(mCursor
				.getColumnIndex("article_pubdate"));
		record.image_show_type = mCursor.getInt(mCursor
				.getColumnIndex("template_stytle"));
		record.is_read = mCursor.getInt(mCursor.getColumnIndex("is_read"));
		return record;
	}

	/**
	 * 获取最大最小SinceID
	 * 
	 * @param mSrcId
	 *            订阅源ID
	 * @param mIfLarger
	 *            是否较大
	 * @return sinceID
	 */
	public final synchronized long getSinceId(String mSrcId,
			boolean mIfLarger) {
		long sinceId = 0;
		// DESC puts the largest since_id first and ASC the smallest, so the first row gives the
		// upper or lower bound of what is stored; an empty table leaves 0.
		String orderType = (mIfLarger ? "DESC" : "ASC");
		String sql = "SELECT * FROM "
				+ getOrCreateTable(mSrcId)
				+ " ORDER BY since_id "
				+ orderType;
		SQLiteDatabase db = getDefaultDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			sinceId = cursor.getLong(cursor.getColumnIndex("since_id"));
			Logger.debug(TAG, "getSinceIdFromDB sinceId = " + sinceId);
		}
		cursor.close();
		return sinceId;
	}

	/**
	 * 根据偏移量查询文章
	 * 
	 * @param mSrcId
	 *            订阅源ID
	 * @param mOffset
	 *            偏移量
	 * @return 文章
	 */
	public static List<SubscribeSourceHomeModel> queryArticlesByPage(
			String mSrcId, int mOffset) {
		List<SubscribeSourceHomeModel> records = new ArrayList<SubscribeSourceHomeModel>();
		// Pages are ten rows ordered by publish date, newest first. mOffset counts rows, not
		// pages, so an offset of 20 returns rows 21 to 30, and an offset past the end returns an
		// empty list.
		String sql = "SELECT * FROM "
				+ getOrCreateTable(mSrcId)
				+ " ORDER BY article_pubdate DESC"
				+ " LIMIT "
				+ 10
				+ " OFFSET "
				+ mOffset;
		SQLiteDatabase db = getDefaultDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		Logger.debug(TAG, "cursor.getCount() = " + cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				records.add(fromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return records;
	}

	/**
	 * 根据源ID获取文章
	 * 
	 * @param mSrcId
	 *            订阅源ID
	 * @return 文章
	 */
	public static List<ArticleSimpleInfoModel> queryArticleSimpleInfos(
			String mSrcId) {
		List<ArticleSimpleInfoModel> records = new ArrayList<ArticleSimpleInfoModel>();
		// Reads every row of the source without paging and fills only the five fields of the
		// lighter model.
		String sql = "SELECT * FROM " + getOrCreateTable(mSrcId)
				+ " ORDER BY article_pubdate DESC";
		SQLiteDatabase db = getDefaultDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		Logger.debug(TAG, "cursor.getCount() = " + cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				ArticleSimpleInfoModel record = new ArticleSimpleInfoModel();
				record.blog_uid = cursor.getString(cursor
						.getColumnIndex("blog_uid"));
				record.article_id = cursor.getString(cursor
						.getColumnIndex("article_id"));
				record.article_title = cursor.getString(cursor
						.getColumnIndex("article_title"));
				record.article_desc = cursor.getString(cursor
						.getColumnIndex("article_desc"));
				record.article_pic = cursor.getString(cursor
						.getColumnIndex("article_pic"));
				records.add(record);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return records;
	}

	/**
	 * 保存文章
	 * 
	 * @param mSrcId
	 *            订阅源ID
	 * @param mRecord
	 *            文章record
	 */
	public final synchronized void saveArticle(String mSrcId,
			SubscribeSourceHomeModel mRecord) {
		// A null title or description becomes an empty string before HTML parsing. The cleaned
		// text is written back into mRecord itself, so the caller's objects, which the callback
		// later sends in its notification, carry the same plain text that was stored.
		String title = mRecord.article_title == null ? "" : mRecord.article_title;
		mRecord.article_title = StringCleaner.stripLineBreaks(Html.fromHtml(title).toString());
		String desc = mRecord.article_desc == null ? "" : mRecord.article_desc;
		mRecord.article_desc = StringCleaner.stripLineBreaks(Html.fromHtml(desc).toString());
		ContentValues values = toContentValues(mRecord);
		SQLiteDatabase db = getDefaultDatabase();
		db.insert(getOrCreateTable(mSrcId), null, values);
	}

	/**
	 * 更新文章
	 * 
	 * @param mRecord
	 *            文章record
	 * @param mSrcId
	 *            订阅源ID
	 * @param mArticleId
	 *            文章ID
	 */
	public static void updateArticle(SubscribeSourceHomeModel mRecord, String mSrcId,
			String mArticleId) {
		// Overwrites all nine mapped columns of the matching rows with mRecord's values;
		// updateArticleValues changes only the columns it is given.
		ContentValues values = toContentValues(mRecord);
		SQLiteDatabase db = getDefaultDatabase();
		db.update(getOrCreateTable(mSrcId), values, "article_id=?",
				new String[] { mArticleId });
	}

	/**
	 * 更新文章values
	 * 
	 * @param mValues
	 *            values
	 * @param mSrcId
	 *            订阅源ID
	 * @param mArticleId
	 *            文章ID
	 */
	public static void updateArticleValues(ContentValues mValues,
			String mSrcId, String mArticleId) {
		SQLiteDatabase db = getDefaultDatabase();
		db.update(getOrCreateTable(mSrcId), mValues, "article_id=?",
				new String[] { mArticleId });
	}

	/**
	 * 获取订阅源的表名, 表不存在时先建表
	 * 
	 * @param mSrcId
	 *            订阅源ID
	 * @return 表名
	 */
	private static String getOrCreateTable(String mSrcId) {
		// Each source has its own table, created on first use, so a read for a source with no
		// stored articles returns an empty result.
		String table = SubscribeSourceHomeTable.getTableName(mSrcId);
		if (!SinaReaderApp.getInstance().cacheManager
				.tableExists(table)) {
			SinaReaderApp.getInstance().cacheManager
					.execSql(SubscribeSourceHomeTable.getCreateTableSql(mSrcId));
		}
		return table;
	}

	/**
	 * 通知更新
	 * 
	 * @param fetchNewer
	 *            请求时的方向标记
	 * @param resultCode
	 *            结果类型 (1 成功, 2 失败)
	 * @param mArticles
	 *            文章
	 */
	private static void notifyArticleListUpdate(boolean fetchNewer,
			int resultCode, List<SubscribeSourceHomeModel> mArticles) {
		// A null list is replaced by an empty one, so the bundle always holds a list.
		List<SubscribeSourceHomeModel> articles = mArticles == null ? new ArrayList<SubscribeSourceHomeModel>()
				: mArticles;
		// Only a non-empty result clears the cached article list and, when the first article's
		// blog is subscribed, deletes that blog's scheduled download. The first article stands for
		// the whole batch because the callback stamps every article of one reply with the same
		// blog_uid.
		if (articles.size() > 0) {
			CommonUtils.clearArticleList("Source_Article_List");
			SubscribeManager subscribeManager = SinaReaderApp.getInstance().guestSubscribeManager;
			if (subscribeManager.isSubscribed(articles.get(0).getBlog_uid())) {
				ScheduleDownloadDao.deleteSchedule(articles.get(0).getBlog_uid());
			}
		}
		Bundle bundles = new Bundle();
		bundles.putBoolean("key", fetchNewer);
		bundles.putParcelableArrayList("data_list", (ArrayList<SubscribeSourceHomeModel>) articles);
		// resultCode is 1 on success and 2 on failure. "key" carries the direction of the request.
		SinaReaderApp.getInstance().getEventBus().sendWithBundle("subscribe_source_home_update_action", resultCode, bundles);
	}

	/**
	 * 取消请求
	 */
	public final void cancelRequest() {
		SinaReaderApp.getInstance().getRequestManager()
				.cancelRequest(pendingRequestId);
		// Setting -1 makes the callback ignore any reply that still arrives for the cancelled
		// request.
		pendingRequestId = -1;
	}

	/**
	 * 根据SinceID筛选文章
	 * 
	 * @param mSrcId
	 *            订阅源ID
	 * @param mRefId
	 *            refId
	 * @param mFlag
	 *            与refId比较的方式
	 * @param mLimit
	 *            数量上限, 不大于0时不限
	 * @return 文章
	 */
	public static List<SubscribeSourceHomeModel> queryArticlesBySinceId(String mSrcId,
			long mRefId, int mFlag, int mLimit) {
		List<SubscribeSourceHomeModel> records = new ArrayList<SubscribeSourceHomeModel>();
		String sql = "";
		Cursor cursor = null;
		// The flag picks the comparison with mRefId: 5 equal, 4 less, 7 less or equal, 3 greater,
		// 6 greater or equal. Case 5 ignores mLimit and ordering. The others order by since_id
		// descending and cap at mLimit when it is above 0. Any other flag returns an empty list.
		// Example: stored 100, 150 and 200 with refId 150, flag 4 and limit 1 give only 100.
		switch (mFlag) {
		case 5: // since_id = refId
			cursor = getDefaultDatabase().query(getOrCreateTable(mSrcId),
					null, "since_id=?",
					new String[] { String.valueOf(mRefId) }, null, null, null,
					null);
			if (cursor.moveToFirst()) {
				do {
					records.add(fromCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
			break;
		case 4: // since_id < refId
			if (mLimit > 0) {
				sql = "SELECT * FROM " + getOrCreateTable(mSrcId)
						+ " WHERE since_id<" + mRefId + " ORDER BY since_id DESC"
						+ " LIMIT " + mLimit + " OFFSET 0";
			} else {
				sql = "SELECT * FROM " + getOrCreateTable(mSrcId)
						+ " WHERE since_id<" + mRefId + " ORDER BY since_id DESC";
			}
			cursor = getDefaultDatabase().rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				do {
					records.add(fromCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
			break;
		case 7: // since_id <= refId
			if (mLimit > 0) {
				sql = "SELECT * FROM " + getOrCreateTable(mSrcId)
						+ " WHERE since_id<=" + mRefId + " ORDER BY since_id DESC"
						+ " LIMIT " + mLimit + " OFFSET 0";
			} else {
				sql = "SELECT * FROM " + getOrCreateTable(mSrcId)
						+ " WHERE since_id<=" + mRefId + " ORDER BY since_id DESC";
			}
			cursor = getDefaultDatabase().rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				do {
					records.add(fromCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
			break;
		case 3: // since_id > refId
			if (mLimit > 0) {
				sql = "SELECT * FROM " + getOrCreateTable(mSrcId)
						+ " WHERE since_id>" + mRefId + " ORDER BY since_id DESC"
						+ " LIMIT " + mLimit + " OFFSET 0";
			} else {
				sql = "SELECT * FROM " + getOrCreateTable(mSrcId)
						+ " WHERE since_id>" + mRefId + " ORDER BY since_id DESC";
			}
			cursor = getDefaultDatabase().rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				do {
					records.add(fromCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
			break;
		case 6: // since_id >= refId
			if (mLimit > 0) {
				sql = "SELECT * FROM " + getOrCreateTable(mSrcId)
						+ " WHERE since_id>=" + mRefId + " ORDER BY since_id DESC"
						+ " LIMIT " + mLimit + " OFFSET 0";
			} else {
				sql = "SELECT * FROM " + getOrCreateTable(mSrcId)
						+ " WHERE since_id>=" + mRefId + " ORDER BY since_id DESC";
			}
			cursor = getDefaultDatabase().rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				do {
					records.add(fromCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
			break;
		}
		return records;
	}

	/**
	 * Handles the reply to one requestArticles call. Its own fetchNewer copy is what the
	 * notification reports, whatever the outer field holds by then.
	 */
	public final class ArticleRequestCallback implements RequestCallback {

		private String blogUid;
		private boolean fetchNewer;

		public ArticleRequestCallback(String blogUid, boolean fetchNewer) {
			this.blogUid = blogUid;
			this.fetchNewer = fetchNewer;
		}

		@Override
		public final void onComplete(int requestId, Object result) {
			IBaseModel resultModel = (IBaseModel) result;
			// Replies to a request that was replaced or cancelled are ignored entirely, including
			// the state reset below.
			if (pendingRequestId == requestId) {
				if (resultModel instanceof DataSubscribeSourceHome) {
					DataSubscribeSourceHome dataSubscribeSourceHome = (DataSubscribeSourceHome) resultModel;
					ListSubscribeSourceHome tabItem = dataSubscribeSourceHome
							.getData();
					// A missing or empty list skips the database and is reported as success, code
					// 1.
					List<SubscribeSourceHomeModel> resultArticles = tabItem == null ? null
							: tabItem.getList();
					if (resultArticles != null && resultArticles.size() != 0) {
						try {
							// All inserts share one transaction. If any insert throws,
							// endTransaction in finally rolls every insert back, because
							// setTransactionSuccessful is reached only after the loop, and
							// listeners receive code 2 with no data.
							getDefaultDatabase().beginTransaction();
							for (SubscribeSourceHomeModel article : resultArticles) {
								// Each returned article is stamped with the requested source id
								// before it is stored.
								article.blog_uid = blogUid;
								saveArticle(blogUid,
										article);
							}
							getDefaultDatabase().setTransactionSuccessful();
							notifyArticleListUpdate(
									fetchNewer,
									1,
									resultArticles);
						} catch (Exception e) {
							notifyArticleListUpdate(
									fetchNewer,
									2,
									null);
						} finally {
							getDefaultDatabase().endTransaction();
						}
					} else {
						notifyArticleListUpdate(
								fetchNewer, 1,
								resultArticles);
					}
				}
				// Reset whether or not the reply held usable data, so the store is idle again.
				SubscribeArticleStore.this.fetchNewer = false;
				SubscribeArticleStore.this.pendingRequestId = -1;
			}
		}

		@Override
		public final void onFailure(int requestId, RequestError error) {
			if (pendingRequestId == requestId) {
				// The outer state is reset before notifying. The direction sent is the callback's
				// own copy, so it still matches the failed request.
				SubscribeArticleStore.this.fetchNewer = false;
				SubscribeArticleStore.this.pendingRequestId = -1;
				notifyArticleListUpdate(fetchNewer,
						2, null);
			}
		}
	}
}
