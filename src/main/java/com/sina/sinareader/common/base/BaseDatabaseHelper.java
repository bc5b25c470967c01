/*
 * Each helper gives its file name and schema version, and the first getWritableDatabase call
 * creates or upgrades the schema through the subclass hooks before any query runs.
 */
package com.sina.sinareader.common.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's database helpers: one file per helper, its schema built by the subclass's
 * onCreate and onUpgrade, plus the table helpers the data classes use on it.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

    public BaseDatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Whether a table of exactly this name exists (views and indexes do not count).
     */
    public boolean tableExists(String tableName) {
        // The name goes in as a bound argument, so quotes in it need no escaping.
        Cursor c = getWritableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{tableName});
        try {
            return c.moveToFirst();
        } finally {
            // Closed in finally, so the cursor is released even when moveToFirst throws.
            c.close();
        }
    }

    public void execSql(String sql) {
        getWritableDatabase().execSQL(sql);
    }
}
