/*
 * Holds a List of MySubscribeWidthArticleModel directly in data rather than through a list wrapper
 * object, unlike the subject and subscribe-source responses; the list is stored and returned by
 * reference.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;

import java.util.List;

public class DataMySubscribe extends BaseData {
	private static final long serialVersionUID = -6428426867739425674L;

	public List<MySubscribeWidthArticleModel> data;

	public List<MySubscribeWidthArticleModel> getData() {
		return data;
	}

	public void setData(List<MySubscribeWidthArticleModel> data) {
		this.data = data;
	}

}
