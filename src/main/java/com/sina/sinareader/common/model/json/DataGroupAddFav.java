/*
 * Map keys are article ids as strings; getData returns the map itself, null when the reply had no
 * data.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

import java.util.Map;

/**
 * 批量收藏的返回：data 为 文章 id → 结果（0 为失败）。
 */
public class DataGroupAddFav extends BaseData {
	private static final long serialVersionUID = 1L;
	public Map<String, Integer> data;
	public Map<String, Integer> getData() {
		return data;
	}
}
