/*
 * Runs the launch screen and decides where the app goes next: the main screen, the
 * recommended-category picker, subscribing the guest to the chosen categories, or fetching the
 * categories again. initDate compares the version saved in the "channel" preferences with the
 * installed one and copies the readiness flags from the app singleton. checkLaunchState then turns
 * these into a state code, and handleLaunchState acts on it. Broadcasts received in onReceive
 * update the flags and run the check again. Failed loads show a retry dialog whose cancel button
 * kills the process, and a home-screen shortcut is installed once.
 */
package com.sina.sinareader;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.sinareader.common.AppConfig;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.model.RecommendSubscribeCategoryModel;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.util.BitmapLoader;
import com.sina.sinareader.common.util.DialogUtils;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.sina.sinareader.subscribe.RecommendCategoryCache;
import com.sina.sinareader.subscribe.RecommendSubscribeCategoryActivity;
import com.sina.sinavideo.util.AppVersionUtil;
import com.sina.sinavideo.util.FileNameUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 说明：启动时展示与后台数据初始化流程
 */
public class LaunchActivity extends BaseActivity {
    
    /**
     * Used with loadingTextView to show the loading prompt, which is visible only while the launch
     * state is negative and the screen is waiting for data.
     */
    private LinearLayout loadingPromptLayout;
    private TextView loadingTextView;
    private ImageView launchBackground;
    // 检查最新版本是否安装成功标示
    public boolean versionChanged = false;
    // 检查是否已初始化默认频道数据库数据
    private boolean defaultDataBuilt = false;
    // 检查是否已获取所有初始化设备数据
    private boolean appInitialized = false;
    /**
     * Kept so that showInitDialog does not open a second warning dialog while one is still
     * showing.
     */
    private Dialog promptDialog;
    
    /**
     * Created in initDate before the first checkLaunchState call, which reads its selected
     * categories. addRecommendSubscriptions and retryInit also work through it.
     */
    public RecommendCategoryCache recommendManager;
    
    /**
     * @see com.sina.sinareader.common.base.BaseActivity#getLayoutId()
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_launch;
    }
    
    /**
     * @see com.sina.sinareader.common.base.BaseActivity#findViewById()
     */
    @Override
    protected void findViewById() {
        loadingPromptLayout = (LinearLayout) findViewById(R.id.layout_loading_data_prompt);
        loadingTextView = (TextView) findViewById(R.id.text_view_loading_data_bg);
        launchBackground = (ImageView) findViewById(R.id.image_view_launch_bg);
    }
    
    /**
     * @see com.sina.sinareader.common.base.BaseActivity#initTitle(com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout)
     */
    @Override
    protected void initTitle(TitleBarLayout title) {
        title.hide();
    }
    
