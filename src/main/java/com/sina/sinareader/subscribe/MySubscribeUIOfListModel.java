/*
 * Serializable row holder for one subscribed source and one of its articles in the my-subscribe
 * list, with articleIndex pointing back to the article's place in the source data.
 */
package com.sina.sinareader.subscribe;

import java.io.Serializable;
import java.util.List;

/**
 * 我订阅列表UI层使用的实体
 */
public class MySubscribeUIOfListModel implements Serializable{
	private static final long serialVersionUID = 4222927017071144066L;

	/**
	 * 订阅源Id
	 */
	public String blogUid;

	/**
	 * 用户头像地址
	 */
	public String userPic;
	
	/**
	 * 用户昵称
	 */
	public String userNick;
	
	/**
	 * 关注数
	 */
	public int subscribeCount;
	
	/**
	 * 文章标题
	 */
	public String articleTitle;
	
	/**
	 * 文章描述
	 */
	public String articleDesc;
	
	/**
	 * 文章发表日期
	 */
	public String articlePubdate;
	
	/**
	 * 文章Id
	 */
	public String articleId;
	
	/**
	 * 文章配图列表
	 */
	public List<String> articlePicList;
	
	/**
	 * 是否已读
	 */
	public int isRead;
	
	/**
	 * 原始列表数据源中数据的索引顺序
	 */
	public int articleIndex;

	/**
	 * 用来记录是否有更新
	 */
	public int isModify;

	/**
	 * 显示类型
	 */
	public int showType;
}
