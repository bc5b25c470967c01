/*
 * Wraps a ListArticleOfSubject, which holds the ArticleListOfSubjectItemModel items, so callers
 * reach them through data.list.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

public class DataArticleListOfSubject extends BaseData {
	private static final long serialVersionUID = -3930823435996699010L;
	public ListArticleOfSubject data;
	public ListArticleOfSubject getData() {
		return data;
	}
	public void setData(ListArticleOfSubject data) {
		this.data = data;
	}
}