    /**
     * @see com.sina.sinareader.common.base.BaseActivity#initDate(android.os.Bundle)
     */
    @Override
    protected void initDate(Bundle savedInstanceState) {
        
        // The "channel" preferences keep the version name of the last launch under "apk_version".
        SharedPreferences preference = getSharedPreferences("channel", MODE_PRIVATE);
        // 获取真实版本号
        String currentVersion = AppVersionUtil.getVersionName(LaunchActivity.this);
        String currentSavedVersion = preference.getString("apk_version", "");
        // 检查最新版本是否安装成功
        if (TextUtils.isEmpty(currentSavedVersion) || !currentVersion.equals(currentSavedVersion)) {
            versionChanged = true;
        } else {
            versionChanged = false;
        }
        // Written only after the comparison, so the next launch compares against this run's
        // version; commit writes synchronously.
        preference.edit().putString("apk_version", currentVersion).commit();
        
        recommendManager = new RecommendCategoryCache();
        loadBackground();
        
        // These are snapshots of the app's state. onReceive changes them later, when the init and
        // default-data broadcasts arrive.
        defaultDataBuilt = SinaReaderApp.getInstance().appReady;
        appInitialized = SinaReaderApp.getInstance().userDataLoaded;
        
        final int launchState = checkLaunchState();
        
        // States 0 and 1 navigate after 1.5 s with the splash showing. States -1 and -2 show the
        // loading prompt and start async work at once, and navigation then waits for a later
        // broadcast.
        if (launchState >= 0) {
            loadingTextView.setVisibility(View.GONE);
            loadingPromptLayout.setVisibility(View.GONE);
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    handleLaunchState(launchState);
                }
            }, 1500);
        } else {
            loadingTextView.setVisibility(View.VISIBLE);
            loadingPromptLayout.setVisibility(View.VISIBLE);
            handleLaunchState(launchState);
        }
        
        // Shows the dialog only if an init request id is not -1 while init data is missing, or a
        // category request id is not -1 while no categories are cached.
        showInitDialog(false, null);
        createShortcut();
    }
    
    /**
     * 加载背景图
     */
    private void loadBackground() {
        // The cached splash is used only when a URL is configured and its file exists; otherwise
        // the layout's own background stays.
        String splashUrl = AppConfig.getSplashUrl();
        if (!TextUtils.isEmpty(splashUrl) && SinaReaderApp.getInstance().articleManager.getLaunchImageFile(splashUrl).exists()) {
            
            File splashCacheFile = SinaReaderApp.getInstance().articleManager.launchImgDir;
            String splashFileName = FileNameUtils.toFileName(splashUrl);
            String splashFullPath = splashCacheFile.getAbsolutePath() + File.separator + splashFileName;
            // 加载背景图
            Bitmap splashBgBitmap = BitmapLoader.decodeSampledBitmap(splashFullPath);
            // A 300 ms cross-fade from a transparent layer to the decoded splash bitmap.
            Drawable[] layers = {
                    new ColorDrawable(android.R.color.transparent),
                    new BitmapDrawable(this.getResources(), splashBgBitmap) };
            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
            transitionDrawable.setCrossFadeEnabled(true);
            transitionDrawable.setDither(true);
            // 背景切换！
            launchBackground.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(300); // 花300毫秒做渐变切换。
        }
    }
    
    /**
     * 判断应用启动处理状态
     * @return 推荐页=1,添加推荐订阅=-1,主页=0,重新获取推荐分类=-2
     */
    private int checkLaunchState() {
        // The checks run in order and the first match wins. Example: same version, all data ready,
        // categories cached, not the first launch, recommendation not completed, and a non-empty
        // selection give -1. If categories are cached but init or default data is still missing,
        // the result is also -1.
        int launchState;
        if (versionChanged) {
            // 版本变更，直接进入主页
            launchState = 0;
        } else if (appInitialized && defaultDataBuilt && RecommendCategoryCache.hasCategories()) {
            // 应用已初始化完成
            if (SinaReaderApp.getInstance().firstLaunch) {
                launchState = 1;
            } else if (SinaReaderApp.getInstance().settings.isRecommendSubscribeCategoryCompleted()) {
                launchState = 0;
            } else if (recommendManager.getSelectedCategories().isEmpty()) {
                launchState = 1;
            } else {
                launchState = -1;
            }
        } else if (!RecommendCategoryCache.hasCategories()) {
            // 没有推荐分类，重新加载
            launchState = -2;
        } else {
            launchState = -1;
        }
        return launchState;
    }
    
    /**
     * 添加初始化推荐订阅分类中的列表
     */
    private void addRecommendSubscriptions() {
        final RecommendCategoryCache cache = recommendManager;
        // Merges the blog_uid lists of every selected category into one request. Two categories
        // with 2 and 3 uids give 5 models, and a uid listed in both categories is added twice.
        List<RecommendSubscribeCategoryModel> list = cache.getSelectedCategories();
        ArrayList<SubscribeManagementModel> subscribeList = new ArrayList<SubscribeManagementModel>();
        
        for (RecommendSubscribeCategoryModel recommendModel : list) {
            List<String> blogUids = recommendModel.blog_uid;
            for (String blogUid : blogUids) {
                SubscribeManagementModel model = new SubscribeManagementModel();
                model.blog_uid = blogUid;
                subscribeList.add(model);
            }
        }
        
        // Its result comes back as the "recommend_subscribe_category_add_subscribe_action"
        // broadcast, which onReceive handles.
        SinaReaderApp.getInstance().guestSubscribeManager.requestSubscribe(subscribeList, 3);
    }
    
    /**
     * 应用启动状态，安检处理状态码各种跳转逻辑
     * @param launchState 推荐页=1,添加推荐订阅=-1,主页=0,重新获取推荐分类=-2
     */
    private void handleLaunchState(int launchState) {
        // Each broadcast posts its own check: once one of them has moved on, the later ones must not open a second screen.
        if (isFinishing()) {
            return;
        }
        switch (launchState) {
            // States -2 and -1 only start async work here; moving to another screen happens later,
            // from onReceive.
            case -2:
                retryInit();
                break;
            
            case -1:
                addRecommendSubscriptions();
                break;
            case 0:
                startActivity(IntentFactory.mainIntent(this));
                
                // Finishing removes the launch screen from the back stack. Clearing firstLaunch
                // stops later checks from choosing the recommend page because of it.
                finish();
                SinaReaderApp.getInstance().firstLaunch = false;
                break;
            
            case 1:
                startActivity(new Intent(this, RecommendSubscribeCategoryActivity.class));
                
                finish();
                SinaReaderApp.getInstance().firstLaunch = false;
                break;
            
            default:
                break;
        }
    }
    
    /**
     * 初始化获取数据异常提示框
     */
    private void showInitDialog(boolean isForce, DialogUtils.DialogCallback extraCallback) {
        // isForce skips the missing-data conditions and is used when a subscription request fails.
        if (isForce || (!appInitialized && SinaReaderApp.getInstance().initRequestId != -1)
                || (!RecommendCategoryCache.hasCategories() && SinaReaderApp.getInstance().requestId != -1)) {
            if (promptDialog == null || promptDialog.isShowing() == false) {
                // A callback passed in by the caller replaces the default one, which retries
                // whichever of the two loads is still missing.
                DialogUtils.DialogCallback callback = extraCallback != null ? extraCallback : new DialogUtils.DialogCallback() {
                    
                    @Override
                    public final void onConfirm() {
                        // 初始化数据失败从网络获取
                        if (!appInitialized) {
                            SinaReaderApp.getInstance().requestInitData();
                        }
                        // 初始化频道失败从网络获取
                        if (!RecommendCategoryCache.hasCategories()) {
                            retryInit();
                        }
                    }
                    
                    @Override
                    public final void onCancel() {
                        // Cancel ends the whole process, because the app cannot go on without this
                        // data.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    
                };
                String msg = "";
                if (TextUtils.isEmpty(msg)) {
                    msg = getString(R.string.init_app_from_server_failed);
                }
                promptDialog = DialogUtils.showWarningDialog(this, getString(R.string.common_prompt), msg, getString(R.string.common_retry),
                        getString(R.string.common_cancel), callback);
                promptDialog.show();
            }
        }
    }
    
    /**
     * 再次初始化频道数据
     */
    private void retryInit() {
        // Sets the cache's loading flag before starting the fetch of the recommended categories.
        recommendManager.loading = true;
        recommendManager.fetchRecommendCategories(null);
    }
    
    @Override
    protected boolean registerReceiver() {
        return true;
    }
    
    @Override
    protected void setBroadcaseFilter(IntentFilter filter) {
        // onReceive handles only these four actions; any other action skips the state check.
        filter.addAction("init_app_action");
        filter.addAction("get_recommend_subscribe_category_action");
        filter.addAction("build_default_data_action");
        filter.addAction("recommend_subscribe_category_add_subscribe_action");
    }
    
	/**
	 * The empty body without a super call means the back key does nothing, so the user cannot
	 * leave during startup.
	 */
	@Override
	public void onBackPressed() {
		
	}
    @Override
    public void onReceive(String action, int state, Bundle extraData) {
        // Success and other states check the launch state again; the failure branches set this to
        // false and show the dialog instead.
        boolean needCheckState = Boolean.TRUE;
        if ("init_app_action".equals(action)) {
            switch (state) {
                case 1:
                    // State 1 marks init data ready; state 2 clears the flag and offers a retry.
                    appInitialized = true;
                    break;
                case 2:
                    needCheckState = false;
                    appInitialized = false;
                    showInitDialog(false, null);
                    break;
                
                default:
                    break;
            }
        } else if ("get_recommend_subscribe_category_action".equals(action)) {
            switch (state) {
                case 2:
                    needCheckState = false;
                    showInitDialog(false, null);
                    break;
                default:
                    break;
            }
        } else if ("build_default_data_action".equals(action)) {
            // Any state of this action marks the default data as built.
            defaultDataBuilt = true;
        } else if ("recommend_subscribe_category_add_subscribe_action".equals(action)) {
            switch (state) {
                case 1:
                    // After a successful subscribe on a later launch, the app opens the main
                    // screen at position 0 and returns without checking again. On the first launch
                    // it falls through, and the check can then pick the recommend page.
                    if (!SinaReaderApp.getInstance().firstLaunch) {
                        Intent intent = IntentFactory.mainIntent(this);
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", 0);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    break;
                case 2:
                    // A forced retry dialog whose confirm button sends the same subscription
                    // request again.
                    showInitDialog(true, new DialogUtils.DialogCallback() {
                        
                        @Override
                        public final void onConfirm() {
                            addRecommendSubscriptions();
                        }
                        
                        @Override
                        public final void onCancel() {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                        
                    });
                    needCheckState = false;
                    break;
                default:
                    break;
            }
        } else {
            needCheckState = false;
        }
        if (needCheckState) {
            final int launchState = checkLaunchState();
            // Negative results are ignored here, since their work is already running or waits for
            // the next broadcast. Example: init success, default data built, categories cached,
            // not the first launch and an empty selection give state 1, so the recommend page
            // opens 600 ms later.
            if (launchState >= 0) {
                mHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        handleLaunchState(launchState);
                    }
                }, 600);
            }
        }
    }
    
    private void createShortcut() {
        // Skipped if the settings already record a shortcut, or if the launcher query finds one
        // with the app's name.
        if (!SinaReaderApp.getInstance().settings.hasCreatedShortCut() && !hasDesktopShortcut()) {
            // 创建桌面图标
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            // The shortcut opens this activity as a launcher entry, so it goes through the same
            // startup checks.
            shortcutIntent.setClassName(this, getClass().getName());
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // Asks the launcher not to add a second icon if one with the same name exists.
            intent.putExtra("duplicate", false);// 不允许重复
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));// 快捷方式的标题
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this,
                    R.drawable.icon_launcher));// 快捷方式的图标
            sendBroadcast(intent);
            // 记录已创建快捷方式
            SinaReaderApp.getInstance().settings.markShortCutCreated();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics page timing, paired with MobclickAgent.onPause below.
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    private boolean hasDesktopShortcut() {
        // Queries the launcher2 favorites provider. If the query throws or returns a null cursor,
        // the method returns false.
        final Uri CONTENT_URI = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
        Cursor cursor = null;
        try {
            ContentResolver resolver = getContentResolver();
            cursor = resolver.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?",
                    new String[] { getString(R.string.app_name) }, null);
            // A match is any favorite whose title equals the app name; the cursor is always closed
            // in finally.
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return false;
    }
    
}
