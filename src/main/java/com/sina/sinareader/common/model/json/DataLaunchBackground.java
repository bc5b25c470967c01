/*
 * Wraps one LaunchBackground in data on top of BaseData; the public field and its accessors share
 * storage, so either route sees the same value.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.LaunchBackground;

public class DataLaunchBackground extends BaseData {
	private static final long serialVersionUID = 1L;
	public LaunchBackground data;
	
	public LaunchBackground getData() {
		return data;
	}
	public void setData(LaunchBackground data) {
		this.data = data;
	}
}
