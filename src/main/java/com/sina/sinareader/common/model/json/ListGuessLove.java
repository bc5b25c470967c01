/*
 * List object carried by DataGuessLove.data; list holds GuessLoveModel entries, shared by
 * reference between setter and getter, and is null until assigned.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.GuessLoveModel;

import java.util.List;

public class ListGuessLove extends BaseData {
	private static final long serialVersionUID = -7401329417891960640L;
	public List<GuessLoveModel> list;

	public List<GuessLoveModel> getList() {
		return list;
	}

	public void setList(List<GuessLoveModel> list) {
		this.list = list;
	}

}
