/*
 * Shows the sources of one subject in a paged pull-to-refresh list, taking pages first from a
 * local cache and otherwise from a fetcher whose results come back as broadcasts. initDate puts
 * cached page 1 into the adapter, and loadData then asks the network for page 1 only when nothing
 * is held. onReceive passes each data broadcast to appendSources, which replaces or extends
 * sources and pageIndex; updateViewState then switches between the list, a spinner, a no-data
 * panel and a no-network panel. Pages hold 10 items, so a size that is a nonzero multiple of 10 is
 * taken to mean more may follow. Other broadcasts mark a row read or report the outcome of a
 * subscribe request.
 */
package com.sina.sinareader.subject;

import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.DebugConfig.ArticleListKey;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.model.SubscribeOfSubjectModel;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.listview.RListView;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.umeng.analytics.MobclickAgent;

import app.report.StatReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * 订阅源列表页面
 */
public class SubscribeListOfSubjectActivity extends BaseActivity {

    /**
     * Stays null until appendSources receives items or an empty result with the flag set. It
     * holds the list object handed in by the last replacing broadcast.
     */
    private List<SubscribeOfSubjectModel> sources;

    /**
     * Keys both the cached page query and the network request; it is read from the intent in
     * initDate before the first cache lookup.
     */
    private String subjectId;
    private String subjectTitle;

    /**
     * When true, and sync is enabled, onDestroy opens the main screen.
     */
    private boolean fromPush = false;

    private RListView listView;
    private SubscribeSourceAdapter adapter;
    /**
     * Number of pages already held; the next page to ask for is pageIndex + 1. A replacing result
     * resets it to 1.
     */
    private int pageIndex = 0;

    private ProgressBar loadingProgress;

    private RelativeLayout noDataLayout;
    private RelativeLayout noInternetLayout;
    private TextView noDataText;
    private ImageView noDataImage;
    private TextView noInternetText;
    private ImageView noInternetImage;

