/*
 * Adds no fields; only the outcome carried by BaseData is read.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

/**
 * 推送 token 提交的返回，只带 code/msg。
 */
public class PushTokenSubmitRespone extends BaseData {
	private static final long serialVersionUID = 1L;
}
