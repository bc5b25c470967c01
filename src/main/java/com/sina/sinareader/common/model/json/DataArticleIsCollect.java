/*
 * Carries a single int is_collect flag inside a nested object held by data, on top of BaseData.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.io.Serializable;

public class DataArticleIsCollect extends BaseData {
	private static final long serialVersionUID = 1L;
	public ArticleIsCollect data;
	
	/**
	 * As a non-static inner class, each ArticleIsCollect is tied to an enclosing
	 * DataArticleIsCollect instance, so code outside must have one to construct it.
	 */
	public class ArticleIsCollect implements IBaseModel,Serializable{//是否收藏文章数据
		private static final long serialVersionUID = 1L;
		public int is_collect;
	    public int getIs_collect() {
			return is_collect;
		}

		public void setIs_collect(int is_collect) {
			this.is_collect = is_collect;
		}
	}
	
	public ArticleIsCollect getData() {
		return data;
	}
	public void setData(ArticleIsCollect data) {
		this.data = data;
	}
}
