/*
 * Builds a horizontal tab bar from a string array. setTabs inflates the bar, fills a RadioGroup
 * with one RadioButton per title sized to a third of the screen width, and places an indicator
 * image under the selected tab. A selection, by touch or by selectTab, runs the RadioGroup's
 * checked-change listener. It slides the indicator, scrolls the strip to keep the tab in view, and
 * reports the index. setTabs must run before the other methods except setTabListener, since it
 * creates the views they use.
 */
package com.sina.sinareader.common.viewsupport.navbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.common.util.ScreenUtils;

public class NavBar extends LinearLayout {
    public static interface TabSelectListener {
        public void onTabSelected(int tabIndex);
    }

    private Context context;
    private String[] tabTitles;

    private View rootView;
    private TextView bottomLine;
    private RadioGroup tabGroup;
    private RelativeLayout navContainer;
    /**
     * Current x of the indicator and the start point of the next slide; setTabs resets it to 0.
     */
    private int indicatorOffset = 0;
    private int indicatorWidth = 0; // width of each tab
    /**
     * Fixed at 3 by setTabs; it sets the tab width and picks the reference tab used for scrolling.
     */
    private int visibleTabCount = 0;
    private TabSelectListener tabListener;

    private ImageView leftArrow;
    private ImageView rightArrow;
    private ImageView indicator; // marks the currently selected tab

    private SyncHorizontalScrollView scrollView;

    public NavBar(Context context) {
        super(context);

        this.context = context;
    }

    public NavBar(Context context, AttributeSet attr) {
        super(context, attr);

        this.context = context;
    }

    public final void setTabListener(TabSelectListener listener) {
        this.tabListener = listener;
    }

    /**
     * Rebuilds the whole bar on every call. Each tab's id is its index, so RadioGroup ids match
     * child positions, and the listener relies on that. With a 1080 px screen, each tab and the
     * indicator are 360 px wide.
     */
    public final void setTabs(final String[] titles, final int selectedIndex) {
        indicatorOffset = 0;
        this.removeAllViews();

        visibleTabCount = 3;
        indicatorWidth = ScreenUtils.getInstance(context).getScreenWidth() / visibleTabCount;

        tabTitles = titles;
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_nav_bar, null);
        addView(rootView);

