/*
 * Runs the full-screen first-launch screen where the user picks recommended categories from a
 * RecommendCategoryCache shown in a grid, then subscribes to every blog in them. Pressing complete
 * turns each selected category's blog_uid entries into SubscribeManagementModel items, hands them
 * to the guest subscribe manager and shows a non-cancelable loading dialog. The result comes back
 * asynchronously as a "recommend_subscribe_category_add_subscribe_action" broadcast, which closes
 * the dialog and either opens the main screen or shows a toast. Pressing back on this screen ends
 * the whole process.
 */
package com.sina.sinareader.subscribe;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.model.RecommendSubscribeCategoryModel;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.DialogFactory;
import com.sina.sinareader.common.viewsupport.titlebar.Menu;
import com.sina.sinareader.common.viewsupport.titlebar.MenuItem;
import com.sina.sinareader.common.viewsupport.titlebar.OptionsMenuCallback;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐订阅分类页
 * 
 */
public class RecommendSubscribeCategoryActivity extends BaseActivity
{
    private GridView gridView;

    private Button completeButton;

    private RecommendCategoryAdapter adapter;

    private RecommendCategoryCache dataSource;

    private List<RecommendSubscribeCategoryModel> categories;

    private Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A window feature must be requested before any content view is set, so both window calls
        // come before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_recommend_subscribe_category;
    }

    @Override
    protected void findViewById()
    {
        gridView = (GridView) findViewById(R.id.grid_view_recommend_subscribe_category);
        completeButton = (Button) findViewById(R.id.btn_recommend_subscribe_category_complete);
    }

    @Override
    protected void initTitle(TitleBarLayout titleBarLayout)
    {
        titleBarLayout.setTitleRes(R.string.weclom_to_sina_reader);
        titleBarLayout.setOptionsCallback(new OptionsMenuCallback()
        {
            @Override
            public Menu onCreateOptionsMenu()
            {
                Menu menu = new Menu();
                // Despite its name, colorId holds a resolved color value from getColor, not a
                // resource id.
                int colorId;
                if (SinaReaderApp.getInstance().nightMode)
                {
                    colorId = getResources()
                            .getColor(R.color.night_title_bar_title_color_for_white);
                }
                else
                {
                    colorId = getResources().getColor(R.color.white);
                }
                // 完成
                menu.addItem(R.id.menu_submit, R.string.common_complete,
                        R.string.common_complete, true).setTextColor(colorId);
                return menu;
            }

            @Override
            public void onPrepareOptionsMenu(Menu menu)
            {

            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item, View view)
            {
                switch (item.getItemId())
                {
                    // 提交
                    case R.id.menu_submit:
                        // With no category selected, a toast is shown and nothing is sent.
                        if (adapter.getSelectedCategories() == null || adapter.getSelectedCategories().isEmpty())
                        {
                            ToastUtil.showLong(RecommendSubscribeCategoryActivity.this,
                                    R.string.please_select_subscribe_category);
                            return false;
                        }

                        ArrayList<SubscribeManagementModel> needSubscribeList = new ArrayList<SubscribeManagementModel>();
                        // Every uid of every selected category becomes one entry, with no
                        // de-duplication. Categories with 3 and 2 uids give 5 entries, and a uid
                        // present in both gives two entries.
                        for (RecommendSubscribeCategoryModel category : adapter.getSelectedCategories())
                        {
                            for (String uid : category.blog_uid)
                            {
                                SubscribeManagementModel model = new SubscribeManagementModel();
                                model.blog_uid = uid;
                                needSubscribeList.add(model);
                            }
                        }
                        SinaReaderApp.getInstance().guestSubscribeManager
                                .requestSubscribe(needSubscribeList, 3);
                        // The dialog is made non-cancelable right after, so the empty cancel
                        // listener never matters. The dialog is closed only in onReceive.
                        loadingDialog = DialogFactory.createLoadingDialog(
                                RecommendSubscribeCategoryActivity.this, "请稍候...", true,
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {

                                    }
                                });
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
        // The title bar is hidden, so this menu path is normally unreachable and the complete
        // button below carries the same logic. Keep the two in step when changing either.
        titleBarLayout.hide();
    }

    @Override
    protected void initDate(Bundle savedInstanceState)
    {
        dataSource = new RecommendCategoryCache();
        // The adapter is given the cache as well as the list set at 164, and the selection read on
        // submit comes from the adapter.
        adapter = new RecommendCategoryAdapter(this, dataSource);
        gridView.setAdapter(adapter);

        // Categories are read synchronously from the cache. No network load happens on this
        // screen.
        categories = dataSource.getAllCategories();

        adapter.setCategories(categories);

        completeButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (adapter.getSelectedCategories() == null || adapter.getSelectedCategories().isEmpty())
                {
                    ToastUtil.showLong(RecommendSubscribeCategoryActivity.this,
                            R.string.please_select_subscribe_category);
                    return;
                }

                // Builds the request in the same way as the menu path: one
                // SubscribeManagementModel per uid across all selected categories.
                ArrayList<SubscribeManagementModel> needSubscribeList = new ArrayList<SubscribeManagementModel>();
                for (RecommendSubscribeCategoryModel category : adapter.getSelectedCategories())
                {
                    for (String uid : category.blog_uid)
                    {
                        SubscribeManagementModel model = new SubscribeManagementModel();
                        model.blog_uid = uid;
                        needSubscribeList.add(model);
                    }
                }
                SinaReaderApp.getInstance().guestSubscribeManager
                        .requestSubscribe(needSubscribeList, 3);
                loadingDialog = DialogFactory.createLoadingDialog(
                        RecommendSubscribeCategoryActivity.this, "请稍候...", true,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {

                            }
                        });
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        });
    }

    @Override
    protected boolean registerReceiver()
    {
        // Returning true makes the base activity register a receiver, using the action added in
        // setBroadcaseFilter.
        return true;
    }

    @Override
    protected void setBroadcaseFilter(IntentFilter filter)
    {
        filter.addAction("recommend_subscribe_category_add_subscribe_action");
    }

    @Override
    public void onReceive(String intentAction, int resultCode, Bundle bundle)
    {
        if ("recommend_subscribe_category_add_subscribe_action".equals(intentAction))
        {
            // The null and showing checks cover a broadcast that arrives before this screen has
            // sent any request.
            if (loadingDialog != null && loadingDialog.isShowing())
            {
                loadingDialog.dismiss();
            }

            switch (resultCode)
            {
                case 1:
                    // Result 1 opens the main screen at position 0 and finishes this screen, so it
                    // is not left on the back stack.
                    Intent intent = IntentFactory.mainIntent(this);
                    Bundle tBundle = new Bundle();
                    tBundle.putInt("position", 0);
                    intent.putExtras(tBundle);
                    startActivity(intent);
                    finish();
                    break;

                case 2:
                    // Result 2 shows the server's message when there is one, and a fixed fallback
                    // text otherwise. The user stays on this screen to try again.
                    String tip = bundle.getString("message");
                    if(!TextUtils.isEmpty(tip))
                    {
                        ToastUtil.showLongText(this, tip);
                    }
                    else
                    {
                        ToastUtil.showLongText(this, "请求失败，请稍候重试");
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean isConsumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back ends the whole app process instead of finishing the activity, so there is no
            // earlier screen to return to.
            android.os.Process.killProcess(android.os.Process.myPid());
            isConsumed = true;
        }
        else
        {
            isConsumed = super.onKeyDown(keyCode, event);
        }

        return isConsumed;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
