/*
 * Manages the shared "sina_blog_common" SQLite database at schema version 7 through one instance
 * created lazily. The private constructor opens the writable and readable connections at once, so
 * any onCreate or onUpgrade runs inside the first getInstance call. After that, callers use the
 * stored connections through the two getters. onCreate builds every table of the current schema in
 * one transaction. onUpgrade walks an ordered ladder of version checks that brings an older file
 * up to the same tables, sometimes refreshing the default database through DatabaseInitializer
 * first.
 */
package com.sina.sinareader.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sina.sinareader.common.DatabaseInitializer;
import com.sina.sinareader.common.base.BaseDatabaseHelper;
import com.sina.sinareader.common.db.CookieTable;
import com.sina.sinareader.common.db.SubscribeSourceTable;

public final class CommonDbHelper extends BaseDatabaseHelper {

	private static volatile CommonDbHelper sharedInstance;
	
	/**
	 * Opened once in the constructor and handed out by getWritableDb, so callers share this
	 * connection rather than opening their own.
	 */
	private SQLiteDatabase writableDb;
	private SQLiteDatabase readableDb;
	
	public final SQLiteDatabase getWritableDb() {
		return this.writableDb;
	}

	public final SQLiteDatabase getReadableDb() {
		return this.readableDb;
	}

	private CommonDbHelper(Context context, String dbName) {
		// Version 7 is the schema level that onCreate builds. Raising it needs a matching
		// "oldVersion < 8" step in onUpgrade and the same change in onCreate, so new files and
		// upgraded files end up alike.
		super(context, dbName, 7);

		// Opening the writable connection is what runs onCreate on a missing file or onUpgrade on
		// an older one, so the schema is ready before the constructor returns.
		this.writableDb = this.getWritableDatabase();
		this.readableDb = this.getReadableDatabase();
	}

	/**
	 * The first call fixes the context and database name. Later calls return that same instance
	 * and ignore their context argument.
	 */
	public static CommonDbHelper getInstance(Context context) {
		if (sharedInstance == null) {
			sharedInstance = new CommonDbHelper(context, "sina_blog_common");
		}

		return sharedInstance;
	}

