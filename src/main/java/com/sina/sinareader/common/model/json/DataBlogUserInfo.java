/*
 * Wraps one BlogUser in data on top of BaseData; getter and setter touch that field only, leaving
 * it null until assigned.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.BlogUser;

public class DataBlogUserInfo extends BaseData {
	private static final long serialVersionUID = 1L;
	public BlogUser data;
	
	public BlogUser getData() {
		return data;
	}
	public void setData(BlogUser data) {
		this.data = data;
	}
}
