/*
 * Keeps the push library's local SQLite store: a cache of received push messages capped at 100
 * rows, and a key/value preference table seeded with seven keys when the database is first
 * created. Callers get the single instance through getInstance, then use the insert, exists, count
 * and key/value methods, which all share one DataBaseHelper. Most errors are caught and printed
 * rather than thrown, so callers see defaults such as false, -1 or an empty string instead.
 * closeDB is deliberately empty, so the helper's open database is reused across calls.
 */
package com.sina.push.spns.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sina.push.spns.response.PushMsgPacket;

/**
 * 处理SQLite 相关工具类
 */
public class SinaPushDB {
	/**
	 * Raising this number makes onUpgrade drop and recreate both tables, which wipes cached
	 * messages and resets every preference to its seed value.
	 */
	private static final int VERSION = 3;
	private static final int MAX_MSG_NUM = 100;//缓存推送消息最大数量
	private static final String DATABASE_NAME = "sinapush.db";
	private static final String TABLENAME_PREFERENCE = "sinapush_preference";//存放设置数据的表名
	private static final String TABLENAME_PUSHDATA = "pushdata"; //缓存推送数据
	private static SinaPushDB instance;
	private DataBaseHelper dbHelper;
	private static final String KEY = "key";
	private static final String VALUE = "value";
	public static final String KEY_GSID = "key.gsid";
	public static final String KEY_UID = "key.uid";
	public static final String KEY_GDID = "key.gdid";
	public static final String KEY_CONNECTION_TYPE = "key.connection.type";
	public static final String KEY_AID = "key.aid";
	public static final String KEY_NEED_REPORT_AID = "key.need.report.aid";
	public static final String KEY_IS_PUSHSERVICE_ENABLE = "key.is.pushservice.enable";

