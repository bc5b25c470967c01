/*
 * Holds an ordered list of menu items and the owner they share. setOwner pushes the owner onto
 * items already added, and each add method passes the current owner to the new item, so items
 * added before or after setOwner end up with the same owner. getVisibleItems builds a new list on
 * each call, keeping only shown items that are not checkable; the popup menu's adapter reads this
 * list.
 */
package com.sina.sinareader.common.viewsupport.titlebar;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public final class Menu {

	private List<MenuItem> items = new ArrayList<MenuItem>();
	private MenuOwner owner = null;

	public Menu() {
	}

	public final void setOwner(final MenuOwner owner) {
		this.owner = owner;
		for (int i = 0; i < items.size(); i++) {
			this.items.get(i).owner = owner;
		}
	}

	public final MenuItem addItem(final int itemId, final int titleRes, final int labelRes, final boolean enabled) {
		MenuItem item = new MenuItem(itemId, titleRes, labelRes, enabled, owner);
		items.add(item);
		return item;
	}

	public final MenuItem addItemWithLayout(final int itemId, final int titleRes, final int labelRes, LinearLayout.LayoutParams params) {
		MenuItem item = new MenuItem(itemId, titleRes, labelRes, true, owner);
		item.setLayoutParams(params);
		items.add(item);
		return item;
	}

	/**
	 * Builds the fixed subscribe item with the given text colour; a null lp leaves the item's
	 * layout params unset.
	 */
	public final MenuItem addDefaultItem(int textColor, LinearLayout.LayoutParams lp) {
		MenuItem item = new MenuItem(textColor, owner);
		if (lp != null) {
			item.setLayoutParams(lp);
		}
		items.add(item);
		return item;
	}

	public final List<MenuItem> getItems() {
		return items;
	}

	public final List<MenuItem> getVisibleItems() {
		List<MenuItem> visualItems = new ArrayList<MenuItem>();
		for (int i = 0; i < items.size(); i++) {
			final MenuItem item = items.get(i);
			if (item.isShown() && !item.isCheckable()) {
				visualItems.add(item);
			}
		}
		return visualItems;
	}

}
