/*
 * Only adds data to what BaseData carries; a reply without data leaves getData returning null, so
 * callers check before reading.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

import java.util.Map;

/**
 * 添加订阅的返回：data 为 博主 uid → 订阅状态。
 */
public class DataAddSubscribe extends BaseData {
	private static final long serialVersionUID = 1L;
	public Map<String, Integer> data;
	public Map<String, Integer> getData() {
		return data;
	}
}
