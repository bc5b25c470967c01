/*
 * A bottom bar for the subscription list that offers an add-subscription row and a pair of grid
 * and list toggles, and keeps their icons, backgrounds and visibility matched to the stored
 * display style and to night mode. The constructor inflates the layout into this view and sets the
 * initial visibility from the settings. Clicks go through onClick, which restyles the toggles and
 * tells an OnBottomActionListener only when the chosen style differs from the stored one.
 * applyTheme repaints every themed view for day or night, and playMoveAnimation slides a dot from
 * the grid toggle to the list toggle and then clicks the list toggle itself.
 */
package com.sina.sinareader.subscribe;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;

public final class SubscribeBottomLayout extends LinearLayout implements View.OnClickListener {
    /**
     * 父布局
     */
    private View rootView;
    /**
     * 上下文
     */
    private Context context;
    /**
     * 添加订阅按钮布局
     */
    private View addSubscribeLayout;
    /**
     * 切换列表样式、网格样式布局
     */
    private View changeGridOrListLayout;
    /**
     * Forwarded unchanged to onGridSelected and onListSelected; nothing in this class assigns it
     * after its initial false.
     */
    private boolean pendingFlag = false;
    /**
     * 添加订阅图标
     */
    private ImageView addSubscribeIcon;
    /**
     * 添加订阅文字
     */
    private TextView addSubscribeText;
    /**
     * 网格图标
     */
    private ImageView gridIcon;
    /**
     * 列表图标
     */
    private ImageView listIcon;
    /**
     * 网格图片圆点图标
     */
    private ImageView gridRoundIcon;
    /**
     * 列表图片圆点图标
     */
    private ImageView listRoundIcon;
    /**
     * 水平分割线
     */
    private TextView horizontalSeparator;
    /**
     * 垂直分割线
     */
    private TextView verticalSeparator;
    /**
     * 底部按钮监听器
     */
    private OnBottomActionListener bottomActionListener;
    /**
     * 分割线
     */
    private TextView listSeparatorTop;
    /**
     * 网格布局
     */
    private View gridLayout;
    /**
     * 列表布局
     */
    private View listLayout;
    
