/*
 * Opens default_db.db from the app's database directory, having DatabaseInitializer copy it in
 * first when it is absent. openOrCreateDatabase still creates an empty file if no copy appears.
 */
package com.sina.sinareader.common.database;

import android.database.sqlite.SQLiteDatabase;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.DatabaseInitializer;

import java.io.File;

public final class DefaultDbFactory {

    public static SQLiteDatabase openDefaultDatabase() {
        File databaseFile = SinaReaderApp.getInstance().getDatabasePath("default_db.db");
        if (!databaseFile.exists()) {
            DatabaseInitializer.copyDefaultDatabase();
        }
        return SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
    }

}
