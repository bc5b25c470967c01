/*
 * Hosts an inflated title bar with a home icon, a text or image title, two mask views and a row of
 * action views. An options callback supplies a Menu: each checkable, shown item becomes an action
 * view, and any non-checkable item adds a trailing "more" button that opens a TitleBarPopupMenu
 * over the same menu. Clicks on action views reach the callback through clickListener, and clicks
 * in the popup reach it through onItemClick. The menu is built at once in setOptionsCallback, and
 * onLayout builds it again if actionMenu is still null.
 */
package com.sina.sinareader.common.viewsupport.titlebar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.sinareader.R;

import java.util.Iterator;

public class TitleBarLayout extends FrameLayout implements MenuCallback.ItemClickListener {

    private static final String TAG = TitleBarLayout.class.getSimpleName();

    private OptionsMenuCallback optionsCallback;

    private TitleBarPopupMenu morePopup;

    /** 菜单图标之间的间距 */
    private int actionPadding;

    /** 行为菜单 */
    private Menu actionMenu;

    /**
     * Set as owner of the built menu and of the synthetic "more" item.
     */
    private MenuOwner menuListener = new MenuOwner() {
    };

    private OnLongClickListener longClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Each action view's tag holds its MenuItem; addActionView sets it on whichever view
            // gets the listeners.
            MenuItem item = (MenuItem) v.getTag();
            if (null != item && item.getLabelRes() != 0) {
                Toast.makeText(getContext(), getContext().getResources().getString(item.getLabelRes()), Toast.LENGTH_SHORT).show();
            }

