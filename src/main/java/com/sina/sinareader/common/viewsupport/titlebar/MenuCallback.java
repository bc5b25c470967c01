package com.sina.sinareader.common.viewsupport.titlebar;

import android.view.View;

/**
 * Groups the popup menu callback types. TitleBarPopupMenu implements it so it can use
 * ItemClickListener directly.
 */
public interface MenuCallback {

	public static interface ItemClickListener {
		/**
		 * Called when an item of the popup menu is clicked.
		 * 
		 * @param source
		 *            the clicked item view
		 * @param menuItem
		 *            the clicked menu item
		 */
		void onItemClick(View source, MenuItem menuItem);
	}
}
