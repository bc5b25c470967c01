/*
 * Builds the home screen in code: a title bar, a tab bar and a page area stacked vertically, with
 * the menu layer over them in a FrameLayout. The overrides divide the setup: findViewById builds
 * the views, initTitle wires the title bar, and initDate creates the three pages, the subject list
 * and the Weibo auth objects. The subject list belongs to the activity, and SubjectFragment only
 * hosts it. Broadcasts in onReceive refresh the subscribe page, feed subject pages into
 * showSubjects, and carry the Weibo login through its cookie request.
 */
package com.sina.sinareader;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.model.SubjectModel;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.ScreenUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.DialogFactory;
import com.sina.sinareader.common.viewsupport.listview.RListView;
import com.sina.sinareader.common.viewsupport.navbar.NavBar;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.sina.sinareader.guesslove.GuessLoveFragment;
import com.sina.sinareader.menu.LeftMenuFragment;
import com.sina.sinareader.subject.SubjectListAdapter;
import com.sina.sinareader.subscribe.MySubscribeFragment;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import app.report.StatReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：我的订阅、猜你喜欢、专题三个标签页，左侧滑出菜单(LeftMenuFragment)。
 * Extras: "position" selects the tab; "push" with "jump" opens the pushed screen on top;
 * "log_mode" is reported as the way the app was opened.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Tab order matches fragments and currentPosition: 0 is the subscriptions page, 1 the
     * guess-you-like page and 2 the subject list.
     */
    private static final String[] TAB_TITLES = { "我的订阅", "猜你喜欢", "专题" };

    private SlidingMenu slidingMenu;
    private NavBar navBar;
    private FrameLayout pageLayout;
    private FrameLayout menuLayout;

    private MySubscribeFragment mySubscribeFragment;
    private GuessLoveFragment guessLoveFragment;
    private Fragment[] fragments;
    /**
     * Index into fragments and TAB_TITLES; page switches, title taps and refreshes all branch on
     * it.
     */
    private int currentPosition = 0;

    private RListView subjectListView;
    private SubjectListAdapter subjectAdapter;
    /**
     * All subject pages loaded so far, in order; its size sets the number of the next page to
     * load.
     */
    private List<SubjectModel> subjects = new ArrayList<SubjectModel>();

    private Dialog loadingDialog;
    private WeiboAuth weiboAuth;
    private SsoHandler ssoHandler;
    private Oauth2AccessToken accessToken;
    /**
     * Id of the pending cookie request, compared with the request_id carried by
     * request_cookies_by_token answers.
     */
    private int cookiesRequestId;

    /**
     * 左侧滑出菜单：菜单层盖在内容之上，打开时可见，关闭时隐藏
     */
    public static final class SlidingMenu {
        private final View menuView;

        SlidingMenu(View menuView) {
            this.menuView = menuView;
        }

        public final void toggle() {
            // Only the visibility changes, so the menu appears and disappears at once.
            menuView.setVisibility(menuView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }

        public final void closeMenu() {
            menuView.setVisibility(View.GONE);
        }
    }

    /**
     * 专题标签页，列表由 MainActivity 持有
     */
    public static final class SubjectFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The activity owns one list. A View can have only one parent, so it is detached from
            // any earlier parent before being returned; otherwise a recreated fragment view would
            // throw.
            ListView listView = ((MainActivity) getActivity()).subjectListView;
            if (listView.getParent() != null) {
                ((ViewGroup) listView.getParent()).removeView(listView);
            }
            return listView;
        }
    }

    @Override
    protected int getLayoutId() {
        // Returns 0 because findViewById builds the whole tree and calls setContentView itself.
        return 0;
    }

    @Override
    protected void findViewById() {
        setSwipeBackEnable(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        mTitleBarLayout = new TitleBarLayout(this);
        content.addView(mTitleBarLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.title_bar_height)));
        navBar = new NavBar(this);
        content.addView(navBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.dipToPx(this, 44)));
        pageLayout = new FrameLayout(this);
        pageLayout.setId(R.id.main_page_layout);
        // Height 0 with weight 1 gives the page area whatever height the title bar and tab bar
        // leave.
        content.addView(pageLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        menuLayout = new FrameLayout(this);
        menuLayout.setId(R.id.main_menu_layout);
        // Hidden until the home icon in the title bar toggles it.
        menuLayout.setVisibility(View.GONE);
        FrameLayout root = new FrameLayout(this);
        root.addView(content);
        // Added after content so it draws on top, four fifths of the screen wide: a 1080 px screen
        // gives 864 px.
        root.addView(menuLayout, new FrameLayout.LayoutParams(
                SinaReaderApp.getInstance().screenWidth * 4 / 5, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        slidingMenu = new SlidingMenu(menuLayout);
    }

    @Override
    protected void initTitle(TitleBarLayout titleBar) {
        titleBar.setTitleRes(R.string.app_name);
        titleBar.setHomeIcon(R.drawable.icon_navbar_more_menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.toggle();
            }
        });
        // 点击标题回到列表顶部
        titleBar.setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPosition == 0) {
                    mySubscribeFragment.scrollToTop();
                } else if (currentPosition == 1) {
                    guessLoveFragment.scrollToTop();
                } else {
                    subjectListView.setSelection(0);
                }
            }
        });
    }

    @Override
    protected void initDate(Bundle savedInstanceState) {
        // The app key string is repeated in login, so both places must hold the same value.
        weiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        ssoHandler = new SsoHandler(this, weiboAuth);

        subjectListView = new RListView(this);
        subjectAdapter = new SubjectListAdapter(this);
        subjectListView.setAdapter(subjectAdapter);
        subjectListView.setRefreshListener(new RListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts from page 1; the answer comes back as
                // subject_data_update_action.
                SinaReaderApp.getInstance().subjectManager.loadPage(1);
            }

            @Override
            public void onLoadMore() {
                // 每页10条，下一页为已显示条数/10 + 1
                SinaReaderApp.getInstance().subjectManager.loadPage(subjects.size() / 10 + 1);
            }
        });
        // Cached page 1 is shown at once, replacing the list; loadPage(1) then fetches fresh data,
        // and its broadcast replaces the list again.
        showSubjects(SinaReaderApp.getInstance().subjectManager.querySubjects(1), true);
        SinaReaderApp.getInstance().subjectManager.loadPage(1);

        mySubscribeFragment = MySubscribeFragment.newInstance();
        guessLoveFragment = GuessLoveFragment.newInstance();
        fragments = new Fragment[] { mySubscribeFragment, guessLoveFragment, new SubjectFragment() };
        // Must be 0, 1 or 2, because the value indexes fragments directly.
        currentPosition = getIntent().getIntExtra("position", 0);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After a restart the fragment manager brings back the old fragments under these tags.
        // They are removed in the same transaction, so only the new instances, which the fields
        // point to, stay attached.
        Fragment restoredMenu = getSupportFragmentManager().findFragmentByTag("menu");
        if (restoredMenu != null) {
            transaction.remove(restoredMenu);
        }
        transaction.add(menuLayout.getId(), LeftMenuFragment.newInstance(), "menu");
        for (int i = 0; i < fragments.length; i++) {
            Fragment restoredPage = getSupportFragmentManager().findFragmentByTag("page" + i);
            if (restoredPage != null) {
                transaction.remove(restoredPage);
            }
            transaction.add(pageLayout.getId(), fragments[i], "page" + i);
            // All three pages are added and all but the current one hidden, so a tab switch only
            // shows and hides pages and each page keeps its state.
            if (i != currentPosition) {
                transaction.hide(fragments[i]);
            }
        }
        transaction.commit();

        navBar.setTabs(TAB_TITLES, currentPosition);
        navBar.setTabListener(new NavBar.TabSelectListener() {
            @Override
            public void onTabSelected(int tabIndex) {
                showPage(tabIndex);
            }
        });
        // Queued on the main thread behind the fragment commit, which also runs later, so the
        // pages are attached before refreshData is called.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshCurrentPage();
            }
        });
        // Runs only on a fresh start; after a restore the same intent would otherwise repeat its
        // stat report and push jump.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new extras.
        setIntent(intent);
        if (intent.hasExtra("position")) {
            // The tab changes only when the new intent names a position; otherwise the current tab
            // stays.
            navBar.selectTab(intent.getIntExtra("position", 0));
        }
        handleIntent(intent);
    }

    /**
     * 统计打开方式，推送进入时打开推送的目标页面
     */
    private void handleIntent(Intent intent) {
        String mode = intent.getStringExtra("log_mode");
        if (!TextUtils.isEmpty(mode)) {
            // The event id and the tag are the same string, and mode is sent as a single key-value
            // pair.
            StatReporter.report("READ_OpenApp", "READ_OpenApp", "mode", mode);
        }
        if (intent.getBooleanExtra("push", false)) {
            // When jumpRouteIntent returns null nothing opens; otherwise the pushed screen opens
            // above this one.
            Intent target = IntentFactory.jumpRouteIntent(this, intent);
            if (target != null) {
                startActivity(target);
            }
        }
    }

    private void showPage(int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // If position equals currentPosition, both operations apply to the same page; the show
        // comes last and wins, and the page is still refreshed.
        transaction.hide(fragments[currentPosition]);
        transaction.show(fragments[position]);
        transaction.commit();
        // Updated before refreshCurrentPage, which branches on the new value.
        currentPosition = position;
        refreshCurrentPage();
    }

    private void refreshCurrentPage() {
        if (currentPosition == 0) {
            mySubscribeFragment.refreshData();
        } else if (currentPosition == 1) {
            guessLoveFragment.refreshData(false);
        } else {
            // Unlike the other two pages, the subject page reloads page 1 every time it is shown,
            // and the answer replaces its list.
            SinaReaderApp.getInstance().subjectManager.loadPage(1);
        }
    }

    /** 专题列表：不足一页时收起底部的加载更多 */
    private void showSubjects(List<SubjectModel> list, boolean replace) {
        if (replace) {
            // With replace set, the list is emptied even when the new page is null.
            subjects.clear();
        }
        if (list != null) {
            subjects.addAll(list);
        }
        subjectAdapter.setSubjects(subjects);
        // A short or missing page means there are no more pages: with 10 items per page, 7 items
        // hide the footer, while exactly 10 show it even if no eleventh item exists.
        if (list == null || list.size() < 10) {
            subjectListView.hideFooter();
        } else {
            subjectListView.showFooter();
        }
    }

    public Fragment getCurrentFragment() {
        return fragments[currentPosition];
    }

    public Dialog getLoadingDialog() {
        return loadingDialog;
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /**
     * 微博登录：已安装微博客户端时走 SSO，否则走网页授权
     */
    public void login() {
        // The installed client is checked on every login, so installing it later switches the
        // login to SSO.
        if (WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY").isWeiboAppInstalled()) {
            ssoHandler.authorize(new WeiboAuthCallback());
        } else {
            weiboAuth.anthorize(new WeiboAuthCallback());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SSO 授权回调
        ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    @Override
    protected boolean registerReceiver() {
        // Returning true opts this screen in to the broadcasts named in setBroadcaseFilter.
        return true;
    }

    @Override
    protected void setBroadcaseFilter(IntentFilter filter) {
        // The base class's actions are kept, and this screen's actions are added to them.
        super.setBroadcaseFilter(filter);
        filter.addAction("show_my_subscribe_add_update_tips_action");
        filter.addAction("my_subscribe_display_no_net_ui_action");
        filter.addAction("add_subscribe_action");
        filter.addAction("delete_subscribe_action");
        filter.addAction("subject_data_update_action");
        filter.addAction("request_cookies_by_token");
        filter.addAction("request_login_action");
    }

    @Override
    public void onReceive(String action, int state, Bundle data) {
        super.onReceive(action, state, data);
        // Each branch handles one action from setBroadcaseFilter; for the subscribe and subject
        // actions, state 1 marks success.
        if ("show_my_subscribe_add_update_tips_action".equals(action)) {
            // 添加订阅/切换显示方式的提示各只演示一次：底部栏的动画
            if (SinaReaderApp.getInstance().settings.consumeMySubscribeAddSubscribeTip()
                    | SinaReaderApp.getInstance().settings.consumeMySubscribeGridListChangeTip()) {
                // This runs when either tip was still pending. The single | evaluates both consume
                // calls, so both tips are used up together before the footer listener is cleared.
                mySubscribeFragment.setFooterListener(null);
            }
        } else if ("my_subscribe_display_no_net_ui_action".equals(action)) {
            if (SinaReaderApp.getInstance().settings.consumeMySubscribeNoNetTip()) {
                ToastUtil.showShort(this, R.string.network_unavailable);
            }
        } else if ("add_subscribe_action".equals(action)) {
            if (state == 1) {
                mySubscribeFragment.reloadSubscribeData();
            }
        } else if ("delete_subscribe_action".equals(action)) {
            if (state == 1) {
                mySubscribeFragment.reloadSubscribeData();
            }
            // data must be non-null here. Only the first deleted model's blog_uid is used, to
            // close that blogger's dialog on the subscribe page.
            ArrayList<SubscribeManagementModel> list = data.getParcelableArrayList("key");
            if (list != null && list.size() > 0) {
                mySubscribeFragment.dismissDialog(list.get(0).blog_uid);
            }
        } else if ("subject_data_update_action".equals(action)) {
            // Both spinners stop on any answer, success or not, so a failed load does not leave
            // the list stuck in refresh or load-more.
            subjectListView.stopRefresh();
            subjectListView.stopLoadMore();
            if (state == 1) {
                // "key" tells a page-1 refresh: it replaces the list, a later page is appended
                boolean refresh = data.getBoolean("key");
                showSubjects(refresh ? SinaReaderApp.getInstance().subjectManager.querySubjects(1)
                        : data.<SubjectModel> getParcelableArrayList("data_list"), refresh);
            }
        } else if ("request_cookies_by_token".equals(action)) {
            // State 3 continues the login only when the answer matches this request id. State 2
            // counts as a failure whatever id it carries.
            if (state == 3 && cookiesRequestId == data.getInt("request_id")) {
                SinaReaderApp.getInstance().loginManager.loginByWeibo(
                        SinaReaderApp.getInstance().account.uid, accessToken.getToken());
            } else if (state == 2) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtil.showShort(this, R.string.login_toast_login_failed);
            }
        } else if ("request_login_action".equals(action)) {
            // Any state closes the dialog opened in WeiboAuthCallback.onComplete.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    final class WeiboAuthCallback implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            accessToken = Oauth2AccessToken.parseAccessToken(values);
            // On a valid token the steps run in this order: store the uid, show the waiting
            // dialog, save the token, then request cookies. The returned id lets onReceive
            // recognise the answer.
            if (accessToken.isSessionValid()) {
                SinaReaderApp.getInstance().account.uid = accessToken.getUid();
                loadingDialog = DialogFactory.createLoadingDialog(MainActivity.this,
                        getString(R.string.loading_msg_wait), false, null);
                loadingDialog.show();
                SinaReaderApp.getInstance().settings.setWeiboShareLastUid(accessToken.getUid());
                SinaReaderApp.getInstance().loginManager.saveWeiboToken(accessToken);
                cookiesRequestId = SinaReaderApp.getInstance().loginManager.requestCookiesByToken(
                        accessToken.getToken(), SinaReaderApp.getInstance().deviceId, Build.MODEL);
            } else {
                ToastUtil.showShort(MainActivity.this, R.string.weibosdk_toast_auth_failed);
            }
        }

        @Override
        public void onCancel() {
            ToastUtil.showShort(MainActivity.this, R.string.weibosdk_toast_auth_canceled);
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // The error is only logged, so the user sees no message.
            Logger.error(TAG, "Weibo Auth exception : " + e.getMessage());
        }
    }
}