            // Returning true consumes the long press, so no click follows the toast.
            return true;
        }
    };

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            MenuItem item = (MenuItem) v.getTag();
            // The synthetic "more" item opens the popup; any other item goes to the options
            // callback.
            if (item.getItemId() == R.id.action_bar_more_id) {
                showMoreMenu();
            } else {
                if (optionsCallback != null) {
                    optionsCallback.onOptionsItemSelected(item, v);
                }
            }
        }

    };

    /** 标题栏 */
    private View titleBarView;

    /** 遮罩层 */
    private View maskView1, maskView2;

    /** 标题栏高度 */
    private int titleBarHeight;

    /** 标题栏宽度 */
    private int titleBarWidth;

    /**
     * setOptionsCallback: 添加菜单项点击回调
     * 
     * @param optionsCallback
     */
    public final void setOptionsCallback(OptionsMenuCallback optionsCallback) {
        this.optionsCallback = optionsCallback;
        // A null callback clears the menu and every action view, so the bar shows no actions.
        if (null == optionsCallback) {
            actionMenu = null;
            LinearLayout actionLayout = (LinearLayout) titleBarView.findViewById(R.id.layout_title_bar_action);
            actionLayout.removeAllViews();
        } else {
            actionMenu = optionsCallback.onCreateOptionsMenu();
            actionMenu.setOwner(menuListener);

            LinearLayout actionLayout = (LinearLayout) titleBarView.findViewById(R.id.layout_title_bar_action);
            // Old action views are removed first so the rebuild does not add duplicates.
            actionLayout.removeAllViews();

            // 重建标题栏菜单
            rebuildActions();
        }
    }

    public TitleBarLayout(Context context) {
        this(context, null);
    }

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with a null root ignores the layout root's own layout_ attributes, so addView
        // gives it FrameLayout's default params.
        titleBarView = LayoutInflater.from(context).inflate(R.layout.layout_title_bar, null);
        maskView1 = titleBarView.findViewById(R.id.title_bar_mask_view1);
        maskView2 = titleBarView.findViewById(R.id.title_bar_mask_view2);

        addView(titleBarView);

        Resources res = getResources();
        titleBarHeight = res.getDimensionPixelSize(R.dimen.title_bar_height);
        // These two dimensions are the pixel size of every action view whose item brings no layout
        // params.
        titleBarWidth = res.getDimensionPixelSize(R.dimen.title_bar_width);

    }

    public final void setBarColor(int color) {
        titleBarView.setBackgroundDrawable(new ColorDrawable(color));
    }

    public final void setTopLineColor(int color) {
        titleBarView.findViewById(R.id.title_bar_top_line).setBackgroundDrawable(new ColorDrawable(color));
    }

    public final void setMask1Visibility(int visibility) {
        maskView1.setVisibility(visibility);
    }

    public final void setMask1Color(int color) {
        maskView1.setBackgroundDrawable(new ColorDrawable(color));
    }

    public final void setMask2Visibility(int visibility) {
        maskView2.setVisibility(visibility);
    }

    public final void setMask2Color(int color) {
        maskView2.setBackgroundDrawable(new ColorDrawable(color));
    }

    private void showHomeButton() {
        View homeLayout = titleBarView.findViewById(R.id.layout_title_bar_home);
        homeLayout.setVisibility(View.VISIBLE);
    }

    public final void hideHomeButton() {
        View homeLayout = titleBarView.findViewById(R.id.layout_title_bar_home);
        // INVISIBLE keeps the home button's space, so the title does not shift.
        homeLayout.setVisibility(View.INVISIBLE);
    }

    public final void setBackButton(final Activity activity) {
        setHomeIcon(R.drawable.icon_titlebar_back_white, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

    }

    public final void setHomeIconRes(int homeIconRes) {
        // A resource of 0 hides the button and also clears the icon image.
        if (homeIconRes != 0) {
            showHomeButton();
        } else {
            hideHomeButton();
        }

        ImageView homeIcon = (ImageView) titleBarView.findViewById(R.id.title_bar_icon);
        homeIcon.setImageResource(homeIconRes);
    }

    public final void setHomeIcon(int homeIconRes, View.OnClickListener listener) {
        if (homeIconRes != 0) {
            showHomeButton();
        } else {
            hideHomeButton();
        }

        ImageView homeIcon = (ImageView) titleBarView.findViewById(R.id.title_bar_icon);
        homeIcon.setImageResource(homeIconRes);
        homeIcon.setOnClickListener(listener);
    }

    public final void setTitleRes(int resId) {

        if (resId != 0) {
            TextView titleView = (TextView) titleBarView.findViewById(R.id.title_bar_title);
            titleView.setText(resId);
        } else {
            TextView titleView = (TextView) titleBarView.findViewById(R.id.title_bar_title);
            titleView.setText(null);
        }

    }

    public final void setTitleImageRes(int resId) {
        // A non-positive id is ignored and the current title image stays.
        if (resId > 0) {
            ImageView imageTitleView = (ImageView) titleBarView.findViewById(R.id.title_bar_image_title);
            imageTitleView.setImageResource(resId);
        }
    }

    public final void setTitle(String title) {
        TextView titleView = (TextView) titleBarView.findViewById(R.id.title_bar_title);
        titleView.setText(title);
    }

    public final void setStyledTitle(SpannableString styledTitle) {
        TextView titleView = (TextView) titleBarView.findViewById(R.id.title_bar_title);
        titleView.setText(styledTitle);
    }

    public final void setTitleColor(int color) {
        TextView titleView = (TextView) titleBarView.findViewById(R.id.title_bar_title);
        titleView.setTextColor(color);
    }

    public final void setTitleMaxWidth(int width) {
        TextView titleView = (TextView) titleBarView.findViewById(R.id.title_bar_title);
        titleView.setMaxWidth(width);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Covers the case where a callback is set and actionMenu is null. Once the menu is built
        // it is not null, so later layouts do not rebuild.
        if (null != optionsCallback) {
            if (null == actionMenu) {
                actionMenu = optionsCallback.onCreateOptionsMenu();
                actionMenu.setOwner(menuListener);

                LinearLayout actionLayout = (LinearLayout) titleBarView.findViewById(R.id.layout_title_bar_action);
                actionLayout.removeAllViews();

                // 重建标题栏菜单
                rebuildActions();
            }
        }

    }

    /**
     * addActionView: 添加菜单项视图
     * 
     * @param item
     */
    private void addActionView(MenuItem item) {
        // 目前只显示可设置的菜单项
        if (item.isCheckable()) {
            // Items that are not checkable get no view here; rebuildActions reaches them through
            // the "more" popup.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_title_bar_active, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.title_bar_action_visiable_item);
            TextView textView = (TextView) view.findViewById(R.id.title_bar_action_visiable_text_item);

            // isVisible decides whether the item is clickable at all, and isEnabled decides
            // whether the text or the image view gets the click listener.
            if (item.isVisible()) {
                // 显示
                if (item.isEnabled()) {
                    textView.setOnClickListener(this.clickListener);
                } else {
                    imageView.setOnClickListener(this.clickListener);
                }
            } else {
                // 隐藏
                imageView.setOnClickListener(null);
                textView.setOnClickListener(null);
            }

            // isEnabled picks the presentation: titleRes is shown as text when enabled and as a
            // drawable when not.
            if (item.isEnabled()) {
                // 0 keeps the layout's color.
                int textColor = item.getTextColor();
                if (textColor != 0) {
                    textView.setTextColor(textColor);
                }

                textView.setText(item.getTitleRes());
                textView.setTag(item);
                textView.setOnLongClickListener(this.longClickListener);
            } else {
                imageView.setImageResource(item.getTitleRes());
                imageView.setTag(item);
                imageView.setOnLongClickListener(this.longClickListener);
            }

            if (item.getItemId() == R.id.action_bar_more_id) {
                // The popup is created with the first "more" view. Later rebuilds only re-anchor
                // it to the new view, so its listener and state carry over.
                if (morePopup == null) {
                    morePopup = new TitleBarPopupMenu(getContext(), view);
                    morePopup.setItemClickListener(TitleBarLayout.this);
                }
                if (morePopup != null) {
                    morePopup.setAnchorView(view);
                }
            }

            // Item params win; otherwise the view is sized titleBarWidth by titleBarHeight pixels.
            if (item.getLayoutParams() != null) {
                LinearLayout actionLayout = (LinearLayout) titleBarView.findViewById(R.id.layout_title_bar_action);
                actionLayout.addView(view, item.getLayoutParams());
            } else {
                LinearLayout actionLayout = (LinearLayout) titleBarView.findViewById(R.id.layout_title_bar_action);
                actionLayout.addView(view, titleBarWidth, titleBarHeight);
            }
        }
    }

    public final void hide() {
        this.setVisibility(View.GONE);
    }

    public final void show() {
        this.setVisibility(View.VISIBLE);
    }

    private void rebuildActions() {
        boolean overflowNeeded = false;

        // One non-checkable item is enough to need the "more" button, so the scan stops at the
        // first.
        Iterator<MenuItem> iterator = actionMenu.getItems().iterator();
        while (iterator.hasNext()) {
            MenuItem item = iterator.next();
            if (!item.isCheckable()) {
                overflowNeeded = true;
                break;
            }
        }

        iterator = actionMenu.getItems().iterator();
        while (iterator.hasNext()) {
            MenuItem item = iterator.next();
            // Action views are added in menu order. For example, items A (checkable, shown) and B
            // (not checkable) give A's view followed by the "more" button.
            if (item.isCheckable() && item.isShown()) {
                addActionView(item);
            }
        }

        if (overflowNeeded) {
            // The "more" button is added last, so it always ends the action row.
            MenuItem item = new MenuItem(R.id.action_bar_more_id, R.drawable.icon_navbar_more_menu, 0, false, menuListener);

            addActionView(item);
        }
    }

    @Override
    public final void onItemClick(View view, MenuItem item) {
        // Popup item clicks go to the same callback as action view clicks.
        if (optionsCallback != null) {
            optionsCallback.onOptionsItemSelected(item, view);
        }

    }

    public final void dismissMoreMenu() {
        // The more popup exists only after a rebuild with a more button.
        if (morePopup != null) {
            morePopup.dismiss();
        }
    }

    public final boolean isMoreMenuShowing() {
        return morePopup == null ? false : morePopup.isShowing();
    }

    public final void showMoreMenu() {
        // Opens nothing if no "more" button was built or the menu has no visible items.
        if (morePopup != null && actionMenu != null && actionMenu.getVisibleItems().size() > 0) {
            morePopup.setMenu(actionMenu);
            morePopup.refresh();
            if (optionsCallback != null) {
                // onPrepareOptionsMenu runs after refresh() and before show().
                optionsCallback.onPrepareOptionsMenu(actionMenu);
            }

            morePopup.show();
        }
    }

    public final void setTitleTextColor(int color) {
        TextView titleView = (TextView) titleBarView.findViewById(R.id.title_bar_title);
        titleView.setTextColor(color);
    }

    public final void setTitleClickListener(OnClickListener listener) {
        // The listener covers the whole title area, not just the text.
        View titleLayout = titleBarView.findViewById(R.id.title_bar_title_area);
        titleLayout.setOnClickListener(listener);
    }

}
