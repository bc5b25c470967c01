/*
 * Keeps user settings, one-time tip flags, timestamps and identifiers in a preference store named
 * "setting" through PrefsHelper. Each getter supplies its own default, so a missing key reads as
 * true, false, -1, 0, null or an empty string depending on the method. Several keys include the
 * current account uid, read from SinaReaderApp on every call, so the same method reads a different
 * key after the account changes. The consume methods switch a tip flag off.
 */
package com.sina.sinareader.common;

import android.content.Context;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.util.PrefsHelper;

/**
 * User setting preferences.
 * 
 */
public final class SettingPrefs {

    /**
     * Package-private and assigned only in the constructor; every method goes through it.
     */
    PrefsHelper prefs;
    
    public SettingPrefs(Context context) {
        prefs = new PrefsHelper(context, "setting");
    }
    
    public void setWeiboShareLastUid(String uid) {
        prefs.putString("weibo_share_last_uid", uid);
    }

    public void clearWeiboShareLastUid() {
        prefs.removeKey("weibo_share_last_uid");
    }
    
    public String getWeiboShareLastUid() {
        return prefs.getString("weibo_share_last_uid", null);
    }
    
    public void setAccountLastLoginUid(String uid) {
        prefs.putString("account_last_login_uid", uid);
    }

    public String getAccountLastLoginUid() {
        return prefs.getString("account_last_login_uid", null);
    }

    public void setAccessToken(String token) {
        prefs.putString("access_token", token);
    }

    /**
     * After logout the next start loads the guest account: the last login uid and token go.
     */
    public void clearLoginState() {
        prefs.removeKey("account_last_login_uid");
        prefs.removeKey("access_token");
    }
    
    public void setAppDeviceId(String deviceid) {
        prefs.putString("app_device_id", deviceid);
    }

    public String getAppDeviceId() {
        return prefs.getString("app_device_id", null);
    }
  
	/**
	 * Each clear method removes one key, so a later read of that key falls back to the reader's
	 * default.
	 */
	public void clearConfigInfoVersion() {
	    prefs.removeKey("config_info_version");
	}

	public void clearCacheExpireInterval() {
	    prefs.removeKey("cache_expire_interval");
	}
	public void clearArticleShareViewUrl() {
	    prefs.removeKey("article_share_view_url");
	}
	
	public void clearArticleFormatVideoUrl() {
	    prefs.removeKey("article_format_video_url");
	}
	
	public void clearUpdateAlertInterval() {
	    prefs.removeKey("update_alert_interval");
	}
	
	public void clearHtmlTemplateLastModifyTime() {
	    prefs.removeKey("html_template_lastmodifytime");
	}

	public void clearAppLatestCheckUpdateTime() {
	    prefs.removeKey("app_latest_checkupdate_time");
	}

	public void clearAppLatestVersion() {
	    prefs.removeKey("app_latest_version");
	}
	
    // 设置是否自动加载订阅文章
    public void setAutoloadSubscribeArticle(boolean autoload) {
        prefs.putBoolean("setting_autoload_subscribe_article", autoload);
    }

    public boolean isAutoloadSubscribeArticle() {
        // Defaults to true, so auto-loading stays on until it is set to false.
        return prefs.getBoolean("setting_autoload_subscribe_article", true);
    }

    // 设置是否自动缓存正文
    public void setAutoDownloadFavArticle(boolean autodownload) {
        prefs.putBoolean("setting_autodownload_fav_article", autodownload);
    }

    public boolean isAutoDownloadFavArticle() {
        // On until the user turns it off, like the subscriptions' auto-loading.
        return prefs.getBoolean("setting_autodownload_fav_article", true);
    }

    /** 自动下载开始的时间 */
    public void onAutoDownloadStart() {
        prefs.putLong("auto_download_start_time", System.currentTimeMillis());
    }

    // 设置正文图片加载方式-提供移动网络/wifi下正文控制开关
    public void setPictureLoadOnlyWifi(boolean confirm) {
        prefs.putBoolean("setting_picture_load_only_wifi", confirm);
    }

    public boolean isPictureLoadOnlyWifi() {
        // Reads false unless it has been set to true.
        return prefs.getBoolean("setting_picture_load_only_wifi", false);
    }

    public void markShortCutCreated() {
        prefs.putBoolean("create_short_cut", true);
    }
    
    /**
     * Stays false until markShortCutCreated stores true; nothing here sets it back to false.
     */
    public boolean hasCreatedShortCut() {
        return prefs.getBoolean("create_short_cut", false);
    }
	
	/**
     * 推送服务token
     */
    public void setPushToken(String token) {
        prefs.putString("push_token", token);
    }
    
    public String getPushToken() {
        return prefs.getString("push_token", null);
    }
    
    /** 上传pushToken是否成功 */
    public void setUploadPushTokenResult(boolean result) {
        prefs.putBoolean("upload_push_token_result", result);
    }
    
