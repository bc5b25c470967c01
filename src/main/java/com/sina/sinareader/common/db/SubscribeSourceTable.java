/*
 * Supplies fixed names and CREATE TABLE statements for a subscribe source table and a temp table
 * of the same shape. Each row holds a blog uid, category, nick, picture and subscriber count.
 */
package com.sina.sinareader.common.db;

import android.provider.BaseColumns;

public final class SubscribeSourceTable implements BaseColumns {
    public static String getTableName() {
        return "suscribe_source";
    }
    
    /**
     * The temp table repeats the main table's columns exactly, so the two share one column layout;
     * getCreateTempTableSql must change whenever getCreateTableSql does.
     */
    public static String getTempTableName() {
        return "suscribe_source_temp";
    }
    
    public static String getCreateTableSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(getTableName());
        builder.append(" (");
        builder.append(_ID);
        builder.append(" INTEGER PRIMARY KEY, ");
        builder.append("blog_uid TEXT, ");
        builder.append("category_id TEXT, ");
        builder.append("user_nick TEXT, ");
        builder.append("user_pic TEXT, ");
        // INT64 gets integer affinity in SQLite because the type name contains INT.
        builder.append("subscribed_count INT64)");
        
        return builder.toString();
    }
    
    public static String getCreateTempTableSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(getTempTableName());
        builder.append(" (");
        builder.append(_ID);
        builder.append(" INTEGER PRIMARY KEY, ");
        builder.append("blog_uid TEXT, ");
        builder.append("category_id TEXT, ");
        builder.append("user_nick TEXT, ");
        builder.append("user_pic TEXT, ");
        builder.append("subscribed_count INT64)");
        
        return builder.toString();
    }
}
