package com.sina.sinareader.common.viewsupport.titlebar;

import android.view.View;

/**
 * Receives title bar menu selections together with the view that was tapped.
 */
public interface OnOptionsItemSelectedListener {
	/**
	 * Called when an item of the title bar menu is selected.
	 * 
	 * @param item
	 *            the selected menu item
	 * @param source
	 *            the view of the selected item
	 */
	boolean onOptionsItemSelected(MenuItem item, View source);
}
