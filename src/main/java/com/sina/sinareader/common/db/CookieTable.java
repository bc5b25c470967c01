/*
 * Holds the CREATE TABLE statement for one cookie table whose rows store one cookie's fields per
 * uid, with autoincrementing ids.
 */
package com.sina.sinareader.common.db;

import android.provider.BaseColumns;

public final class CookieTable implements BaseColumns {
    public static String createTableSql = "CREATE TABLE IF NOT EXISTS cookie "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + "uid TEXT,value TEXT,"
            + "name TEXT,comment TEXT,domain TEXT,expiry_date INTEGER,"
            + "path TEXT,secure INTEGER,version TEXT)";
}
