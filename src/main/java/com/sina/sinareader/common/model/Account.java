/*
 * Holds the signed-in user's state: login credentials, uid, nick, a gsid string, linked blog and
 * Weibo profiles, a guest flag and a login type. A new Account starts as a guest with uid "" and
 * login_type 0, which equals LOGIN_TYPE_GUEST. Setters change each field on its own, so callers
 * must keep isGuest and login_type in step themselves.
 */
package com.sina.sinareader.common.model;

import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.Serializable;

public class Account implements IBaseModel, Serializable {

    private static final long serialVersionUID = 2639043539292535053L;
    /**
     * These are the values meant for login_type through setLoginType; nothing here checks a value
     * against them.
     */
    public static final int LOGIN_TYPE_GUEST = 0;
    public static final int LOGIN_TYPE_SINAPASS = 1;
    public static final int LOGIN_TYPE_WEIBO = 2;
  
    public String username;
    public String password;
  
    /**
     * Starts empty rather than null, so getUid returns "" until setUid is called.
     */
    public String uid = "";
    public String nick;
    public String gsid;
    public BlogUser blogUser;
    public WeiboUserInfo weiboUser;
    /**
     * Public like the other fields, so it can be changed without going through setGuest.
     */
    public boolean isGuest = true;
    public int login_type;
    public boolean isGuest() {
        return isGuest;
    }

    public void setGuest(boolean isGuest) {
        this.isGuest = isGuest;
    }
    
    public int getLoginType() {
        return login_type;
    }

    public void setLoginType(int type) {
        this.login_type = type;
    }
    
    public String getUserName() {
        return this.username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
    
    public String getNick() {
        return this.nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getGsid() {
        return this.gsid;
    }

    public void setGsid(String gsid) {
        this.gsid = gsid;
    }

    public BlogUser getBlogUser() {
        return blogUser;
    }

    public void setBlogUser(BlogUser blogUser) {
        this.blogUser = blogUser;
    }
    
    public WeiboUserInfo getWeiboUser() {
        return weiboUser;
    }

    public void setWeiboUser(WeiboUserInfo weiboUser) {
        this.weiboUser = weiboUser;
    }
}
