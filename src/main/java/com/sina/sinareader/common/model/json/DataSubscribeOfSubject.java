/*
 * Wraps a ListSubscribeOfSubject, so SubscribeOfSubjectModel entries are reached as data.list;
 * data is null until set.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

public class DataSubscribeOfSubject extends BaseData {
	private static final long serialVersionUID = -3930823435996699010L;
	public ListSubscribeOfSubject data;
	public ListSubscribeOfSubject getData() {
		return data;
	}
	public void setData(ListSubscribeOfSubject data) {
		this.data = data;
	}
}
