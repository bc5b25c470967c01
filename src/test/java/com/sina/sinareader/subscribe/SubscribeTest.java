/*
 * Drives the reader's subscription screens under Robolectric against a shared StubServer, whose
 * State holds categories, bloggers, articles and subscriptions and records every request by name.
 * One State is started for the class and reset after each test, and @Before waits until this app's
 * account has sent init, user data has loaded and categories are cached, so each test starts from
 * a signed-in, loaded app. Helpers open the subscribe center, the my-subscriptions tab or read the
 * app's subscription order. Tests then click views, wait with waitFor for the asynchronous
 * effects, and check both the UI and the server's recorded requests and counts.
 */
package com.sina.sinareader.subscribe;

import static com.sina.sinareader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.sinareader.MainActivity;
import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.MySubscribeWidthArticleModel;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.model.SubscribeSourceHomeModel;
import com.sina.sinareader.common.model.SubscribeSourceModel;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Subscribe center, my-subscriptions tab, blogger page and management against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    /**
     * Static so the one server started in startServer serves every test; tests read and change its
     * data directly through this State.
     */
    private static State st;
    private SinaReaderApp app;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
        // Resetting here gives the first test the same starting data that later tests get from
        // resetServer.
        st.reset();
    }

    /** Runs before the next test's app is created, so each app starts against a fresh stand-in. */
    @After
    public void resetServer() {
        st.reset();
    }

    /** Ready once the guest sign-in has switched databases (init is asked for after that). */
    @Before
    public void appReady() throws Exception {
        // Cleared so a toast message left by the previous test cannot satisfy waitForToast early.
        ToastUtil.message = null;
        app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        // Polls the recorded init requests for one whose login_uid is this app's non-empty uid.
        // Only then does it also require userDataLoaded and cached categories; with no matching
        // init it keeps waiting.
        waitFor(() -> {
            for (java.util.Map<String, String> init : st.requests("init")) {
                if (!TextUtils.isEmpty(app.account.uid) && app.account.uid.equals(init.get("login_uid"))) {
                    return app.userDataLoaded && SubscribeCategoryCache.hasCachedCategories();
                }
            }
            return false;
        });
    }


    /**
     * The lists carry headers or footers, so getAdapter returns a HeaderViewListAdapter; reading
     * the wrapped adapter makes position 0 the first data row rather than a header.
     */
    static ListAdapter rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Waits until the app asks ToastUtil for this message (its toast object outlives a test's app). */
    static void waitForToast(final String message) throws Exception {
        waitFor(() -> message.equals(ToastUtil.message));
    }

    /**
     * Blogger uids in the order subscribeSyncManager currently holds its articles, which is the
     * order the pin tests compare.
     */
    List<String> mine() {
        List<String> uids = new ArrayList<String>();
        for (MySubscribeWidthArticleModel m : app.subscribeSyncManager.getArticles()) {
            uids.add(m.blog_uid);
        }
        return uids;
    }

    /** Opens the center on a category; returns its blogger list (the right pane). */
    ListView openCenter(String categoryId) throws Exception {
        // setup() creates, starts and resumes the activity; idling the main looper then runs
        // posted work so the pane's view exists before it is looked up.
        SubscribeCenterActivity center = Robolectric.buildActivity(SubscribeCenterActivity.class,
                IntentFactory.subscribeCenterIntent(app, categoryId)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final SubscribeSourceFragment pane = (SubscribeSourceFragment) center.getSupportFragmentManager()
                .findFragmentById(R.id.layout_subscribe_source_fragment);
        final ListView list = (ListView) pane.getView().findViewById(R.id.listview_subscribe_source);
        // Blogger rows arrive asynchronously from the server, so the list is returned only once it
        // has at least one row.
        waitFor(() -> rows(list).getCount() > 0);
        return list;
    }

    /**
     * Linear scan by blog_uid; returns -1 when the category has no such blogger.
     */
    int rowOf(ListView list, String blogUid) {
        for (int i = 0; i < rows(list).getCount(); i++) {
            if (blogUid.equals(((SubscribeSourceModel) rows(list).getItem(i)).blog_uid)) {
                return i;
            }
        }
        return -1;
    }

    MySubscribeFragment openMyTab() throws Exception {
        // The cast on getCurrentFragment expects position 0 to open the my-subscriptions tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("position", 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (MySubscribeFragment) main.getCurrentFragment();
    }

    @Test
    public void addInCenterSubscribesOnServerCountsOneMoreAndShowsInMySubscriptions() throws Exception {
        String category = st.categoryIds().get(0);
        final String blogger = st.bloggersOfCategory(category).get(0);
        // Read before the add so the check below can require exactly one more subscriber.
        long serverCount = st.subscriberCount(blogger);
        // My subscriptions, open behind the center, has come back empty.
        MySubscribeFragment tab = openMyTab();
        final View noData = tab.getView().findViewById(R.id.layout_no_data);
        // Waiting for the no-data view makes sure the tab's first, empty load has finished, so the
        // later checks see the add reach a tab that already showed nothing.
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        final ListView list = openCenter(category);
        final int row = rowOf(list, blogger);
        final SubscribeSourceModel source = (SubscribeSourceModel) rows(list).getItem(row);
        // The count the row shows before the click; if it shows 5, the model must read 6
        // afterwards.
        long shownCount = source.subscribe_count;

        // getView with a null convertView builds a fresh row bound to this position, and its add
        // button is clicked directly.
        rows(list).getView(row, null, list).findViewById(R.id.layout_add_subscribe).performClick();
        // The app updates this same model object, so polling its subscribe_state sees the add
        // complete.
        waitFor(() -> source.subscribe_state == 1);
        waitForToast(app.getString(R.string.subscribe_add_success));
        assertTrue(st.subscriptions(app.account.uid).contains(blogger));
        assertEquals(serverCount + 1, st.subscriberCount(blogger));
        assertEquals(shownCount + 1, source.subscribe_count);
        assertTrue(SubscribeManager.isSubscribed(blogger));

        // My subscriptions shows the new blogger at once, and a refresh brings its articles.
        assertEquals(Arrays.asList(blogger), mine());
        ListView grid = (ListView) tab.getView().findViewById(R.id.listview_my_subscribe);
        assertEquals(View.GONE, noData.getVisibility());
        View cell = rows(grid).getView(0, null, grid);
        assertEquals(st.bloggerNick(blogger),
                ((TextView) cell.findViewById(R.id.text_view_source_name1)).getText().toString());
        ((com.sina.sinareader.common.viewsupport.listview.RListView) grid).startRefreshNow();
        // info is the blogger's article list; its first entry must be the server's first article
        // id for that blogger.
        waitFor(() -> !app.subscribeSyncManager.getArticles().get(0).info.isEmpty());
        String newest = app.subscribeSyncManager.getArticles().get(0).info.get(0).article_id;
        assertEquals(st.articleIds(blogger).get(0), newest);

        // The next refresh sends the newest pubdate the last one saved.
        final int asked = st.requests("mySubscriptions").size();
        app.subscribeSyncManager.requestSubscribeArticles();
        waitFor(() -> st.requests("mySubscriptions").size() > asked);
        // The lasttime parameter must equal the pubdate of the newest article saved by the
        // previous refresh.
        assertEquals(app.subscribeSyncManager.getArticles().get(0).info.get(0).article_pubdate,
                st.requests("mySubscriptions").get(asked).get("lasttime"));

        // Switching to the list shows the blogger's row and its newest article, and is saved.
        grid.findViewById(R.id.layout_change_to_list).performClick();
        assertTrue(rows(grid) instanceof MySubscribeAdapter2);
        assertFalse(app.settings.isMySubscribeDisplayStyle());
        assertEquals(st.bloggerNick(blogger), ((TextView) rows(grid).getView(0, null, grid)
                .findViewById(R.id.text_view_my_subscribe_source_name)).getText().toString());
        // Tapping the blogger row starts the blogger page, whose subscribe_count extra must match
        // the server's count.
        rows(grid).getView(0, null, grid).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(st.subscriberCount(blogger), page.getLongExtra("subscribe_count", 0));
        // Row 1 holds the newest article; view type 1 uses the no-image layout, any other type the
        // one-image layout, so the title id is chosen accordingly.
        int titleId = rows(grid).getItemViewType(1) == 1 ? R.id.text_view_my_subscribe_no_image_article_title
                : R.id.text_view_my_subscribe_one_image_article_title;
        assertEquals(st.articleTitle(newest),
                ((TextView) rows(grid).getView(1, null, grid).findViewById(titleId)).getText().toString());
    }

    @Test
    public void offlineOrAtTwoHundredSubscriptionsTheCenterRefusesWithItsMessage() throws Exception {
        // Fills the guest store with 200 subscribed entries; "9" followed by i gives 200 distinct
        // uids for i from 0 to 199.
        for (int i = 0; i < 200; i++) {
            SubscribeManagementModel m = new SubscribeManagementModel();
            m.blog_uid = "9" + i;
            m.subscribe_state = 1;
            app.guestSubscribeManager.saveSubscribed(m);
        }
        String category = st.categoryIds().get(1);
        ListView list = openCenter(category);
        int row = rowOf(list, st.bloggersOfCategory(category).get(0));
        int asked = st.requests("subscribeAdd").size();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline click.
        NetworkInfo online = network.getActiveNetworkInfo();

        // A null active network makes the app see itself offline, so the first click must only
        // toast network_unavailable.
        shadowOf(network).setActiveNetworkInfo(null);
        rows(list).getView(row, null, list).findViewById(R.id.layout_add_subscribe).performClick();
        waitForToast(app.getString(R.string.network_unavailable));
        shadowOf(network).setActiveNetworkInfo(online);
        rows(list).getView(row, null, list).findViewById(R.id.layout_add_subscribe).performClick();
        // With the network back, the 200-subscription limit refuses the add, and its message is
        // formatted with 200.
        waitForToast(String.format(app.getString(R.string.subscribe_max_count), 200));
        assertEquals(0, ((SubscribeSourceModel) rows(list).getItem(row)).subscribe_state);
        // Neither click reached the server: subscribeAdd requests are unchanged and the row stays
        // unsubscribed.
        assertEquals(asked, st.requests("subscribeAdd").size());
    }

    @Test
    public void anAddTheServerDoesNotConfirmIsReportedAsFailureForThatBlogger() throws Exception {
        final List<Object[]> heard = new ArrayList<Object[]>();
        android.content.IntentFilter filter = new android.content.IntentFilter("add_subscribe_action");
        // Records the result code and the first blog_uid of the "key" list for each
        // add_subscribe_action broadcast.
        app.getEventBus().register(app.getEventBus().createReceiver((action, code, extras) -> {
            ArrayList<SubscribeManagementModel> key = extras.getParcelableArrayList("key");
            heard.add(new Object[] {code, key.get(0).blog_uid});
        }), filter);
        SubscribeManagementModel unknown = new SubscribeManagementModel();
        unknown.blog_uid = "1799999999";
        // A uid the server has no blogger for, so the add gets no confirmation.
        app.guestSubscribeManager.addSubscribe(unknown);

        waitFor(() -> !heard.isEmpty());
        // The broadcast must carry code 2 for exactly this blogger, and the uid must not be marked
        // subscribed.
        assertEquals(2, heard.get(0)[0]);
        assertEquals("1799999999", heard.get(0)[1]);
        assertFalse(SubscribeManager.isSubscribed("1799999999"));
    }

    @Test
    public void bloggerPageShowsTenNewestThenLoadMoreAppendsTheTenOlder() throws Exception {
        final String blogger = st.bloggerUids().get(0);
        // Adds 15 articles so the blogger has enough for two pages of ten; all holds them in
        // server order, compared row by row.
        for (int i = 0; i < 15; i++) {
            st.addArticle(blogger, "more " + i, "<p>body " + i + "</p>");
        }
        List<String> all = st.articleIds(blogger);
        SubscribeSourceHomeNewActivity page = Robolectric.buildActivity(SubscribeSourceHomeNewActivity.class,
                IntentFactory.subscribeSourceIntent(app, blogger, st.bloggerNick(blogger), null, 0)).setup().get();
        final ListView list = (ListView) page.findViewById(R.id.listview_subscribe_source_home);
        // The first page must hold exactly ten rows, the first ten of the server's order.
        waitFor(() -> rows(list).getCount() == 10);
        for (int i = 0; i < 10; i++) {
            assertEquals(all.get(i), ((SubscribeSourceHomeModel) rows(list).getItem(i)).article_id);
        }

        ((com.sina.sinareader.common.viewsupport.listview.RListView) list).loadMore();
        waitFor(() -> rows(list).getCount() == 20);
        for (int i = 10; i < 20; i++) {
            assertEquals(all.get(i), ((SubscribeSourceHomeModel) rows(list).getItem(i)).article_id);
        }
        List<java.util.Map<String, String>> asked = st.requests("sourceArticles");
        assertEquals("down", asked.get(asked.size() - 1).get("direction"));
    }

    @Test
    public void pinPutsTheBloggerFirstAndUnpinPutsItAfterTheStillPinnedOnes() throws Exception {
        List<String> two = st.bloggerUids().subList(0, 2);
        // Subscribes on the server side only; refreshData then pulls both bloggers into the tab.
        st.subscribe(app.account.uid, two.toArray(new String[0]));
        final MySubscribeFragment tab = openMyTab();
        final ListView grid = (ListView) tab.getView().findViewById(R.id.listview_my_subscribe);
        tab.refreshData();
        waitFor(() -> rows(grid).getCount() == 2);
        // The order before any pinning; the pin steps are checked against it.
        final String x = mine().get(0);
        final String y = mine().get(1);

        // Grid row 0 holds two cells, layout_source1 and layout_source2; pinning the second cell's
        // blogger moves y first.
        setTopFromLongPress(grid, R.id.layout_source2);
        assertEquals(Arrays.asList(y, x), mine());
        // After the swap the second cell holds x; pinning x too puts it ahead of the pinned y.
        setTopFromLongPress(grid, R.id.layout_source2);
        assertEquals(Arrays.asList(x, y), mine());
        // Both pinned: unpinning the first puts it after the other pinned one.
        setTopFromLongPress(grid, R.id.layout_source1);
        assertEquals(Arrays.asList(y, x), mine());
        View cell = rows(grid).getView(0, null, grid);
        assertEquals(st.bloggerNick(y), ((TextView) cell.findViewById(R.id.text_view_source_name1)).getText().toString());
    }

    /**
     * A long press opens the cell's dialog, whose set-top button toggles the pin; idling runs the
     * resulting reorder before the caller checks mine().
     */
    static void setTopFromLongPress(ListView grid, int cellId) {
        rows(grid).getView(0, null, grid).findViewById(cellId).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_my_subscribe_set_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteInManagementCancelsOnServerAndEmptiesTheList() throws Exception {
        final String blogger = st.bloggerUids().get(2);
        st.subscribe(app.account.uid, blogger);
        // Syncs so the server-side subscription becomes known locally before the screens open.
        app.subscribeSyncManager.requestSubscribeArticles();
        waitFor(() -> SubscribeManager.isSubscribed(blogger));
        long serverCount = st.subscriberCount(blogger);
        // Opened behind the management screen so its no-data view can be checked after the delete.
        MySubscribeFragment tab = openMyTab();

        SubscribeManagementActivity screen = Robolectric.buildActivity(SubscribeManagementActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listview_subscribe_management);
        assertEquals(1, list.getAdapter().getCount());
        ((SubscribeManagementAdapter) list.getAdapter()).setDeleteVisible(true);
        list.getAdapter().getView(0, null, list).findViewById(R.id.image_view_delete_subscribe).performClick();

        waitFor(() -> !SubscribeManager.isSubscribed(blogger));
        waitForToast(app.getString(R.string.common_delete_success));
        assertFalse(st.subscriptions(app.account.uid).contains(blogger));
        // The server's subscriber count must drop by exactly one, and the local list, management
        // list and my-subscriptions must all be empty.
        assertEquals(serverCount - 1, st.subscriberCount(blogger));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(screen.findViewById(R.id.layout_no_data).isShown());
        assertTrue(mine().isEmpty());
        // My subscriptions, open behind, now shows its no-data view.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.layout_no_data).getVisibility());
    }

    @Test
    public void aPinnedBloggerStaysPinnedAfterItsCellIsOpened() throws Exception {
        final String blogger = st.bloggerUids().get(0);
        st.subscribe(app.account.uid, blogger);
        app.subscribeSyncManager.requestSubscribeArticles();
        waitFor(() -> mine().contains(blogger));
        // Pins the blogger, then writes is_modify 0 as a tap on the cell does; order_code must
        // stay above 0, meaning it is still pinned.
        app.subscribeSyncManager.pinArticle(app.subscribeSyncManager.getArticles().get(0));
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("is_modify", 0);   // what a tap on the cell writes
        app.subscribeSyncManager.updateArticle(blogger, values);
        assertTrue(app.subscribeSyncManager.getArticles().get(0).order_code > 0);
    }

    @Test
    public void theLatestArticleIsTheNewestSubscribedBlogger() throws Exception {
        st.subscribe(app.account.uid, st.bloggerUids().subList(0, 3).toArray(new String[0]));
        app.subscribeSyncManager.requestSubscribeArticles();
        waitFor(() -> mine().size() == 3);
        // The stored latest article must belong to the blogger that mine() lists first.
        assertEquals(mine().get(0), MySubscribeArticleStore.loadLatestArticle().blog_uid);
    }

    @Test
    public void aTapOnAnAddInFlightSendsNoSecondRequest() throws Exception {
        String category = st.categoryIds().get(0);
        final ListView list = openCenter(category);
        int row = rowOf(list, st.bloggersOfCategory(category).get(0));
        final SubscribeSourceModel source = (SubscribeSourceModel) rows(list).getItem(row);
        int asked = st.requests("subscribeAdd").size();

        View add = rows(list).getView(row, null, list).findViewById(R.id.layout_add_subscribe);
        // The first click starts the add; a second click on the same view while it is in flight
        // must return false.
        add.performClick();
        assertFalse(add.performClick());
        // A row built for another position is passed back as convertView and rebound to this row;
        // its add button must also refuse the click.
        View recycled = rows(list).getView(row == 0 ? 1 : 0, null, list);
        assertFalse(rows(list).getView(row, recycled, list).findViewById(R.id.layout_add_subscribe).performClick());
        waitFor(() -> source.subscribe_state == 1);
        // Only one subscribeAdd request reached the server despite the three clicks.
        assertEquals(asked + 1, st.requests("subscribeAdd").size());
    }

    /** Sources of the category asked of the stand-in so far. */
    int sourcesAsked(String categoryId) {
        // Counts the recorded sources requests whose category_id equals the given id.
        int n = 0;
        for (java.util.Map<String, String> asked : st.requests("sources")) {
            n += categoryId.equals(asked.get("category_id")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aCategoryTheServerRefusesIsAskedTwiceThenTheNextQueuedOneSyncs() throws Exception {
        final String category = st.categoryIds().get(0);
        // Queues a category the server refuses ahead of a real one; once the real one is asked
        // for, the refused one must have been asked exactly twice.
        app.pushSubscribeManager.subscribe("no-such-category");
        app.pushSubscribeManager.subscribe(category);
        waitFor(() -> sourcesAsked(category) > 0);
        assertEquals(2, sourcesAsked("no-such-category"));
    }
}
