/*
 * version is kept as text, not a number, and sits beside data rather than inside AppConfigInfo.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.AppConfigInfo;
import com.sina.sinareader.common.model.BaseData;

/**
 * 应用配置的返回：data 为配置内容，version 为这份配置的版本。
 */
public class DataAppConfigInfo extends BaseData {
	private static final long serialVersionUID = 1L;
	public String version;
	public AppConfigInfo data;
}
