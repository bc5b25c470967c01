/*
 * Names and creates one table per subject for home-feed article rows, each holding a blog uid, a
 * since_id number, article fields, a template number and a read flag.
 */
package com.sina.sinareader.common.db;

import android.provider.BaseColumns;

public final class SubscribeSourceHomeTable implements BaseColumns {
    
    public static String getTableName(String subject) {
        return "subscribe_source_home_" + subject;
    }
    
    public static String getCreateTableSql(String subject) {
        StringBuilder builder =new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(getTableName(subject));
        builder.append(" (");
        builder.append(_ID);
        builder.append(" INTEGER PRIMARY KEY, ");
        builder.append("blog_uid TEXT, ");
        builder.append("since_id INT64, ");
        builder.append("article_id TEXT, ");
        builder.append("article_title TEXT, ");
        builder.append("article_desc TEXT, ");
        builder.append("article_pic TEXT, ");
        builder.append("article_pubdate TEXT, ");
        // Rows inserted without template_stytle get 1; because of IF NOT EXISTS, a table created
        // earlier keeps its old columns and default.
        builder.append("template_stytle INTEGER DEFAULT 1, ");
        builder.append("is_read INTEGER)");
        
        return builder.toString();
    }
}
