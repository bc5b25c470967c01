/*
 * Shows the user's subscribed sources and their latest articles in a pull-to-refresh list, fed
 * from the app-wide subscribeSyncManager article cache. initData picks the row adapter from the
 * saved display style: MySubscribeAdapter when it is true, MySubscribeAdapter2 otherwise. It adds
 * a footer that swaps between the two adapters and fills the list from the cache. refreshData
 * starts a pull refresh whose listener asks the sync manager for articles, and broadcasts handled
 * in onReceive then reset the data, the empty, loading and no-network panels, and download mode. A
 * long press opens an operate dialog whose listener pins, unpins or unsubscribes, keeping a
 * loading dialog per source until dismissDialog closes it.
 */
package com.sina.sinareader.subscribe;

import android.content.DialogInterface;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.sinareader.MainActivity;
import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.BaseFragment;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.DialogFactory;
import com.sina.sinareader.common.viewsupport.listview.RListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySubscribeFragment extends BaseFragment {
    private static final String TAG = MySubscribeFragment.class.getSimpleName();
    private RListView listView;
    private RelativeLayout noDataLayout;
    private RelativeLayout noInternetLayout;
    private ProgressBar loadingProgress;
    private TextView noDataText;
    private ImageView noDataImage;
    private TextView noInternetText;
    private ImageView noInternetImage;

    /**
     * Holds whatever getArticles() last returned. It is handed to the current adapter, and the
     * is-read broadcast changes its entries in place.
     */
    private List<MySubscribeWidthArticleModel> articleList;
    /**
     * Replaced by a new instance whenever the footer switches style; each switch carries the old
     * instance's download mode over to the new one.
     */
    private BaseSubscribeAdapter adapter;
    /**
     * Only the dialog from the most recent long press; itemActionListener dismisses through this
     * field.
     */
    private SubscribeOperateDialog itemMenuDialog;
    private SubscribeBottomLayout footerView;

    /**
     * Loading dialogs for unsubscribe requests, keyed by blog_uid. A second put for the same id
     * replaces the earlier entry.
     */
    private Map<String, Dialog> loadingDialogs = new HashMap<String, Dialog>();

    /**
     * True from initData until the end of the first onResume, so that first resume skips
     * refreshData.
     */
    private boolean isFromInit = false;
    public boolean needsRefresh = false;

    public static MySubscribeFragment newInstance() {
        return new MySubscribeFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_my_subscribe;
    }

    @Override
    public void initViews(View view) {
        listView = (RListView) view
                .findViewById(R.id.listview_my_subscribe);
        loadingProgress = (ProgressBar) view
                .findViewById(R.id.progressbar_loading_data);
        noDataLayout = (RelativeLayout) view
                .findViewById(R.id.layout_no_data);
        noInternetLayout = (RelativeLayout) view
                .findViewById(R.id.layout_no_internet);
        noDataText = (TextView) view
                .findViewById(R.id.tv_no_data);
        noDataImage = (ImageView) view
                .findViewById(R.id.iv_no_data);
        noInternetText = (TextView) view
                .findViewById(R.id.tv_no_internet);
        noInternetImage = (ImageView) view
                .findViewById(R.id.iv_no_internet);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        noDataText.setText(R.string.none_subscribe);
        noDataImage.setImageResource(R.drawable.image_no_subscribe);
        if (savedInstanceState != null) {
            isFromInit = savedInstanceState.getBoolean("is_from_init");
        }
        isFromInit = true;

        // Built-in load-more is switched off and its footer hidden; the SubscribeBottomLayout
        // below takes the footer slot.
        listView.setLoadMoreEnabled(false);
        listView.hideFooter();
        footerView = new SubscribeBottomLayout(getActivity());
        // Both style callbacks rebuild the adapter in the same order: keep download mode, clear
        // the old adapter, attach and fill a new one, restore the mode, persist the style and
        // reapply the background for the current day or night theme.
        footerView.setBottomActionListener(new SubscribeBottomLayout.OnBottomActionListener() {
            @Override
            public void onGridSelected(boolean isAnim) {
                // Read before clear() so the replacement adapter starts in the same download mode.
                boolean downloadMode = adapter.isDownloadMode();
                adapter.clear();
                adapter = new MySubscribeAdapter(getActivity());
                listView.setAdapter(adapter);
                adapter.setData(articleList);
                adapter.setDownloadMode(downloadMode);

                // 更新保存到配置
                SinaReaderApp.getInstance().settings.setMySubscribeDisplayStyle(true);

                if (SinaReaderApp.getInstance().nightMode) {
                    listView.setBackgroundDrawable(new ColorDrawable(
                            getResources().getColor(R.color.night_common_bg_color)));
                } else {
                    listView.setBackgroundDrawable(new ColorDrawable(
                            getResources().getColor(R.color.common_bg_color)));
                }
                // A freshly built adapter has no long-click listener, so it is set again here.
                adapter.setItemLongClickListener(new BaseSubscribeAdapter.OnItemLongClickListener() {
                    @Override
                    public void onItemLongClick(MySubscribeWidthArticleModel item) {
                        itemMenuDialog = new SubscribeOperateDialog(getActivity(), item);
                        itemMenuDialog.setOperateListener(itemActionListener);
                        itemMenuDialog.show();
                    }
                });
                // isAnim true jumps to the top. Otherwise it jumps to the last adapter position,
                // e.g. 12 items select position 11.
                if (isAnim) {
                    listView.setSelection(0);
                } else {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }

            @Override
            public void onListSelected(boolean isAnim) {
                boolean downloadMode = adapter.isDownloadMode();
                adapter.clear();
                adapter = new MySubscribeAdapter2(getActivity());
                listView.setAdapter(adapter);
                adapter.setData(articleList);
                adapter.setDownloadMode(downloadMode);

                // 更新保存到配置
                SinaReaderApp.getInstance().settings.setMySubscribeDisplayStyle(false);

                if (SinaReaderApp.getInstance().nightMode) {
                    listView.setBackgroundDrawable(new ColorDrawable(
                            getResources().getColor(R.color.night_my_subscribe_list_overall_bg_color)));
                } else {
                    listView.setBackgroundDrawable(new ColorDrawable(
                            getResources().getColor(R.color.my_subscribe_list_overall_bg_color)));
                }
                // Same listener as in the grid callback, so long press works after either switch.
                adapter.setItemLongClickListener(new BaseSubscribeAdapter.OnItemLongClickListener() {
                    @Override
                    public void onItemLongClick(MySubscribeWidthArticleModel item) {
                        itemMenuDialog = new SubscribeOperateDialog(getActivity(), item);
                        itemMenuDialog.setOperateListener(itemActionListener);
                        itemMenuDialog.show();
                    }
                });
                if (isAnim) {
                    listView.setSelection(0);
                } else {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }

            @Override
            public void onAddSubscribeClick() {
                Intent intent = IntentFactory.subscribeCenterIntent(getActivity(), null);
                startActivity(intent);
            }
        });
        // Added before setAdapter, which older ListView versions require for footers.
        listView.addFooterView(footerView);

        // true is the value onGridSelected persists, so it maps to MySubscribeAdapter.
        if (SinaReaderApp.getInstance().settings.isMySubscribeDisplayStyle()) {
            adapter = new MySubscribeAdapter(getActivity());
        } else {
            adapter = new MySubscribeAdapter2(getActivity());
        }
        adapter.setItemLongClickListener(new BaseSubscribeAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(MySubscribeWidthArticleModel item) {
                itemMenuDialog = new SubscribeOperateDialog(getActivity(), item);
                itemMenuDialog.setOperateListener(itemActionListener);
                itemMenuDialog.show();
            }
        });
        listView.setAdapter(adapter);
        // Shows the cached articles at once. If the cache is empty and the network is up,
        // isFirstLoad true shows the spinner rather than the no-data panel.
        setData(SinaReaderApp.getInstance().subscribeSyncManager.getArticles());
        updateEmptyView(true);

        listView.setRefreshListener(loadMoreListener);
        listView.setOnScrollListener(scrollListener);
        noDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = IntentFactory.subscribeCenterIntent(getActivity(), null);
                startActivity(intent);
            }
        });
        // Tapping the no-network panel shows the spinner, hides both panels and retries through
        // refreshData after 100 ms.
        noInternetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingProgress.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.GONE);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        //execute the task
                        refreshData();
                    }
                }, 100);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes refresh only when MainActivity reports this fragment as current.
        // getActivity() is cast to MainActivity, so the fragment must be hosted there.
        if (!isFromInit && ((MainActivity) getActivity()).getCurrentFragment().equals(this)) {
            refreshData();
        }

        // Only on the first pass does the app-wide subscribeUiVisible flag decide whether the
        // adapter starts in download mode.
        if (isFromInit) {
            if (SinaReaderApp.getInstance().subscribeUiVisible) {
                showNoNetUi();
            } else {
                hideNoNetUi();
            }
        }

        // Both flags are cleared here, so needsRefresh stays true only between onStop() and the next
        // onResume().
        isFromInit = false;
        needsRefresh = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void setBroadcastFilter(IntentFilter filter) {
        super.setBroadcastFilter(filter);
        // Adds the five actions that onReceive dispatches on to those registered by the base
        // class.
        filter.addAction("force_refresh_my_subscribe_action");
        filter.addAction("my_subscribe_data_update_action");
        filter.addAction("my_subscribe_order_changed_action");
        filter.addAction("my_subscribe_ui_state_changed_action");
        filter.addAction("my_subscribe_data_update_is_read_action");
    }

    @Override
    public void onReceive(String action, int state, Bundle extras) {
        super.onReceive(action, state, extras);

        if ("my_subscribe_data_update_action".equals(action)) {
            // Stopping the indicators is posted to the list's message queue rather than done
            // inline.
            listView.post(new Runnable() {

                @Override
                public void run() {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            });

            // Only state 1 replaces the data. Any other state keeps the old list, but the panels
            // are still recomputed with isFirstLoad false, so an empty list now shows no-data
            // instead of the spinner.
            switch (state) {
                case 1:
                    setData(SinaReaderApp.getInstance().subscribeSyncManager.getArticles());
                    break;
            }
            updateEmptyView(false);
        } else if ("my_subscribe_order_changed_action".equals(action)) {
            setData(SinaReaderApp.getInstance().subscribeSyncManager.getArticles());
            updateEmptyView(false);
        } else if ("my_subscribe_ui_state_changed_action".equals(action)) {
            switch (state) {
                // State 8 leaves download mode and 9 enters it; any other state is ignored.
                case 8:
                    hideNoNetUi();
                    break;
                case 9:
                    showNoNetUi();
                    break;
            }
        } else if ("force_refresh_my_subscribe_action".equals(action)) {
            // Marking the cache dirty makes refreshData start a refresh regardless of the
            // 10-minute window.
            SinaReaderApp.getInstance().subscribeSyncManager.isDirty = true;
            refreshData();
        } else if ("my_subscribe_data_update_is_read_action".equals(action)) {
            // extras is read without a null check, so the sender must supply it. The matching
            // article is marked read in the list itself, without notifying the adapter, and every
            // entry whose blog_uid matches is updated. For example, article_index 2 needs
            // info.size() >= 3.
            String subscribeSourceId = extras.getString("subscribe_source_id");
            int articleIndex = extras.getInt("article_index");
            if (!TextUtils.isEmpty(subscribeSourceId) && articleIndex >= 0) {
                for (MySubscribeWidthArticleModel blogArticle : articleList) {
                    if (subscribeSourceId.equals(blogArticle.blog_uid)) {
                        if (blogArticle.info != null && blogArticle.info.size() >= articleIndex + 1) {
                            blogArticle.info.get(articleIndex).is_read = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a pull refresh when the cache is dirty, null or empty, or when the network is up and
     * the saved timestamp is at least 10 minutes old or lies in the future. Example: a timestamp
     * of 1,000,000 ms with now at 1,420,000 ms gives 420,000 ms (7 min), so there is no refresh;
     * at 1,600,000 ms the gap is 600,000 ms (10 min) and a refresh starts.
     */
    public void refreshData() {
        long freezeTime = SinaReaderApp.getInstance().settings.getMySubscribeTimestamp();
        long curTime = System.currentTimeMillis();
        long diffTime = curTime - freezeTime;
        if (SinaReaderApp.getInstance().subscribeSyncManager.isDirty || articleList == null || articleList.size() == 0 || ((diffTime < 0 || diffTime >= DateUtils.MINUTE_IN_MILLIS * 10) && NetworkUtils.isNetworkAvailable(getActivity()))) {
            // Reattaches loadMoreListener if the list currently has no refresh listener.
            if (listView.getRefreshListener() == null) {
                listView.setRefreshListener(loadMoreListener);
            }
            // Runs after 50 ms and is skipped if the fragment has lost its activity by then.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        listView.startRefreshNow();
                    }
                }
            }, 50);
        }
        // The dirty flag is cleared whether or not a refresh started. The panels then use
        // first-load rules, so an empty list shows the spinner while online.
        SinaReaderApp.getInstance().subscribeSyncManager.isDirty = false;
        updateEmptyView(true);
    }

    private void refreshAdapter() {
        adapter.setData(articleList);
    }

    /**
     * Replaces the data, pushes it into the adapter and stops both list indicators. When either
     * tip setting is on and at least one article exists, it asks the event bus to show the tips.
     */
    private void setData(List<MySubscribeWidthArticleModel> articles) {
        articleList = articles;
        refreshAdapter();
        listView.stopRefresh();
        listView.stopLoadMore();

        if ((SinaReaderApp.getInstance().settings.isMySubscribeAddSubscribeTip()
                || SinaReaderApp.getInstance().settings.isMySubscribeGridListChangeTip()) && articles != null && articles.size() > 0) {
            SinaReaderApp.getInstance().getEventBus().send(
                    "show_my_subscribe_add_update_tips_action", 0);
        }
    }

    /**
     * Shows only the list when data exists. With no data: offline shows the no-internet panel;
     * online on a first load shows the spinner; online otherwise shows the no-data panel.
     */
    private void updateEmptyView(boolean isFirstLoad) {
        if (articleList == null || articleList.size() == 0) {
            listView.setVisibility(View.INVISIBLE);

            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                if (isFirstLoad) {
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

    /**
     * Only onRefresh does work. Offline, it toasts and stops both indicators at once. Online, it
     * asks the sync manager for articles, and the indicators stop when
     * my_subscribe_data_update_action arrives.
     */
    private RListView.RefreshListener loadMoreListener = new RListView.RefreshListener() {
        @Override
        public void onRefresh() {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                ToastUtil.showShortText(getActivity(), getString(R.string.network_unavailable));
                listView.stopLoadMore();
                listView.stopRefresh();
                return;
            }
            SinaReaderApp.getInstance().subscribeSyncManager.requestSubscribeArticles();
        }

        @Override
        public void onLoadMore() {
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 滚动到最底部时
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // When scrolling stops with the last position visible, loadMore() is called only
                // for a non-zero multiple of 10 articles. For example, 20 triggers it, while 23 or
                // 0 do not.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (articleList.size() % 10 == 0 && articleList.size() != 0) {
                        listView.loadMore();
                    }
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private SubscribeOperateDialog.OnOperateListener itemActionListener =
            new SubscribeOperateDialog.OnOperateListener() {
                @Override
                public void onClose() {
                    itemMenuDialog.dismiss();
                }

                @Override
                public void onSetTop(MySubscribeWidthArticleModel articleModel) {
                    itemMenuDialog.dismiss();
                    // An order_code above 0 counts as pinned, so the same menu entry toggles: a
                    // positive value unpins, zero or below pins.
                    if (articleModel.order_code > 0) {
                        SinaReaderApp.getInstance().subscribeSyncManager.unpinArticle(articleModel);
                    } else {
                        SinaReaderApp.getInstance().subscribeSyncManager.pinArticle(articleModel);
                    }
                }

                @Override
                public void onDelete(final MySubscribeWidthArticleModel articleModel) {
                    // Offline, it only shows a toast. Online, it sends the cancel request and
                    // shows a cancelable loading dialog stored under blog_uid until dismissDialog
                    // gets that id. Cancelling the dialog closes it but leaves its map entry.
                    itemMenuDialog.dismiss();
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        ToastUtil.showShort(getActivity(), R.string.network_unavailable);
                    } else {
                        SubscribeManagementModel subscribeManagementModel = new SubscribeManagementModel();
                        subscribeManagementModel.blog_uid = articleModel.blog_uid;
                        SinaReaderApp.getInstance().guestSubscribeManager.cancelSubscribe(subscribeManagementModel);
                        Dialog dialog = DialogFactory.createLoadingDialog(getActivity(), getString(R.string.loading_msg_cancel),
                                true, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                    }
                                });
                        dialog.setCancelable(true);
                        loadingDialogs.put(articleModel.blog_uid, dialog);
                        dialog.show();

                    }
                }
            };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the key that initData reads back.
        outState.putBoolean("is_from_init", isFromInit);
        super.onSaveInstanceState(outState);
    }

    public void scrollToTop() {
        if (listView != null && adapter != null) {
            if (adapter.getCount() > 0) {
                // Scrolls to position 1, not 0, and only when the adapter has items.
                listView.smoothScrollToPosition(1);
            }
        }
    }

    /**
     * Rereads the cache like setData, but leaves the refresh indicators and tips alone. With
     * isFirstLoad false, an empty result shows the no-data panel rather than the spinner.
     */
    public void reloadSubscribeData() {
        articleList = SinaReaderApp.getInstance().subscribeSyncManager.getArticles();
        refreshAdapter();
        updateEmptyView(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        needsRefresh = true;
    }

    public void dismissDialog(String blogId) {
        // The entry is removed before dismissing. An unknown id, or one already dismissed, does
        // nothing.
        Dialog dialog = loadingDialogs.get(blogId);
        if (dialog != null) {
            loadingDialogs.remove(blogId);
            dialog.dismiss();
        }
    }

    /**
     * Turns download mode on and announces it on the event bus; hideNoNetUi only turns it off and
     * sends nothing.
     */
    private void showNoNetUi() {
        adapter.setDownloadMode(true);
        SinaReaderApp.getInstance().getEventBus().send(
                "my_subscribe_display_no_net_ui_action", 0);
    }

    private void hideNoNetUi() {
        adapter.setDownloadMode(false);
    }

    @Override
    public void applyNightMode() {
        super.applyNightMode();
        // The background follows the saved style, using the same night colours as the footer
        // callbacks.
        if (SinaReaderApp.getInstance().settings.isMySubscribeDisplayStyle()) {
            listView.setBackgroundDrawable(new ColorDrawable(
                    getResources().getColor(R.color.night_common_bg_color)));
        } else {
            listView.setBackgroundDrawable(new ColorDrawable(
                    getResources().getColor(R.color.night_my_subscribe_list_overall_bg_color)));
        }
        noDataText.setTextColor(getResources()
                .getColor(R.color.night_common_no_data_no_net_no_other_text_color));
        noInternetText.setTextColor(getResources()
                .getColor(R.color.night_common_no_data_no_net_no_other_text_color));
        noDataImage.setImageResource(R.drawable.night_image_no_subscribe);
        noInternetImage.setImageResource(R.drawable.night_image_no_internet);
        if (adapter != null) {
            // Makes the current adapter redraw its rows after the theme switch.
            adapter.notifyDataSetChanged();
        }
        // footerView is used without a null check, so this must run after initData.
        footerView.applyTheme(true);
    }

    @Override
    public void applyDaytimeMode() {
        super.applyDaytimeMode();
        // Mirrors applyNightMode with the daytime colours and images.
        if (SinaReaderApp.getInstance().settings.isMySubscribeDisplayStyle()) {
            listView.setBackgroundDrawable(new ColorDrawable(
                    getResources().getColor(R.color.common_bg_color)));
        } else {
            listView.setBackgroundDrawable(new ColorDrawable(
                    getResources().getColor(R.color.my_subscribe_list_overall_bg_color)));
        }
        noDataText.setTextColor(getResources()
                .getColor(R.color.common_no_data_no_net_no_other_text_color));
        noInternetText.setTextColor(getResources()
                .getColor(R.color.common_no_data_no_net_no_other_text_color));
        noDataImage.setImageResource(R.drawable.image_no_subscribe);
        noInternetImage.setImageResource(R.drawable.image_no_internet);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        footerView.applyTheme(false);
    }

    /**
     * 设置订阅列表底部的动画
     */
    public void setFooterListener(SubscribeBottomLayout.OnAnimationFinishListener listener) {
        // When the adapter has items, this selects the position returned by listView.getBottom().
        // The footer animation then starts with the caller's listener even if listView or adapter
        // is null.
        if (listView != null && adapter != null) {
            if (adapter.getCount() > 0) {
                listView.setSelection(listView.getBottom());
            }
        }
        footerView.playMoveAnimation(listener);
    }
}
