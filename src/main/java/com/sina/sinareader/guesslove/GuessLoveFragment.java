/*
 * Runs the guess-you-like screen. It reads articles out of the app's guess-love cache ten at a
 * time, gives them to GuessLoveAdapter, and switches between the list, a loading spinner, an
 * empty-data page and a no-network page. Pull-to-refresh asks the cache to refresh; onReceive
 * takes update broadcasts carrying a data_list, puts those articles at the top and shows a count
 * tip. Scrolling to the bottom appends the next page from the cache. The same broadcasts mark
 * opened articles read and rebuild the list after login or logout.
 */
package com.sina.sinareader.guesslove;

import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.sinareader.MainActivity;
import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.DebugConfig;
import com.sina.sinareader.common.base.BaseFragment;
import com.sina.sinareader.common.model.GuessLoveModel;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.listview.RListView;
import com.umeng.analytics.MobclickAgent;

import app.report.StatReporter;

import java.util.ArrayList;
import java.util.List;

public class GuessLoveFragment extends BaseFragment {

    private static final String TAG = GuessLoveFragment.class.getSimpleName();

    public static GuessLoveFragment newInstance() {
        return new GuessLoveFragment();
    }

    private RListView listView;
    private GuessLoveFooterView footerView;
    private GuessLoveAdapter adapter;
    private ProgressBar progressBar;

    /**
     * The master list of shown articles. It stays null until the first non-empty load, and the
     * adapter sees it only through setData copies.
     */
    private List<GuessLoveModel> dataList;

    private RelativeLayout layoutNoData;
    private RelativeLayout layoutNoInternet;

    private TextView tvNoData;
    private ImageView ivNoData;

    private TextView tvNoInternet;
    private ImageView ivNoInternet;
    private TextView tvUpdateTip;