	@Override
    public final void onCreate(SQLiteDatabase db) {
        // All tables are created in one transaction, so a failing statement rolls back every table
        // created before it. The IF NOT EXISTS clauses make a repeated run harmless.
        db.beginTransaction();
        try {
            // create table
            db.execSQL("CREATE TABLE IF NOT EXISTS recommend_suscribe_category (_id INTEGER PRIMARY KEY, class_id TEXT, class_name TEXT, is_selected INTEGER, blog_uid_list TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS app_newinfo (_id INTEGER PRIMARY KEY, title TEXT, summary TEXT, url TEXT, version INTEGER, datetime INT64, last_check_update_time INT64)");
            db.execSQL("CREATE TABLE IF NOT EXISTS launch_bg (_id INTEGER PRIMARY KEY, highpic TEXT, lowpic TEXT, lastmodifytime INT64)");
            db.execSQL("CREATE TABLE IF NOT EXISTS account (_id INTEGER PRIMARY KEY, username TEXT, password TEXT, uid TEXT, gsid TEXT, nick TEXT, weibo_user_desc TEXT, weibo_avatar_small_url TEXT, weibo_avatar_large_url TEXT, weibo_avatar_hd_url TEXT, blog_url TEXT, weibo_access_token TEXT, weibo_token_expire_date INT64, is_guest INTEGER, isOpenBLog INTEGER, userimage TEXT, login_type INTEGER)");
            db.execSQL(CookieTable.createTableSql);
            db.execSQL("CREATE TABLE IF NOT EXISTS article_content (_id INTEGER PRIMARY KEY, article_id TEXT, title TEXT, user_id TEXT, user_nick TEXT, user_pic TEXT, pub_date TEXT, be_subscribed_num INT64, is_collect INTEGER, content_desc TEXT, body TEXT)");

            db.execSQL("CREATE TABLE IF NOT EXISTS article_readsinfo (_id INTEGER PRIMARY KEY, src_article_id TEXT, article_id TEXT, article_title TEXT, blog_uid TEXT)");

            db.execSQL("CREATE TABLE IF NOT EXISTS subject (_id INTEGER PRIMARY KEY, subject_id TEXT, subject_title TEXT, subject_desc TEXT, subject_pic TEXT, subject_type INTEGER, template_stytle INTEGER, is_read INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS subject_item (_id INTEGER PRIMARY KEY, subject_id TEXT, uid TEXT, article_id TEXT, article_title TEXT, article_desc TEXT, article_pic TEXT, template_stytle INTEGER, is_read INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS suscribe_category (_id INTEGER PRIMARY KEY, category_id TEXT, category_name TEXT, new_count INTEGER, is_update INTEGER DEFAULT 0, lastmodifytime TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS schedule_download (_id INTEGER PRIMARY KEY, uid TEXT, completed_article_counts INTEGER, download_article_counts INTEGER, current_index INT64 DEFAULT -1, is_index_finished INTEGER DEFAULT 0, download_state INTEGER DEFAULT -1)");
            db.execSQL(SubscribeSourceTable.getCreateTableSql());
            db.execSQL(SubscribeSourceTable.getCreateTempTableSql());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                               int newVersion) {
        // Steps are cumulative and run in order, each one when the file is older than its
        // threshold. Upgrading from 4 to 7 runs the "< 5", "< 6" and "< 7" blocks; a version 1
        // file runs all six.
        if (oldVersion < 2) {
            DatabaseInitializer.copyDefaultDatabase();
        }
        if (oldVersion < 3) {
            DatabaseInitializer.copyDefaultDatabase();
            // Lists every table whose name starts with the subscribe_source_home_ prefix and drops
            // each one, then closes the cursor.
            Cursor c = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name like ? || '%'",
                    new String[]{"subscribe_source_home_"});
            if(c.moveToFirst()) {
                do{
                    String tableName = c.getString(c.getColumnIndex("name"));
                    db.execSQL("drop table if exists " + tableName);
                } while (c.moveToNext());
            }
            c.close();
        }
        if (oldVersion < 4) {
            DatabaseInitializer.copyDefaultDatabase();
        }
        if (oldVersion < 5) {
            // Uses the same DDL as onCreate, so files older than version 5 gain the table with
            // identical defaults.
            db.execSQL("CREATE TABLE IF NOT EXISTS schedule_download (_id INTEGER PRIMARY KEY, uid TEXT, completed_article_counts INTEGER, download_article_counts INTEGER, current_index INT64 DEFAULT -1, is_index_finished INTEGER DEFAULT 0, download_state INTEGER DEFAULT -1)");
        }
        if (oldVersion < 6) {
            DatabaseInitializer.copyDefaultDatabase();
            // If the ALTER fails, for example because subject already has subject_type, the catch
            // drops subject and rebuilds it in the onCreate layout, which discards its rows. It
            // still marks the transaction successful, so the rebuilt table is kept.
            try {
                db.beginTransaction();
                db.execSQL("CREATE TABLE IF NOT EXISTS app_newinfo (_id INTEGER PRIMARY KEY, title TEXT, summary TEXT, url TEXT, version INTEGER, datetime INT64, last_check_update_time INT64)");
                db.execSQL("CREATE TABLE IF NOT EXISTS launch_bg (_id INTEGER PRIMARY KEY, highpic TEXT, lowpic TEXT, lastmodifytime INT64)");
                String alterTableUpgradeSql = "ALTER TABLE subject ADD subject_type INTEGER DEFAULT 0";
                db.execSQL(alterTableUpgradeSql);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
                db.execSQL("drop table if exists subject");
                db.execSQL("CREATE TABLE IF NOT EXISTS subject (_id INTEGER PRIMARY KEY, subject_id TEXT, subject_title TEXT, subject_desc TEXT, subject_pic TEXT, subject_type INTEGER, template_stytle INTEGER, is_read INTEGER)");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Runs in its own transaction after the subject step, with the same fallback. If
            // adding is_update fails, suscribe_category is rebuilt empty and
            // DatabaseInitializer.migrateSubscribeCategories runs before success is marked.
            try {
                db.beginTransaction();
                String alterTableUpgradeSQL = "ALTER TABLE suscribe_category ADD is_update INTEGER DEFAULT 0";
                db.execSQL(alterTableUpgradeSQL);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
                db.execSQL("drop table if exists suscribe_category");
                db.execSQL("CREATE TABLE IF NOT EXISTS suscribe_category (_id INTEGER PRIMARY KEY, category_id TEXT, category_name TEXT, new_count INTEGER, is_update INTEGER DEFAULT 0, lastmodifytime TEXT)");
                DatabaseInitializer.migrateSubscribeCategories();

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 7) {
            // Creates the version 7 table with the same DDL that onCreate uses.
            db.execSQL("CREATE TABLE IF NOT EXISTS recommend_suscribe_category (_id INTEGER PRIMARY KEY, class_id TEXT, class_name TEXT, is_selected INTEGER, blog_uid_list TEXT)");
        }
    }

    /**
     * The empty body means that opening a file newer than version 7 makes no schema change here.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
