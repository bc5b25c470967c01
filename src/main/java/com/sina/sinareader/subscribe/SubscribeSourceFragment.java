/*
 * Shows the subscription sources of one category, loaded in pages of 50 into a pull-to-refresh
 * list. Pages come either from a local cache (recommendManager.querySourcesByPage) or from the
 * network (recommendManager.requestSources). Network results come back through a
 * "subscribe_source_update_action" broadcast carrying the category id, an is_refreshing flag and
 * the page's models. updateList replaces the list on a refresh and appends on a later page, and
 * pageIndex counts the pages held. pendingLoad decides whether network loading is used at all;
 * when it is false, pushSubscribeManager.subscribe(categoryId) is called instead. showState picks
 * which of the list, spinner, no-data and no-internet views is visible.
 */
package com.sina.sinareader.subscribe;

import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.BaseFragment;
import com.sina.sinareader.common.model.SubscribeSourceModel;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.listview.RListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 订阅源Fragment
 */
public class SubscribeSourceFragment extends BaseFragment {

    private static final String TAG = SubscribeSourceFragment.class.getSimpleName();

    private RListView listView;
    private SubscribeSourceAdapter adapter;
    private ProgressBar loadingProgress;
    private RelativeLayout noDataLayout;
    private RelativeLayout noInternetLayout;
    private TextView noDataText;
    private ImageView noDataImage;
    private TextView noInternetText;
    private ImageView noInternetImage;
    private String categoryId;
    private List<SubscribeSourceModel> sourceList;
    /**
     * Number of pages currently in sourceList: 0 at start, set to 1 by a successful refresh, and
     * incremented for each appended page. Both the local and network loaders ask for pageIndex +
     * 1.
     */
    private int pageIndex = 0;
    /**
     * Passed in through newInstance, and forced to true in initData when the local cache has no
     * first page.
     */
    private boolean pendingLoad; // 是否需要网络加载
    /**
     * Makes onResume start a network refresh only once after each initData.
     */
    private boolean resumePending = false; // initData之后的首次onResume时为true
    /**
     * Set to true only by a successful refresh broadcast and to false by a failure broadcast;
     * network next-page loads require it.
     */
    private boolean hasMore = false;

    /**
     * Sets fields directly instead of using arguments. categoryId survives recreation through
     * onSaveInstanceState and is read back in initData only while it is empty.
     */
    public static SubscribeSourceFragment newInstance(String categoryId, boolean pendingLoad) {

        SubscribeSourceFragment subscribeSourceFragment = new SubscribeSourceFragment();
        subscribeSourceFragment.categoryId = categoryId;
        subscribeSourceFragment.pendingLoad = pendingLoad;
        return subscribeSourceFragment;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.fragment_subscribe_source;
    }

