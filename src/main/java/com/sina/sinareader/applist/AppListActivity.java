package com.sina.sinareader.applist;

import android.os.Bundle;

import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;

/**
 * 应用推荐页面（左侧菜单“应用推荐”入口）
 */
public class AppListActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void findViewById() {
    }

    @Override
    protected void initTitle(TitleBarLayout titleBar) {
        titleBar.setTitle("应用推荐");
        titleBar.setBackButton(this);
    }

    @Override
    protected void initDate(Bundle savedInstanceState) {
    }

    @Override
    protected boolean registerReceiver() {
        return false;
    }
}
