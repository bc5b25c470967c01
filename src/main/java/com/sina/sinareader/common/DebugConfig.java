/*
 * Holds the debug switch, which gates AutoDownloadManager's image step, and an article-list key
 * builder.
 */
package com.sina.sinareader.common;

public final class DebugConfig {
	
    public static boolean debugMode = true;

    public static final class ArticleListKey {
        public static String buildArticleListKey(String subScriptionId) {
            return "article_list_" + subScriptionId;
        }
    }
}
