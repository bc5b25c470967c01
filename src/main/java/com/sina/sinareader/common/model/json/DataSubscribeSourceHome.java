/*
 * Wraps a ListSubscribeSourceHome, so SubscribeSourceHomeModel entries are reached as data.list;
 * data starts null.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

public class DataSubscribeSourceHome extends BaseData {
	private static final long serialVersionUID = 2408661988947884876L;
	public ListSubscribeSourceHome data;
	public ListSubscribeSourceHome getData() {
		return data;
	}
	public void setData(ListSubscribeSourceHome data) {
		this.data = data;
	}
	
}
