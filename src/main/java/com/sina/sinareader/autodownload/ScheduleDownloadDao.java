/*
 * Reads and writes the schedule_download table, with one row per blogger uid. A row holds planned
 * and completed article counts, the since id reached, whether the index is finished, and a
 * download state. saveProgress upserts by uid and deleteSchedule removes a row.
 * queryDownloadStates returns every uid's state, and loadDownloadSchedules returns rows only for
 * bloggers in the current subscription list, skipping state 10.
 */
package com.sina.sinareader.autodownload;

import android.content.ContentValues;
import android.database.Cursor;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.DatabaseProvider;
import com.sina.sinareader.common.model.FeedStatsRecord;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定时下载进度表的读写
 *
 */
public final class ScheduleDownloadDao extends DatabaseProvider {

	/** 获得下载状态 */
	public static Map<String, Integer> queryDownloadStates() {

		// Keyed by uid; if a uid appeared in two rows, the state from the last row read would be
		// kept.
		Map<String, Integer> result = new HashMap<String, Integer>();
		Cursor cursor = getDefaultDatabase().query("schedule_download", null, null, null, null, null, null);

		// moveToFirst is false on an empty table, which gives an empty map.
		if (cursor.moveToFirst()) {
			do {
				String uid = cursor.getString(cursor.getColumnIndex("uid"));
				int state = cursor.getInt(cursor.getColumnIndex("download_state"));
				result.put(uid, state);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return result;
	}
	
	/**
	 * 更新下载数据状态
	 *
	 */
	public static void saveProgress(String uid,int downloadItemCount,int completedItemCount,long sinceId,boolean isSynced,int downloadState){
		
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("completed_article_counts", completedItemCount);
		values.put("download_article_counts", downloadItemCount);
		// The since id is stored in current_index, which loadDownloadSchedules reads back as
		// currentIndex.
		values.put("current_index", sinceId);
		values.put("is_index_finished",isSynced ? 1 : 0);
		values.put("download_state", downloadState);
		
		// Updates first and inserts only when no row matched, so repeated saves for one uid keep a
		// single row.
		int updated = getDefaultDatabase().update("schedule_download", values, "uid=?", new String[] { uid });
		if (updated <= 0) {
			getDefaultDatabase().insert("schedule_download", null, values);
		}
	}

	/**
	 * 删除状态，已经处理掉的用户信息
	 */
	public static void deleteSchedule(String userId){
		String sql =  "delete from schedule_download WHERE uid=?";
		getDefaultDatabase().execSQL(sql, new Object[] { userId });
	}

	/** 获取最新的下载分布情况 */
	public static List<FeedStatsRecord> loadDownloadSchedules() {

		List<FeedStatsRecord> list = new ArrayList<FeedStatsRecord>();
		// Only bloggers in the current subscription list are looked up, so rows for other uids
		// stay in the table but are never returned. At most the first matching row per blogger is
		// read.
		List<MySubscribeWidthArticleModel> userList = SinaReaderApp.getInstance().subscribeSyncManager.getArticles();

		for (MySubscribeWidthArticleModel entry : userList) {
			String userId = entry.blog_uid;
			// Rows whose download_state is 10 are excluded.
			Cursor cursor = getDefaultDatabase().query("schedule_download", null, "uid=? and download_state!=?", new String[] { userId, "10" }, null, null, null);

			if (cursor.moveToFirst()) {
				FeedStatsRecord record = new FeedStatsRecord();
				record.uid = cursor.getString(cursor.getColumnIndex("uid"));
				record.downloadArticleCounts = cursor.getInt(cursor.getColumnIndex("download_article_counts"));
				record.completedArticleCounts = cursor.getInt(cursor.getColumnIndex("completed_article_counts"));
				record.currentIndex = cursor.getLong(cursor.getColumnIndex("current_index"));
				record.indexFinished = cursor.getInt(cursor.getColumnIndex("is_index_finished")) != 0;
				record.downloadState = cursor.getInt(cursor.getColumnIndex("download_state"));

				list.add(record);
			}

			// Each per-blogger cursor is closed, whether or not it matched.
			cursor.close();
		}

		return list;
	}

}
