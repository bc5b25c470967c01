/*
 * Carries config values: share and video URL formats and two interval numbers. The format getters
 * turn %@ placeholders into Java format specifiers.
 */
package com.sina.sinareader.common.model;

import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.Serializable;

public class AppConfigInfo implements IBaseModel, Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String share_format;
    private String video_format;
    public int cache_expire_interval;
    public int update_alert_interval;

    /**
     * Rewrites the stored field in place, so repeat calls return the same text;
     * "x?uid=%@&article_id=%@" becomes "x?uid=%1$s&article_id=%2$s", ready for String.format(fmt,
     * uid, articleId). Throws NullPointerException if share_format was never set.
     */
    public String getArticleShareformatUrl() {
        share_format = share_format.replace("uid=%@", "uid=%1$s");
        share_format = share_format.replace("article_id=%@", "article_id=%2$s");
        return share_format;
    }

    public void setShare_format(String share_format) {
        this.share_format = share_format;
    }

    public String getArticleVideoformatUrl() {
        // Replaces every %@, so "v/%@/%@" becomes "v/%1$s/%1$s" and both slots take the first
        // argument.
        video_format = video_format.replace("%@", "%1$s");
        return video_format;
    }

    public void setVideo_format(String video_format) {
        this.video_format = video_format;
    }
    
    public int getCache_expire_interval() {
        return cache_expire_interval;
    }

    public void setCache_expire_interval(int cache_expire_interval) {
        this.cache_expire_interval = cache_expire_interval;
    }

    public int getUpdateAlertInterval() {
        return update_alert_interval;
    }

    public void setUpdate_alert_interval(int update_alert_interval) {
        this.update_alert_interval = update_alert_interval;
    }
    
}