	private SinaPushDB(Context context) {
		dbHelper = new DataBaseHelper(context);
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance; only the context from
	 * the call that creates it is used, and later arguments are ignored.
	 */
	public synchronized static SinaPushDB getInstance(Context context) {
		if (instance == null) {
			instance = new SinaPushDB(context);
		}
		return instance;
	}

	/**
	 * Stores the message id, the payload and the current wall-clock millis as cachetime;
	 * insertPushDataWithLimit orders by that timestamp to find the oldest row. A repeated msgid
	 * just adds another row here; isMsgExist is the check for that.
	 */
	public void insertPushData(PushMsgPacket packet) {
		SQLiteDatabase database = null;
		try {
			ContentValues values = new ContentValues();
			values.put("msgid", packet.getMsgID());
			values.put("msgdata", packet.getMsgData());
			values.put("cachetime", System.currentTimeMillis());
			database = dbHelper.getWritableDatabase();
			database.insert(TABLENAME_PUSHDATA, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDB(database);
		}
	}

	/**
	 * The count starts at -1, so an empty cursor or any exception falls through to false; only a
	 * count of 1 or more returns true.
	 */
	public boolean isMsgExist(String msgid) {
		Cursor c = null;
		SQLiteDatabase database = null;
		try {
			String sql = "select count(*) from " + TABLENAME_PUSHDATA + "  where " + "msgid" + " = ?";
			database = dbHelper.getWritableDatabase();
			c = database.rawQuery(sql, new String[] { msgid });
			int count = -1;
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			if (count > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
			closeDB(database);
		}
		return false;
	}
	
	/**
	 * 缓存数据的时候，先检查条数，如果大于100，则删除最早缓存的数据
	 */
	public void insertPushDataWithLimit(PushMsgPacket packet) {
		Cursor c = null;
		try {
			insertPushData(packet);
			// The method inserts first and trims afterward. With 100 rows cached, a new insert
			// makes 101, which exceeds MAX_MSG_NUM, so one oldest message is removed. If getCount
			// fails it returns -1 and no trimming happens.
			if (getCount(TABLENAME_PUSHDATA) > MAX_MSG_NUM) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// The limit "0,1" means offset 0 and one row, which is the oldest message under
				// ascending cachetime. With null columns, every column comes back in table order,
				// so index 0 is msgid.
				c = db.query(TABLENAME_PUSHDATA, null, null, null, null, null, "cachetime asc", "0,1");//升序取第一条
				String msgId = "";
				if (c.moveToFirst()) {
					msgId = c.getString(0);
				}
				LogUtil.debug("insertPushDataWithLimit");
				if (!TextUtils.isEmpty(msgId)) {
					db = dbHelper.getWritableDatabase();
					// Deletes by msgid, so every row that shares the oldest message's id goes at
					// once.
					db.delete(TABLENAME_PUSHDATA, "msgid=?", new String[] {msgId});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
		}
	}

	/**
	 * 获取表中条数
	 */
	public int getCount(String tableName) {
		Cursor c = null;
		SQLiteDatabase database = null;
		try {
			String sql = "select count(*) from " + tableName;
			database = dbHelper.getWritableDatabase();
			c = database.rawQuery(sql, null);
			int count = 0;
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			return count;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
			closeDB(database);
		}
		// Reached only after a caught SQLException, so -1 always signals a failed count, never an
		// empty table.
		return -1;
	}

	/**
	 * 清空表数据
	 */
	public void clearTable(String tableName) {
		// A null where clause removes every row but keeps the table; on pushdata this resets the
		// count that drives trimming.
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getWritableDatabase();
			database.delete(tableName, null, null);
			LogUtil.debug("SinaPushDB.clearTable: clear table successful");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * onCreate runs only when sinapush.db does not exist yet, and onUpgrade runs when the stored
	 * version is lower than VERSION.
	 */
	private class DataBaseHelper extends SQLiteOpenHelper {
		public DataBaseHelper(Context context) {
			super(context, DATABASE_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The column order msgid, msgdata, cachetime is what the index-0 read in
			// insertPushDataWithLimit relies on.
			db.execSQL("create table if not exists pushdata (msgid text,msgdata text,cachetime text)");
			db.execSQL("create table if not exists "+TABLENAME_PREFERENCE
					+ "(key text,value text);");
			// These rows are the only keys updateValueByKey can change, because it updates only
			// rows that already exist. The connection type and the report flag start at 1, and the
			// rest start empty.
			insertPreference(db, KEY_AID, "");
			insertPreference(db, KEY_NEED_REPORT_AID, "1");
			insertPreference(db, KEY_CONNECTION_TYPE, String.valueOf(1));
			insertPreference(db, KEY_IS_PUSHSERVICE_ENABLE, "");
			insertPreference(db, KEY_GSID, "");
			insertPreference(db, KEY_UID, "");
			insertPreference(db, KEY_GDID, "");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version increase drops both tables and reruns onCreate, so the seeded defaults
			// replace all stored values.
			if (newVersion > oldVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_PUSHDATA);
				db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_PREFERENCE);
				onCreate(db);
			}
		}
	}

	/**
	 * Uses the database handed in by onCreate instead of asking dbHelper for one, since that would
	 * re-enter the helper while it is still creating the database.
	 */
	private void insertPreference(SQLiteDatabase database, String key, String value) {
		try {
			ContentValues values = new ContentValues();
			values.put(KEY, key);
			values.put(VALUE, value);
			database.insert(SinaPushDB.TABLENAME_PREFERENCE, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新Preference
	 */
	public void updateValueByKey(String key, String value) {
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(VALUE, value);
			// Only rows whose key already exists are updated, so a key not seeded in onCreate is
			// silently ignored; key + "" turns a null key into the text "null".
			database.update(SinaPushDB.TABLENAME_PREFERENCE, values, KEY + "=?", new String[] { key + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDB(database);
		}
	}
	
	public String getValueByKey(String key) {
		Cursor cursor = null;
		SQLiteDatabase database = null;
		LogUtil.debug("SinaPushDB -> getValueByKey" + key);
		// Returns empty when the key has no row or the query fails; a stored empty value looks the
		// same to the caller.
		String value = "";
		try {
			database = dbHelper.getWritableDatabase();
			cursor = database.query(SinaPushDB.TABLENAME_PREFERENCE, null, KEY + "=?", new String[] { key + "" }, null, null, null);
			int size = cursor.getCount();
			if(size == 0) {
				return value;
			}
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(VALUE);
				value = cursor.getString(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDB(database);
		}
		return value;
	}
	
	private void closeCursor(Cursor cursor) {
		try {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void closeDB(SQLiteDatabase database) {
		// 数据库保持打开，不做关闭
	}
}
