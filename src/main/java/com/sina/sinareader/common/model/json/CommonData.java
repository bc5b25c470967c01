/*
 * data is typed Object, so whatever the reply holds there is kept unconverted for the caller to
 * cast.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

/**
 * 只关心 code/msg 的通用返回；data 按服务端原样保留。
 */
public class CommonData extends BaseData {
	private static final long serialVersionUID = 1L;
	public Object data;
	public Object getData() {
		return data;
	}
}
