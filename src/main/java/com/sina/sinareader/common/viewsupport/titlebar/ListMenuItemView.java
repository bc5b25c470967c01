/*
 * Shows one menu item as a list row with a title and an icon added on demand. bindItem copies the
 * item's shown, label, icon and enabled state into the row, and onMeasure makes the icon as wide
 * as a fixed row height. The title view is looked up in onFinishInflate, so the row must be
 * inflated from a layout that has R.id.title before bindItem is called.
 */
package com.sina.sinareader.common.viewsupport.titlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.sinareader.R;

public class ListMenuItemView extends LinearLayout implements MenuItemView.MenuItemBinder {

    private MenuItem item;

    private boolean showIcon;

    private ImageView icon;

    private TextView title;

    private LayoutInflater inflater;

    public ListMenuItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListMenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Drops the LinearLayout background so any row highlight comes from the hosting list's
        // selector.
        setBackgroundDrawable(null);

        title = (TextView) findViewById(R.id.title);

    }

    @Override
    public final void bindItem(MenuItem item) {
        this.item = item;
        // The row's visibility follows isShown, while its enabled state at the end follows
        // isVisible.
        setVisibility(item.isShown() ? VISIBLE : GONE);

        // 设置标题名称
        String titleString = getResources().getString(item.getLabelRes());
        if (titleString != null) {
            this.title.setText(titleString);

            // 显示标题
            if (this.title.getVisibility() != VISIBLE) {
                this.title.setVisibility(VISIBLE);
            }
        } else {
            // 隐藏标题
            if (this.title.getVisibility() != GONE) {
                this.title.setVisibility(GONE);
            }
        }

        // 显示/隐藏图标
        int iconRes = item.getTitleRes();
        // The icon is off only when the item has no icon resource and showIcon is false; showIcon
        // is never set here, so it keeps its default of false.
        boolean enableIcon = this.item.getTitleRes() == 0 && !showIcon ? false
                : true;
        // An icon view is created only if the item has a resource. Once created it is reused, and
        // later items without one just hide it.
        if (enableIcon && (icon != null || iconRes != 0)) {
            if (icon == null) {
                if (inflater == null) {
                    inflater = LayoutInflater.from(getContext());
                }
                // 自定义菜单项图标样式
                icon = (ImageView) inflater.inflate(R.layout.item_list_menu_image, this, false);
                // Index 0 puts the icon before the title in the horizontal row.
                addView(icon, 0);
            }
            if (iconRes != 0) {
                // 设置菜单项图标
                icon.setImageResource(this.item.getTitleRes());

                // 显示图标
                if (icon.getVisibility() != VISIBLE) {
                    icon.setVisibility(VISIBLE);
                }
            } else {
                // 隐藏图标
                icon.setVisibility(GONE);
            }
        }

        setEnabled(item.isVisible());

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (icon != null) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            LinearLayout.LayoutParams iconLp = (LinearLayout.LayoutParams) icon.getLayoutParams();
            // Only a positive fixed row height counts. For example, a row height of 48 px with an
            // icon width of WRAP_CONTENT (-2) gives an icon 48 px wide. A width the icon already
            // has above zero is kept.
            if (lp.height > 0 && iconLp.width <= 0) {
                iconLp.width = lp.height;
            }
        }
        // The icon width must change before super.onMeasure so this pass already uses it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
