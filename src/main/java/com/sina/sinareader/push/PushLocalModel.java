/*
 * Holds the data for one local push notification: its text, the blog user's id and nick, the
 * article's id and title, and the PushLocalType that classifies it. Implements Serializable so it
 * can be passed or stored as a whole. The accessors are plain getters and setters with no checks,
 * so any field may be null until it is set.
 */
package com.sina.sinareader.push;

import java.io.Serializable;

/**
 * 
 * PUSH本地通知model
 * 
 */
public class PushLocalModel implements Serializable {
	
	/**
	 * Fixed at 1, so serialized instances stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 推送内容
	 */
	private String pushContent;
	
	/**
	 * 博文用户ID
	 */
	private String blogUid;
	
	/**
	 * 博文用户昵称
	 */
	private String blogUserNick;
	
	/**
	 * 博文id
	 */
	private String articleId;
	
	/**
	 * 博文标题
	 */
	private String articleTitle;
	
	/**
	 * 推送属于的本地通知类型
	 */
	private PushLocalType pushType;
	
	public String getPushContent() {
		return pushContent;
	}
	public void setPushContent(String pushContent) {
		this.pushContent = pushContent;
	}
	public String getBlogUid() {
		return blogUid;
	}
	public void setBlogUid(String blogUid) {
		this.blogUid = blogUid;
	}
	public String getBlogUserNick() {
		return blogUserNick;
	}
	public void setBlogUserNick(String blogUserNick) {
		this.blogUserNick = blogUserNick;
	}
	public String getArticleId() {
		return articleId;
	}
	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}
	public String getArticleTitle() {
		return articleTitle;
	}
	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}
	public PushLocalType getPushType() {
		return pushType;
	}
	public void setPushType(PushLocalType pushType) {
		this.pushType = pushType;
	}
	
}
