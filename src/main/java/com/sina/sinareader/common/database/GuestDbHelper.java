/*
 * Opens the "sina_blog_guest" database at schema version 6 and holds its connections. It exposes
 * the writable connection directly and through tableExists and execSql. Each getInstance call
 * builds a new helper, whose constructor opens the connections and so runs onCreate or onUpgrade
 * as needed. onCreate builds six tables in one transaction, and onUpgrade adds or rebuilds tables
 * step by step until an older file reaches the same layout. The table definitions match those of
 * UserDbHelper.
 */
package com.sina.sinareader.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sina.sinareader.common.DatabaseInitializer;
import com.sina.sinareader.common.base.BaseDatabaseHelper;

public class GuestDbHelper extends BaseDatabaseHelper {

    // database instance
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;

    private GuestDbHelper(Context context, String dbName) {

        // Version 6 must stay in step with the highest "oldVersion <" block in onUpgrade and with
        // the onCreate layout.
        super(context, dbName, 6);

        // Opening the writable connection here triggers onCreate or onUpgrade, so the schema is
        // current once construction finishes.
        this.writableDb = this.getWritableDatabase();
        this.readableDb = this.getReadableDatabase();
    }

    public final SQLiteDatabase getWritableDb() {

        return writableDb;
    }

    @Override
    public final boolean tableExists(String tableName) {

        // Looks the name up in sqlite_master with an exact, parameter-bound match. A returned row
        // means the table exists. The cursor is closed on both the found and the not-found path.
        Cursor c = writableDb
                .rawQuery(
                        "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                        new String[]{tableName});
        if (c.moveToFirst()) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    @Override
    public final void execSql(String sql) {

        // Runs the statement exactly as given on the writable connection. Any values must already
        // be inside the text, and an SQL failure propagates to the caller.
        writableDb.execSQL(sql);
    }

    public static GuestDbHelper getInstance(Context context) {

        // The lock covers only construction. Each call still returns a new helper with fresh
        // connections rather than a shared one.
        synchronized (GuestDbHelper.class) {
            return new GuestDbHelper(context,
                    "sina_blog_guest");
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // One transaction covers all six tables, so a failing statement rolls back the whole set.
        db.beginTransaction();
        try {
            // create table
            db.execSQL("CREATE TABLE IF NOT EXISTS myfavourite (_id INTEGER PRIMARY KEY, article_id TEXT, article_title TEXT, blog_uid TEXT, time INT64, fav_state INTEGER, article_from TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS my_suscribe_width_article (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, article_id1 TEXT, article_title1 TEXT, article_desc1 TEXT, article_pic1 TEXT, article_pubdate1 TEXT, is_read1 INTEGER, article_template_style1 INTEGER, article_id2 TEXT, article_title2 TEXT, article_desc2 TEXT, article_pic2 TEXT, article_pubdate2 TEXT, is_read2 INTEGER, article_template_style2 INTEGER, article_id3 TEXT, article_title3 TEXT, article_desc3 TEXT, article_pic3 TEXT, article_pubdate3 TEXT, is_read3 INTEGER, article_template_style3 INTEGER, be_subscribed_num INT64, template_stytle INTEGER DEFAULT 1, order_code INTEGER, is_modify INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS my_suscribe (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, article_id TEXT, article_title TEXT, article_desc TEXT, article_pic TEXT, be_subscribed_num INT64, article_pubdate TEXT, template_stytle INTEGER DEFAULT 1, order_code INTEGER, is_modify INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS guess_love (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, article_id TEXT, article_title TEXT, article_desc TEXT, article_pic TEXT, article_visit_num TEXT, article_pubdate TEXT, sid INT64, template_stytle INTEGER DEFAULT 1, state INTEGER, is_read INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS add_subscribed (_id INTEGER PRIMARY KEY, blog_uid TEXT, user_pic TEXT, user_nick TEXT, user_pinyin TEXT, subscribe_count INT64, subscribe_state INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS my_suscribe_order (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, order_code INTEGER)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each block runs in order when the old version is below its threshold. Going from version
        // 2 to 6 runs all four, so guess_love is dropped and rebuilt twice and ends in the
        // onCreate layout.
        if (oldVersion < 3) {
            // The tables are dropped before recreation because CREATE IF NOT EXISTS would leave an
            // existing table with its old columns. Their existing rows are lost.
            db.execSQL("drop table if exists my_suscribe");
            db.execSQL("drop table if exists guess_love");
            db.execSQL("CREATE TABLE IF NOT EXISTS my_suscribe (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, article_id TEXT, article_title TEXT, article_desc TEXT, article_pic TEXT, be_subscribed_num INT64, article_pubdate TEXT, template_stytle INTEGER DEFAULT 1, order_code INTEGER, is_modify INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS guess_love (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, article_id TEXT, article_title TEXT, article_desc TEXT, article_pic TEXT, article_visit_num TEXT, article_pubdate TEXT, sid INT64, template_stytle INTEGER DEFAULT 1, state INTEGER, is_read INTEGER)");
        }

        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE IF NOT EXISTS my_suscribe_order (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, order_code INTEGER)");
        }

        if (oldVersion < 5) {
            // Refreshes the default database before guess_love is rebuilt; the matching step in
            // UserDbHelper does not do this.
            DatabaseInitializer.copyDefaultDatabase();
            db.execSQL("drop table if exists guess_love");
            db.execSQL("CREATE TABLE IF NOT EXISTS guess_love (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, article_id TEXT, article_title TEXT, article_desc TEXT, article_pic TEXT, article_visit_num TEXT, article_pubdate TEXT, sid INT64, template_stytle INTEGER DEFAULT 1, state INTEGER, is_read INTEGER)");
        }

        if (oldVersion < 6) {
            db.execSQL("CREATE TABLE IF NOT EXISTS my_suscribe_width_article (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, article_id1 TEXT, article_title1 TEXT, article_desc1 TEXT, article_pic1 TEXT, article_pubdate1 TEXT, is_read1 INTEGER, article_template_style1 INTEGER, article_id2 TEXT, article_title2 TEXT, article_desc2 TEXT, article_pic2 TEXT, article_pubdate2 TEXT, is_read2 INTEGER, article_template_style2 INTEGER, article_id3 TEXT, article_title3 TEXT, article_desc3 TEXT, article_pic3 TEXT, article_pubdate3 TEXT, is_read3 INTEGER, article_template_style3 INTEGER, be_subscribed_num INT64, template_stytle INTEGER DEFAULT 1, order_code INTEGER, is_modify INTEGER)");
        }
    }

    /**
     * The empty body means that opening a file newer than version 6 makes no schema change here.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
