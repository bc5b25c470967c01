/*
 * Same shape as DataSubject: data is a ListSubject, so its entries are SubjectModel items, not
 * subscribe-source models.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

public class DataSubscribe extends BaseData {
	private static final long serialVersionUID = -6845803554327851721L;
	public ListSubject data;
	public ListSubject getData() {
		return data;
	}
	public void setData(ListSubject data) {
		this.data = data;
	}
}
