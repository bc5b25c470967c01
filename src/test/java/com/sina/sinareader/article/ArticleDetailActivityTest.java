/*
 * Tests the article page, ArticleDetailActivity, with a real article added to the stub server
 * before any test runs. open builds the page from IntentFactory's intent once an account uid
 * exists. page reads the HTML the activity last loaded into its WebView, which most tests wait for
 * before acting. Taps on favourite, subscribe, font and night buttons are checked against the
 * stub's state, the settings and the scripts sent to the WebView. Image and video taps are sent
 * through the page's JavaScript bridge directly. Further tests call ArticleDetailManager,
 * FavouriteManager and ArticleHtmlBuilder to check stored rows and built HTML.
 */
package com.sina.sinareader.article;

import static com.sina.sinareader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.Article;
import com.sina.sinareader.common.model.ArticleBody;
import com.sina.sinareader.common.model.Favourite;
import com.sina.sinareader.common.util.CommonUtils;
import com.sina.sinareader.favourite.FavouriteManager;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The article page: load and render, favourite, not-exist, image save; and the related-reads store. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailActivityTest {
    /**
     * These static fields are set once in startServer and shared by every test in the class.
     */
    private static State st;
    private static String blogger;
    private static String articleId;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
        blogger = st.bloggerUids().get(0);
        // addArticle returns the new article's id; its image src uses an "orignal" path, which the
        // rendering test expects to be rewritten.
        articleId = st.addArticle(blogger, "测试文章标题",
                "<p>这是正文第一段。</p><img src=\"http://s1.photos.example/orignal/test_1.jpg\" width=\"640\" height=\"480\"><p>第二段。</p>");
    }


    static ArticleDetailActivity open(String blogUid, String id) throws Exception {
        // Article_Content is the default from value; only the fling test opens the page from a
        // list.
        return open(blogUid, id, "Article_Content");
    }

    static ArticleDetailActivity open(String blogUid, String id, String from) throws Exception {
        final SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        // The page needs the signed-in account, so opening waits until the app has a uid.
        waitFor(() -> !TextUtils.isEmpty(app.account.uid));
        Intent intent = IntentFactory.articleDetailIntent(app, blogUid, id, null, null, null, "nick", from);
        return Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
    }

    static String page(ArticleDetailActivity page) {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) page.findViewById(R.id.article_webview))
                .getLastLoadDataWithBaseURL();
        // Returns null until the activity has loaded HTML into its WebView, which makes page() !=
        // null the usual wait for a rendered page.
        return load == null ? null : load.data;
    }

    @Test
    public void theArticleIsRenderedIntoTheTemplate() throws Exception {
        final ArticleDetailActivity page = open(blogger, articleId);
        waitFor(() -> page(page) != null);
        String html = page(page);
        // changeFont in the HTML shows the page was built from the template with its scripts, not
        // from the bare body.
        assertTrue(html, html.contains("测试文章标题") && html.contains("这是正文第一段。") && html.contains("changeFont"));
        // The image is referenced in a name attribute by its wap320 address rather than the
        // orignal one it was added with.
        assertTrue(html, html.contains("name=\"http://s1.photos.example/wap320/test_1.jpg\""));
        // Rendering also creates the article's entry in imageStates, which the image tests below
        // read.
        assertNotNull(SinaReaderApp.getInstance().articleDetailManager.imageStates.get(articleId));
    }

    /** True once the page's own favourite check has come back (a tap before it races the check). */
    static AtomicBoolean favouriteChecked() {
        final AtomicBoolean checked = new AtomicBoolean();
        // The receiver is registered before the page is opened, so the page's check broadcast
        // cannot be sent before anyone listens.
        SinaReaderApp.getInstance().getEventBus().register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checked.set(true);
            }
        }, new IntentFilter("check_favourite_action"));
        return checked;
    }

    @Test
    public void favouriteOnThePageChangesTheServerAndTheButton() throws Exception {
        final AtomicBoolean checked = favouriteChecked();
        final ArticleDetailActivity page = open(blogger, articleId);
        // The first tap waits for the page's own favourite check so the check's result cannot
        // overwrite the tap.
        waitFor(() -> page(page) != null && checked.get());
        final String uid = SinaReaderApp.getInstance().account.uid;
        final TextView button = (TextView) page.findViewById(R.id.article_favourite_btn);
        // The button's unselected text color, compared again after the second tap.
        int off = button.getCurrentTextColor();
        button.performClick();
        waitFor(() -> button.isSelected());
        assertTrue(st.favourites(uid).contains(articleId));
        assertNotEquals(off, button.getCurrentTextColor());
        button.performClick();
        waitFor(() -> !button.isSelected());
        assertFalse(st.favourites(uid).contains(articleId));
        assertEquals(off, button.getCurrentTextColor());
    }

    @Test
    public void subscribeOnThePageChangesTheServerAndTheButton() throws Exception {
        final String author = st.bloggerUids().get(2);
        final ArticleDetailActivity page = open(author, st.articleIds(author).get(0));
        waitFor(() -> page(page) != null);
        final String uid = SinaReaderApp.getInstance().account.uid;
        final View button = page.findViewById(R.id.article_subscribe_btn);
        button.performClick();
        waitFor(() -> button.isSelected());
        assertTrue(st.subscriptions(uid).contains(author));
        button.performClick();
        waitFor(() -> !button.isSelected());
        assertFalse(st.subscriptions(uid).contains(author));
    }

    @Test
    public void fontSizeAndNightModeApplyToThePage() throws Exception {
        final ArticleDetailActivity page = open(blogger, articleId);
        waitFor(() -> page(page) != null);
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.article_webview));
        page.findViewById(R.id.article_font_btn).performClick();
        // One tap stores font size 2 in the settings and passes the same value to the page's
        // changeFont script.
        assertEquals("javascript:changeFont(2)", web.getLastLoadedUrl());
        assertEquals(2, SinaReaderApp.getInstance().settings.getArticleFontSize());
        page.findViewById(R.id.article_night_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Night mode is sent to the page as changeNight(2), and the app-wide flag is set as well.
        assertEquals("javascript:changeNight(2)", web.getLastLoadedUrl());
        assertTrue(SinaReaderApp.getInstance().nightMode);
        int night = page.getResources().getColor(R.color.article_detail_text_color_night);
        // Each toolbar text view is expected to switch to the night text color.
        for (int id : new int[] { R.id.article_author_nick, R.id.article_favourite_btn, R.id.article_share_btn,
                R.id.article_font_btn, R.id.article_night_btn }) {
            assertEquals(night, ((TextView) page.findViewById(id)).getCurrentTextColor());
        }
    }

    @Test
    public void anUnknownArticleShowsTheNotExistState() throws Exception {
        // The stub holds no article with this id, so the page ends in its not-exist state with the
        // loading view hidden.
        final ArticleDetailActivity page = open(blogger, "999999999");
        waitFor(() -> page.findViewById(R.id.article_not_exist_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.article_loading_layout).getVisibility());
    }

    @Test
    public void aTappedImageOpensTheBrowserWhichSavesIt() throws Exception {
        final ArticleDetailActivity page = open(blogger, articleId);
        waitFor(() -> page(page) != null);
        final WebView webView = (WebView) page.findViewById(R.id.article_webview);
        // Calling onPageFinished by hand stands in for the WebView finishing the page; the wait
        // that follows expects the image download to succeed.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
        final String url = "http://s1.photos.example/wap320/test_1.jpg";
        final ArticleDetailManager manager = SinaReaderApp.getInstance().articleDetailManager;
        waitFor(() -> manager.imageStates.get(articleId).get(url) == ArticleDetailManager.ImageState.DOWNLOADSUCCESS);

        ((ArticleDetailActivity.ArticleJsBridge) shadowOf(webView).getJavascriptInterface("articleBridge")).onImageClick(url);
        shadowOf(Looper.getMainLooper()).idle();
        Intent browse = shadowOf(page).getNextStartedActivity();
        assertEquals(ArticleImageBrowserActivity.class.getName(), browse.getComponent().getClassName());
        ArticleImageBrowserActivity browser = Robolectric.buildActivity(ArticleImageBrowserActivity.class, browse).setup().get();
        browser.findViewById(R.id.image_browser_save_layout).performClick();
        // The saved file's name is built from the article title and image index 0 through the
        // article_image_save_name string.
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                browser.getString(R.string.article_image_save_name, "测试文章标题", 0) + ".jpg");
        // A non-empty file in the public pictures folder shows the browser's save has finished.
        waitFor(() -> saved.length() > 0);
    }

    @Test
    public void savingAnArticleAgainKeepsOneRowPerRelatedRead() throws Exception {
        ArticleDetailManager manager = SinaReaderApp.getInstance().articleDetailManager;
        Article article = new Article();
        article.article_id = "reads-1";
        article.title = "t";
        article.reads_info = new ArrayList<Article.ArticleReadsInfo>();
        Article.ArticleReadsInfo info = new Article.ArticleReadsInfo();
        info.article_id = "reads-2";
        info.article_title = "related";
        info.blog_uid = blogger;
        article.reads_info.add(info);
        manager.saveArticle(article);
        // The same article is saved twice; the one row per related read checked below shows the
        // second save did not add a duplicate.
        manager.saveArticle(article);
        Cursor cursor = SinaReaderApp.getInstance().cacheManager.getWritableDb()
                .query("article_readsinfo", null, "src_article_id=?", new String[] { "reads-1" }, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    static Favourite favourite(String blogUid, String id, long time) {
        Favourite f = new Favourite();
        f.blog_uid = blogUid;
        f.article_id = id;
        f.article_title = st.articleTitle(id);
        f.time = time;
        return f;
    }

    @Test
    public void aFlingToTheLeftOpensTheNextArticleOfTheList() throws Exception {
        // Picks another article of the same blogger: the first id, or the second when the first is
        // articleId.
        final String other = st.articleIds(blogger).get(st.articleIds(blogger).get(0).equals(articleId) ? 1 : 0);
        long now = System.currentTimeMillis();
        // The two favourites get different, far-future times so the list order is fixed, with the
        // fling from articleId expected to reach other.
        FavouriteManager.saveFavourites(Arrays.asList(favourite(blogger, articleId, now + 2000000000L),
                favourite(blogger, other, now + 1000000000L)));
        // Clearing the cached Collect_List makes the page rebuild the list from the favourites
        // saved above.
        CommonUtils.clearArticleList("Collect_List");
        final ArticleDetailActivity page = open(blogger, articleId, "Collect_List");
        waitFor(() -> page(page) != null);
        long t = SystemClock.uptimeMillis();
        // Down at x 300, move to 180, up at 40 within 20 ms: a 260 px leftward swipe fast enough
        // to count as a fling.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 180, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 200, 0));
        waitFor(() -> page(page).contains(st.articleTitle(other)));
    }

    @Test
    public void aFavouriteKeepsTheTitleAndBloggerItWasAddedWith() throws Exception {
        final AtomicBoolean checked = favouriteChecked();
        final ArticleDetailActivity page = open(blogger, articleId);
        waitFor(() -> page(page) != null && checked.get());
        final String otherBlogger = st.bloggerUids().get(1);
        final String other = st.articleIds(otherBlogger).get(0);
        final ArticleDetailManager manager = SinaReaderApp.getInstance().articleDetailManager;
        // Adds a favourite for an article other than the one on screen, so the stored row must
        // take the passed title and blogger rather than the page's.
        manager.addFavourite(otherBlogger, other, st.articleTitle(other));
        final String[] row = new String[2];
        waitFor(() -> {
            Cursor c = manager.getUserDatabase().query("myfavourite", null, "article_id=?", new String[] { other }, null, null, null);
            if (c.moveToFirst()) {
                row[0] = c.getString(c.getColumnIndex("article_title"));
                row[1] = c.getString(c.getColumnIndex("blog_uid"));
            }
            c.close();
            return row[0] != null;
        });
        assertEquals(st.articleTitle(other), row[0]);
        assertEquals(otherBlogger, row[1]);
    }

    @Test
    public void theBrowserRetriesAFailedImage() throws Exception {
        final ArticleDetailActivity page = open(blogger, articleId);
        waitFor(() -> page(page) != null);
        final String url = "http://s2.photos.example/wap320/retry_1.jpg";
        final ArticleDetailManager manager = SinaReaderApp.getInstance().articleDetailManager;
        // Marking the image as failed makes the browser show its download panel for it.
        manager.putImageState(articleId, url, ArticleDetailManager.ImageState.DOWNLOADFAILED);
        Intent intent = new Intent(page, ArticleImageBrowserActivity.class);
        intent.putExtra("article_id", articleId);
        intent.putExtra("article_title", "测试文章标题");
        intent.putStringArrayListExtra("data_list", new ArrayList<String>(Arrays.asList(url)));
        ArticleImageBrowserActivity browser = Robolectric.buildActivity(ArticleImageBrowserActivity.class, intent).setup().get();
        // Tapping the panel retries the download; success is confirmed by its state and by the
        // file at getImagePath.
        browser.findViewById(R.id.browse_image_item_download_panel).performClick();
        waitFor(() -> manager.imageStates.get(articleId).get(url) == ArticleDetailManager.ImageState.DOWNLOADSUCCESS);
        assertTrue(new File(SinaReaderApp.getInstance().articleManager.getImagePath(url)).exists());
    }

    @Test
    public void aTappedVideoPlaysInTheWebPageOnlyWithTheFlashPlugin() throws Exception {
        final SinaReaderApp app = SinaReaderApp.getInstance();
        // The video URL format comes from the app config, which must have loaded before the page
        // is built.
        waitFor(() -> app.appConfig.getArticleFormatVideoUrl() != null);
        final ArticleDetailActivity page = open("1700000006", "310602");
        waitFor(() -> page(page) != null);
        // Captures the name attribute of the video element the builder wrote into the page.
        Matcher video = Pattern.compile("name=\"([^\"]*)\" type=\"video\"").matcher(page(page));
        assertTrue(page(page), video.find());
        WebView webView = (WebView) page.findViewById(R.id.article_webview);
        ((ArticleDetailActivity.ArticleJsBridge) shadowOf(webView).getJavascriptInterface("articleBridge"))
                .onVideoClick(video.group(1));
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayVideoByWeb.class.getName(), play.getComponent().getClassName());
        assertEquals("http://video.sina.cn/play.html?vid=440602", play.getStringExtra("url"));

        // No Flash plug-in on the host: a toast, then the screen closes without loading.
        final PlayVideoByWeb without = Robolectric.buildActivity(PlayVideoByWeb.class, play).setup().get();
        // Polls in 100 ms looper steps until the activity finishes on its own.
        waitFor(100, () -> without.isFinishing());
        assertEquals(app.getString(R.string.flash_player_not_install), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf((WebView) without.findViewById(R.id.webview)).getLastLoadedUrl());

        // The host reports the plug-in installed: the video page loads in the screen's WebView.
        PackageInfo flash = new PackageInfo();
        // A package with this name on the shadow package manager is what the screen's plug-in
        // check looks for.
        flash.packageName = "com.adobe.flashplayer";
        shadowOf(app.getPackageManager()).installPackage(flash);
        PlayVideoByWeb with = Robolectric.buildActivity(PlayVideoByWeb.class, play).setup().get();
        assertEquals(play.getStringExtra("url"), shadowOf((WebView) with.findViewById(R.id.webview)).getLastLoadedUrl());
        assertFalse(with.isFinishing());
    }

    private static ArticleBody part(String type, String content, String src, String imageType) {
        ArticleBody part = new ArticleBody();
        part.type = type;
        part.data = new ArticleBody.Data();
        part.data.content = content;
        part.data.src = src;
        part.data.type = imageType;
        return part;
    }

    @Test
    public void aFaceAfterAPictureKeepsThePicture() throws Exception {
        Article article = new Article();
        article.setBody(Arrays.asList(part("text", "第一段", null, null),
                part("image", null, "http://s1.photos.example/orignal/before_face_1.jpg", null),
                part("image", null, "http://face.example/smile.gif", "face")));
        // Index 1 of buildHtmlBodies is the body checked here; a picture followed by a face image
        // must keep both in the HTML.
        String html = ArticleHtmlBuilder.buildHtmlBodies(article)[1];
        assertTrue(html, html.contains("before_face_1.jpg") && html.contains("smile.gif"));
    }
}
