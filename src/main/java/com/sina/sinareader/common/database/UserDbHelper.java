/*
 * Opens a database whose name the caller passes to the public constructor, at schema version 6.
 * The constructor opens the connections, which runs onCreate or onUpgrade; afterwards callers use
 * the writable connection from getWritableDb. onCreate and onUpgrade log under TAG. They produce
 * the same six tables as GuestDbHelper, and the upgrade ladder drops and rebuilds some tables
 * rather than altering them.
 */
package com.sina.sinareader.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sina.sinareader.common.base.BaseDatabaseHelper;
import com.sina.sinareader.common.util.Logger;

public final class UserDbHelper extends BaseDatabaseHelper {
    // tag
    private static final String TAG = "UserDBHelper";

    // database instance
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;

    public final SQLiteDatabase getWritableDb() {
        return this.writableDb;
    }

    /**
     * Unlike the other helpers, this constructor is public and takes the file name. Each distinct
     * name gives its own file, and each call opens new connections.
     */
    public UserDbHelper(Context context, String dbName) {

        super(context, dbName, 6);

        // The writable open runs onCreate or onUpgrade before anything else touches the file.
        this.writableDb = getWritableDatabase();
        this.readableDb = getReadableDatabase();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {

        Logger.debug(TAG, "onCreate");
        // The six tables are created together, so a failing statement rolls back all of them.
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
    public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                               int newVersion) {

        Logger.debug(TAG, "onUpgrade oldVersion: " + oldVersion + " - newVersion: "
                + newVersion);

        // Each block runs in order when the old version is below its threshold. A version 4 file
        // runs only the "< 5" and "< 6" blocks.
        if (oldVersion < 3) {
            // Both tables are dropped before recreation because CREATE IF NOT EXISTS would keep an
            // existing table with its old columns. Their rows are lost.
            db.execSQL("drop table if exists my_suscribe");
            db.execSQL("drop table if exists guess_love");
            db.execSQL("CREATE TABLE IF NOT EXISTS my_suscribe (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, article_id TEXT, article_title TEXT, article_desc TEXT, article_pic TEXT, be_subscribed_num INT64, article_pubdate TEXT, template_stytle INTEGER DEFAULT 1, order_code INTEGER, is_modify INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS guess_love (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, article_id TEXT, article_title TEXT, article_desc TEXT, article_pic TEXT, article_visit_num TEXT, article_pubdate TEXT, sid INT64, template_stytle INTEGER DEFAULT 1, state INTEGER, is_read INTEGER)");
        }

        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE IF NOT EXISTS my_suscribe_order (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, order_code INTEGER)");
        }

        if (oldVersion < 5) {
            // guess_love is rebuilt again at version 5, without the default database copy that
            // GuestDbHelper makes at this step.
            db.execSQL("drop table if exists guess_love");
            db.execSQL("CREATE TABLE IF NOT EXISTS guess_love (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, article_id TEXT, article_title TEXT, article_desc TEXT, article_pic TEXT, article_visit_num TEXT, article_pubdate TEXT, sid INT64, template_stytle INTEGER DEFAULT 1, state INTEGER, is_read INTEGER)");
        }

        if (oldVersion < 6) {
            // Adds the version 6 table with the same DDL as onCreate and leaves existing tables
            // untouched.
            db.execSQL("CREATE TABLE IF NOT EXISTS my_suscribe_width_article (_id INTEGER PRIMARY KEY, uid TEXT, user_nick TEXT, user_pic TEXT, article_id1 TEXT, article_title1 TEXT, article_desc1 TEXT, article_pic1 TEXT, article_pubdate1 TEXT, is_read1 INTEGER, article_template_style1 INTEGER, article_id2 TEXT, article_title2 TEXT, article_desc2 TEXT, article_pic2 TEXT, article_pubdate2 TEXT, is_read2 INTEGER, article_template_style2 INTEGER, article_id3 TEXT, article_title3 TEXT, article_desc3 TEXT, article_pic3 TEXT, article_pubdate3 TEXT, is_read3 INTEGER, article_template_style3 INTEGER, be_subscribed_num INT64, template_stytle INTEGER DEFAULT 1, order_code INTEGER, is_modify INTEGER)");
        }

    }

    /**
     * The empty override makes no schema change when the file is newer than version 6.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
