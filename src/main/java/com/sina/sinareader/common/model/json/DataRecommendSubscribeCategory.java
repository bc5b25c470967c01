/*
 * Holds RecommendSubscribeCategoryModel entries as a bare List in data; the setter stores the
 * caller's list itself, so later changes to it show through getData.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.RecommendSubscribeCategoryModel;

import java.util.List;

public class DataRecommendSubscribeCategory extends BaseData {

	private static final long serialVersionUID = -6428426867739425674L;

	public List<RecommendSubscribeCategoryModel> data;

	public List<RecommendSubscribeCategoryModel> getData() {
		return data;
	}

	public void setData(List<RecommendSubscribeCategoryModel> data) {
		this.data = data;
	}

}