    /**
     * Views are looked up from the inflated root, so every id below must exist in
     * layout_my_subscribe_bottom or the matching field is null and later calls on it fail.
     */
    public SubscribeBottomLayout(Context context) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
        // Passing this with attachToRoot true puts the inflated children directly inside this
        // LinearLayout, so the vertical orientation set just above governs them.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_my_subscribe_bottom, this, true);
        addSubscribeLayout = rootView.findViewById(R.id.layout_my_subscribe_bottom_add_subscribe);
        changeGridOrListLayout = rootView.findViewById(R.id.layout_my_subscribe_bottom_change_to_grid_or_list);
        addSubscribeIcon = (ImageView) rootView.findViewById(R.id.image_view_my_subscribe_bottom_add_subscribe);
        addSubscribeText = (TextView) rootView.findViewById(R.id.text_view_my_subscribe_bottom_add_subscribe);
        gridIcon = (ImageView) rootView.findViewById(R.id.image_view_my_subscribe_bottom_change_to_grid);
        listIcon = (ImageView) rootView.findViewById(R.id.image_view_my_subscribe_bottom_change_to_list);
        gridRoundIcon = (ImageView) rootView.findViewById(R.id.image_view_my_subscribe_bottom_change_to_grid_round);
        listRoundIcon = (ImageView) rootView.findViewById(R.id.image_view_my_subscribe_bottom_change_to_list_round);
        horizontalSeparator = (TextView) rootView.findViewById(R.id.tv_my_subscribe_bottom_horizontal_seprate_line);
        verticalSeparator = (TextView) rootView.findViewById(R.id.tv_my_subscribe_bottom_vertical_seprate_line);
        listSeparatorTop = (TextView) rootView.findViewById(R.id.tv_my_subscribe_list_seprate_line_top);
        gridLayout = rootView.findViewById(R.id.layout_change_to_grid);
        listLayout = rootView.findViewById(R.id.layout_change_to_list);
        // The code treats a true value as grid style: the add-subscription row and its top
        // separator are hidden in grid mode and shown in list mode, the same rule onClick applies.
        boolean gridStyle = SinaReaderApp.getInstance().settings.isMySubscribeDisplayStyle();
        if (gridStyle) {
            addSubscribeLayout.setVisibility(View.GONE);
            listSeparatorTop.setVisibility(View.GONE);
        } else {
            addSubscribeLayout.setVisibility(View.VISIBLE);
            listSeparatorTop.setVisibility(View.VISIBLE);
        }
        // Only these three views react to clicks, and onClick tells them apart by view id.
        addSubscribeLayout.setOnClickListener(this);
        gridLayout.setOnClickListener(this);
        listLayout.setOnClickListener(this);
        // A transparent background lets whatever lies beneath the bar show through it.
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
    }
    
    /**
     * 设置底部按钮监听器
     * @param bottomActionListener
     */
    public final void setBottomActionListener(OnBottomActionListener bottomActionListener) {
        // May be null: every callback site checks for null, so with no listener the clicks only
        // change the visuals.
        this.bottomActionListener = bottomActionListener;
    }
    
    /**
     * 底部按钮监听器
     */
    public static interface OnBottomActionListener {
        /**
         * Called for each tap on the add-subscription row, whatever the current style.
         */
        void onAddSubscribeClick();
        /**
         * Called only when grid is tapped while the stored style is not grid.
         */
        void onGridSelected(boolean pendingFlag);
        /**
         * Called only when list is tapped while the stored style is grid.
         */
        void onListSelected(boolean pendingFlag);
    }
    
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_my_subscribe_bottom_add_subscribe:
                if (bottomActionListener != null) {
                    bottomActionListener.onAddSubscribeClick();
                }
                break;
            // The visuals are reset on every tap, but the listener is told only when the stored
            // setting is not already grid, so a second tap on the active toggle fires no callback.
            case R.id.layout_change_to_grid:
                addSubscribeLayout.setVisibility(View.GONE);
                listSeparatorTop.setVisibility(View.GONE);
                // Night mode is read at click time, so the icon set follows the current theme
                // rather than the one in force when the bar was built.
                boolean nightMode = SinaReaderApp.getInstance().nightMode;
                if (nightMode) {
                    gridIcon.setImageResource(R.drawable.night_icon_my_subscirbe_grid_selected);
                    listIcon.setImageResource(R.drawable.night_icon_my_subscirbe_list_unselected);
                    changeGridOrListLayout.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_common_bg_color)));
                } else {
                    gridIcon.setImageResource(R.drawable.icon_my_subscirbe_grid_selected);
                    listIcon.setImageResource(R.drawable.icon_my_subscirbe_list_unselected);
                    changeGridOrListLayout.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.common_bg_color)));
                }
                boolean gridStyle = SinaReaderApp.getInstance().settings.isMySubscribeDisplayStyle();
                if (!gridStyle) {
                    if (bottomActionListener != null) {
                        bottomActionListener.onGridSelected(pendingFlag);
                    }
                }
                break;
            // Mirrors the grid branch. playMoveAnimation also reaches this branch through
            // performClick, so its callback depends on the stored style still being grid at that
            // moment.
            case R.id.layout_change_to_list:
                addSubscribeLayout.setVisibility(View.VISIBLE);
                listSeparatorTop.setVisibility(View.VISIBLE);
                boolean isNight = SinaReaderApp.getInstance().nightMode;
                if (isNight) {
                    gridIcon.setImageResource(R.drawable.night_icon_my_subscirbe_grid_unselected);
                    listIcon.setImageResource(R.drawable.night_icon_my_subscirbe_list_selected);
                    changeGridOrListLayout.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_my_subscribe_list_overall_bg_color)));
                } else {
                    gridIcon.setImageResource(R.drawable.icon_my_subscirbe_grid_unselected);
                    listIcon.setImageResource(R.drawable.icon_my_subscirbe_list_selected);
                    changeGridOrListLayout.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.my_subscribe_list_overall_bg_color)));
                }
                boolean isGrid = SinaReaderApp.getInstance().settings.isMySubscribeDisplayStyle();
                if (isGrid) {
                    if (bottomActionListener != null) {
                        bottomActionListener.onListSelected(pendingFlag);
                    }
                }
                break;
        }
    }
    
    /**
     * 应用主题配色
     * @param nightMode
     */
    public final void applyTheme(boolean nightMode) {
        if (nightMode) {
            addSubscribeIcon.setImageResource(R.drawable.night_icon_my_subscribe_bottom_add_subscribe);
            addSubscribeText.setTextColor(context.getResources().getColor(R.color.night_my_subscribe_bottom_add_subscribe_text_color));
            horizontalSeparator.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_my_subscribe_bottom_horizontal_seprate_line_bg_color)));
            verticalSeparator.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_my_subscribe_bottom_vertical_seprate_line_bg_color)));
            boolean gridStyle = SinaReaderApp.getInstance().settings.isMySubscribeDisplayStyle();
            if (gridStyle) {
                gridIcon.setImageResource(R.drawable.night_icon_my_subscirbe_grid_selected);
                listIcon.setImageResource(R.drawable.night_icon_my_subscirbe_list_unselected);
                changeGridOrListLayout.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_common_bg_color)));
            } else {
                gridIcon.setImageResource(R.drawable.night_icon_my_subscirbe_grid_unselected);
                listIcon.setImageResource(R.drawable.night_icon_my_subscirbe_list_selected);
                changeGridOrListLayout.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_my_subscribe_list_overall_bg_color)));
            }
            // The add-subscription row and its separator are recoloured even while hidden, so they
            // are already correct when list mode shows them again.
            addSubscribeLayout.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_my_subscribe_list_content_bg_color)));
            listSeparatorTop.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.night_my_subscribe_list_overall_bg_color)));
        } else {
            addSubscribeIcon.setImageResource(R.drawable.icon_my_subscribe_bottom_add_subscribe);
            addSubscribeText.setTextColor(context.getResources().getColor(R.color.my_subscribe_bottom_add_subscribe_text_color));
            horizontalSeparator.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.my_subscribe_bottom_horizontal_seprate_line_bg_color)));
            verticalSeparator.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.my_subscribe_bottom_vertical_seprate_line_bg_color)));
            boolean gridStyle = SinaReaderApp.getInstance().settings.isMySubscribeDisplayStyle();
            if (gridStyle) {
                gridIcon.setImageResource(R.drawable.icon_my_subscirbe_grid_selected);
                listIcon.setImageResource(R.drawable.icon_my_subscirbe_list_unselected);
                changeGridOrListLayout.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.common_bg_color)));
            } else {
                gridIcon.setImageResource(R.drawable.icon_my_subscirbe_grid_unselected);
                listIcon.setImageResource(R.drawable.icon_my_subscirbe_list_selected);
                changeGridOrListLayout.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.my_subscribe_list_overall_bg_color)));
            }
            addSubscribeLayout.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.my_subscribe_list_content_bg_color)));
            listSeparatorTop.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.my_subscribe_list_overall_bg_color)));
        }
    }
    
    /**
     * Receives a single onFinished call after the move animation, its delay and the simulated list
     * click have all run.
     */
    public static interface OnAnimationFinishListener {
        void onFinished();
    }
    
    /**
     * Posting the work defers it until this view has been laid out, so getLocationOnScreen returns
     * real positions instead of zeros.
     */
    public final void playMoveAnimation(final OnAnimationFinishListener finishListener) {
        this.post(new Runnable() {
			@Override
			public final void run() {
				gridRoundIcon.setVisibility(View.VISIBLE);
				listRoundIcon.setVisibility(View.INVISIBLE);
				final int[] gridLocation = new int[2];
				gridRoundIcon.getLocationOnScreen(gridLocation);
				final int[] listLocation = new int[2];
				listRoundIcon.getLocationOnScreen(listLocation);
				// The dot moves only along x by the screen distance between the two dots. For
				// example, a grid dot at x=100 and a list dot at x=260 give a 160-pixel slide over
				// the 1400 ms set below.
				final TranslateAnimation animation = new TranslateAnimation(0, listLocation[0] - gridLocation[0],  0, 0);
				animation.setDuration(1400);
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(final Animation animation) {
						if (finishListener != null) {
							
						}
					}
					
					@Override
					public void onAnimationRepeat(final Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(final Animation animation) {
						// At the end the moving dot is hidden and the list dot is shown in its
						// place, so the dot appears to come to rest on the list toggle.
						gridRoundIcon.setVisibility(View.INVISIBLE);
						listRoundIcon.setVisibility(View.VISIBLE);
						// The list dot stays visible for 500 ms before it is hidden. A full run
						// therefore takes about 1.9 seconds after layout before finishListener
						// fires.
						SinaReaderApp.getInstance().getMainHandler().postDelayed(new Runnable() {
							@Override
							public final void run() {
								listRoundIcon.setVisibility(View.INVISIBLE);
								// Goes through onClick's list branch, which restyles the toggles
								// and may call onListSelected before onFinished is reported.
								listLayout.performClick();
								if (finishListener != null) {
									finishListener.onFinished();
								}
							}
						}, 500);
					}
				});
				gridRoundIcon.startAnimation(animation);
			}
        });
    }
}
