/*
 * Wraps a ListSubject, so SubjectModel entries are reached as data.list; data starts null.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

public class DataSubject extends BaseData {
	private static final long serialVersionUID = -3930823435996699010L;
	public ListSubject data;
	public ListSubject getData() {
		return data;
	}
	public void setData(ListSubject data) {
		this.data = data;
	}
}
