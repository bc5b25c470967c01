/*
 * Shows a screen with only a title bar. The view is built in code as a RelativeLayout holding that
 * bar, and there is no data to load and no broadcast to receive.
 */
package com.sina.sinareader.applist;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sina.sinareader.R;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;

/**
 * 应用推荐页面（左侧菜单“应用推荐”入口）：标题栏与返回
 */
public class AppListActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        // Returns 0 because findViewById builds the tree and calls setContentView itself.
        return 0;
    }

    @Override
    protected void findViewById() {
        mMainLayout = new RelativeLayout(this);
        mTitleBarLayout = new TitleBarLayout(this);
        mMainLayout.addView(mTitleBarLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.title_bar_height)));
        setContentView(mMainLayout);
    }

    @Override
    protected void initTitle(TitleBarLayout titleBar) {
        titleBar.setTitleRes(R.string.menu_app_list);
        // The title text comes from a string resource, and the back button is wired to this
        // activity.
        titleBar.setBackButton(this);
    }

    @Override
    protected void initDate(Bundle savedInstanceState) {
    }

    @Override
    protected boolean registerReceiver() {
        // Returns false, so this screen takes part in no broadcasts.
        return false;
    }
}
