/*
 * Stores configuration values (config version, share and video URLs, template time, update timing,
 * latest version, splash URL) in a preference store named "app_config" through static accessors.
 * The store is a static field assigned only by the constructor. An instance must therefore be
 * created before any static method is called, and each new instance replaces the store for every
 * caller. The string getters return null when nothing is stored.
 */
package com.sina.sinareader.common;

import android.content.Context;

import com.sina.sinareader.common.util.PrefsHelper;

public final class AppConfig {
    /**
     * Shared by every static method, and null until the first constructor call.
     */
    static PrefsHelper prefs;

    public AppConfig(Context context) {
        prefs = new PrefsHelper(context, "app_config");
    }

    public static void setConfigInfoVersion(String version) {
        prefs.putString("config_info_version", version);
    }

    public static String getConfigInfoVersion() {
        return prefs.getString("config_info_version", null);
    }

    public static void setArticleShareViewUrl(String share_view_url) {
        AppConfig.prefs.putString("article_share_view_url", share_view_url);
    }

    public static String getArticleShareViewUrl() {
        return prefs.getString("article_share_view_url", null);
    }

    public static void setArticleFormatVideoUrl(String format_video_url) {
        prefs.putString("article_format_video_url", format_video_url);
    }

    public static String getArticleFormatVideoUrl() {
        return prefs.getString("article_format_video_url", null);
    }

    // 服务器html文件的更新时间
    public static void setHtmlTemplateLastModifyTime(int value) {
        prefs.putInt("html_template_lastmodifytime", value);
    }

    public static int getHtmlTemplateLastModifyTime() {
        // Uses the PrefsHelper getInt overload without a default, unlike the long getter below,
        // which defaults to 0.
        return prefs.getInt("html_template_lastmodifytime");
    };

    /**
     * 缓存过期间隔
     */
    public static void setCacheExpireInterval(int cache_expire_interval) {
        prefs.putInt("cache_expire_interval", cache_expire_interval);
    }

    /**
     * 最后版本检查的间隔
     * */
    public static void setUpdateAlertInterval(int update_alert_interval) {
        prefs.putInt("update_alert_interval", update_alert_interval);
    }

    public static int getUpdateAlertInterval() {
        return prefs.getInt("update_alert_interval");
    }

    // 最新版本号
    public static void setAppLatestVersion(int value) {
        prefs.putInt("app_latest_version", value);
    }

    public static int getAppLatestVersion() {
        return prefs.getInt("app_latest_version");
    }

    /** 最后检查App更新的时间 */
    public static void setAppLatestCheckUpdateTime(long value) {
        prefs.putLong("app_latest_checkupdate_time", value);
    }

    public static long getAppLatestCheckUpdateTime() {
        // Returns 0 when no update check has been recorded.
        return prefs.getLong("app_latest_checkupdate_time", 0);
    }

    // ////// 启动页 ////////////////////////////////////////////////////
    public static void setSplashUrl(String splash_url) {
        prefs.putString("splash_url", splash_url);
    }

    public static String getSplashUrl() {
        return prefs.getString("splash_url", null);
    }

}