    @Override
    public final void initViews(View rootView) {

        listView = (RListView) rootView.findViewById(R.id.listview_subscribe_source);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.progressbar_loading_data);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.layout_no_data);
        noInternetLayout = (RelativeLayout) rootView.findViewById(R.id.layout_no_internet);
        noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);
        noDataImage = (ImageView) rootView.findViewById(R.id.iv_no_data);
        noInternetText = (TextView) rootView.findViewById(R.id.tv_no_internet);
        noInternetImage = (ImageView) rootView.findViewById(R.id.iv_no_internet);
    }

    @Override
    public final void initData(Bundle savedInstanceState) {

        resumePending = true;
        if (savedInstanceState != null && TextUtils.isEmpty(categoryId)) { // categoryId为空时从保存的状态恢复

            categoryId = savedInstanceState.getString("category_id");
        }

        loadingProgress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        adapter = new SubscribeSourceAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setRefreshListener(refreshListener);
        listView.setOnScrollListener(scrollListener);

        // With pageIndex 0 this reads local page 1; any rows found are appended through
        // updateList, which also sets pageIndex to 1.
        loadLocalData();
        if (sourceList == null || sourceList.size() == 0) {

            pendingLoad = true;
        }
        // Network mode enables pull-to-refresh and the load-more footer. Otherwise only cached
        // pages are shown and pushSubscribeManager is asked to subscribe to the category.
        if (pendingLoad) {

            listView.setPullRefreshEnabled(true);
            listView.showFooter();
        } else {

            listView.setPullRefreshEnabled(false);
            listView.hideFooter();
            SinaReaderApp.getInstance().pushSubscribeManager.subscribe(categoryId);
        }
        noInternetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingProgress.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.GONE);
                // Shows the spinner, then refreshes after 100 ms; refresh itself waits another 50
                // ms before starting.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                }, 100);
            }
        });

    }

    @Override
    public final void onResume() {
        super.onResume();

        // Only the first resume after initData, and only in network mode, starts a refresh.
        if (resumePending && pendingLoad) {

            refresh();
        }
        resumePending = false;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public void onReceive(String action, final int resCode, Bundle bundle) {
        super.onReceive(action, resCode, bundle);

        String category = bundle.getString("category_id");

        // Broadcasts for other categories are ignored, so several of these fragments can share one
        // action.
        if ("subscribe_source_update_action".equals(action) && categoryId.equals(category)) {

            // 停止刷新和加载更多动画
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            });

            // 1 carries data and 2 reports failure; any other code only stops the animations and
            // disables pull-to-refresh.
            switch (resCode) {
                case 1:
                    boolean isRefresh = bundle.getBoolean("is_refreshing");
                    ArrayList<SubscribeSourceModel> list = bundle.getParcelableArrayList("data_list");
                    updateList(list, isRefresh);
                    showState(false);
                    // hasMore becomes true only after a refresh, so next-page network loads stay
                    // off until one refresh has succeeded.
                    if (isRefresh) {
                        hasMore = true;
                    }
                    break;
                case 2:
                    showState(false);
                    hasMore = false;
                    break;
            }

            // Pull-to-refresh is turned off after every matching result; refresh() turns it back
            // on before starting.
            listView.setPullRefreshEnabled(false);
        }
    }

    private RListView.RefreshListener refreshListener = new RListView.RefreshListener() {
        @Override
        public void onRefresh() {

            // With no network, a toast is shown and both animations stop, so the list does not
            // stay in a loading state.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {

                ToastUtil.showShortText(getActivity(), getString(R.string.network_unavailable));
                listView.stopLoadMore();
                listView.stopRefresh();
                return;
            }

            listView.stopLoadMore();
            // A refresh always asks for page 1 and replaces the list when its result arrives.
            SinaReaderApp.getInstance().recommendManager.requestSources(categoryId, 1);
        }

        @Override
        public void onLoadMore() {

            // Example: pendingLoad true, not refreshing, hasMore true, pageIndex 2, so page 3 is
            // requested from the network. If any condition fails, the next local page is read
            // instead.
            boolean needLoadNext = pendingLoad && !listView.isRefreshing() && hasMore;
            if (needLoadNext) { // 需要网络加载、未在刷新且有更多数据时请求下一页, 否则加载本地数据

                int nextPage = pageIndex + 1;
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {

                    ToastUtil.showShortText(getActivity(), getString(R.string.network_unavailable));
                    listView.stopLoadMore();
                    listView.stopRefresh();
                    return;
                }

                // nextPage is 1 only while pageIndex is still 0.
                if (nextPage == 1) {

                    listView.stopLoadMore();
                } else {

                    listView.stopRefresh();
                }
                SinaReaderApp.getInstance().recommendManager.requestSources(categoryId, nextPage);
            } else {

                loadLocalData();
            }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if (scrollState == SCROLL_STATE_IDLE) {
                // True when the list has stopped with its last row visible.
                boolean isIdleAtLast = view.getLastVisiblePosition() == (view.getCount() - 1);

                // A full final page suggests more data. Example: 100 rows (100 % 50 == 0) triggers
                // loadMore; 73 rows means the last page was short, so nothing happens.
                if (isIdleAtLast && sourceList.size() % 50 == 0 && sourceList.size() != 0) { // 触发上拉加载

                    listView.loadMore();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    @Override
    protected final void setBroadcastFilter(IntentFilter filter) {
        super.setBroadcastFilter(filter);

        filter.addAction("subscribe_source_update_action");
    }

    private void updateList(List<SubscribeSourceModel> list, boolean refresh) {
        // 停止动画
        listView.stopRefresh();
        listView.stopLoadMore();

        // A null list counts as an empty page.
        int size = list == null ? 0 : list.size();
        boolean isValidate = true; // 为false时直接隐藏底部
        if (refresh) {

            // A refresh with data replaces the whole list. Example: 30 rows gives pageIndex 1, and
            // the footer is hidden below because 30 % 50 != 0.
            if (size > 0) { // 第一页成功返回数据

                pageIndex = 1;
                // sourceList now refers to the list from the broadcast itself, and the adapter
                // receives the same reference below.
                sourceList = list;
                listView.setFooterHint(R.string.rlistview_footer_hint_normal);
                isValidate = true;
            } else if (sourceList == null) { // 第一页未成功返回数据且无历史数据

                sourceList = new ArrayList<SubscribeSourceModel>();
                listView.setFooterHint(R.string.rlistview_footer_hint_normal);
                isValidate = true;
            } else { // 第一页未成功返回数据但存在历史数据

                isValidate = true;
            }
        } else {

            if (size > 0) { // 后续页成功返回数据

                if (sourceList == null) {

                    sourceList = new ArrayList<SubscribeSourceModel>();
                }
                // Example: 50 rows plus a full page of 50 gives 100 rows and pageIndex 2, and the
                // footer stays shown.
                pageIndex++;
                sourceList.addAll(list);
                listView.setFooterHint(R.string.rlistview_footer_hint_normal);
                isValidate = true;
            } else { // 后续页未返回数据

                // An empty later page means the end was reached, so the footer is hidden whatever
                // the list size.
                isValidate = false;
            }
        }
        adapter.setItems(sourceList);

        // 列表非空且数量为50的整数倍时显示底部, 否则隐藏
        if (!isValidate) {

            listView.hideFooter();
        } else if (sourceList == null || sourceList.size() == 0 || sourceList.size() % 50 != 0) {

            listView.hideFooter();
        } else {

            listView.showFooter();
        }
    }

    public final String getCategoryId() {
        return categoryId;
    }

    /**
     * Shows the loading state at once, then after 50 ms starts the list's refresh. It returns
     * early if the fragment is detached or offline; when offline it also leaves pull-to-refresh
     * disabled.
     */
    public final void refresh() {

        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (!NetworkUtils.isNetworkAvailable(getActivity())) {

                    listView.setPullRefreshEnabled(false);
                    return;
                }

                // Puts the refresh listener back if the list no longer has one, before
                // pull-to-refresh is enabled.
                if (listView.getRefreshListener() == null) {

                    listView.setRefreshListener(refreshListener);
                }
                listView.setPullRefreshEnabled(true);
                listView.startRefreshNow();
            }
        }, 50);
        showState(true);
    }

    public final void onSubscribeSucceeded(final String blogUid) {

        // Null or empty uids are ignored.
        if (!TextUtils.isEmpty(blogUid)) {

            adapter.onSubscribeSucceeded(blogUid);
        }
    }

    /**
     * Like onSubscribeSucceeded, ignores null or empty uids and passes the rest to the adapter.
     */
    public final void onSubscribeFailed(final String blogUid) {

        if (!TextUtils.isEmpty(blogUid)) {

            adapter.onSubscribeFailed(blogUid);
        }
    }

    // 加载下一页的本地缓存数据
    private void loadLocalData() {

        int page = pageIndex + 1;
        List<SubscribeSourceModel> list = SinaReaderApp.getInstance().recommendManager.querySourcesByPage(page, categoryId);
        // A null result becomes an empty page, which updateList treats as "no more data" and uses
        // to hide the footer.
        if (list == null) {

            list = new ArrayList<SubscribeSourceModel>();
        }
        updateList(list, false);
        // Called with the loading flag, so when nothing is cached and the network is up the
        // spinner shows while a network load is expected.
        showState(true);
    }

    private void showState(boolean isLoading) {

        // With no rows the list is hidden and exactly one of spinner, no-data or no-internet is
        // shown, chosen by network availability and isLoading. With rows only the list is visible.
        if (sourceList == null || sourceList.size() == 0) {

            listView.setVisibility(View.INVISIBLE);
            if (NetworkUtils.isNetworkAvailable(getActivity())) {

                if (isLoading) {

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
            return;
        }
        listView.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {

        // The category id is written before the superclass saves its state, and initData reads it
        // back when the fragment is recreated.
        outState.putString("category_id", categoryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void applyNightMode() {
        super.applyNightMode();

        listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_subscribe_source_item_bg_color)));
        noDataText.setTextColor(getResources().getColor(R.color.night_common_no_data_no_net_no_other_text_color));
        noInternetText.setTextColor(getResources().getColor(R.color.night_common_no_data_no_net_no_other_text_color));
        noDataImage.setImageResource(R.drawable.night_image_no_subscribe);
        noInternetImage.setImageResource(R.drawable.night_image_no_internet);
        // adapter is assigned only in initData, so the check lets this run before it without
        // failing; notifying redraws rows in the new colours.
        if (adapter != null) {

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void applyDaytimeMode() {
        super.applyDaytimeMode();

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