    public boolean isUploadPushTokenResult() {
        // Defaults to true, so a missing record reads as a successful upload.
        return prefs.getBoolean("upload_push_token_result", true);
    }
    
    /**
     * 推送服务是否开启
     */
    public void setPushServiceEnabled(boolean enabled) {
    	prefs.putBoolean("push_service_enabled", enabled);
    }
    
    public boolean isPushServiceEnabled() {
        // Defaults to true. AutoDownloadManager reads it to decide whether to post the
        // offline-download notification.
        return prefs.getBoolean("push_service_enabled", true);
    }
    
    /** 
     * 文章视图内容模式切换 
     */
    public void setViewModeSwitch(int swithMode) {
        prefs.putInt("view_mode_switch", swithMode);
    }
    
    public int getViewModeSwitch() {
        // Uses PrefsHelper's getInt without an explicit default, as do the font size and push date
        // getters.
        return prefs.getInt("view_mode_switch");
    }
    
    /** 
     * 文章视图字体尺寸 
     */
    public void setArticleFontSize(int fontSize) {
        prefs.putInt("article_font_size", fontSize);
    }
    
    public int getArticleFontSize() {
        return prefs.getInt("article_font_size");
    }

    /** 我的订阅时间戳 */
    public void setMySubscribeTimestamp(long lastTimestamp) {
        // Example: account uid 123 gives the key "my_subscribe_123". The uid is read at call time,
        // so a value written under one account is not seen under another.
        prefs.putLong("my_subscribe_" + SinaReaderApp.getInstance().account.uid, lastTimestamp);
    }

    public long getMySubscribeTimestamp() {
        // Returns -1 when nothing has been stored for the current account.
        return prefs.getLong("my_subscribe_" + SinaReaderApp.getInstance().account.uid, -1);
    }

    public void setSubjectTimestamp(long lastTimestamp) {
        prefs.putLong("subject", lastTimestamp);
    }

    public long getSubjectTimestamp() {
        // Not scoped by account, unlike the my-subscribe and guess-love timestamps.
        return prefs.getLong("subject", -1);
    }

    public void setArticleListOfSubject(String skey, long timestamp_refresh) {
        // One key per subject; for example, skey "7" gives "article_list_of_subject_7".
        prefs.putLong("article_list_of_subject_" + skey, timestamp_refresh);
    }

    /** 专题订阅列表的刷新时间 */
    public void setRecordTime(String subjectId, long timestamp) {
        // Uses a different prefix from setArticleListOfSubject, so the two timestamps for one
        // subject are stored separately.
        prefs.putLong("subscribe_list_of_subject_" + subjectId, timestamp);
    }

    // 猜你喜欢timestamp
    public void setGuessLoveTimestamp(long lastTimestamp) {
        prefs.putLong("guess_love_" + SinaReaderApp.getInstance().account.uid, lastTimestamp);
    }

    // 猜你喜欢timestamp
    public long getGuessLoveTimestamp() {
        return prefs.getLong("guess_love_" + SinaReaderApp.getInstance().account.uid, -1);
    }

    public void setSubscribeCategoryTimestamp(String cid, long lastTimestamp) {
        prefs.putLong("subscribe_category_" + cid, lastTimestamp);
    }

    /** 我的订阅的最后更新时间 */
    public void setMySubscribeLastTime(String lastTimestamp) {
        prefs.putString("my_subscribe_last_time", lastTimestamp);
    }

    public String getMySubscribeLastTime() {
        // Stored as a string, and read back as "0" when never set.
        return prefs.getString("my_subscribe_last_time", "0");
    }

    /** 是否为我的订阅 */
    public void setMySubscribeFlag(final String blog_uid, boolean isMySubscribe) {
        // One key per blog uid; a blog never marked reads false.
        prefs.putBoolean("my_subscribe_" + blog_uid, isMySubscribe);
    }

    public boolean isMySubscribe(final String blog_uid) {
        return prefs.getBoolean("my_subscribe_" + blog_uid, false);
    }

    public void setTableName(String key, String tableName) {
        prefs.putString(key + "_table_name", tableName);
    }

    public String getTableName(String key) {
        // Example: key "x" maps to "x_table_name" here, while the current-table methods below use
        // "xcurrent_table_name".
        return prefs.getString(key + "_table_name", "");
    }

    public void setCurrentTableName(String key, String tableName) {
        prefs.putString(key + "current_table_name", tableName);
    }

    public String getCurrentTableName(String key) {
        // Returns an empty string, not null, when no table name is recorded.
        return prefs.getString(key + "current_table_name", "");
    }

    /* 推荐默认分类拉取完成标志 */
    public void setRecommendSubscribeCategoryCompleted(boolean completed) {
        prefs.putBoolean("is_recommend_subscribe_category_completed", completed);
    }

    public boolean isRecommendSubscribeCategoryCompleted() {
        return prefs.getBoolean("is_recommend_subscribe_category_completed", false);
    }

