/*
 * Static accessors that data classes use to get a writable database from the application
 * singleton; the choice is made on each call, so an account change applies to the next query.
 */
package com.sina.sinareader.common.base;

import android.database.sqlite.SQLiteDatabase;

import com.sina.sinareader.SinaReaderApp;

/**
 * Base of the data classes: reaches the common database and the database of whoever is signed
 * in (the guest database, or the user's own).
 */
public class DatabaseProvider {

    /**
     * The common database ("sina_blog_common").
     */
    public static final SQLiteDatabase getDefaultDatabase() {
        return SinaReaderApp.getInstance().cacheManager.getWritableDb();
    }

    /**
     * The current account's database: the guest database while a guest, else the user's.
     */
    public static final SQLiteDatabase getUserDatabase() {
        SinaReaderApp app = SinaReaderApp.getInstance();
        // guestDb wins whenever it is set; when both are null this throws NullPointerException.
        return app.guestDb != null ? app.guestDb.getWritableDb() : app.userDb.getWritableDb();
    }
}
