/*
 * Wraps a ListGuessLove, so GuessLoveModel entries are reached as data.list; data is null until
 * assigned.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

public class DataGuessLove  extends BaseData {
	private static final long serialVersionUID = 2408661988947884876L;
	public ListGuessLove data;
	public ListGuessLove getData() {
		return data;
	}
	public void setData(ListGuessLove data) {
		this.data = data;
	}
}
