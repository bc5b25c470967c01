/*
 * Shows the article list of one subscription source under a collapsing header: a floating header
 * layered over the list slides up as the list scrolls, shrinking and moving the avatar toward a
 * flag in the title bar and fading the source's name in as the title. initDate builds sourceModel
 * from the intent extras, fills the list from the local cache through loadPage and installs the
 * list listeners, and the first onResume then starts a network refresh. Refresh and load-more ask
 * subscribeCache for articles, and the results come back as broadcasts that onReceive passes to
 * updateList. Subscribing from the title bar menu opens a loading dialog, stored in pendingDialogs
 * under the blog uid and closed when the matching add_subscribe_action broadcast arrives.
 */
package com.sina.sinareader.subscribe;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.autodownload.AutoDownloadService;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.DebugConfig.ArticleListKey;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.model.SubscribeSourceHomeModel;
import com.sina.sinareader.common.util.BlurUtils;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.DeviceUtils;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ScreenUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.AlphaForegroundColorSpan;
import com.sina.sinareader.common.viewsupport.DialogFactory;
import com.sina.sinareader.common.viewsupport.listview.RListView;
import com.sina.sinareader.common.viewsupport.titlebar.Menu;
import com.sina.sinareader.common.viewsupport.titlebar.MenuItem;
import com.sina.sinareader.common.viewsupport.titlebar.OptionsMenuCallback;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import app.report.StatReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscribeSourceHomeNewActivity extends BaseActivity {
    /**
     * Subscription limit checked before adding a source: once loadAllSubscribed holds 200 or more
     * entries, the subscribe tap only shows a toast.
     */
    private static final int ADD_SUBSCRIBED_COUNT = 200;
    private RListView listView;
    private SubscribeSourceHomeAdapter adapter;
    /**
     * Every article shown so far, in display order; updateList grows it and passes the same list
     * to the adapter each time.
     */
    private List<SubscribeSourceHomeModel> sourceList;
    private SubscribeManagementModel sourceModel;

    /**
     * headerLayout floats above the list and holds headerView, while listHeaderView sits inside
     * the list's placeholder header; onScroll decides which of the two is visible.
     */
    private View headerLayout;
    private SubscribeSourceHomeNewHeaderView headerView;
    private SubscribeSourceHomeNewHeaderView listHeaderView;
    private TextView subscribeButton;

    /**
     * Both values are filled by the Runnable posted in initDate once headerView is measured, so
     * they stay 0 until then; headerOffset is the furthest upward translation, e.g. header 600 and
     * title bar 150 give -450.
     */
    private int headerHeight;
    private int headerOffset;
    private ImageView placeholderCover;
    private ImageView headerCover;
    private ImageView placeholderImage;
    private ImageView headerBgImage;
    private RectF headerRect = new RectF();
    private RectF placeholderRect = new RectF();
    private AccelerateDecelerateInterpolator interpolator;
    private AlphaForegroundColorSpan titleSpan;
    private SpannableString titleText;
    private int titleColor;
    /**
     * headerBitmap is the transparent image used to blank a view, coverBitmap is the avatar and
     * blurredBitmap is its blurred copy; showBlurredImage and resetImage pick between them.
     */
    private Bitmap headerBitmap;
    private Bitmap coverBitmap;
    private Bitmap blurredBitmap;
    private int titleBarHeight;
    private View placeholderHeader;
    private RelativeLayout baseLayout;
    /**
     * Number of list headers added by this class (the placeholder header); getScrollDistance uses
     * it both as a child index and as a position offset.
     */
    private int headerCount = 1;
    /**
     * Set in initDate and cleared in the first onResume, so the automatic network refresh runs at
     * most once per activity instance.
     */
    private boolean pendingLoad = false;
    /**
     * Set true by a pull down and false by a pull up; onScroll uses it to choose which early
     * branch applies.
     */
    private boolean loadingMore = false;

    /**
     * True while headerBgImage shows the blurred cover, so the bitmap-ready callback re-blurs that
     * view only when it is already showing the blur.
     */
    private boolean headerBgVisible;

    /**
     * Loading dialogs keyed by blog uid, put when a subscribe is started and removed when the
     * add_subscribe_action broadcast for that uid arrives.
     */
    private Map<String, Dialog> pendingDialogs = new HashMap<String, Dialog>();

    private RListView.RefreshListener loadListener = new RListView.RefreshListener() {
        @Override
        public final void onRefresh() {
            // Without a network, both indicators are stopped so the list does not stay stuck in
            // its loading state; otherwise the cache is asked for articles with true, and the
            // answer arrives later through onReceive.
            if (!NetworkUtils.isNetworkAvailable(SubscribeSourceHomeNewActivity.this)) {
                ToastUtil.showShortText(SubscribeSourceHomeNewActivity.this, getString(R.string.network_unavailable));
                listView.stopLoadMore();
                listView.stopRefresh();
            } else {
                SinaReaderApp.getInstance().subscribeCache.requestArticles(sourceModel.blog_uid, true);
            }
        }

        @Override
        public final void onLoadMore() {
            // Load-more reads the next page from the local database first, using the adapter's
            // count as the offset, and goes to the network (with false) only when the database
            // returns nothing.
            List<SubscribeSourceHomeModel> articleListFromDb = loadPage(adapter.getCount());
            if (articleListFromDb == null || articleListFromDb.size() == 0) {
                if (!NetworkUtils.isNetworkAvailable(SubscribeSourceHomeNewActivity.this)) {
                    ToastUtil.showShortText(SubscribeSourceHomeNewActivity.this, getString(R.string.network_unavailable));
                    listView.stopLoadMore();
                    listView.stopRefresh();
                } else {
                    SinaReaderApp.getInstance().subscribeCache.requestArticles(sourceModel.blog_uid, false);
                }
            } else {
                updateList(articleListFromDb, false);
            }
        }
    };

    private RListView.PullListener listStateListener = new RListView.PullListener() {
        @Override
        public final void onPullDown() {
            loadingMore = true;
        }

        @Override
        public final void onPullUp() {
            loadingMore = false;
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public final void onScroll(AbsListView listview, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Devices without header animation hide the floating header entirely, so only the
            // placeholder header scrolling inside the list is seen.
            if (!DeviceUtils.supportsHeaderAnimation()) {
                headerLayout.setVisibility(View.GONE);
                return;
            }

            // After a pull down with the list scrolled to position 2 or further, the header is
            // taken as fully collapsed, so only the blurred background is shown and the geometry
            // below is skipped.
            if (loadingMore) {
                if (firstVisibleItem >= 2) {
                    showBlurredImage(headerBgImage);
                    return;
                }
            } else if (firstVisibleItem == 2) {
                return;
            } else if (firstVisibleItem == 1) {
                resetImage(headerBgImage);
            }

            // A negative distance means there are no articles, so the header stays inside the list
            // instead of floating.
            int scrollDistance = getScrollDistance();
            if (scrollDistance < 0) {
                headerView.setVisibility(View.INVISIBLE);
                listHeaderView.setVisibility(View.VISIBLE);
                listHeaderView.setContentVisibility(View.VISIBLE);
            } else {
                // The header follows the scroll but stops at headerOffset; with headerOffset -450,
                // a scroll of 200 gives -200 and a scroll of 600 gives -450.
                headerLayout.setTranslationY(Math.max(-scrollDistance, headerOffset));
                // Progress of the collapse from 0 at rest to 1 when fully collapsed; -200 / -450
                // gives about 0.44.
                float offset = clamp(headerLayout.getTranslationY() / headerOffset);
                View avatarView = headerView.getAvatarView();
                ImageView imageFlag = (ImageView) findViewById(R.id.title_bar_image_flag);
                imageFlag.setVisibility(View.VISIBLE);
                float p = interpolator.getInterpolation(offset);
                // Move and scale the avatar toward the title bar flag as the header collapses
                copyViewBounds(headerRect, avatarView);
                copyViewBounds(placeholderRect, imageFlag);
                // Scale runs from 1 toward the flag-to-avatar size ratio; with a 60 wide flag, a
                // 180 wide avatar and p 0.5, scaleX is 1 + (1/3 - 1) * 0.5, about 0.67.
                float scaleX = 1.0f + (placeholderRect.width() / headerRect.width() - 1.0f) * p;
                float scaleY = 1.0f + (placeholderRect.height() / headerRect.height() - 1.0f) * p;
                // Half the difference of the two rectangles' summed edges is the distance between
                // their centres, scaled by p so the avatar reaches the flag's centre when p is 1.
                float translationX = (placeholderRect.left + placeholderRect.right - headerRect.left - headerRect.right) * p * 0.5f;
                float translationY = (placeholderRect.top + placeholderRect.bottom - headerRect.top - headerRect.bottom) * p * 0.5f;
                avatarView.setTranslationX(translationX);
                // The avatar lives inside headerLayout, which is already translated, so that
                // translation is subtracted to keep the avatar on the path computed in screen
                // terms.
                avatarView.setTranslationY(translationY - headerLayout.getTranslationY());
                avatarView.setScaleX(scaleX);
                avatarView.setScaleY(scaleY);

                // Scale back at 1 means the header is at rest, so the list's own header is shown
                // and scrolls naturally; otherwise the floating copy is shown with its content
                // hidden while its avatar animates.
                if (Math.abs(1.0d - scaleX) <= 1.0E-6d) {
                    headerView.setVisibility(View.INVISIBLE);
                    listHeaderView.setVisibility(View.VISIBLE);
                    listHeaderView.setContentVisibility(View.VISIBLE);
                } else {
                    headerView.setVisibility(View.VISIBLE);
                    headerView.setContentVisibility(View.INVISIBLE);
                    listHeaderView.setVisibility(View.INVISIBLE);
                }

                // The title only fades in during the last fifth of the collapse
                float titleOffset = clamp(5 * offset - 4f);
                titleSpan.setAlpha(titleOffset);
                // The span is set again on every scroll so the title bar redraws with the new
                // alpha.
                titleText.setSpan(titleSpan, 0, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTitleBarLayout.setStyledTitle(titleText);
                // Once the title is fully opaque the header has collapsed into the title bar, so
                // the blurred cover is shown behind it; at any other point the background is
                // blanked.
                if (Math.abs(1.0d - titleOffset) <= 1.0E-6d) {
                    showBlurredImage(headerBgImage);
                } else {
                    resetImage(headerBgImage);
                }
            }
        }

        @Override
        public final void onScrollStateChanged(AbsListView listview, int scrollState) {
            // Resting on the last item triggers load-more, so reaching the end loads the next page
            // without a pull.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                    listview.getLastVisiblePosition() == listview.getCount() - 1) {
                listView.loadMore();
            }
            // Without header animation the title is set as plain text: the source's name from
            // position 2 onward and an empty title above that.
            if (!DeviceUtils.supportsHeaderAnimation()) {
                if (listview.getFirstVisiblePosition() >= 2) {
                    mTitleBarLayout.setTitle(sourceModel.user_nick);
                } else {
                    mTitleBarLayout.setTitle("");
                }
            }
        }
    };

    /**
     * Keeps a value within 0 to 1, e.g. -0.3 becomes 0 and 1.4 becomes 1.
     */
    public static float clamp(float value) {
        return Math.max(Math.min(value, 1.0F), 0.0F);
    }

    /**
     * getLeft, getTop, getRight and getBottom are layout positions that ignore translation and
     * scale, so measuring the avatar during the animation always yields its untransformed bounds.
     */
    private static RectF copyViewBounds(RectF rect, View view) {
        rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        return rect;
    }

    /** Distance the list has scrolled past its placeholder header, or -1 if there are no articles. */
    public final int getScrollDistance() {
        int scroll;
        if (sourceList == null || sourceList.size() == 0) {
            return -1;
        }
        // The placeholder's height counts once the first visible position is past 0, plus one row
        // height per row above, minus the row's top; position 3, row height 100, top -20 and a 500
        // high placeholder give 500 + 200 + 20 = 720. This assumes rows of equal height, and a
        // missing child yields 0.
        View child = listView.getChildAt(headerCount);
        if (child != null) {
            int position = listView.getFirstVisiblePosition();
            int top = child.getTop();
            scroll = 0;
            if (position > 0) {
                scroll = placeholderHeader.getHeight();
            }
            scroll += child.getHeight() * (position - headerCount) - top;
        } else {
            scroll = 0;
        }
        return scroll;
    }

    public final int getTitleBarHeight() {
        int dimension;
        // Zero marks the value as not yet read, so the dimension resource is read on the first
        // call only.
        if (titleBarHeight != 0) {
            dimension = titleBarHeight;
        } else {
            titleBarHeight = (int) getResources().getDimension(R.dimen.title_bar_height);
            dimension = titleBarHeight;
        }
        return dimension;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_subscribe_source_home_new;
    }

    @Override
    protected void findViewById() {
        baseLayout = (RelativeLayout) findViewById(R.id.layout_base);
        listView = (RListView) findViewById(R.id.listview_subscribe_source_home);
        headerLayout = findViewById(R.id.header_layout);
        headerView = (SubscribeSourceHomeNewHeaderView) findViewById(R.id.header_view);
        headerBgImage = (ImageView) findViewById(R.id.iv_header_bg);
        headerCover = (ImageView) findViewById(R.id.iv_header_cover);
        headerBgImage.setImageBitmap(headerBitmap);
        // The cover over the background image starts transparent, so nothing is dimmed until
        // showBlurredImage darkens it.
        headerCover.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void initTitle(TitleBarLayout controller) {
        // A non-empty subject_id makes a successful subscribe also write the new subscribed count
        // for that subject; getExtras is expected to be non-null here.
        final String subId = this.getIntent().getExtras().getString("subject_id");
        controller.setBackButton(this);
        controller.setHomeIconRes(R.drawable.icon_titlebar_back_white);
        if (SinaReaderApp.getInstance().nightMode) {
            controller.setHomeIconRes(R.drawable.night_icon_titlebar_back_white);
            controller.setTitleTextColor(getResources().getColor(R.color.night_title_bar_title_color_for_white));
        } else {
            controller.setHomeIconRes(R.drawable.icon_titlebar_back_white);
            controller.setTitleTextColor(getResources().getColor(R.color.white));
        }
        // The title's width is capped at the screen width minus four times the title_bar_width
        // dimension.
        int maxWidth = (int)((ScreenUtils.getInstance(this).getScreenWidth() - 4.0f * getResources().getDimension(R.dimen.title_bar_width)));
        controller.setTitleMaxWidth(maxWidth);
        mTitleBarLayout.setOptionsCallback(new OptionsMenuCallback() {
            @Override
            public final boolean onOptionsItemSelected(MenuItem menuItem, View view) {
                // The clicked view is kept and its text compared with the subscribe string; any
                // other text leads to no action.
                subscribeButton = (TextView) view;
                switch (menuItem.getItemId()) {
                    case R.id.menu_add_or_delete_subscribe:
                        if (subscribeButton.getText().equals(getString(R.string.subscribe))) {
                            if (SinaReaderApp.getInstance().guestSubscribeManager.loadAllSubscribed().size() >= ADD_SUBSCRIBED_COUNT) {
                                ToastUtil.showShortText(SubscribeSourceHomeNewActivity.this, String.format(getString(R.string.subscribe_max_count), ADD_SUBSCRIBED_COUNT));
                                break;
                            } else {
                                if (TextUtils.isEmpty(subId)) {
                                    SinaReaderApp.getInstance().guestSubscribeManager.addSubscribe(sourceModel);
                                } else {
                                    SinaReaderApp.getInstance().guestSubscribeManager.addSubscribe(sourceModel, new SubscribeManager.SubscribeCallback() {
                                        @Override
                                        public final void onDone() {
                                            // Stores the subscribe count plus one as
                                            // subscribed_count for this subject and blog uid once
                                            // the add is done.
                                            ContentValues values = new ContentValues();
                                            values.put("subscribed_count", sourceModel.subscribe_count + 1);
                                            SinaReaderApp.getInstance().subjectFetcher.updateSubscribed(
                                                    values,
                                                    subId,
                                                    sourceModel.blog_uid);
                                        }
                                    });
                                }
                                // The message shows the cancel text if the source already counts
                                // as subscribed and the add text otherwise; the cancel listener is
                                // empty, so cancelling only closes the dialog and the map entry
                                // stays until the broadcast.
                                Dialog dialog = DialogFactory.createLoadingDialog(SubscribeSourceHomeNewActivity.this,
                                        isSubscribed(sourceModel.blog_uid) ? getString(R.string.loading_msg_cancel) : getString(R.string.loading_msg_addsubscribe),
                                        true,
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(DialogInterface dialogInterface) {
                                            }
                                        });
                                dialog.setCancelable(true);
                                // Keyed by uid so onReceive can find and close it; a second tap
                                // for the same uid replaces the earlier entry.
                                pendingDialogs.put(sourceModel.blog_uid, dialog);
                                dialog.show();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }

            @Override
            public final void onPrepareOptionsMenu(Menu menu) {
            }

            @Override
            public final Menu onCreateOptionsMenu() {
                // An already subscribed source gets an empty menu, so no subscribe item appears;
                // onReceive calls initTitle again after a successful subscribe, which installs a
                // new callback.
                Menu menu = new Menu();
                if (!isSubscribed(sourceModel.blog_uid)) {
                    LinearLayout.LayoutParams params;
                    if (SinaReaderApp.getInstance().nightMode) {
                        // The item is 130 px wide and matches the parent's height.
                        params = new LinearLayout.LayoutParams(130, LinearLayout.LayoutParams.MATCH_PARENT);
                        menu.addDefaultItem(getResources().getColor(R.color.night_title_bar_title_color_for_white), params);
                    } else {
                        params = new LinearLayout.LayoutParams(130, LinearLayout.LayoutParams.MATCH_PARENT);
                        menu.addDefaultItem(getResources().getColor(R.color.white), params);
                    }
                }
                return menu;
            }
        });
    }

    @Override
    protected void initDate(Bundle savedInstanceState) {
        // The swipe-back tip overlays the whole layout; its first touch removes it and consumes
        // the setting, and returning false leaves the touch unhandled by the overlay.
        if (SinaReaderApp.getInstance().settings.isSlideRightBackToLastTip()) {
            final RelativeLayout layout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.layout_slide_right_back_to_last_tips, null);
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            baseLayout.addView(layout, layoutParams);
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    baseLayout.removeView(layout);
                    SinaReaderApp.getInstance().settings.consumeSlideRightBackToLastTip();
                    return false;
                }
            });
        }
        String logMode = this.getIntent().getExtras().getString("log_mode");
        if (!TextUtils.isEmpty(logMode)) {
            StatReporter.report("READ_OpenApp", "READ_OpenApp", "mode", logMode);
        }

        pendingLoad = true;
        Intent intent = getIntent();

        String blogUid = intent.getExtras().getString("blog_uid");
        String userNick = intent.getExtras().getString("user_nick");
        String userPic = intent.getExtras().getString("user_pic");
        long subscribeCount = intent.getExtras().getLong("subscribe_count");
        // A count of zero or below is replaced by the result of CommonUtils.addSuffixValue for
        // this blog uid.
        if (subscribeCount <= 0) {
            subscribeCount = CommonUtils.addSuffixValue(blogUid, subscribeCount);
        }
        sourceModel = new SubscribeManagementModel();
        sourceModel.blog_uid = blogUid;
        sourceModel.user_nick = userNick;
        sourceModel.user_pic = userPic;
        sourceModel.subscribe_count = subscribeCount;
        // Falls back to the app name so the header and the title text built from user_nick are
        // never empty.
        if (TextUtils.isEmpty(sourceModel.user_nick)) {
            sourceModel.user_nick = getString(R.string.app_name);
        }
        headerView.bind(sourceModel);

        headerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_transparent);
        if (!TextUtils.isEmpty(sourceModel.user_pic)) {
            // The avatar comes from the image loader when a picture URL exists, with the default
            // portrait drawable otherwise; the blur is computed from it here and again when
            // headerView reports a new bitmap.
            coverBitmap = ImageLoader.getInstance().loadBitmap(sourceModel.user_pic);
        }
        if (coverBitmap == null) {
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_portrait_media);
        }

        blurredBitmap = BlurUtils.blur(coverBitmap);
        showBlurredImage(headerView.getAvatarView());
        interpolator = new AccelerateDecelerateInterpolator();
        if (SinaReaderApp.getInstance().nightMode) {
            titleColor = getResources().getColor(R.color.night_title_bar_title_color_for_white);
        } else {
            titleColor = getResources().getColor(R.color.white);
        }
        titleText = new SpannableString(sourceModel.user_nick);
        titleSpan = new AlphaForegroundColorSpan(titleColor);
        // Posted so it runs after layout, when headerView has a real height; until then
        // headerOffset is 0.
        headerView.post(new Runnable() {
            @Override
            public final void run() {
                headerHeight = headerView.getHeight();
                headerOffset = -headerHeight + getTitleBarHeight();
            }
        });
        // Inflated with the list as parent only for layout params and not attached, then added as
        // the list header; it holds the second header view that scrolls with the list.
        placeholderHeader = getLayoutInflater().inflate(R.layout.view_header_placeholder_subscribe_source_home, listView, false);
        placeholderCover = (ImageView) placeholderHeader.findViewById(R.id.iv_header_placeholder_cover);
        placeholderImage = (ImageView) placeholderHeader.findViewById(R.id.iv_header_placeholder);
        showBlurredImage(placeholderImage);
        listHeaderView = (SubscribeSourceHomeNewHeaderView) placeholderHeader.findViewById(R.id.header_view_of_list_view);
        listHeaderView.bind(sourceModel);
        showBlurredImage(listHeaderView.getAvatarView());
        listView.addHeaderView(placeholderHeader);
        adapter = new SubscribeSourceHomeAdapter(this, sourceModel.user_nick);
        listView.setAdapter(adapter);
        // The cached first page is shown right away, before any network refresh, with the
        // adapter's count as the offset.
        List<SubscribeSourceHomeModel> articleListFromDb = loadPage(adapter.getCount());

        updateList(articleListFromDb, false);
        listView.setRefreshListener(loadListener);
        listView.setPullListener(listStateListener);
        listView.setOnScrollListener(scrollListener);

        // When headerView reports a loaded avatar, the blur is rebuilt and every view showing the
        // cover or blur is refreshed; a null bitmap keeps the old cover, and the background is
        // re-blurred only if it was showing the blur.
        headerView.setBitmapListener(new SubscribeSourceHomeNewHeaderView.BitmapReadyListener() {
            @Override
            public final void onBitmapReady(Bitmap bitmap) {
                if (bitmap != null) {
                    coverBitmap = bitmap;
                    blurredBitmap = BlurUtils.blur(coverBitmap);
                }
                showBlurredImage(placeholderImage);
                showBlurredImage(listHeaderView.getAvatarView());
                if (headerBgVisible) {
                    showBlurredImage(headerBgImage);
                }
                showBlurredImage(headerView.getAvatarView());
            }
        });
    }

    @Override
    protected void setBroadcaseFilter(IntentFilter intentFilter) {
        super.setBroadcaseFilter(intentFilter);
        // Article results, subscribe results and read-state updates for this article list all
        // arrive as these broadcast actions.
        intentFilter.addAction("subscribe_source_home_update_action");
        intentFilter.addAction("add_subscribe_action");
        intentFilter.addAction(ArticleListKey.buildArticleListKey("Source_Article_List"));
    }

    @Override
    protected boolean registerReceiver() {
        return true;
    }

    @Override
    public void onReceive(String action, int code, Bundle bundle) {
        super.onReceive(action, code, bundle);
        if ("subscribe_source_home_update_action".equals(action)) {
            // Posted to the list's queue so the indicators stop after any pending list work.
            listView.post(new Runnable() {
                @Override
                public final void run() {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            });
            switch (code) {
                case 1:
                    // Code 1 carries the articles; the boolean under "key" becomes fetchNewer,
                    // deciding whether they go to the top or the bottom.
                    boolean fetchNewer = bundle.getBoolean("key");
                    List<SubscribeSourceHomeModel> dataList = bundle.getParcelableArrayList("data_list");
                    updateList(dataList, fetchNewer);
                default:
                    break;
            }
        } else if ("add_subscribe_action".equals(action)) {
            // The uid of the first added model decides whether the result is for this source; an
            // empty or missing list leaves it null, which never equals blog_uid, so the broadcast
            // is ignored.
            List<SubscribeManagementModel> newList = bundle.getParcelableArrayList("key");
            String addUid = null;
            if (newList != null && newList.size() > 0) {
                addUid = newList.get(0).blog_uid;
            }
            if (this.sourceModel.blog_uid.equals(addUid)) {
                // The dialog entry is removed whatever the result code, so a later broadcast for
                // the same uid finds none.
                Dialog dialog = pendingDialogs.get(addUid);
                pendingDialogs.remove(addUid);
                switch (code) {
                    case 1:
                        // The success toast appears only if the dialog is still showing, while the
                        // count and state update regardless, e.g. after the user cancelled the
                        // dialog.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            ToastUtil.showShortText(this, getString(R.string.subscribe_add_success));
                        }
                        if (this.sourceModel.blog_uid.equals(addUid)) {
                            sourceModel.subscribe_count += 1L;
                            sourceModel.subscribe_state = 1;
                            headerView.setSubscribeCount(sourceModel.subscribe_count);
                            listHeaderView.setSubscribeCount(sourceModel.subscribe_count);
                        }
                        // Rebuilds the title bar so its menu reflects the new subscribed state.
                        initTitle(mTitleBarLayout);
                        break;
                    case 2:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        String message = bundle.getString("message");
                        // The broadcast's message is shown if present, with the generic failure
                        // text otherwise.
                        ToastUtil.showShortText(this, !TextUtils.isEmpty(message) ? message : getString(R.string.subscribe_add_failed));
                        break;
                    default:
                        break;
                }
            }
        } else if (ArticleListKey.buildArticleListKey("Source_Article_List").equals(action) && code == 10) {
            int position = bundle.getInt("position");
            // Positions at or past the list's size are ignored; otherwise the item is marked read
            // and the adapter gets the list again.
            if (position < sourceList.size()) {
                sourceList.get(position).is_read = 1;
                adapter.setItems(sourceList);
            }
        }
    }

    @Override
    protected boolean setTitleBarOverlay() {
        // The list is drawn under the title bar only when the collapsing header is supported.
        return DeviceUtils.supportsHeaderAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // On the first resume with a network, a refresh starts 50 ms later, reinstalling the
        // refresh listener if it is missing; pendingLoad is cleared either way, so a first resume
        // without network never refreshes automatically.
        if (pendingLoad && NetworkUtils.isNetworkAvailable(this)) {
            if (listView.getRefreshListener() == null) {
                listView.setRefreshListener(loadListener);
            }
            listView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    listView.startRefreshNow();
                }
            }, 50L);
        }
        pendingLoad = false;

        // Fallback styling: a solid title bar, no blurred images, a 10 px top margin for the list
        // avatar, and a black name in day mode.
        if (!DeviceUtils.supportsHeaderAnimation()) {
            mTitleBarLayout.setBackgroundColor(getResources().getColor(R.color.subscribe_source_home_header_bg_color));
            headerBgImage.setVisibility(View.GONE);
            placeholderImage.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listHeaderView.getAvatarView().getLayoutParams();
            params.setMargins(0, 10, 0, 0);
            if (!SinaReaderApp.getInstance().nightMode) {
                listHeaderView.getNameView().setTextColor(getResources().getColor(R.color.black));
            }
        } else {
            mTitleBarLayout.setBarColor(getResources().getColor(R.color.transparent));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void updateList(List<SubscribeSourceHomeModel> dataList, boolean fetchNewer) {
        // Both indicators stop on every update, including empty ones.
        listView.stopRefresh();
        listView.stopLoadMore();

        int size = dataList == null ? 0 : dataList.size();
        if (sourceList == null) {
            sourceList = new ArrayList<SubscribeSourceHomeModel>();
        }

        // With fetchNewer, results are prepended, as after a refresh. Otherwise they are appended,
        // as after loading more.
        if (fetchNewer) {
            if (size > 0) {
                sourceList.addAll(0, dataList);
                listView.setFooterHint(R.string.rlistview_footer_hint_normal);
                // After a prepend, the footer is hidden only when the list holds just these rows
                // and there are fewer than 10 of them.
                if (sourceList.size() == size && size < 10) {
                    listView.hideFooter();
                } else {
                    listView.showFooter();
                }
            }
        } else {
            if (size > 0) {
                sourceList.addAll(dataList);
                listView.setFooterHint(R.string.rlistview_footer_hint_normal);
                // An appended page of fewer than 10 rows hides the footer, while an empty result
                // only changes the footer hint to the no-data text.
                if (size < 10) {
                    listView.hideFooter();
                } else {
                    listView.showFooter();
                }
            } else {
                listView.setFooterHint(R.string.common_load_no_data);
            }
        }

        // An empty list never shows a footer, whichever branch ran.
        if (sourceList.size() == 0) {
            listView.hideFooter();
        }
        adapter.setItems(sourceList);
    }

    private List<SubscribeSourceHomeModel> loadPage(int offset) {
        // The offset is the number of rows already shown, so each call returns the page that
        // follows them.
        return SinaReaderApp.getInstance().subscribeCache.queryArticlesByPage(sourceModel.blog_uid, offset);
    }

    private static boolean isSubscribed(String blogUid) {
        return SinaReaderApp.getInstance().guestSubscribeManager.isSubscribed(blogUid);
    }

    private void resetImage(ImageView view) {
        // Blanking the header background also removes its dimming cover and clears
        // headerBgVisible, which the bitmap callback reads.
        if (view.equals(headerBgImage)) {
            headerCover.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            headerBgVisible = false;
        }
        view.setImageBitmap(headerBitmap);
    }

    private void showBlurredImage(ImageView view) {
        // The background and placeholder images get the blur, and the header background also gets
        // a dimming cover chosen by night mode; any other view gets the plain cover, and stays
        // unchanged while coverBitmap is null.
        if (view.equals(headerBgImage) || view.equals(placeholderImage)) {
            view.setImageBitmap(blurredBitmap);
            if (view.equals(headerBgImage)) {
                headerBgVisible = true;
                if (SinaReaderApp.getInstance().nightMode) {
                    headerCover.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_30)));
                } else {
                    headerCover.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_semi)));
                }
            }
        } else if (coverBitmap != null) {
            view.setImageBitmap(coverBitmap);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is released, and after 300 ms AutoDownloadService is started with
        // operation_type 4 through the base class's handler; the stored Source_Article_List is
        // then cleared.
        adapter.release();
        mHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    Intent intent = new Intent(SubscribeSourceHomeNewActivity.this, AutoDownloadService.class);
                    intent.putExtra("operation_type", 4);
                    Logger.debug("SubscribeSourceHomeNewActivity", "will be stop auto service after quit subscribe_source_home_activity");
                    startService(intent);
                }
            }, 300L);
        CommonUtils.clearArticleList("Source_Article_List");
    }

    @Override
    public void nightMode() {
        super.nightMode();
        // Restyles the backgrounds and both header views, then redraws the rows; the adapter check
        // guards calls made before initDate creates it.
        listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_common_bg_color)));
        placeholderCover.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_30)));
        headerView.applyNightMode();
        listHeaderView.applyNightMode();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void daytimeMode() {
        super.daytimeMode();
        // Mirrors nightMode with the day colours, and calls the same applyNightMode on both header
        // views.
        listView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.common_bg_color)));
        placeholderCover.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_semi)));
        headerView.applyNightMode();
        listHeaderView.applyNightMode();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
