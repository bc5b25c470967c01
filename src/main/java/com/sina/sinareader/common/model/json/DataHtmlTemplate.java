/*
 * Pairs an int is_modify with an HtmlTemplate in data, on top of BaseData; each has its own getter
 * and setter.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.HtmlTemplate;

public class DataHtmlTemplate extends BaseData {
	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to 0 and is set independently of data, so any value can coexist with a null
	 * template.
	 */
	public int is_modify;
	public HtmlTemplate data;
	public int getIs_modify() {
		return is_modify;
	}
	public void setIs_modify(int is_modify) {
		this.is_modify = is_modify;
	}
	public HtmlTemplate getData() {
		return data;
	}
	public void setData(HtmlTemplate data) {
		this.data = data;
	}
}
