package com.sina.sinareader.common.viewsupport.titlebar;

import android.widget.LinearLayout;

import com.sina.sinareader.R;

public final class MenuItem {
	private LinearLayout.LayoutParams layoutParams;
	MenuOwner owner = null;
	private int textColor = 0;
	private int titleRes = 0;
	private int labelRes = 0;
	private boolean checkable = false;
	private int type = 2;
	private boolean enabled = false;
	private int itemId = 0;
	private boolean highlighted = false;
	private int hidden = 0;

	private boolean visible = true;

	public final LinearLayout.LayoutParams getLayoutParams() {
		return layoutParams;
	}

	public final void setLayoutParams(LinearLayout.LayoutParams layoutParams) {
		this.layoutParams = layoutParams;
	}

	/**
	 * Every item built here is visible, has hidden set to zero and is checkable (setCheckable(false)
	 * moves it to the "more" popup). Only enabled comes from the caller.
	 */
	protected MenuItem(final int itemId, final int titleRes, final int labelRes, final boolean enabled, final MenuOwner owner) {
		this.itemId = itemId;
		this.titleRes = titleRes;
		this.labelRes = labelRes;
		this.type = 2;
		this.checkable = true;
		this.enabled = enabled;
		this.visible = true;
		this.hidden = 0x00;
		this.owner = owner;
	}

	/**
	 * Reuses the main constructor with fixed resources and stores the given text colour.
	 */
	protected MenuItem(final int textColor, final MenuOwner owner) {
		this(R.id.menu_add_or_delete_subscribe, R.string.subscribe, R.string.subscribe, true, owner);
		this.textColor = textColor;
	}

	public final int getLabelRes() {
		return labelRes;
	}

	public final int getTitleRes() {
		return titleRes;
	}

	public final boolean isCheckable() {
		return checkable;
	}

	/**
	 * A checkable item is a button on the title bar; any other item is listed in the "more" popup.
	 */
	public final MenuItem setCheckable(final boolean checkable) {
		this.checkable = checkable;
		return this;
	}

	public final boolean isVisible() {
		return visible;
	}

	/**
	 * An item counts as shown only while hidden is zero. This is independent of the visible flag.
	 */
	public final boolean isShown() {
		return hidden == 0;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final int getItemId() {
		return itemId;
	}

	public final void setTextColor(final int textColor) {
		this.textColor = textColor;
	}

	public final int getTextColor() {
		return textColor;
	}

}