    /* 首次安装App启动时，是否从服务器拉取数据 */
    public void setInitAppFromServer(boolean fromServer) {
        prefs.putBoolean("init_app_from_server", fromServer);
    }

    public boolean isInitAppFromServer() {
        // Reads false both when false was stored and when nothing was stored; hasInitAppFromServer
        // tells these two cases apart.
        return prefs.getBoolean("init_app_from_server", false);
    }

    public boolean hasInitAppFromServer() {
        // Checks presence only, so it is true once setInitAppFromServer has run with either value.
        return prefs.containsKey("init_app_from_server");
    }

    /* 是否已经把安装App前已经订阅的作者放入我的订阅(每个用户只需要做一次) */
    public void setAddSynSubscribe(boolean add, String uid) {
        // Keyed by the uid passed in rather than the current account, so the caller chooses whose
        // flag is set.
        prefs.putBoolean("add_syn_subscribe_" + uid, add);
    }

    public boolean isAddSynSubscribe(String uid) {
        return prefs.getBoolean("add_syn_subscribe_" + uid, false);
    }

    // 我的订阅-添加订阅提示
    public boolean isMySubscribeAddSubscribeTip() {
        // Each tip flag starts true and stays true until the matching consume method stores false.
        return prefs.getBoolean("my_subscribe_add_subscribe_tip", true);
    }

    public boolean consumeMySubscribeAddSubscribeTip() {
        // Returns the result of putBoolean, not the flag's value.
        return prefs.putBoolean("my_subscribe_add_subscribe_tip", false);
    }

    // 文章详情页-点击标题滚至最前提示
    public boolean isClickTitleScrollToFirstTip() {
        return prefs.getBoolean("click_title_scroll_to_first_tip", true);
    }

    public boolean consumeClickTitleScrollToFirstTip() {
        return prefs.putBoolean("click_title_scroll_to_first_tip", false);
    }

    // 我的订阅-无网络提示
    public boolean isMySubscribeNoNetTip() {
        return prefs.getBoolean("my_subscribe_no_net_ui_tip", true);
    }

    public boolean consumeMySubscribeNoNetTip() {
        return prefs.putBoolean("my_subscribe_no_net_ui_tip", false);
    }

    // 我的订阅-Grid-List展示引导
    public boolean isMySubscribeGridListChangeTip() {
        return prefs.getBoolean("my_subscribe_grid_list_change_tip", true);
    }

    public boolean consumeMySubscribeGridListChangeTip() {
        return prefs.putBoolean("my_subscribe_grid_list_change_tip", false);
    }

    // 右滑退出提示
    public boolean isSlideRightBackToLastTip() {
        return prefs.getBoolean("slide_right_back_to_last_tip", true);
    }

    public boolean consumeSlideRightBackToLastTip() {
        return prefs.putBoolean("slide_right_back_to_last_tip", false);
    }

    // 文章详情页-点击大图提示
    public boolean isArticleDetailPicClickTip() {
        return prefs.getBoolean("article_detail_pic_click_tip", true);
    }

    public boolean consumeArticleDetailPicClickTip() {
        return prefs.putBoolean("article_detail_pic_click_tip", false);
    }

    public void setMaxLastModifyTime(long lastTimestamp) {
        prefs.putLong("max_lastmodifytime", lastTimestamp);
    }

    public long getMaxLastModifyTime() {
        // Returns 0 when nothing has been stored.
        return prefs.getLong("max_lastmodifytime", 0);
    }

    public void setCursId(long cursId) {
        prefs.putLong("cursid_" + SinaReaderApp.getInstance().account.uid, cursId);
    }

    public long getCursId() {
        // Per-account like the subscribe timestamp; returns 0 for an account that has never stored
        // one.
        return prefs.getLong("cursid_" + SinaReaderApp.getInstance().account.uid, 0);
    }

    /** 订阅中心更新文章标志(默认不显示) */
    public boolean isShowSubscribeCenterUpdateFlag() {
        // Off by default, unlike the tip flags.
        return prefs.getBoolean("show_subscribe_center_update_flag", false);
    }

    public boolean setShowSubscribeCenterUpdateFlag(boolean value) {
        // Returns putBoolean's result, as the consume methods do.
        return prefs.putBoolean("show_subscribe_center_update_flag", value);
    }

    /** 推送报网络不可用的时间点 */
    public int getPushNetDisableDate() {
        return prefs.getInt("push_netdisable_date");
    }

    public void setPushNetDisableDate(int date) {
        prefs.putInt("push_netdisable_date", date);
    }

    public boolean isMySubscribeDisplayStyle() {
        // Per-account flag that defaults to true.
        return prefs.getBoolean("my_subscribe_display_style_" + SinaReaderApp.getInstance().account.uid, true);
    }

    public boolean setMySubscribeDisplayStyle(boolean value) {
        return prefs.putBoolean("my_subscribe_display_style_" + SinaReaderApp.getInstance().account.uid, value);
    }
}
