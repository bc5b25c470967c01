/*
 * List object used by both DataSubject and DataSubscribe as their data; list holds SubjectModel
 * entries by reference.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.SubjectModel;

import java.util.List;

public class ListSubject extends BaseData {
	private static final long serialVersionUID = -7401329417891960640L;
	public List<SubjectModel> list;
	public List<SubjectModel> getList() {
		return list;
	}
	public void setList(List<SubjectModel> list) {
		this.list = list;
	}
}
