/*
 * Holds SubscribeCategoryModel entries as a bare List in data, with no intermediate list object;
 * getter and setter pass the same reference through.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.SubscribeCategoryModel;

import java.util.List;

public class DataSubscribeCategory extends BaseData {

	private static final long serialVersionUID = -6428426867739425674L;

	public List<SubscribeCategoryModel> data;

	public List<SubscribeCategoryModel> getData() {
		return data;
	}

	public void setData(List<SubscribeCategoryModel> data) {
		this.data = data;
	}

}
