/*
 * Public fields plus bean-style accessors for the picture sizes. The fields keep the service's
 * snake_case names, so replies map onto them directly, while the accessors give readable names.
 */
package com.sina.sinareader.common.model;

import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.Serializable;

/**
 * 微博用户信息，字段名与微博 users/show 接口的返回一致；url 为用户的博客地址。
 */
public class WeiboUserInfo implements IBaseModel, Serializable {
    private static final long serialVersionUID = 1L;

    public String screen_name;
    public String profile_image_url;
    public String avatar_large;
    public String avatar_hd;
    public String url;

    /**
     * The name shown is screen_name as it is, with no fallback when it is null.
     */
    public String getShowName() {
        return screen_name;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }

    public void setProfile_image_url(String profile_image_url) {
        this.profile_image_url = profile_image_url;
    }

    public String getAvatar_large() {
        return avatar_large;
    }

    public void setAvatar_large(String avatar_large) {
        this.avatar_large = avatar_large;
    }

    public String getAvatar_hd() {
        return avatar_hd;
    }

    public void setAvatar_hd(String avatar_hd) {
        this.avatar_hd = avatar_hd;
    }

    /**
     * Reads and writes the url field; only the accessor name differs, so the stored key stays url.
     */
    public String getBlogUrl() {
        return url;
    }

    public void setBlogUrl(String blogUrl) {
        this.url = blogUrl;
    }
}
