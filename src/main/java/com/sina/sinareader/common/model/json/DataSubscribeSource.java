/*
 * Wraps a ListSubscribeSource, whose list holds SubscribeSourceModel entries, reached as
 * data.list; data starts null.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

public class DataSubscribeSource extends BaseData {
	private static final long serialVersionUID = -3930823435996699010L;
	public ListSubscribeSource data;
	public ListSubscribeSource getData() {
		return data;
	}
	public void setData(ListSubscribeSource data) {
		this.data = data;
	}
}
