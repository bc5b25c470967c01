package com.sina.sinareader.common.viewsupport.titlebar;

/**
 * Supplies and prepares the title bar menu and handles its item selections.
 */
public interface OptionsMenuCallback extends OnOptionsItemSelectedListener {
	/**
	 * Prepare the title bar menu.
	 * 
	 * @param menu
	 *            the menu to prepare
	 */
	void onPrepareOptionsMenu(Menu menu);

	/**
	 * Create the menu of the title bar.
	 * 
	 * @return {@link Menu}
	 */
	Menu onCreateOptionsMenu();
}
