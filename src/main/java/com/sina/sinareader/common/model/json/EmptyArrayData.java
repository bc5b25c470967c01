/*
 * Adds no fields, so the empty data array is never read.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

/**
 * data 为空数组的返回（如意见反馈），只带 code/msg。
 */
public class EmptyArrayData extends BaseData {
	private static final long serialVersionUID = 1L;
}
