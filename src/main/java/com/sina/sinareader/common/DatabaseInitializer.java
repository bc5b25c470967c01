/*
 * Prepares subscription data from a database bundled as the asset db/default_db.
 * copyDefaultDatabase overwrites the app's default_db.db file with that asset.
 * migrateSubscribeCategories reads every row of the suscribe_category table from the database
 * DefaultDbFactory opens and inserts each row into the category cache.
 */
package com.sina.sinareader.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.database.DefaultDbFactory;
import com.sina.sinareader.common.model.SubscribeCategoryModel;
import com.sina.sinareader.subscribe.SubscribeCategoryCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DatabaseInitializer {

    // 从默认数据库迁移订阅分类
    public static void migrateSubscribeCategories() {
        SinaReaderApp app = SinaReaderApp.getInstance();
        SubscribeCategoryCache subscribeCategoryCache = app.subscribeManager;
        // A cache that already holds categories skips the migration, so the migration runs only
        // while no categories are stored.
        if (!subscribeCategoryCache.hasCachedCategories()) {
            SQLiteDatabase db = DefaultDbFactory.openDefaultDatabase();
            Cursor c = db.rawQuery("SELECT * FROM suscribe_category", null);
            // An empty table leaves moveToFirst false and inserts nothing. Otherwise each row is
            // read, converted and inserted one at a time.
            if (c.moveToFirst()) {
                do {
                    // Copy data 
                    SubscribeCategoryModel model = subscribeCategoryCache.readCategory(c);
                    ContentValues cv = subscribeCategoryCache.toContentValues(model);
                    subscribeCategoryCache.insertCategory(cv);
                } while (c.moveToNext());
            }
            // The cursor is closed first, then the database.
            c.close();
            db.close();
        }
    }

    public static void copyDefaultDatabase() {
        InputStream mInput = null;
        FileOutputStream mOutput = null;
        try {
            File dbf = SinaReaderApp.getInstance().getDatabasePath("default_db.db");
            if (dbf.exists()) {
                // The existing file is removed first, so the copy always starts from an empty
                // file.
                dbf.delete();
            }
            dbf.createNewFile();

            mInput = SinaReaderApp.getInstance().getAssets().open("db/default_db");
            mOutput = new FileOutputStream(dbf);

            byte[] buff = new byte[1024];
            int size = 0;
            // read returns -1 at end of stream, which ends the loop. Each pass writes only the
            // bytes actually read.
            while ((size = mInput.read(buff)) > 0) {
                mOutput.write(buff, 0, size);
            }
            mOutput.flush();
        } catch (IOException e) {
            // Failures are printed and swallowed; the caller gets no signal.
            e.printStackTrace();
        } finally {
            try {
                // Each stream is null-checked because the exception can occur before that stream
                // was opened.
                if (mOutput != null) {
                    mOutput.close();
                }
                if (mInput != null) {
                    mInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
