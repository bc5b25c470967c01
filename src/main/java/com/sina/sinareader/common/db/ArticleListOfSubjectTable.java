/*
 * Builds the table name and CREATE TABLE statement for a per-subject article list. Each subject id
 * gets its own table holding article ids, titles, descriptions, pictures, dates, author nick, a
 * template number and a read flag.
 */
package com.sina.sinareader.common.db;

import android.provider.BaseColumns;

public final class ArticleListOfSubjectTable implements BaseColumns {
    
    /**
     * Appends subjectId exactly as given, so subject "7" maps to article_list_of_subject_7; the
     * name then goes into SQL unquoted, so the id must form a valid identifier.
     */
    public static String getTableName(String subjectId) {
        return "article_list_of_subject_" + subjectId;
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
        builder.append("article_id TEXT, ");
        builder.append("article_title TEXT, ");
        builder.append("article_desc TEXT, ");
        builder.append("article_pic TEXT, ");
        builder.append("article_pubdate TEXT, ");
        builder.append("user_nick TEXT, ");
        builder.append("template_stytle INTEGER, ");
        builder.append("is_read INTEGER)");
        
        return builder.toString();
    }
   
}