        scrollView = (SyncHorizontalScrollView) rootView.findViewById(R.id.tab_scrollview);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_nav_content);
        bottomLine = (TextView) rootView.findViewById(R.id.tv_nav_bar_bottom_line_color);
        indicator = (ImageView) rootView.findViewById(R.id.iv_nav_indicator);
        leftArrow = (ImageView) rootView.findViewById(R.id.iv_nav_left);
        rightArrow = (ImageView) rootView.findViewById(R.id.iv_nav_right);
        navContainer = (RelativeLayout) rootView.findViewById(R.id.rl_nav);

        ViewGroup.LayoutParams lp = indicator.getLayoutParams();
        lp.width = indicatorWidth;
        indicator.setLayoutParams(lp);
        indicator.setVisibility(View.GONE);

        tabGroup.removeAllViews();
        for (int i = 0; i < tabTitles.length; i++) {
            RadioButton tab = (RadioButton) LayoutInflater.from(context).inflate(
                    R.layout.item_nav_bar, null);
            tab.setId(i);
            tab.setText(tabTitles[i]);
            tab.setTextSize(18);
            if (i == selectedIndex) {
                tab.setChecked(true);
            } else {
                tab.setChecked(false);
            }
            tab.setBackgroundColor(Color.TRANSPARENT);
            tab.setLayoutParams(new LinearLayout.LayoutParams(indicatorWidth, LayoutParams.MATCH_PARENT));

            tabGroup.addView(tab);
        }

        // synchronize the leftArrow and rightArrow using scrollView
        scrollView.setupViews(navContainer, leftArrow, rightArrow, context);

        // select the initial tab once the tabs are laid out
        tabGroup.post(new Runnable() {
            @Override
            public void run() {
                // The listener is attached only after the buttons got their initial checked
                // states, so creation does not report through it. Running in a post lets the tabs
                // be laid out first, and moveIndicator then places the indicator for the initial
                // tab.
                tabGroup.setOnCheckedChangeListener(checkedChangeListener);
                tabGroup.check(selectedIndex);

                // move indicator
                moveIndicator(selectedIndex);

                invalidate();
            }
        });
    }

    /**
     * Simulates a click so the RadioGroup checks the button and the listener runs just as for a
     * touch.
     */
    public final void selectTab(int tabIndex) {
        tabGroup.getChildAt(tabIndex).performClick();
    }

    /**
     * Moves the indicator at once (0 ms) from indicatorOffset to width × tabIndex, shows it, and
     * stores the new offset when done. Tabs past index 1 are scrolled into the second slot: with
     * 360 px tabs and tabIndex 4, len = 1440 - 360 = 1080.
     */
    public final void moveIndicator(final int tabIndex) {
        // move indicator
        final TranslateAnimation animation = new TranslateAnimation(indicatorOffset, indicator
                .getLayoutParams().width
                * tabIndex, 0, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(0);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                indicator.setVisibility(View.VISIBLE);
                indicatorOffset = indicator.getLayoutParams().width * tabIndex;
            }
        });

        indicator.startAnimation(animation);
        // scroll so that the selected tab stays in view
        int len = (tabIndex > 1 ? ((RadioButton) tabGroup
                .getChildAt(tabIndex)).getLeft()
                - ((RadioButton) tabGroup.getChildAt(visibleTabCount - 2))
                        .getLeft() : 0);
        scrollView.smoothScrollTo(len, 0);
    }

    public final void setRootBackgroundColor(int resId) {
        rootView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(resId)));
    }

    /**
     * Only buttons unchecked at call time are recolored; a later selection does not update them.
     */
    public final void setUncheckedTextColor(int resId) {
        int count = tabGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton b = (RadioButton) tabGroup.getChildAt(i);
            if (!b.isChecked()) {
                b.setTextColor(context.getResources().getColor(resId));
            }
        }
    }

    /**
     * Only the button checked at call time is recolored.
     */
    public final void setCheckedTextColor(int resId) {
        int count = tabGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton b = (RadioButton) tabGroup.getChildAt(i);
            if (b.isChecked()) {
                b.setTextColor(context.getResources().getColor(resId));
            }
        }
    }

    /**
     * Takes effect only when that tab is currently checked.
     */
    public final void setTabTextColor(int tabIndex, int resId) {
        RadioButton b = (RadioButton) tabGroup.getChildAt(tabIndex);
        if (b.isChecked()) {
            b.setTextColor(context.getResources().getColor(resId));
        }
    }

    public final void setIndicatorColor(int resId) {
        indicator.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(resId)));
    }

    public final void setBottomLineColor(int resId) {
        bottomLine.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(resId)));
    }   

    /**
     * Finds the button by using checkedId as a child index, which works because setTabs uses
     * indices as ids. The indicator slides from its last x to the button's left over 100 ms, and
     * tabListener hears the index only when the animation ends. The offset is stored at once, so a
     * quick second selection starts from this tab.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, final int checkedId) {
            // smooth scroll to the corresponding one
            RadioButton checkedView = (RadioButton) tabGroup.getChildAt(checkedId);
            // Returns when no child has that index, e.g. the -1 id reported when the check is
            // cleared.
            if (checkedView == null) {
                return;
            }

            if (visibleTabCount > 1) {
                // move indicator
                final TranslateAnimation animation = new TranslateAnimation(indicatorOffset,
                        checkedView.getLeft(), 0, 0);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(100);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (tabListener != null) {
                            tabListener.onTabSelected(checkedId);
                        }
                    }
                });
                indicator.startAnimation(animation);

                int len = (checkedId > 1 ? ((RadioButton) tabGroup
                        .getChildAt(checkedId)).getLeft()
                        - ((RadioButton) tabGroup.getChildAt(visibleTabCount - 2))
                                .getLeft() : 0);
                scrollView.smoothScrollTo(len, 0);
            }

            indicatorOffset = checkedView.getLeft();
        }
    };
}
