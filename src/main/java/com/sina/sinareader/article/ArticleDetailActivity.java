/*
 * Every load goes through openArticle, which cancels earlier work, resets the page and asks
 * ArticleDetailManager; its answer on the bus reaches showArticle. showArticle fills the author,
 * subscribe and reads views and starts ContentTask, which builds the HTML off the main thread and
 * records each picture in manager.imageStates. ImageLoadTask and the ImageDownloader2 callbacks
 * then move those states to DOWNLOADSUCCESS or DOWNLOADFAILED and push each file into the page
 * through showImage. Answers and task results are compared with articleId or article, so those
 * meant for an earlier article are dropped after a neighbour opens.
 */
package com.sina.sinareader.article;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.AppConfig;
import com.sina.sinareader.common.HashConstants;
import com.sina.sinareader.common.base.BaseActivity;
import com.sina.sinareader.common.model.Article;
import com.sina.sinareader.common.model.ArticleSimpleInfoModel;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.model.json.DataArticleIsCollect;
import com.sina.sinareader.common.model.json.DataLatestArticle;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.common.util.ImageDownloader2;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.NetworkUtils;
import com.sina.sinareader.common.util.ScreenUtils;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;
import com.sina.sinareader.subscribe.SubscribeManager;
import com.sina.sinavideo.core.cache.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import app.screen.ScreenStateMonitor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The article page. The article comes from ArticleDetailManager (the cache, else the server) on
 * request_article_detail_action and is rendered into the HTML template in a WebView; its images
 * load lazily into the page and a tap opens the image browser. The page also keeps the favourite
 * and subscribe state, shares to Weibo, applies font size and night mode, lists related reads and
 * the author's latest articles, and a horizontal fling moves to the neighbour article of the list
 * it was opened from.
 *
 * Its helper classes (ArticlePageWebViewClient and the others in this package) live in files of
 * their own and read the fields below, so this class names its own inner classes.
 */
