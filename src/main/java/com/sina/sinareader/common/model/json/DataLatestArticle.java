/*
 * Wraps a LatestArticleListOfGuessLove, whose list holds LatestArticleModel entries; callers reach
 * them as data.list, and data itself starts null.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

public class DataLatestArticle extends BaseData{
	private static final long serialVersionUID = -7427941994187724233L;
	public LatestArticleListOfGuessLove data;

	public LatestArticleListOfGuessLove getData() {
		return data;
	}

	public void setData(LatestArticleListOfGuessLove data) {
		this.data = data;
	}
	

}
