/*
 * Lists the articles of one subject, page by page. Pages come from the local dao first. When a
 * page is missing, subjectCache loads it, and the result comes back as an
 * "article_list_of_subject_data_update_action" broadcast. onReceive passes that broadcast to
 * showArticles, which appends or replaces items and counts pages in pageIndex. updateViewState
 * switches between the list and the loading, no-data and no-internet views, and only shows those
 * when the list is empty. A second broadcast marks an article as read when the detail screen
 * reports it.
 */
package com.sina.sinareader.subject;

import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.DebugConfig.ArticleListKey;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.model.ArticleListOfSubjectItemModel;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.listview.RListView;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题内的文章列表页面
 */
public class ArticleListOfSubjectActivity extends BaseActivity {

    /**
     * Also used to guess whether more pages exist: only a total that is a multiple of this shows
     * the load-more footer.
     */
    private static final int PAGE_SIZE = 10;

    private String subjectId;
    /**
     * All items shown so far, across pages. The adapter is always given this same list.
     */
    private List<ArticleListOfSubjectItemModel> articles = new ArrayList<ArticleListOfSubjectItemModel>();
    /** 已显示的页数，下一页为 pageIndex + 1 */
    private int pageIndex = 0;

    private RListView listView;
    private SubjectArticleAdapter adapter;
    private ProgressBar loadingProgress;
    private RelativeLayout noDataLayout;
    private RelativeLayout noInternetLayout;
    private TextView noDataText;
    private ImageView noDataImage;
    private TextView noInternetText;
    private ImageView noInternetImage;

    /**
     * Pull-to-refresh always asks the server for page 1. Load-more first tries the cached next
     * page and only asks the server when the cache has none.
     */
    private RListView.RefreshListener refreshListener = new RListView.RefreshListener() {

        @Override
        public void onRefresh() {
            requestPage(1);
        }

        @Override
        public void onLoadMore() {
            List<ArticleListOfSubjectItemModel> cachedPage = ArticleListOfSubjectDao
                    .queryArticlePage(subjectId, pageIndex + 1, PAGE_SIZE);
            if (cachedPage.size() == 0) {
                requestPage(pageIndex + 1);
            } else {
                // A cached page is appended at once, without a network request.
                showArticles(cachedPage, false);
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
        titleBar.setTitle(getIntent().getStringExtra("subject_title"));
        titleBar.setBackButton(this);
    }

    @Override
    protected void initDate(Bundle savedInstanceState) {
        // Every dao read, server request and adapter works on this subject id.
        subjectId = getIntent().getStringExtra("subject_id");
        adapter = new SubjectArticleAdapter(this, subjectId);
        listView.setAdapter(adapter);
        listView.setRefreshListener(refreshListener);
        noInternetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the no-internet view retries page 1.
                requestPage(1);
            }
        });
        // Cached first page shown before any request. If the cache is empty, articles stays empty
        // and the request below runs.
        showArticles(ArticleListOfSubjectDao.queryArticlePage(subjectId, 1, PAGE_SIZE), false);
        // 缓存为空时请求第一页
        if (articles.isEmpty()) {
            requestPage(1);
        }
    }

    @Override
    protected boolean registerReceiver() {
        return true;
    }

    @Override
    protected void setBroadcaseFilter(IntentFilter filter) {
        super.setBroadcaseFilter(filter);
        filter.addAction("article_list_of_subject_data_update_action");
        filter.addAction(ArticleListKey.buildArticleListKey("Special_Article_List"));
    }

    @Override
    public void onReceive(String action, int status, Bundle data) {
        super.onReceive(action, status, data);
        if ("article_list_of_subject_data_update_action".equals(action)) {
            // Both indicators are stopped because the broadcast doesn't say whether a refresh or a
            // load-more started the request.
            listView.stopRefresh();
            listView.stopLoadMore();
            // Any other status leaves the list as it is. updateViewState still runs, so an empty
            // list shows no data or no internet instead of loading.
            if (status == 1) {
                // "key" tells a page-1 refresh: its items replace the list
                showArticles(data.<ArticleListOfSubjectItemModel> getParcelableArrayList("data_list"),
                        data.getBoolean("key"));
            }
            updateViewState(false);
        } else if (ArticleListKey.buildArticleListKey("Special_Article_List").equals(action)) {
            // 10：文章已读
            int position = data.getInt("position");
            // Status 10 means the article at this position was read. The bounds check skips
            // positions that a replaced, shorter list no longer has.
            if (status == 10 && position < articles.size()) {
                articles.get(position).is_read = 1;
                adapter.setArticles(articles);
            }
        }
    }

    private void requestPage(int page) {
        // Offline: the refresh and load-more indicators are stopped so they don't spin forever,
        // and the empty state shows no internet.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtil.showShortText(this, getString(R.string.network_unavailable));
            listView.stopRefresh();
            listView.stopLoadMore();
            updateViewState(false);
            return;
        }
        updateViewState(true);
        // The result is not returned here. It arrives later as a broadcast handled in onReceive.
        SinaReaderApp.getInstance().subjectCache.loadArticleListPage(subjectId, page);
    }

    private void showArticles(List<ArticleListOfSubjectItemModel> list, boolean replace) {
        // Only a non-empty result can replace the list, so an empty page-1 answer keeps what is
        // already shown.
        if (replace && list != null && list.size() > 0) {
            articles.clear();
            pageIndex = 0;
        }
        if (list != null && list.size() > 0) {
            articles.addAll(list);
            // pageIndex counts the pages added. After a replace it restarts at 0 and ends at 1.
            pageIndex++;
        }
        adapter.setArticles(articles);
        // 20 items means the last page was full and more may follow, so the footer is shown. 15 or
        // 0 items hide it.
        if (articles.size() == 0 || articles.size() % PAGE_SIZE != 0) {
            listView.hideFooter();
        } else {
            listView.showFooter();
        }
        updateViewState(false);
    }

    /** 列表为空时显示加载中、无数据或无网络 */
    private void updateViewState(boolean loading) {
        // Nothing but the list shows while it has items. An empty list shows loading when online
        // and a request is running, no data when online and idle, and no internet when offline.
        boolean empty = articles.isEmpty();
        boolean online = NetworkUtils.isNetworkAvailable(this);
        listView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        loadingProgress.setVisibility(empty && online && loading ? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility(empty && online && !loading ? View.VISIBLE : View.GONE);
        noInternetLayout.setVisibility(empty && !online ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the article list shared under this key and shuts down the adapter's executor, so
        // neither outlives the screen.
        CommonUtils.clearArticleList("Special_Article_List");
        adapter.shutdownExecutor();
    }

    @Override
    public void nightMode() {
        super.nightMode();
        // Swaps the list background, empty-state texts and images to night resources. The adapter
        // is then notified so its rows redraw in the new mode.
        listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_common_bg_color)));
        noDataText.setTextColor(getResources().getColor(R.color.night_common_no_data_no_net_no_other_text_color));
        noInternetText.setTextColor(getResources().getColor(R.color.night_common_no_data_no_net_no_other_text_color));
        noDataImage.setImageResource(R.drawable.night_image_no_subscribe);
        noInternetImage.setImageResource(R.drawable.night_image_no_internet);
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
