/*
 * Wraps a ListFavourite in data; the getter returns the same reference the setter stored, with no
 * copy.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

public class DataFavourite extends BaseData {	
	private static final long serialVersionUID = 1L;
	public ListFavourite data;
	
	public ListFavourite getData() {
		return data;
	}
	public void setData(ListFavourite data) {
		this.data = data;
	}
}
