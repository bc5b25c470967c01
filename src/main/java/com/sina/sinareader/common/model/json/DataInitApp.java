/*
 * Declares no fields of its own, only what BaseData carries.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

/**
 * 初始化接口的返回，调用方只看请求是否成功。
 */
public class DataInitApp extends BaseData {
	private static final long serialVersionUID = 1L;
}
