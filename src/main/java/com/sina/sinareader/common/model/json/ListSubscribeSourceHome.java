/*
 * List object carried in DataSubscribeSourceHome.data; list holds SubscribeSourceHomeModel
 * entries, is null until assigned, and is shared by reference between setter and getter.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.SubscribeSourceHomeModel;

import java.util.List;

public class ListSubscribeSourceHome extends BaseData{
	private static final long serialVersionUID = -7401329417891960640L;
	public List<SubscribeSourceHomeModel> list;

	public List<SubscribeSourceHomeModel> getList() {
		return list;
	}

	public void setList(List<SubscribeSourceHomeModel> list) {
		this.list = list;
	}
	
}
