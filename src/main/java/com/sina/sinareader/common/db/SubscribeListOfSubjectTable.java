/*
 * Names and creates one table per subject listing blog users, with their picture, description,
 * nick, subscriber count and read flag.
 */
package com.sina.sinareader.common.db;

import android.provider.BaseColumns;

public final class SubscribeListOfSubjectTable implements BaseColumns {
    
    /**
     * Appends the subject id unquoted, so subject "3" yields subscribe_list_of_subject_3.
     */
    public static String getTableName(String subjectId) {
        return "subscribe_list_of_subject_" + subjectId;
    }
    
    public static String getCreateTableSql(String subjectId) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(getTableName(subjectId));
        builder.append(" (");
        builder.append(_ID);
        builder.append(" INTEGER PRIMARY KEY, ");
        builder.append("subject_id TEXT, ");
        builder.append("blog_uid TEXT, ");
        builder.append("user_pic TEXT, ");
        builder.append("user_desc TEXT, ");
        builder.append("user_nick TEXT, ");
        // SQLite gives any declared type containing INT, such as INT64, integer affinity, so
        // counts are stored as integers.
        builder.append("subscribed_count INT64, ");
        builder.append("is_read INTEGER)");
        return builder.toString();
    }
}
