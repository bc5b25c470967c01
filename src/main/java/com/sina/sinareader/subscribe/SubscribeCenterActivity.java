/*
 * Hosts the two-pane subscribe center: a category list and a source list for the chosen category,
 * each in its own container. On start it reads the push flag, an optional log mode for the stats
 * report and a preselected category id from the intent extras, then inserts the category fragment.
 * Its listener swaps in a new SubscribeSourceFragment whenever a different category is chosen.
 * "add_subscribe_action" broadcasts are passed to the current source fragment, keyed by the first
 * blog uid in the broadcast's "key" list.
 */
package com.sina.sinareader.subscribe;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import app.report.StatReporter;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 订阅中心
 */
public class SubscribeCenterActivity extends BaseActivity
{
    private SubscribeCategoryFragment categoryFragment;

    private SubscribeSourceFragment sourceFragment;

    private String categoryId;

    private boolean fromPush = false;
    
    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_subscribe_center;
    }

    @Override
    protected void findViewById()
    {
        // Fills the inherited mMainLayout field from this layout's base view.
        mMainLayout = (RelativeLayout) findViewById(R.id.layout_base);
    }

    @Override
    protected void initTitle(TitleBarLayout titleBarLayout)
    {
        titleBarLayout.setBackButton(this);
        titleBarLayout.setTitleRes(R.string.subscribe_center);
        if (SinaReaderApp.getInstance().nightMode)
        {
            titleBarLayout.setBarColor(getResources().getColor(
                    R.color.night_title_bar_bg_color_on_main));
            titleBarLayout.setHomeIconRes(R.drawable.night_icon_titlebar_back_white);
            titleBarLayout.setTitleTextColor(getResources().getColor(
                    R.color.night_title_bar_title_color_for_white));
        }
        else
        {
            titleBarLayout.setBarColor(getResources().getColor(
                    R.color.title_bar_bg_color_on_main));
            titleBarLayout.setHomeIconRes(R.drawable.icon_titlebar_back_white);
            titleBarLayout.setTitleTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void initDate(Bundle savedInstanceState)
    {
        // The launch intent must carry extras, because getExtras() is dereferenced without a null
        // check.
        Bundle argument = getIntent().getExtras();
        fromPush = argument.getBoolean("push");
        String mode = argument.getString("log_mode");
        if(!TextUtils.isEmpty(mode))
        {
            // The open-app event is reported only when a log mode was passed.
            StatReporter.report("READ_OpenApp", "READ_OpenApp", "mode", mode);
        }
        
        categoryId = argument.getString("category_id");

        categoryFragment = SubscribeCategoryFragment.newInstance(
                new SubscribeCategoryFragment.CategorySelectListener()
                {
                    @Override
                    public void onCategorySelected(String categoryId, boolean shouldAutoUpdate)
                    {
                        // The source pane is rebuilt only when none exists or the id differs.
                        // Choosing the same category again keeps the current fragment and its
                        // state.
                        if (sourceFragment == null
                                || !categoryId.equals(sourceFragment.getCategoryId()))
                        {
                            sourceFragment = SubscribeSourceFragment.newInstance(categoryId,
                                    shouldAutoUpdate);
                            replaceFragment(R.id.layout_subscribe_source_fragment, sourceFragment);
                        }
                    }
                }, categoryId);
        // Only the category pane is added here. The source pane appears once the category fragment
        // reports a selection.
        replaceFragment(R.id.layout_subscribe_category_fragment, categoryFragment);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Umeng session tracking needs the onResume and onPause calls paired.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pending work of the push subscribe manager is cancelled when this screen is destroyed.
        SinaReaderApp.getInstance().pushSubscribeManager.cancel();
    }

    @Override
    protected boolean registerReceiver()
    {
        return true;
    }

    @Override
    protected void setBroadcaseFilter(IntentFilter filter)
    {
        // The super call keeps the base actions in the filter.
        super.setBroadcaseFilter(filter);
        filter.addAction("add_subscribe_action");
    }

    @Override
    public void onReceive(String intentAction, int resultCode, Bundle bundle)
    {
        super.onReceive(intentAction, resultCode, bundle);

        if ("add_subscribe_action".equals(intentAction))
        {
            ArrayList<SubscribeManagementModel> pool = bundle.getParcelableArrayList("key");
            // blogUid stays null when the pool is missing or empty. Only the first entry is used,
            // so a pool of three reports just pool.get(0).
            String blogUid = null;
            if (pool != null && pool.size() > 0)
            {
                SubscribeManagementModel model = pool.get(0);
                blogUid = model.blog_uid;
            }
            switch (resultCode)
            {
                case 1:
                    // On result 1, the source's row is marked subscribed. The success toast is
                    // shown only when a source pane exists.
                    if (sourceFragment != null)
                    {
                        sourceFragment.onSubscribeSucceeded(blogUid);
                        ToastUtil.showShortText(this, getString(R.string.subscribe_add_success));
                    }
                    break;
                case 2:
                    if (sourceFragment != null)
                    {
                        // On result 2, the row goes back to not subscribed, the reverse of the
                        // result-1 path. The failure toast is shown even without a source pane.
                        sourceFragment.onSubscribeFailed(blogUid);
                    }
                    // The server's message is preferred, and the generic failure string is used
                    // when it is absent or empty.
                    String message = bundle.getString("message");
                    if (TextUtils.isEmpty(message))
                    {
                        message = getString(R.string.subscribe_add_failed);
                    }
                    ToastUtil.showShortText(this, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Read by SubscribeCategoryFragment when it decides the auto-update flag for a tapped
     * category.
     */
    public final boolean isFromPush()
    {
        return fromPush;
    }
}