public class ArticleDetailActivity extends BaseActivity implements View.OnClickListener,
        MenuMoreListener, ImageDownloader2.ImageCallback {

    static final String TAG = ArticleDetailActivity.class.getSimpleName();

    // Time read with the screen on, kept across screen off/on.
    private static long readStartTime;
    /**
     * Static, so the total carries over between instances of this activity in one process;
     * handleScreenOff adds each stretch spent with the screen on.
     */
    private static long readDuration;

    Context context;
    ViewGroup rootLayout;
    View loadingLayout;
    View bottomView1;
    View bottomView2;
    View bottomView3;
    View contentFrame;
    View scrollView;
    private WebView webView;
    private RelativeLayout picTipLayout;
    private View notExistView;
    private View loadFailedView;
    private TextView favouriteButton;
    private TextView subscribeButton;
    private TextView nightButton;
    private TextView authorNick;
    private ImageView authorPic;
    private ListView readsList;
    private ListView latestList;

    /**
     * True once ContentTask finds at least one picture; every openArticle resets it.
     */
    boolean hasImages;
    boolean isXiaomi;
    boolean pushOpen;
    /**
     * Set when the stored font setting is 0; cleared by onFontSizeChanged.
     */
    boolean skipFontChange;
    boolean isFullScreen;
    /**
     * Set when the article has no blog id, so read mode never brings the author row back.
     */
    boolean bottomView2Disabled;
    int fontSize;
    int savedFontSize;
    /**
     * Restored from saved state and set to 0 for a neighbour; this class only stores them.
     */
    int scrollX;
    int scrollY;
    /**
     * 2 for night and 0 for day, the same values passed to setNightMode and to the page's
     * changeNight.
     */
    int nightMode;

    Article article;
    String articleId;
    String blogId;
    private String articleTitle;
    private String from;
    private String sourceId;
    private String subjectId;
    /**
     * The article's index in its source list, passed to markArticleRead.
     */
    private int position;
    private boolean subscribed;
    /**
     * Stays -1 until showArticle asks for the latest list; answers carrying another request_id are
     * ignored.
     */
    private int latestRequestId = -1;

    ContentTask contentTask;
    ImageLoadTask imageTask;

    private ArticleDetailManager manager;
    private ArticleStorage storage;
    private ImageDownloader2 downloader;
    private ArticleReadsAdapter readsAdapter;
    private LatestArticleAdapter latestAdapter;
    private ScreenStateMonitor screenMonitor;
    private GestureDetector neighbourDetector;

    /**
     * Shows the tip on tapping pictures the first time a page with pictures is shown.
     */
    static void onPageLoaded(ArticleDetailActivity activity) {
        // The tip shows only while the setting asks for it and picTipLayout is still in the view
        // tree.
        if (SinaReaderApp.getInstance().settings.isArticleDetailPicClickTip()
                && activity.picTipLayout.getParent() != null) {
            activity.picTipLayout.setVisibility(View.VISIBLE);
            activity.picTipLayout.setOnTouchListener(new PicTipDismissTouchListener(activity, activity.picTipLayout));
        }
    }

    /**
     * The article is on screen: the list it came from marks it read, and a page view is counted.
     */
    static void onContentShown(ArticleDetailActivity activity, String articleId, String blogId) {
        // from, subjectId and position pick the list and the row to mark as read.
        CommonUtils.markArticleRead(activity.from, blogId, activity.subjectId, articleId, activity.position);
        // The page view is counted from the main thread's queue, not inline.
        activity.mHandler.post(new PageViewReportRunnable(activity));
    }

    static void handleScreenOff() {
        // A readStartTime of 0 means the timer is stopped, so a second screen-off adds nothing.
        // Example: on at 1000 ms and off at 61000 ms adds 60000 ms.
        if (readStartTime > 0) {
            readDuration += System.currentTimeMillis() - readStartTime;
            readStartTime = 0;
        }
    }

    static void handleScreenOn() {
        // Starts a new stretch; time between screen-off and screen-on is not counted.
        readStartTime = System.currentTimeMillis();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_article_detail;
    }

    @Override
    protected void findViewById() {
        // The activity itself, kept for the inner classes.
        context = this;
        rootLayout = (ViewGroup) findViewById(R.id.article_root_layout);
        loadingLayout = findViewById(R.id.article_loading_layout);
        bottomView1 = findViewById(R.id.article_bottom_bar);
        bottomView2 = findViewById(R.id.article_author_layout);
        bottomView3 = findViewById(R.id.article_reads_layout);
        contentFrame = findViewById(R.id.article_content_frame);
        scrollView = findViewById(R.id.article_scroll_view);
        webView = (WebView) findViewById(R.id.article_webview);
        picTipLayout = (RelativeLayout) findViewById(R.id.article_pic_tip_layout);
        notExistView = findViewById(R.id.article_not_exist_view);
        loadFailedView = findViewById(R.id.article_load_failed_view);
        favouriteButton = (TextView) findViewById(R.id.article_favourite_btn);
        subscribeButton = (TextView) findViewById(R.id.article_subscribe_btn);
        nightButton = (TextView) findViewById(R.id.article_night_btn);
        authorNick = (TextView) findViewById(R.id.article_author_nick);
        authorPic = (ImageView) findViewById(R.id.article_author_pic);
        readsList = (ListView) findViewById(R.id.article_reads_list);
        latestList = (ListView) findViewById(R.id.article_latest_list);

        favouriteButton.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
        nightButton.setOnClickListener(this);
        findViewById(R.id.article_share_btn).setOnClickListener(this);
        findViewById(R.id.article_font_btn).setOnClickListener(this);
        loadFailedView.setOnClickListener(this);
        loadingLayout.setOnTouchListener(new TouchBlockingListener(this));

        WebSettings settings = webView.getSettings();
        // JavaScript must be on: the page's changeFont, changeNight and showImage functions are
        // called through loadUrl, and the page calls back through articleBridge.
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new ArticlePageWebViewClient(this));
        webView.setWebChromeClient(new ArticlePageChromeClient(this));
        // The page's script sees this object as articleBridge and can call only its
        // @JavascriptInterface methods.
        webView.addJavascriptInterface(new ArticleJsBridge(), "articleBridge");
    }

    @Override
    protected void initDate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Missing extras become an empty Bundle, so every read below gives null, false or its
        // default.
        if (extras == null) {
            extras = new Bundle();
        }
        from = extras.getString("from");
        subjectId = extras.getString("subject_id");
        pushOpen = extras.getBoolean("push");
        // sourceId keeps the blog id of the list the page was opened from, while blogId below
        // changes with each neighbour article.
        sourceId = extras.getString("blog_uid");
        isXiaomi = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        if (savedInstanceState != null) {
            scrollX = savedInstanceState.getInt("scroll_x");
            scrollY = savedInstanceState.getInt("scroll_y");
        }

        manager = SinaReaderApp.getInstance().articleDetailManager;
        storage = SinaReaderApp.getInstance().articleManager;
        downloader = new ImageDownloader2(this);
        downloader.setImageCallback(this);
        // A null from becomes an empty string for the adapter.
        readsAdapter = new ArticleReadsAdapter(this, from == null ? "" : from);
        readsList.setAdapter(readsAdapter);
        latestAdapter = new LatestArticleAdapter(this);
        latestList.setAdapter(latestAdapter);
        neighbourDetector = new GestureDetector(this, new NeighbourGestureListener());
        screenMonitor = new ScreenStateMonitor(this);
        // Started here and stopped in onDestroy.
        screenMonitor.start(new ScreenStateForwarder(this));

        blogId = extras.getString("blog_uid");
        articleId = extras.getString("article_id");
        articleTitle = extras.getString("article_title");
        // An explicit position extra wins. Otherwise the article's index in the source list is
        // used, or 0 when it is not there (indexInList gives -1); the default is computed either
        // way.
        position = extras.getInt("position", Math.max(indexInList(articleId), 0));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Loading starts here: the manager's answer comes on the bus, whose receiver onCreate
        // registers last.
        openArticle(blogId, articleId, articleTitle);
    }

    @Override
    protected void initTitle(TitleBarLayout titleBarLayout) {
        titleBarLayout.setBackButton(this);
        // Starts as the title extra; showArticle replaces it with the author's nick once the
        // article loads.
        titleBarLayout.setTitle(getIntent().getStringExtra("title"));
    }

    @Override
    protected boolean registerReceiver() {
        return true;
    }

    @Override
    protected void setBroadcaseFilter(IntentFilter filter) {
        super.setBroadcaseFilter(filter);
        filter.addAction("request_article_detail_action");
        filter.addAction("request_latest_article_list_action");
        filter.addAction("add_favourite_action");
        filter.addAction("cancel_favourite_action");
        filter.addAction("check_favourite_action");
        filter.addAction("add_subscribe_action");
        filter.addAction("delete_subscribe_action");
        filter.addAction("write_article_detail_action");
    }

    @Override
    public void onReceive(String action, int result, Bundle bundle) {
        super.onReceive(action, result, bundle);
        // Every action handled below needs the Bundle, so a null one is ignored for all of them.
        if (bundle == null) {
            return;
        }
        if ("request_article_detail_action".equals(action)) {
            // Answers for any other article, such as the previous one after a fling, are dropped.
            if (!TextUtils.equals(articleId, bundle.getString("article_id"))) {
                return;
            }
            if (result == 1) {
                article = bundle.getParcelable("request_result_model");
                showArticle();
            } else {
                loadingLayout.setVisibility(View.GONE);
                // A not-exist code shows its own view. Any other failure shows the retry view,
                // whose click calls openArticle again.
                if (bundle.getInt("code") == HashConstants.NOT_EXIST_HASH) {
                    notExistView.setVisibility(View.VISIBLE);
                } else {
                    loadFailedView.setVisibility(View.VISIBLE);
                }
            }
        } else if ("request_latest_article_list_action".equals(action)) {
            // Only the answer to this page's latest request is used, so a list fetched for an
            // earlier article is ignored.
            if (result == 1 && bundle.getInt("request_id") == latestRequestId) {
                DataLatestArticle data = (DataLatestArticle) bundle.getSerializable("request_result_model");
                if (data.getData() != null && data.getData().getList() != null && !data.getData().getList().isEmpty()) {
                    latestAdapter.setArticles(data.getData().getList());
                    latestAdapter.notifyDataSetChanged();
                    // The list is given the full height of its rows.
                    latestList.getLayoutParams().height = latestAdapter.getTotalHeight();
                    latestList.setVisibility(View.VISIBLE);
                }
            }
        } else if ("add_favourite_action".equals(action) || "cancel_favourite_action".equals(action)
                || "check_favourite_action".equals(action)) {
            // Favourite answers are ignored until the article has loaded, because they update
            // article.isCollect.
            if (article == null || !TextUtils.equals(articleId, bundle.getString("article_id"))) {
                return;
            }
            if ("add_favourite_action".equals(action)) {
                if (result == 1) {
                    article.isCollect = true;
                }
            } else if ("cancel_favourite_action".equals(action)) {
                if (result == 1) {
                    article.isCollect = false;
                }
                // Cancel shows a toast on both success and failure; add shows none here.
                ToastUtil.showShort(this, result == 1 ? R.string.cancel_favourite_success : R.string.cancel_favourite_failed);
            } else if (result == 1) {
                DataArticleIsCollect data = (DataArticleIsCollect) bundle.getSerializable("request_result_model");
                // is_collect 1 means collected; any other value clears the flag.
                article.isCollect = data.getData().is_collect == 1;
            }
            // The button follows article.isCollect after each of the three answers, so a failed
            // add or cancel leaves it as it was.
            favouriteButton.setSelected(article.isCollect);
        } else if ("add_subscribe_action".equals(action) || "delete_subscribe_action".equals(action)) {
            // key holds either one blog id or a list of subscription models; either way it must
            // name this article's blogger.
            if (!isAboutAuthor(bundle.get("key"))) {
                return;
            }
            if ("add_subscribe_action".equals(action)) {
                if (result == 1) {
                    subscribed = true;
                }
                ToastUtil.showShort(this, result == 1 ? R.string.subscribe_add_success : R.string.subscribe_add_failed);
            } else if (result == 1) {
                subscribed = false;
            }
            showSubscribeState();
        } else if ("write_article_detail_action".equals(action)) {
            // A failed cache write is only logged.
            Logger.error(TAG, "article body not cached: " + bundle.getString("message"));
        }
    }

    private boolean isAboutAuthor(Object key) {
        if (key instanceof String) {
            return key.equals(blogId);
        }
        if (key instanceof ArrayList) {
            for (Object model : (ArrayList<?>) key) {
                if (model instanceof SubscribeManagementModel
                        && TextUtils.equals(((SubscribeManagementModel) model).blog_uid, blogId)) {
                    return true;
                }
            }
        }
        // Any other type, null included, is treated as not about this author.
        return false;
    }

    /**
     * Loads an article into this page: the one it was opened with, or a neighbour.
     */
    private void openArticle(String blogUid, String id, String title) {
        // The old article is released only when switching to a different id; retrying the same id
        // keeps the manager's data.
        if (articleId != null && !articleId.equals(id)) {
            manager.releaseArticle(articleId);
        }
        // Both tasks and all downloads are cancelled first; the tasks also compare ids before
        // touching the page.
        if (contentTask != null) {
            contentTask.cancel(true);
        }
        if (imageTask != null) {
            imageTask.cancel(true);
        }
        downloader.cancelAll();
        blogId = blogUid;
        articleId = id;
        articleTitle = title;
        // With article cleared, the buttons, picture taps and the fling do nothing until the new
        // article arrives.
        article = null;
        hasImages = false;
        webView.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        notExistView.setVisibility(View.GONE);
        loadFailedView.setVisibility(View.GONE);
        bottomView1.setVisibility(View.GONE);
        bottomView2.setVisibility(View.GONE);
        bottomView3.setVisibility(View.GONE);
        latestList.setVisibility(View.GONE);
        // The picture-state map for an id is created once and reused when the article is reopened;
        // ContentTask fills it.
        if (id != null && manager.imageStates.get(id) == null) {
            manager.imageStates.put(id, new ConcurrentHashMap<String, ArticleDetailManager.ImageState>());
        }
        // The answer comes back as request_article_detail_action.
        manager.loadArticle(blogUid, id, title);
    }

    private void showArticle() {
        loadFailedView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(article.user_nick)) {
            mTitleBarLayout.setTitle(article.user_nick);
        }
        if (TextUtils.isEmpty(article.title)) {
            // Falls back to the title passed in with the intent or the list entry.
            article.title = articleTitle;
        }
        favouriteButton.setSelected(article.isCollect);
        // Without a blog id the author row stays hidden, even when read mode ends.
        bottomView2Disabled = TextUtils.isEmpty(blogId);
        authorNick.setText(article.user_nick);
        ImageLoader.getInstance().display(authorPic, article.user_pic, R.drawable.icon_default_portrait,
                new PassThroughBitmapProcessor(this));
        // A quick local check; later add and delete answers update it.
        subscribed = SubscribeManager.isSubscribedQuick(blogId);
        showSubscribeState();
        readsAdapter.setArticles(article.reads_info);
        readsAdapter.notifyDataSetChanged();
        // The reads list is sized to all its rows, as computed by listHeight.
        readsList.getLayoutParams().height = listHeight(readsList);
        skipFontChange = SinaReaderApp.getInstance().settings.getArticleFontSize() == 0;
        contentTask = new ContentTask(article);
        contentTask.execute();
        // The returned id is kept so onReceive accepts only this answer.
        latestRequestId = manager.requestLatestArticles(blogId, articleId);
    }

    private void showSubscribeState() {
        subscribeButton.setSelected(subscribed);
        subscribeButton.setText(subscribed ? R.string.source_is_subscribed_tip : R.string.subscribe);
    }

    private int listHeight(ListView list) {
        int height = 0;
        // Rows are measured at most screen-wide with unbounded height, and gone rows add nothing:
        // rows of 120, 0 (gone) and 96 px give 216.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(ScreenUtils.getInstance(this).getScreenWidth(),
                View.MeasureSpec.AT_MOST);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter create a fresh view for every row, used only
            // for measuring.
            View item = list.getAdapter().getView(i, null, list);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getVisibility() == View.GONE ? 0 : item.getMeasuredHeight();
        }
        return height;
    }

    private int indexInList(String id) {
        // A null list or no match gives -1; if an id appears twice, the first match wins.
        List<ArticleSimpleInfoModel> list = CommonUtils.getArticleList(from, sourceId, subjectId);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null && TextUtils.equals(list.get(i).article_id, id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Opens the article next to this one (step 1) or before it (step -1) in the list the page was
     * opened from.
     */
    private void showNeighbour(int step) {
        int index = indexInList(articleId);
        // -1 means the current article is not in the list, so no move is made.
        if (index < 0) {
            return;
        }
        List<ArticleSimpleInfoModel> list = CommonUtils.getArticleList(from, sourceId, subjectId);
        int next = index + step;
        // Stops at both ends: step 1 on the last item or -1 on the first does nothing.
        if (next < 0 || next >= list.size()) {
            return;
        }
        ArticleSimpleInfoModel model = list.get(next);
        // position and the scroll are reset before openArticle, so the new article starts at the
        // top and is marked at its own row.
        position = next;
        scrollX = 0;
        scrollY = 0;
        scrollView.scrollTo(0, 0);
        openArticle(model.blog_uid, model.article_id, model.article_title);
    }

    private String shareUrl() {
        String format = AppConfig.getArticleShareViewUrl();
        if (TextUtils.isEmpty(format)) {
            return null;
        }
        // The values fill the format in order: blog id first, then article id.
        return String.format(format, blogId, articleId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.article_favourite_btn:
            if (article != null) {
                if (article.isCollect) {
                    // Only the request is sent; article.isCollect and the button change when the
                    // answer arrives in onReceive.
                    manager.cancelFavourite(blogId, articleId);
                } else {
                    manager.addFavourite(blogId, articleId, article.title);
                }
            }
            break;
        case R.id.article_subscribe_btn:
            if (article != null) {
                if (subscribed) {
                    // As with favourites, subscribed changes only when the answer arrives.
                    manager.cancelSubscribe(blogId, articleId);
                } else {
                    manager.addSubscribe(blogId, articleId, article.user_nick, article.user_pic);
                }
            }
            break;
        case R.id.article_share_btn:
            if (article != null) {
                ArrayList<String> images = contentTask == null ? null : contentTask.getImageUrls();
                // The first picture of the body, if there is one, goes with the share.
                String pic = images == null || images.isEmpty() ? null : images.get(0);
                startActivity(IntentFactory.weiboShareIntent(this, articleId, article.title,
                        article.content_desc, article.user_nick, shareUrl(), pic, false));
            }
            break;
        case R.id.article_font_btn:
            // The next size comes from index max(fontSize, 1) modulo the number of FontSize
            // values. With four values, fontSize 2 gives index 2 and fontSize 4 gives 0; an unset
            // 0 counts as 1.
            int index = Math.max(fontSize, 1) % MenuMoreListener.FontSize.values().length;
            onFontSizeChanged(MenuMoreListener.FontSize.values()[index]);
            break;
        case R.id.article_night_btn:
            // nightMode 2 means night, so the button asks for day; any other value asks for night.
            onNightModeChanged(nightMode != 2);
            break;
        case R.id.article_load_failed_view:
            // The retry reloads the same id, so nothing is released first.
            openArticle(blogId, articleId, articleTitle);
            break;
        default:
            break;
        }
    }

    @Override
    public void onReadModeChanged(boolean enabled) {
        isFullScreen = enabled;
        if (enabled) {
            mTitleBarLayout.hide();
        } else {
            mTitleBarLayout.show();
        }
        int visibility = enabled ? View.GONE : View.VISIBLE;
        bottomView1.setVisibility(visibility);
        if (!bottomView2Disabled) {
            bottomView2.setVisibility(visibility);
        }
        // The reads section comes back only when the article has reads to show.
        if (article != null && article.reads_info != null && !article.reads_info.isEmpty()) {
            bottomView3.setVisibility(visibility);
        }
    }

    @Override
    public void onFontSizeChanged(MenuMoreListener.FontSize size) {
        fontSize = size.getSize();
        savedFontSize = fontSize;
        skipFontChange = false;
        SinaReaderApp.getInstance().settings.setArticleFontSize(fontSize);
        // The size is saved in settings and applied to the loaded page through its changeFont
        // function.
        webView.loadUrl("javascript:changeFont(" + fontSize + ")");
    }

    @Override
    public void onNightModeChanged(boolean enabled) {
        // Only the app-wide mode changes here; the page's colours change in nightMode and
        // daytimeMode.
        SinaReaderApp.getInstance().setNightMode(enabled ? 2 : 0);
    }

    @Override
    public void nightMode() {
        super.nightMode();
        nightMode = 2;
        webView.loadUrl("javascript:changeNight(2)");
        nightButton.setText(R.string.common_daytime_mode);
        setLabelColors(R.color.night_selector_article_text);
        readsAdapter.setNightMode(true);
        latestAdapter.setNightMode(true);
    }

    @Override
    public void daytimeMode() {
        super.daytimeMode();
        nightMode = 0;
        webView.loadUrl("javascript:changeNight(0)");
        nightButton.setText(R.string.common_night_mode);
        setLabelColors(R.color.selector_article_text);
        readsAdapter.setNightMode(false);
        latestAdapter.setNightMode(false);
    }

    /** The blogger's name and the bottom bar's labels in the mode's colours; a selected label stands out. */
    private void setLabelColors(int colors) {
        ColorStateList list = getResources().getColorStateList(colors);
        authorNick.setTextColor(list);
        // Every child of the bottom bar must be a TextView, or the cast throws.
        for (int i = 0; i < ((ViewGroup) bottomView1).getChildCount(); i++) {
            ((TextView) ((ViewGroup) bottomView1).getChildAt(i)).setTextColor(list);
        }
    }

    private void showImage(String url, String src) {
        // Both values are escaped so a quote or backslash in a URL cannot end the JavaScript
        // string literal: it's becomes it\'s.
        webView.loadUrl("javascript:showImage('" + jsString(url) + "','" + jsString(src) + "')");
    }

    private static String jsString(String value) {
        // Backslashes are doubled first, so the backslash added before each quote is not doubled
        // again.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void downloadImage(int index, String url) {
        // Marked DOWNLOADING before the request, so a tap in the meantime does not start a second
        // download.
        manager.putImageState(articleId, url, ArticleDetailManager.ImageState.DOWNLOADING);
        downloader.downloadImage(new ImageTag(index, url));
    }

    @Override
    public void onImageReady(ImageTag image) {
        // The state and the page use articleId at callback time; every article switch cancels all
        // downloads.
        manager.putImageState(articleId, image.url, ArticleDetailManager.ImageState.DOWNLOADSUCCESS);
        showImage(image.url, "file://" + storage.getImagePath(image.url));
        Bundle bundle = new Bundle();
        bundle.putString("url", image.url);
        bundle.putInt("position", image.position);
        // The event carries state 3 with the picture's url and its index in the body.
        SinaReaderApp.getInstance().getEventBus().sendWithBundle("request_article_image_action", 3, bundle);
    }

    @Override
    public void onImageLoading(ImageTag image, String loadingUrl) {
        // Until the file is ready, the page shows loadingUrl as the picture's source.
        showImage(image.url, loadingUrl);
    }

    @Override
    public void onImageFailed(ImageTag image) {
        // A failed picture can be fetched again with a tap, because ImageClick downloads in every
        // state except DOWNLOADING and DOWNLOADSUCCESS.
        manager.putImageState(articleId, image.url, ArticleDetailManager.ImageState.DOWNLOADFAILED);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the fling detector first, even touches the WebView or the lists
        // consume later; its result does not change delivery.
        neighbourDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("scroll_x", scrollView.getScrollX());
        outState.putInt("scroll_y", scrollView.getScrollY());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The WebView is paused and resumed together with the activity.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        if (contentTask != null) {
            contentTask.cancel(true);
        }
        if (imageTask != null) {
            imageTask.cancel(true);
        }
        downloader.cancelAll();
        screenMonitor.stop();
        // Closes the current reading stretch before the total is logged.
        handleScreenOff();
        Logger.info(TAG, "read time: " + readDuration);
        // Releases the manager's data for the article shown last.
        manager.releaseArticle(articleId);
        ((ViewGroup) webView.getParent()).removeView(webView);
        // The WebView is removed from its parent before destroy is called.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Moves to the neighbour article on a horizontal fling: to the left for the next one, to the
     * right for the one before (a fling from the left edge is left to the swipe back).
     */
    final class NeighbourGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || article == null) {
                return false;
            }
            // Raw screen coordinates are used, so scrolling inside the page does not shift them.
            float dx = e2.getRawX() - e1.getRawX();
            float dy = e2.getRawY() - e1.getRawY();
            // A fling counts only if it moves at least 100 dp sideways and more than twice its
            // vertical distance: dx 300 with dy 100 passes, while dx 300 with dy 160 does not.
            if (Math.abs(dx) < ScreenUtils.dipToPx(context, 100) || Math.abs(dx) <= 2 * Math.abs(dy)) {
                return false;
            }
            if (dx < 0) {
                showNeighbour(1);
            } else if (e1.getRawX() > ScreenUtils.dipToPx(context, 20)) {
                showNeighbour(-1);
            }
            // Returns true to mark the fling handled, even when showNeighbour finds no neighbour.
            return true;
        }
    }

    /**
     * What the page's script calls: a tap on a picture or a video.
     */
    final class ArticleJsBridge {
        @JavascriptInterface
        public void onImageClick(final String url) {
            // Interface methods run on a WebView background thread, so the tap is handled on the
            // main thread through mHandler.
            mHandler.post(new ImageClick(url));
        }

        @JavascriptInterface
        public void onVideoClick(String url) {
            Intent intent = new Intent(context, PlayVideoByWeb.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * A downloaded picture opens the image browser; one not yet downloaded (or failed) is fetched.
     */
    final class ImageClick implements Runnable {
        private final String url;

        ImageClick(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            if (contentTask == null || article == null) {
                return;
            }
            ArrayList<String> images = contentTask.getImageUrls();
            // The picture's place in body order, which is also the start position in the image
            // browser.
            int index = images.indexOf(url);
            ConcurrentHashMap<String, ArticleDetailManager.ImageState> states = manager.imageStates.get(articleId);
            ArticleDetailManager.ImageState state = states == null ? null : states.get(url);
            // A URL that is not in the body, or that has no recorded state, is ignored.
            if (index < 0 || state == null) {
                return;
            }
            if (state == ArticleDetailManager.ImageState.DOWNLOADSUCCESS) {
                Intent intent = new Intent(context, ArticleImageBrowserActivity.class);
                intent.putExtra("position", index);
                intent.putExtra("article_id", articleId);
                intent.putExtra("article_title", article.title);
                intent.putExtra("summary", article.content_desc);
                intent.putExtra("url", shareUrl());
                intent.putExtra("author", article.user_nick);
                intent.putStringArrayListExtra("data_list", images);
                startActivity(intent);
            } else if (state != ArticleDetailManager.ImageState.DOWNLOADING) {
                downloadImage(index, url);
            }
        }
    }

    /**
     * Builds the page from the template (title, author line, body) and collects the pictures of
     * the body, then loads the page into the WebView.
     */
    final class ContentTask extends AsyncTask<Void, Void, String> {
        private final Article content;
        /**
         * Filled in doInBackground in body order, without duplicates.
         */
        private final ArrayList<String> imageUrls = new ArrayList<String>();

        ContentTask(Article content) {
            this.content = content;
        }

        ArrayList<String> getImageUrls() {
            return imageUrls;
        }

        @Override
        protected String doInBackground(Void... params) {
            String template;
            try {
                // If the template cannot be read, the result is null and onPostExecute ignores it,
                // so the page stays unloaded.
                template = storage.readTemplate();
            } catch (IOException e) {
                Logger.errorWithThrowable(TAG, "read template", e);
                return null;
            }
            Document document = Jsoup.parse(template);
            // Each slot is found by id first, then by the first element with a class name.
            Element title = document.getElementById("title");
            if (title == null) {
                title = document.getElementsByClass("title").first();
            }
            Element body = document.getElementById("content");
            if (body == null) {
                body = document.getElementsByClass("cont").first();
            }
            // The template must have a title slot and a body slot in one of those forms; the info
            // line is optional.
            title.text(content.title == null ? "" : content.title);
            Element info = document.getElementsByClass("info").first();
            if (info != null) {
                info.text((content.user_nick == null ? "" : content.user_nick) + "  "
                        + (content.pub_date == null ? "" : content.pub_date));
            }
            // formatBody goes in as HTML, while the title and the info line go in as plain text.
            body.html(content.formatBody == null ? "" : content.formatBody);
            ConcurrentHashMap<String, ArticleDetailManager.ImageState> states = manager.imageStates.get(content.article_id);
            // Pictures are img elements with type=image and their URL in name; a name of
            // video_play marks the play button, not a picture.
            for (Element img : body.select("img[type=image]")) {
                String url = img.attr("name");
                if (!TextUtils.isEmpty(url) && !"video_play".equals(url) && !imageUrls.contains(url)) {
                    imageUrls.add(url);
                    // New URLs start as DEFAULT, and a state already known, such as
                    // DOWNLOADSUCCESS from an earlier visit, is kept.
                    if (states != null && !states.containsKey(url)) {
                        states.put(url, ArticleDetailManager.ImageState.DEFAULT);
                    }
                }
            }
            return document.outerHtml();
        }

        @Override
        protected void onPostExecute(String html) {
            // Dropped if the page has since moved to another article or been cleared.
            if (html == null || article != content) {
                return;
            }
            hasImages = !imageUrls.isEmpty();
            // With this base URL, relative paths in the page resolve against the app's assets
            // folder.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
    }

    /**
     * Puts the pictures already in the cache into the page, then downloads the others (unless
     * pictures load on Wi-Fi only and there is none; a tap then fetches one).
     */
    final class ImageLoadTask extends AsyncTask<String, String, ArrayList<String>> {
        private final WebView view;
        private final ArrayList<String> urls;
        private final String id;

        ImageLoadTask(WebView view, ArrayList<String> urls) {
            this.view = view;
            // The URLs are copied and articleId is captured, so a later switch shows up as a
            // different id.
            this.urls = new ArrayList<String>(urls);
            this.id = articleId;
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> missing = new ArrayList<String>();
            for (String url : urls) {
                // Cancellation is checked before each file.
                if (isCancelled()) {
                    break;
                }
                File file = new File(storage.getImagePath(url));
                if (file.exists()) {
                    // A cached file counts as downloaded at once, so tapping it opens the image
                    // browser.
                    manager.putImageState(id, url, ArticleDetailManager.ImageState.DOWNLOADSUCCESS);
                    publishProgress(url);
                } else {
                    missing.add(url);
                }
            }
            return missing;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Applied only for the same WebView and article as when the task was created.
            if (view == webView && TextUtils.equals(id, articleId)) {
                showImage(values[0], "file://" + storage.getImagePath(values[0]));
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> missing) {
            if (!TextUtils.equals(id, articleId)) {
                return;
            }
            // With Wi-Fi-only pictures and no Wi-Fi connected, missing pictures keep their earlier
            // state until tapped.
            if (SinaReaderApp.getInstance().pictureLoadOnlyWifi && !NetworkUtils.isWifiConnected(context)) {
                return;
            }
            for (String url : missing) {
                // The index is the URL's place in the body's picture list.
                downloadImage(urls.indexOf(url), url);
            }
        }
    }
}
