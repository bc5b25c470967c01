/*
 * list holds the page's entries in reply order; it stays null when the reply has no list.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;
import com.sina.sinareader.common.model.Favourite;

import java.util.List;

/**
 * 收藏列表的一页。
 */
public class ListFavourite extends BaseData {
	private static final long serialVersionUID = 1L;
	public List<Favourite> list;
}
