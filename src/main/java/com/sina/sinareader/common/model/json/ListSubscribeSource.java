/*
 * List object carried in DataSubscribeSource.data; each entry is a SubscribeSourceModel, whose
 * equals matches on uid, nickname and category, so contains and remove on this list use those
 * three fields.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.SubscribeSourceModel;

import java.util.List;

public class ListSubscribeSource extends BaseData {
	private static final long serialVersionUID = -7401329417891960640L;
	public List<SubscribeSourceModel> list;
	public List<SubscribeSourceModel> getList() {
		return list;
	}
	public void setList(List<SubscribeSourceModel> list) {
		this.list = list;
	}
}
