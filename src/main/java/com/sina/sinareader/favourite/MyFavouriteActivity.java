/*
 * Lists the user's favourites in pages of 100 and lets items be removed in an edit mode switched
 * from the title bar. Data arrives as broadcasts handled in onReceive: a local load, a server
 * result, a reload request and a cancel result each change the shared favourites list, which
 * updateData hands to the adapter. pageNum counts the pages listed, and the next page is looked up
 * locally first and requested from the server only when that returns nothing. initTitle is called
 * again after changes to the list or mode so the title bar options match them.
 */
package com.sina.sinareader.favourite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.model.Favourite;
import com.sina.sinareader.common.model.json.DataFavourite;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.DialogFactory;
import com.sina.sinareader.common.viewsupport.listview.RListView;
import com.sina.sinareader.common.viewsupport.titlebar.Menu;
import com.sina.sinareader.common.viewsupport.titlebar.MenuItem;
import com.sina.sinareader.common.viewsupport.titlebar.OptionsMenuCallback;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * My favourite activity
 * 
 */
public class MyFavouriteActivity extends BaseActivity {
	private static final String TAG = MyFavouriteActivity.class.getSimpleName();

	private RListView listView;
	private TextView emptyView;
	private FavouriteAdapter adapter;
	private ProgressBar progressBar;
	private FavouriteManager loader;
	private Dialog loadingDialog;
	private ArrayList<Favourite> favourites;
	private View contentLayout;
	private boolean editMode;

	private int pageNum;
	private boolean isNightMode;

