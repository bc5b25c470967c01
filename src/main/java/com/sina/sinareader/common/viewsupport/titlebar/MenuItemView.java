/*
 * Lets a popup row view fill itself from a MenuItem when bound.
 */
package com.sina.sinareader.common.viewsupport.titlebar;

public interface MenuItemView {
	public static interface MenuItemBinder {
		public void bindItem(MenuItem item);
	}
}