    /**
     * True from initData until the first onResume, so the resume right after creation does not
     * start a second load.
     */
    private boolean needReload;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_guess_love;
    }

    @Override
    public void initViews(View v) {
        listView = (RListView) v.findViewById(R.id.listview_guess_love);
        progressBar = (ProgressBar) v.findViewById(R.id.progressbar_loading_data);
        layoutNoData = (RelativeLayout) v.findViewById(R.id.layout_no_data);
        layoutNoInternet = (RelativeLayout) v.findViewById(R.id.layout_no_internet);
        tvNoData = (TextView) v.findViewById(R.id.tv_no_data);
        ivNoData = (ImageView) v.findViewById(R.id.iv_no_data);
        tvNoInternet = (TextView) v.findViewById(R.id.tv_no_internet);
        ivNoInternet = (ImageView) v.findViewById(R.id.iv_no_internet);
        tvUpdateTip = (TextView) v.findViewById(R.id.tv_guess_love_update_data_tip);
        tvUpdateTip.setVisibility(View.GONE);
    }



    private RListView.RefreshListener listViewListener = new RListView.RefreshListener() {
        @Override
        public void onRefresh() {
            GuessLoveFragment.this.onRefresh();
        }

        @Override
        public void onLoadMore() {
            // Passes the current list size as the start, so with 20 rows shown the next request
            // starts at 20.
            List<GuessLoveModel> result = loadData(dataList == null ? 0
                    : dataList.size());
            showData(result, false);
        }

    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 停止滚动且已到底部时加载更多
            if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                listView.loadMore();
            }
        }
    };

    @Override
    public void initData(Bundle savedInstanceState) {
        // The footer is added before setAdapter because older Android versions let ListView take
        // footers only before an adapter is set.
        footerView = new GuessLoveFooterView(getActivity());
        footerView.setOnFooterClickListener(new GuessLoveFooterView.OnFooterClickListener() {
            @Override
            public void onFooterClick() {
                scrollToTop();
                refreshData(true);
            }
        });
        listView.addFooterView(footerView);
        needReload = true;

        adapter = new GuessLoveAdapter(getActivity());
        listView.setAdapter(adapter);
        // dataList is still null on first creation, so this reads the first page from offset 0 of
        // the cache and shows it without the refresh tip.
        List<GuessLoveModel> result = loadData(dataList == null ? 0
                : dataList.size());
        showData(result, false);
        // If the cache had nothing yet, this shows the spinner, or the no-network page when
        // offline.
        updateViewState(true);
        listView.setRefreshListener(listViewListener);
        listView.setOnScrollListener(scrollListener);
        layoutNoInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying from the no-network page shows the spinner first, then calls
                // refreshData after 100 ms. With an empty list, refreshData always starts a
                // refresh.
                progressBar.setVisibility(View.VISIBLE);
                layoutNoData.setVisibility(View.GONE);
                layoutNoInternet.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshData(false);
                    }
                }, 100);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes re-check the data only when MainActivity reports this fragment as its
        // current one.
        if (!needReload && ((MainActivity) getActivity()).getCurrentFragment()
                .equals(GuessLoveFragment.this)) {
            refreshData(false);
        }
        needReload = false;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void setBroadcastFilter(IntentFilter filter) {
        super.setBroadcastFilter(filter);
        filter.addAction("guess_love_data_update_action");
        filter.addAction("guess_love_data_update_bak_action");
        filter.addAction(DebugConfig.ArticleListKey.buildArticleListKey("Guess_You_Like"));
        filter.addAction("request_login_action");
        filter.addAction("request_logout_action");
    }

    @Override
    public void onReceive(String intentAction, int status, Bundle extras) {
        super.onReceive(intentAction, status, extras);
        if ("guess_love_data_update_action".equals(intentAction)) {
            // Stopping the refresh and load-more indicators is posted to the list's queue, so it
            // runs on the UI thread after the current pass.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            });
            List<GuessLoveModel> result = null;
            // Status 1 falls through into case 2: new data is placed at the top, then the view
            // state is updated with isLoading false. Status 2 alone only updates that state, which
            // shows the empty-data page if nothing is loaded yet. Other statuses do neither.
            switch (status) {
                case 1:
                    result = extras.getParcelableArrayList("data_list");
                    showData(result, true);
                case 2:
                    updateViewState(false);
                    break;
                default:
                    break;
            }
        } else if ("guess_love_data_update_bak_action".equals(intentAction)) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            });
            // The backup update action gets the same handling as the main one.
            List<GuessLoveModel> result = null;
            switch (status) {
                case 1:
                    result = extras.getParcelableArrayList("data_list");
                    showData(result, true);
                case 2:
                    updateViewState(false);
                    break;
                default:
                    break;
            }
        } else if (DebugConfig.ArticleListKey.buildArticleListKey("Guess_You_Like").equals(intentAction)) {
            // Status 10 marks the row at the given position read and rebinds. A position at or
            // beyond the list size is ignored.
            if (status == 10) {
                int position = extras.getInt("position");
                if (position < dataList.size()) {
                    dataList.get(position).is_read = 1;
                    adapter.setData(dataList);
                }
            }
        } else if ("request_logout_action".equals(intentAction)) {
            switch (status) {
                case 1:
                    // Clears the rows, so the reload below starts at offset 0 and rebuilds the
                    // list from the first page of the cache. The login branch below does the same.
                    if (dataList != null) {
                        dataList.clear();
                    }
                    List<GuessLoveModel> result = loadData(dataList == null ? 0
                            : dataList.size());
                    showData(result, false);
                    updateViewState(true);
                    break;
                default:
                    break;
            }
        } else if ("request_login_action".equals(intentAction)) {
            switch (status) {
                case 1:
                    if (dataList != null) {
                        dataList.clear();
                    }
                    List<GuessLoveModel> result = loadData(dataList == null ? 0
                            : dataList.size());
                    showData(result, false);
                    updateViewState(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 查询数据
     *
     * @param refresh 是否强制刷新数据
     */
    public void refreshData(boolean refresh) {
        // 判断是否需要刷新
        long requestFrequency = 10 * 60 * 1000;
        // A refresh starts when forced or when no rows are loaded. Otherwise it needs the network
        // up and either at least 10 minutes since the stored guess-love timestamp or a clock that
        // went backwards. Example: a last update 4 minutes ago gives timeSub 240000, under 600000,
        // so nothing starts.
        long lastUpdateTime = SinaReaderApp.getInstance().settings.getGuessLoveTimestamp();
        long nowTime = System.currentTimeMillis();
        long timeSub = nowTime - lastUpdateTime;
        if (refresh || dataList == null || dataList.size() == 0 ?
                true : (timeSub < 0 || timeSub >= requestFrequency)
                && NetworkUtils.isNetworkAvailable(getActivity())) {
            // 开始刷新
            if (listView.getRefreshListener() == null) {
                listView.setRefreshListener(listViewListener);
            }
            // The refresh starts 50 ms later, and only if the fragment is still attached, since
            // getActivity returns null after detach.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        listView.startRefreshNow();
                    }
                }
            }, 50);
        }
        // Runs on every call, whether or not a refresh was started.
        updateViewState(true);
    }

    private void showData(List<GuessLoveModel> result, boolean isRefresh) {
        // 停止刷新
        listView.stopRefresh();
        listView.stopLoadMore();
        // A null result counts as zero rows.
        final int resultSize = result == null ? 0 : result.size();
        if (isRefresh) {
            // 显示刷新提示
            if (resultSize > 0) {
                if (dataList == null) {
                    dataList = new ArrayList<GuessLoveModel>();
                }
                // When the cache reports fallback content, the old rows are cleared before the new
                // ones go in and the flag is reset. The tap-to-refresh footer then replaces the
                // load-more footer.
                if (SinaReaderApp.getInstance().guessLoveCache.usingFallback) {
                    dataList.clear();
                    SinaReaderApp.getInstance().guessLoveCache.usingFallback = false;
                    listView.hideFooter();
                    footerView.setVisibility(View.VISIBLE);
                }
                // New rows go to the top: 3 new rows on 20 old gives 23, with the new ones at
                // positions 0 to 2.
                dataList.addAll(0, result);
            }
            if (resultSize <= 0) {
                tvUpdateTip.setVisibility(View.GONE);
            } else {
                tvUpdateTip.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_in);
                anim.setFillAfter(true);
                // The tip shows how many rows are new. setFillAfter keeps it visible after the
                // fade-in ends.
                tvUpdateTip.setText(String.format(
                        getString(R.string.common_data_update_tips),
                        resultSize));
                tvUpdateTip.startAnimation(anim);
            }
        } else {
            if (resultSize > 0) {
                if (dataList == null) {
                    dataList = new ArrayList<GuessLoveModel>();
                }
                dataList.addAll(result);
                // A full page of 10 keeps the load-more footer. Fewer rows, or none, swap it for
                // the tap-to-refresh footer view. Example: a page of 7 hides load-more.
                if (resultSize >= 10) {
                    listView.setFooterHint(R.string.rlistview_footer_hint_normal);
                    listView.showFooter();
                    footerView.setVisibility(View.GONE);
                } else {
                    listView.setFooterHint(R.string.common_load_no_data);
                    listView.hideFooter();
                    footerView.setVisibility(View.VISIBLE);
                }
            } else {
                listView.setFooterHint(R.string.common_load_no_data);
                listView.hideFooter();
                footerView.setVisibility(View.VISIBLE);
            }
        }
        // Runs in every branch, so the adapter gets a fresh copy of dataList; while dataList is
        // still null, the adapter keeps its rows.
        adapter.setData(dataList);
    }

    private static List<GuessLoveModel> loadData(int start) {
        GuessLoveCache guessLoveCache = SinaReaderApp.getInstance().guessLoveCache;
        // The page size is fixed at 10, which the full-page check in showData relies on.
        return guessLoveCache.queryGuessLove(start, 10);
    }

    /**
     * 数据为空时，显示提示的页面，有网无网状态
     * isLoading 是不是正在请求数据：是 true 否 false
     */
    private void updateViewState(boolean isLoading) {
        // With no rows, the list is hidden and one of three states shows: the spinner while
        // loading online, the empty page when online and done, or the no-network page when
        // offline. Any rows hide all three.
        if (dataList == null || dataList.size() == 0) {
            listView.setVisibility(View.INVISIBLE);
            if (NetworkUtils.isNetworkAvailable(getActivity())) {// 有网络
                if (isLoading) {// 有网加载中
                    progressBar.setVisibility(View.VISIBLE);
                    layoutNoData.setVisibility(View.GONE);
                    layoutNoInternet.setVisibility(View.GONE);
                } else {// 有网无数据
                    layoutNoData.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    layoutNoInternet.setVisibility(View.GONE);
                }
            } else {// 无网络
                layoutNoInternet.setVisibility(View.VISIBLE);
                layoutNoData.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        } else {// 有数据
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            layoutNoData.setVisibility(View.GONE);
            layoutNoInternet.setVisibility(View.GONE);
        }
    }

    public void scrollToTop() {
        // Does nothing until the view and adapter exist and have rows.
        if (listView != null && adapter != null && adapter.getCount() > 0) {
            listView.smoothScrollToPosition(1);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the adapter's worker thread, dropping any read-flag writes still queued.
        adapter.release();
    }

    public void onRefresh() {
        // Offline, a toast is shown and both indicators are stopped here, because no cache refresh
        // is started that could end them.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtil.showShortText(getActivity(),
                    getString(R.string.network_unavailable));
            listView.stopLoadMore();
            listView.stopRefresh();
            return;
        }
        GuessLoveCache guessLoveCache = SinaReaderApp.getInstance().guessLoveCache;
        guessLoveCache.refresh();
        StatReporter.report("READ_ULikeRefresh", "READ_ULikeRefresh",
                "loginuid", SinaReaderApp.getInstance().account.uid, "deviceid", SinaReaderApp.getInstance().deviceId);
        MobclickAgent.onEvent(getActivity(), "guess_you_like_refresh");
    }

    @Override
    public void applyNightMode() {
        super.applyNightMode();
        listView.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(
                        R.color.night_common_bg_color)));
        tvNoData.setTextColor(getResources().getColor(R.color.night_common_no_data_no_net_no_other_text_color));
        tvNoInternet.setTextColor(getResources().getColor(R.color.night_common_no_data_no_net_no_other_text_color));
        ivNoData.setImageResource(R.drawable.night_image_no_subscribe);
        ivNoInternet.setImageResource(R.drawable.night_image_no_internet);
        tvUpdateTip.setBackgroundResource(R.drawable.night_bg_guess_love_update_tip);
        tvUpdateTip.setTextColor(getActivity().getResources().getColor(R.color.night_guess_love_update_tip_text_color));
        // Rebinding makes the adapter re-read the night-mode flag for visible rows. The footer is
        // not an adapter row, so it is re-themed directly.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        footerView.setNightMode(true);
    }

    @Override
    public void applyDaytimeMode() {
        super.applyDaytimeMode();
        listView.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(
                        R.color.common_bg_color)));

        tvNoData.setTextColor(getResources().getColor(R.color.common_no_data_no_net_no_other_text_color));
        tvNoInternet.setTextColor(getResources().getColor(R.color.common_no_data_no_net_no_other_text_color));
        ivNoData.setImageResource(R.drawable.image_no_subscribe);
        ivNoInternet.setImageResource(R.drawable.image_no_internet);
        tvUpdateTip.setBackgroundResource(R.drawable.bg_guess_love_update_tip);
        tvUpdateTip.setTextColor(getActivity().getResources().getColor(R.color.guess_love_update_tip_text_color));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        footerView.setNightMode(false);
    }

}