	/**
	 * Pull refresh is turned off in initDate, so onLoadMore is the path that grows the list;
	 * onRefresh would request page 1 from the server.
	 */
	private RListView.RefreshListener loadMoreListener = new RListView.RefreshListener() {

		@Override
		public void onRefresh() {
			loader.requestFavourites(1);
		}

		@Override
		public void onLoadMore() {
			Logger.debug(TAG, "onLoadMore pageNum " + (pageNum + 1));
			// Asks the local store for the next page first, e.g. after two pages pageNum is 2 and
			// page 3 is read; only a null or empty result goes to the server.
			ArrayList<Favourite> fList = loader.getFavouritesPage(pageNum + 1, 100);
			if (fList == null || fList.size() == 0) {
				Logger.debug(TAG, "load more from server");
				loader.requestFavourites(pageNum + 1);
			} else {
				updateData(fList, false);
			}
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					// A nonzero total that is a multiple of 100 means the last page was full, so
					// more may exist; e.g. 200 items trigger a load, 150 do not.
					if (favourites.size() % 100 == 0 && favourites.size() != 0) {
						listView.loadMore();
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the loading dialog also cancels the request the adapter holds by id.
			SinaReaderApp.getInstance().getRequestManager().cancelRequest(adapter.getRequestId());
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
	};

	@Override
	public void onReceive(String action, int resultCode, Bundle bundle) {
		super.onReceive(action, resultCode, bundle);
		// Every broadcast ends the list's loading states, whatever its action.
		listView.stopLoadMore();
		listView.stopRefresh();

		if ("request_favourite_action".equals(action)) {

			switch (resultCode) {
			case 1:
				if (bundle != null) {
					// is_refreshing decides whether the page replaces the list or is appended to
					// it.
					boolean isRefresh = bundle.getBoolean("is_refreshing");
					DataFavourite result = (DataFavourite) bundle.getSerializable("request_result_model");
					ArrayList<Favourite> fList = (ArrayList<Favourite>) result.data.list;
					// An empty page changes neither the list nor the progress bar.
					if (!fList.isEmpty()) {
						updateData(fList, isRefresh);
						progressBar.setVisibility(View.GONE);
					}
				}
				break;
			case 2:
				progressBar.setVisibility(View.GONE);
				// The failure toast appears only when nothing is listed, so a failed later page is
				// silent.
				if (bundle != null && adapter.getCount() == 0) {
					ToastUtil.showShortText(this, "获取我的收藏失败!");
				}
				break;
			}
		} else if ("load_list_fav_action".equals(action)) {
			if (1 == resultCode && bundle != null) {
				ArrayList<Favourite> fList = bundle.getParcelableArrayList("data_list");
				updateData(fList, false);
				// Locally loaded items are appended; for a non-guest account the progress bar is
				// shown until a server result hides it.
				if (!SinaReaderApp.getInstance().account.isGuest) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		} else if ("reload_myfav_list_action".equals(action)) {
			// Restarts paging from page 1: the listed pages are dropped, so page 1 is not appended twice.
			pageNum = 0;
			favourites.clear();
			adapter.notifyDataSetChanged();
			loader.loadFavourites(pageNum + 1);
		} else if ("cancel_favourite_action".equals(action)) {
			if (bundle != null) {
				String articleId = bundle.getString("article_id");
				if (1 == resultCode) {
					// Linear search for the first favourite with the removed article_id; an id not
					// listed leaves the list as it is.
					final int QUREYED_SIZE = adapter.getFavourites().size();
					int position = -1;
					for (int index = 0; index < QUREYED_SIZE; index++) {
						Favourite articleTag = adapter.getFavourites().get(index);
						if (articleTag.article_id.equals(articleId)) {
							position = index;// 被删除的元素位置
							break;
						}
					}
					if (position >= 0) {
						adapter.getFavourites().remove(position);
						adapter.notifyDataSetChanged();
					}
					// Rebuilds the title bar so the options, which are empty when the adapter has
					// no items, can follow the shorter list.
					initTitle(mTitleBarLayout);
					ToastUtil.showShort(this, R.string.cancel_favourite_success);
				} else if (2 == resultCode) {
					ToastUtil.showShort(this, R.string.cancel_favourite_failed);
				} else {
					initTitle(mTitleBarLayout);
				}
			}
			// The loading dialog is closed for every cancel result, and also when the bundle is
			// null.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_favourite;
	}

	@Override
	protected void findViewById() {
		contentLayout = findViewById(R.id.fav_content_layout);
		listView = (RListView) findViewById(android.R.id.list);
		emptyView = (TextView) findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);
		progressBar = (ProgressBar) findViewById(R.id.progressbar_loading_data);
	}

	@Override
	protected void initTitle(TitleBarLayout mTitleBarLayout) {
		mTitleBarLayout.setTitleRes(R.string.my_favourite);
		mTitleBarLayout.setBackButton(this);
		if (isNightMode) {
			mTitleBarLayout.setBarColor(getResources().getColor(R.color.night_title_bar_bg_color_on_main));
			mTitleBarLayout.setHomeIconRes(R.drawable.night_icon_titlebar_back_white);
			mTitleBarLayout.setTitleTextColor(getResources().getColor(R.color.night_title_bar_title_color_for_white));
		} else {
			mTitleBarLayout.setBarColor(getResources().getColor(R.color.title_bar_bg_color_on_main));
			mTitleBarLayout.setHomeIconRes(R.drawable.icon_titlebar_back_white);
			mTitleBarLayout.setTitleTextColor(getResources().getColor(R.color.white));
		}
		mTitleBarLayout.setOptionsCallback(new OptionsMenuCallback() {
			@Override
			public boolean onOptionsItemSelected(MenuItem item, View source) {
				// Edit turns edit mode on and gives the adapter the loading dialog; Complete turns
				// it off. Either way initTitle runs so the button swaps.
				switch (item.getItemId()) {
				case R.id.menu_edit:
					editMode = true;
					adapter.setEditMode(editMode);
					adapter.setDialog(loadingDialog);
					adapter.notifyDataSetChanged();
					break;
				case R.id.menu_edit_exit:
					editMode = false;
					adapter.setEditMode(editMode);
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
				initTitle(MyFavouriteActivity.this.mTitleBarLayout);
				return false;
			}

			@Override
			public void onPrepareOptionsMenu(Menu menu) {
			}

			@Override
			public Menu onCreateOptionsMenu() {
				Menu menu = new Menu();
				// With no items there is nothing to edit, so the menu is left empty.
				if (adapter.getCount() == 0) {
					return menu;
				} else {
					// Fixed-width, full-height slot for the text button; its colour follows the
					// night mode flag.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.title_bar_text_width), LinearLayout.LayoutParams.MATCH_PARENT);
					int normalColor = getResources().getColor(R.color.title_bar_text_color);
					int nightModeColor = getResources().getColor(R.color.night_title_bar_title_color_for_white);
					// Outside edit mode the slot offers Edit, inside it offers Complete.
					if (!editMode) {
						MenuItem editMenuItem = menu.addItemWithLayout(R.id.menu_edit, R.string.common_edit, R.string.common_edit, lp);
						if (isNightMode) {
							editMenuItem.setTextColor(nightModeColor);
						} else {
							editMenuItem.setTextColor(normalColor);
						}
					} else {
						MenuItem editMenuItem = menu.addItemWithLayout(R.id.menu_edit_exit, R.string.common_complete, R.string.common_complete, lp);
						if (isNightMode) {
							editMenuItem.setTextColor(nightModeColor);
						} else {
							editMenuItem.setTextColor(normalColor);
						}
					}
					return menu;
				}
			}
		});
	}

	@Override
	protected void initDate(Bundle savedInstanceState) {
		// pageNum is the last page listed (none yet); updateData advances it for each appended page.
		pageNum = 0;
		favourites = new ArrayList<Favourite>();
		// Pages are added only by load more, started from the scroll listener when the last row is
		// reached.
		listView.setPullRefreshEnabled(false);
		listView.setRefreshListener(loadMoreListener);
		listView.setOnScrollListener(scrollListener);

		adapter = new FavouriteAdapter(this);
		listView.setAdapter(adapter);

		loader = SinaReaderApp.getInstance().favouriteManager;
		loader.loadFavourites(pageNum + 1);
		// The dialog is cancelable, and its cancel listener also cancels the adapter's request.
		loadingDialog = DialogFactory.createLoadingDialog(this, getString(R.string.loading_msg_wait), true, cancelListener);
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
	protected void onDestroy() {
		super.onDestroy();
		// Clears the article list kept under Collect_List when the screen goes away.
		CommonUtils.clearArticleList("Collect_List");
	}

	@Override
	protected boolean registerReceiver() {
		return true;
	}

	@Override
	protected void setBroadcaseFilter(IntentFilter filter) {
		super.setBroadcaseFilter(filter);
		// Adds the four actions onReceive handles to the base filter.
		filter.addAction("load_list_fav_action");
		filter.addAction("reload_myfav_list_action");
		filter.addAction("request_favourite_action");
		filter.addAction("cancel_favourite_action");
	}

	/**
	 * Update data
	 * 
	 * @param list
	 *            data list
	 * @param isRefresh
	 *            is true refresh request otherwise load more request
	 */
	private void updateData(ArrayList<Favourite> list, boolean isRefresh) {
		Logger.debug(TAG, "updateData");
		// A null list changes nothing, not even pageNum.
		if (list == null) {
			return;
		}
		if (favourites == null) {
			favourites = new ArrayList<Favourite>();
		}
		// A refresh replaces the list and sets pageNum to 1; a load more appends and advances it,
		// e.g. 100 items on page 1 plus another 100 give 200 items on page 2.
		if (isRefresh) {
			pageNum = 1;
			favourites = list;
		} else {
			pageNum++;
			favourites.addAll(list);
		}
		// The adapter is handed the list again because a refresh swaps in a different list object.
		adapter.setFavourites(favourites);
		adapter.notifyDataSetChanged();
		initTitle(mTitleBarLayout);
		int size = favourites == null ? 0 : favourites.size();
		// The footer shows only after a full page; e.g. 300 items show it, 250 hide it.
		if (size != 0 && (size % 100 == 0)) {
			listView.showFooter();
		} else {
			listView.hideFooter();
		}
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	@Override
	public void daytimeMode() {
		super.daytimeMode();
		isNightMode = false;
		initTitle(mTitleBarLayout);
		adapter.setNightMode(isNightMode);
		contentLayout.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.common_bg_color)));
		listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.common_bg_color)));
		emptyView.setTextColor(getResources().getColor(R.color.myfav_empty_text_color));
		Drawable drawable = getResources().getDrawable(R.drawable.image_no_favourite);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		emptyView.setCompoundDrawables(null, drawable, null, null);
	}

	@Override
	public void nightMode() {
		super.nightMode();
		isNightMode = true;
		initTitle(mTitleBarLayout);
		adapter.setNightMode(isNightMode);
		contentLayout.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_common_bg_color)));
		listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_common_bg_color)));
		emptyView.setTextColor(getResources().getColor(R.color.night_myfav_empty_text_color));
		Drawable drawable = getResources().getDrawable(R.drawable.night_image_no_favourite);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		emptyView.setCompoundDrawables(null, drawable, null, null);
	}
}