    /**
     * Refresh always asks the network for page 1; load more first tries the cache for the next
     * page, for example cached page 3 when pageIndex is 2, and falls back to the network when that
     * page is missing or empty.
     */
    private RListView.RefreshListener loadMoreListener = new RListView.RefreshListener() {

        @Override
        public void onRefresh() {
            requestPage(1);
        }

        @Override
        public void onLoadMore() {
            List<SubscribeOfSubjectModel> cachedPage = loadCachedPage(pageIndex + 1);
            if (cachedPage == null || cachedPage.size() == 0) {
                requestPage(pageIndex + 1);
            } else {
                // Passing false makes appendSources append the page and advance pageIndex by one.
                appendSources(cachedPage, false);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_article_list_of_subject;
    }

    @Override
    protected void findViewById() {
        listView = (RListView) findViewById(R.id.listview_subject_list);

        loadingProgress = (ProgressBar) findViewById(R.id.progressbar_loading_data);

        noDataLayout = (RelativeLayout) findViewById(R.id.layout_no_data);
        noInternetLayout = (RelativeLayout) findViewById(R.id.layout_no_internet);

        noDataText = (TextView) findViewById(R.id.tv_no_data);
        noDataImage = (ImageView) findViewById(R.id.iv_no_data);
        noInternetText = (TextView) findViewById(R.id.tv_no_internet);
        noInternetImage = (ImageView) findViewById(R.id.iv_no_internet);
    }

    @Override
    protected void initTitle(TitleBarLayout titleBar) {
        // The title comes only from the intent extra and may be null.
        subjectTitle = getIntent().getStringExtra("subject_title");
        titleBar.setTitle(subjectTitle);
        titleBar.setBackButton(this);
        
        if (SinaReaderApp.getInstance().nightMode) {
            titleBar.setBarColor(getResources().getColor(
                    R.color.night_title_bar_bg_color_on_main));
            titleBar.setHomeIconRes(R.drawable.night_icon_titlebar_back_white);
            titleBar.setTitleTextColor(getResources().getColor(R.color.night_title_bar_title_color_for_white));
        } else {
            titleBar.setBarColor(getResources().getColor(
                    R.color.title_bar_bg_color_on_main));
            titleBar.setHomeIconRes(R.drawable.icon_titlebar_back_white);
            titleBar.setTitleTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void initDate(Bundle savedInstanceState) {
        fromPush = getIntent().getBooleanExtra("push", false);
        
        String umengMode = getIntent().getStringExtra("log_mode");
        
        // The open-app statistic is sent only when the intent carries a non-empty log_mode.
        if (!TextUtils.isEmpty(umengMode)) {
            StatReporter.report("READ_OpenApp",
                    "READ_OpenApp",
                    "mode", umengMode);
        }
        
        // Pulling down requests page 1 again, which replaces the cached list.
        listView.setPullRefreshEnabled(true);
        subjectId = getIntent().getStringExtra("subject_id");

        // The adapter must be set before appendSources runs, because appendSources pushes models
        // into it.
        adapter = new SubscribeSourceAdapter(this);
        listView.setAdapter(adapter);

        // Cached page 1 is appended rather than replacing, so pageIndex goes from 0 to 1 when the
        // cache has items; an empty cache leaves sources null and updateViewState shows the
        // spinner if the network is up.
        appendSources(loadCachedPage(pageIndex + 1), false);
        updateViewState(true);

        listView.setOnScrollListener(scrollListener);
        listView.setRefreshListener(loadMoreListener);

        // The retry panel hides both panels and shows the spinner first, then posts loadData to
        // run 100 ms later.
        noInternetLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadingProgress.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.GONE);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadData();
                    }
                }, 100);

            }
        });

        // Goes to the network only when the cache gave nothing, because loadData returns early
        // once sources holds items.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected boolean registerReceiver() {
        return true;
    }

    @Override
    protected void setBroadcaseFilter(IntentFilter filter) {
        super.setBroadcaseFilter(filter);
        // Three actions are handled: page data, an article opened from the list, and the result of
        // a subscribe request.
        filter.addAction("subscribe_list_of_subject_data_update_action");
        filter.addAction(ArticleListKey.buildArticleListKey("Special_Article_List"));
        filter.addAction("add_subscribe_action");
    }

    @Override
    public void onReceive(String action, int status, Bundle data) {
        super.onReceive(action, status, data);
        if ("subscribe_list_of_subject_data_update_action"
                .equals(action)) {
            boolean replace;
            // The indicators are stopped before the status is checked, so a pending refresh or
            // load more ends even on failure or on an unknown status.
            listView.stopRefresh();
            listView.stopLoadMore();
            switch (status) {
                case 1:
                    // The broadcast's own flag decides whether this page replaces the list or is
                    // appended to it.
                    replace = data.getBoolean("key");
                    appendSources(
                            data.<SubscribeOfSubjectModel> getParcelableArrayList("data_list"),
                            replace);
                    break;
                // A failure leaves the data untouched, but updateViewState still runs with loading
                // false, so an empty list shows the no-data or no-network panel instead of the
                // spinner.
                case 2:
                    break;
                default:
                    return;
            }
            updateViewState(false);
        } else if (ArticleListKey.buildArticleListKey("Special_Article_List").equals(action)) {
            // an item of the list has been opened: show it as read
            if (status == 10) {
                // The position is an index into sources and is ignored when it lies at or beyond
                // the current size.
                int position = data.getInt("position");
                
                if (position < sources.size()) {
                    sources.get(position).is_read = 1;
                    adapter.setModels(sources);
                }
            }
        } else if ("add_subscribe_action".equals(action)) {
            // Only the first model's blog_uid is used; an absent or empty list leaves targetUserId
            // null, and that null is still passed to the adapter.
            List<SubscribeManagementModel> models = data.getParcelableArrayList("key");
            String targetUserId = null;
            if (models != null && models.size() > 0) {
                SubscribeManagementModel model = models.get(0);
                targetUserId = model.blog_uid;
            }
            switch (status) {
                case 1:
                    adapter.markSubscribed(targetUserId);
                    ToastUtil.showShortText(this, getString(R.string.subscribe_add_success));
                    break;
                case 2:
                    adapter.revertSubscribe(targetUserId);
                    String message = data.getString("message");
                    // The failure toast shows the broadcast's message when it is non-empty and
                    // otherwise a default string.
                    ToastUtil.showShortText(this,
                            TextUtils.isEmpty(message) ? getString(R.string.subscribe_add_failed) : message);
                    break;
                default:
                    break;
            }
        }
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Automatic load more needs the list scrolled to its last row and a nonzero
                // multiple of 10 items: 20 triggers it, while 23 or 0 does not.
                if (view.getLastVisiblePosition() == view.getCount() - 1
                        && sources.size() % 10 == 0
                        && sources.size() != 0) {
                    listView.loadMore();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Does nothing once sources holds items; otherwise it either shows the spinner and requests
     * page 1, or shows the no-internet panel when offline.
     */
    public void loadData() {
        if (sources == null || sources.size() == 0) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                loadingProgress.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.GONE);
                requestPage(1);
            } else {
                loadingProgress.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With the flag true, a non-empty list replaces sources and resets pageIndex to 1. An empty
     * one only creates an empty list if none exists yet. With the flag false, items are appended
     * and pageIndex advances by one. An empty result then changes only the footer hint.
     */
    private void appendSources(List<SubscribeOfSubjectModel> list, boolean replace) {
        // Stopping the indicators here covers every caller, whether the items come from the cache
        // or from a broadcast.
        listView.stopRefresh();
        listView.stopLoadMore();

        int itemCount = list == null ? 0 : list.size();
        if (replace) {
            if (itemCount > 0) {
                pageIndex = 1;
                // The received list object itself becomes sources, and later appends add into that
                // same object.
                sources = list;
                listView.setFooterHint(R.string.rlistview_footer_hint_normal);
            } else if (sources == null) {
                sources = new ArrayList<SubscribeOfSubjectModel>();
                listView.setFooterHint(R.string.rlistview_footer_hint_normal);
            }
        } else {
            if (itemCount > 0) {
                if (sources == null) {
                    sources = new ArrayList<SubscribeOfSubjectModel>();
                }
                pageIndex++;
                sources.addAll(list);
                listView.setFooterHint(R.string.rlistview_footer_hint_normal);
            } else {
                // An empty appended result leaves pageIndex unchanged, so the next load more asks
                // for the same page again.
                listView.setFooterHint(R.string.common_load_no_data);
            }
        }
        // sources can still be null here, for example when an empty result arrives before any
        // data, and it is passed to the adapter as is.
        adapter.setModels(sources);

        int size = sources == null ? 0 : sources.size();
        // The footer appears only when a further full page may exist: 20 items show it, while 15
        // or 0 hide it.
        if (size == 0 || size % 10 != 0) {
            listView.hideFooter();
        } else {
            listView.showFooter();
        }
    }

    private void requestPage(int page) {
        // When offline nothing is requested, so the indicators are stopped here rather than by a
        // later broadcast.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtil.showShortText(this, getString(R.string.network_unavailable));
            listView.stopLoadMore();
            listView.stopRefresh();
        } else {
            SinaReaderApp.getInstance().subjectFetcher.loadPage(subjectId, page);
        }
    }

    private List<SubscribeOfSubjectModel> loadCachedPage(int page) {
        // The page size of 10 matches the multiple-of-10 checks used for the footer and for
        // automatic load more.
        return SinaReaderApp.getInstance().subjectFetcher.queryPage(subjectId, page, 10);
    }

    /**
     * With an empty list, offline always shows the no-internet panel, and online shows the spinner
     * while loading and the no-data panel otherwise. The list is made INVISIBLE rather than GONE,
     * so it keeps its place in the layout.
     */
    private void updateViewState(boolean loading) {
        if (sources == null || sources.size() == 0) {
            listView.setVisibility(View.INVISIBLE);
            if (NetworkUtils.isNetworkAvailable(this)) {
                if (loading) {
                    loadingProgress.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                    noInternetLayout.setVisibility(View.GONE);
                } else {
                    noDataLayout.setVisibility(View.VISIBLE);
                    loadingProgress.setVisibility(View.GONE);
                    noInternetLayout.setVisibility(View.GONE);
                }
            } else {
                noInternetLayout.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (fromPush && SinaReaderApp.getInstance().syncEnabled) {
            startActivity(IntentFactory.mainIntent(this));
        }

        // Clears the stored article list kept under the same label the read-state broadcast is
        // keyed on.
        CommonUtils.clearArticleList("Special_Article_List");
    }
    
    @Override
    public void nightMode() {
        super.nightMode();
        
        listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_common_bg_color)));
        noDataText.setTextColor(getResources().getColor(R.color.night_common_no_data_no_net_no_other_text_color));
        noInternetText.setTextColor(getResources().getColor(R.color.night_common_no_data_no_net_no_other_text_color));
        noDataImage.setImageResource(R.drawable.night_image_no_subscribe);
        noInternetImage.setImageResource(R.drawable.night_image_no_internet);
        
        // The adapter is created only in initDate, so a mode switch before then skips the row
        // redraw.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void daytimeMode() {
        super.daytimeMode();
        
        listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.common_bg_color)));
        noDataText.setTextColor(getResources().getColor(R.color.common_no_data_no_net_no_other_text_color));
        noInternetText.setTextColor(getResources().getColor(R.color.common_no_data_no_net_no_other_text_color));
        noDataImage.setImageResource(R.drawable.image_no_subscribe);
        noInternetImage.setImageResource(R.drawable.image_no_internet);
        
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
}
