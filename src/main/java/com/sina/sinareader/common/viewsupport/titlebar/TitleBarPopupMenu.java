/*
 * Shows a Menu's shown, non-checkable items in a modal list popup at an anchor view and reports
 * the clicked item to a listener. show needs setMenu first and an anchor. It builds a fresh popup
 * and adapter, measures each row to pick a width, and registers for global layout events on the
 * anchor's tree. A layout change shows the popup again, or dismisses it once the anchor is hidden.
 * onDismiss clears the popup and unregisters from the tree observer, and a click dismisses before
 * the listener is told.
 */
package com.sina.sinareader.common.viewsupport.titlebar;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.sina.sinareader.R;

/**
 * Popup menu shown from an anchor view of the title bar.
 */
public final class TitleBarPopupMenu implements View.OnKeyListener, ViewTreeObserver.OnGlobalLayoutListener,
		AdapterView.OnItemClickListener, PopupWindow.OnDismissListener, MenuCallback {
	private MenuAdapter adapter;
	private ListPopupWindow popupWindow;
	private ViewTreeObserver viewTreeObserver;
	private LayoutInflater inflater;
	private Context context;
	private Menu menu;
	private View anchorView;
	private int dropDownWidth;
	private ViewGroup measureParent;
	private ItemClickListener itemClickListener;

	public TitleBarPopupMenu(final Context context, final View anchorView) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		Resources resources = context.getResources();
		// Upper bound for the popup width: the larger of half the screen width and the preferred
		// dialog width, e.g. a 1080 px wide screen allows at least 540 px.
		this.dropDownWidth = Math.max(resources.getDisplayMetrics().widthPixels / 2, resources.getDimensionPixelSize(R.dimen.config_prefDialogWidth));
		this.anchorView = anchorView;
	}

	/**
	 * Set the menu for popup show.
	 * 
	 * @param menu
	 */
	public void setMenu(final Menu menu) {
		this.menu = menu;
	}

	/**
	 * Set anchor view for popup window.
	 * 
	 * @param anchorView
	 */
	public void setAnchorView(View anchorView) {
		this.anchorView = anchorView;
	}

	public void show() {
		popupWindow = new ListPopupWindow(context, null, 0);
		popupWindow.setOnDismissListener(this);
		popupWindow.setOnItemClickListener(this);

		adapter = new MenuAdapter(menu);
		popupWindow.setAdapter(adapter);
		popupWindow.setModal();

		boolean shown = false;
		final View anchor = anchorView;
		if (anchor != null) {
			// The layout listener is added only while no observer is held; onDismiss sets it back
			// to null, so each show/dismiss cycle registers once.
			boolean ensureTreeObserver = viewTreeObserver == null;
			viewTreeObserver = anchor.getViewTreeObserver();
			if (ensureTreeObserver) {
				viewTreeObserver.addOnGlobalLayoutListener(this);
			}
			popupWindow.setAnchorView(anchor);

			final ListPopupWindow popup = popupWindow;
			final ListAdapter adapter = this.adapter;

			int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			int maxWidth = 0;
			View itemView = null;
			int itemType = 0;

			// Measure every item to size the popup to the widest one
			final int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				// A recycled view can only be reused by rows of the same view type, so a change of
				// type drops it.
				final int positionType = adapter.getItemViewType(i);
				if (positionType != itemType) {
					itemType = positionType;
					itemView = null;
				}

				// Rows are inflated against a detached FrameLayout, kept across calls, so their
				// layout params resolve without touching the real list.
				if (measureParent == null) {
					measureParent = new FrameLayout(context);
				}
				itemView = adapter.getView(i, itemView, measureParent);
				itemView.measure(measureSpecWidth, measureSpecHeight);

				final int itemWidth = itemView.getMeasuredWidth();
				maxWidth = Math.max(maxWidth, itemWidth);
			}
			// The popup takes the widest row, capped at dropDownWidth; e.g. rows of 300 and 700 px
			// with a 540 px cap give 540.
			popup.setWidth(Math.min(maxWidth, dropDownWidth));

			popupWindow.setInputMethodNeeded();
			popupWindow.show();
			// The list view is only available after show, so the key listener is attached
			// afterwards.
			popupWindow.getListView().setOnKeyListener(this);

			shown = true;
		}
		if (!shown) {
			throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
		}
	}

	public void dismiss() {
		if (isShowing()) {
			popupWindow.dismiss();
		}
	}

	@Override
	public void onDismiss() {
		popupWindow = null;
		if (viewTreeObserver != null) {
			// Removing a listener from a dead ViewTreeObserver throws, so a live observer is
			// fetched again from the anchor.
			if (!viewTreeObserver.isAlive()) {
				viewTreeObserver = anchorView.getViewTreeObserver();
			}
			viewTreeObserver.removeGlobalOnLayoutListener(this);
			viewTreeObserver = null;
		}
	}

	public boolean isShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		MenuAdapter adapter;
		adapter = this.adapter;
		// The popup closes before the listener runs; the item is looked up by position in the
		// visible-item list.
		dismiss();
		if (itemClickListener != null) {
			itemClickListener.onItemClick(view, adapter.getMenuItem(position));
		}
	}

	@Override
	public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
		boolean consumed = false;
		// Only the release of the Menu key closes the popup and is consumed; every other key
		// passes through.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
			dismiss();
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void onGlobalLayout() {
		if (isShowing()) {
			final View anchor = anchorView;
			// A missing or hidden anchor closes the popup instead of leaving it floating.
			if ((anchor == null) || !anchor.isShown()) {
				dismiss();
			} else if (isShowing()) {
				// Anchor still shown: show the popup again for the new layout
				popupWindow.show();
			}
		}
	}

	private final class MenuAdapter extends BaseAdapter {
		private Menu menu;

		public MenuAdapter(final Menu menu) {
			this.menu = menu;
		}

		@Override
		public int getCount() {
			// Count and lookup rebuild the visible list on every call, so changes to the Menu's
			// items appear after refresh without a new adapter.
			return menu.getVisibleItems().size();
		}

		@Override
		public Object getItem(final int position) {
			return getMenuItem(position);
		}

		public MenuItem getMenuItem(final int position) {
			return menu.getVisibleItems().get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				// The inflated row layout must implement MenuItemBinder, or the cast below fails.
				convertView = inflater.inflate(R.layout.item_title_bar_popup_menu, parent, false);
			}
			final MenuItemView.MenuItemBinder listItemView = (MenuItemView.MenuItemBinder) convertView;
			listItemView.bindItem(getMenuItem(position));
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing before the first show, since the adapter is created there.
	 */
	public void refresh() {
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setItemClickListener(final ItemClickListener listener) {
		this.itemClickListener = listener;
	}
}
