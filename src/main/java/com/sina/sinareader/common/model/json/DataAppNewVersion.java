/*
 * Adds one NewAppInfo payload in data to what BaseData carries; the public field and its getter
 * and setter share the same storage.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.NewAppInfo;

public class DataAppNewVersion extends BaseData {
	private static final long serialVersionUID = 1L;
	public NewAppInfo data;
	public NewAppInfo getData() {
		return data;
	}
	public void setData(NewAppInfo data) {
		this.data = data;
	}
	
}
