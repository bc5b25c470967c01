/*
 * Wraps one Article in data on top of BaseData; the accessor pair reads and writes that field
 * directly, so it stays null until set.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.Article;
import com.sina.sinareader.common.model.BaseData;

public class DataArticleContent extends BaseData {
	private static final long serialVersionUID = 1L;
	public Article data;
	public Article getData() {
		return data;
	}
	public void setData(Article data) {
		this.data = data;
	}
}
