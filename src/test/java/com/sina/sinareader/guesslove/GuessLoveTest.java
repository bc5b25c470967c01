/*
 * Tests the guess-you-like tab of MainActivity against the stub server. Helpers wait for the
 * start-up guest sign-in, open the activity on tab position 1, and unwrap the list adapter from
 * its header and footer wrapper. The tests cover the first fill, refresh from the footer, opening
 * a row, paging from the local cache without a request, a refresh after ten minutes, and the empty
 * state when the server has nothing to suggest. Request counts kept in the server state show
 * whether the tab went to the network. main is static and set by openTab, so the tab-switch step
 * uses the activity opened last.
 */
package com.sina.sinareader.guesslove;

import static com.sina.sinareader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.sinareader.MainActivity;
import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.article.ArticleDetailActivity;
import com.sina.sinareader.common.model.GuessLoveModel;
import com.sina.sinareader.common.viewsupport.navbar.NavBar;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "guess you like" tab of MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuessLoveTest {
    /**
     * Server state shared by the class; it also counts requests by name.
     */
    private static State st;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
        // Reset once, before all tests in the class.
        st.reset();
    }


    /** Waits for the start-up guest sign-in: a uid and the guest database it switches to. */
    static SinaReaderApp guest() throws Exception {
        final SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        // The guest database present at the start is remembered, so the wait ends only once the
        // app has switched to a different one.
        final Object startDb = app.guestDb;
        waitFor(() -> !TextUtils.isEmpty(app.account.uid) && app.guestDb != null && app.guestDb != startDb);
        return app;
    }

    /**
     * Set by every openTab call; the ten-minute step reads the window of the activity opened last.
     */
    static MainActivity main;

    /** Opens MainActivity on the guess-you-like tab; returns its list. */
    static ListView openTab() throws Exception {
        SinaReaderApp app = SinaReaderApp.getInstance();
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("position", 1)).setup().get();
        // Idling lets the fragment attach before getCurrentFragment and getView are used.
        shadowOf(Looper.getMainLooper()).idle();
        GuessLoveFragment tab = (GuessLoveFragment) main.getCurrentFragment();
        return (ListView) tab.getView().findViewById(R.id.listview_guess_love);
    }

    static GuessLoveAdapter adapter(ListView list) {
        return (GuessLoveAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Every row's title must equal the server's title for its id, which shows the rows came from
     * the server.
     */
    static void assertRowsFromServer(GuessLoveAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            GuessLoveModel m = (GuessLoveModel) adapter.getItem(i);
            assertEquals(st.articleTitle(m.article_id), m.article_title);
        }
    }

    @Test
    public void tabFillsRefreshBringsNewItemsWithTipAndOpeningMarksRead() throws Exception {
        guest();
        final ListView list = openTab();
        final GuessLoveAdapter adapter = adapter(list);
        waitFor(() -> adapter.getCount() == 10);
        assertRowsFromServer(adapter);
        TextView tip = (TextView) ((View) list.getParent()).findViewById(R.id.tv_guess_love_update_data_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(list.getContext().getString(R.string.common_data_update_tips, 10), tip.getText().toString());
        final String first = ((GuessLoveModel) adapter.getItem(0)).article_id;
        // Request count before the refresh, so the test can check that exactly one new request was
        // made.
        int asked = st.requests("guessLove").size();

        // The footer under the list ("refresh") asks the stand-in for the next ten after the cursor.
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // In the wrapper, the refresh footer sits at count - 2; its type is checked before the
        // click.
        View footer = rows.getView(rows.getCount() - 2, null, list);
        assertTrue(footer instanceof GuessLoveFooterView);
        footer.performClick();
        waitFor(() -> adapter.getCount() == 20);
        assertRowsFromServer(adapter);
        // The new ten are inserted above the old ones, so the former first row is now at index 10.
        assertEquals(first, ((GuessLoveModel) adapter.getItem(10)).article_id);
        assertEquals(list.getContext().getString(R.string.common_data_update_tips, 10), tip.getText().toString());
        assertEquals(asked + 1, st.requests("guessLove").size());

        // Opening a row starts the article and stores it as read.
        final GuessLoveModel opened = (GuessLoveModel) adapter.getItem(0);
        // Position 1 in the wrapper is data row 0, because position 0 is taken by a header.
        rows.getView(1, null, list).performClick();
        // Robolectric records activity starts instead of running them, so the intent is read back
        // here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ArticleDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(opened.article_id, started.getStringExtra("article_id"));
        final int reads = st.requests("articleContent").size();
        // Building the detail activity makes it request the article content from the server.
        Robolectric.buildActivity(ArticleDetailActivity.class, started).setup();
        waitFor(() -> st.requests("articleContent").size() > reads);
        // The first content request after the click must be for the opened id.
        assertEquals(opened.article_id, st.requests("articleContent").get(reads).get("article_id"));
        final GuessLoveCache cache = SinaReaderApp.getInstance().guessLoveCache;
        // The first row the cache returns must become marked as read.
        waitFor(() -> cache.queryGuessLove(0, 1).get(0).is_read == 1);
        assertEquals(opened.article_id, cache.queryGuessLove(0, 1).get(0).article_id);
    }

    @Test
    public void aNewTabShowsTenFromTheCacheLoadMoreGivesTheNextTenAndTenMinutesLaterItRefreshes() throws Exception {
        guest();
        final ListView list = openTab();
        final GuessLoveAdapter adapter = adapter(list);
        waitFor(() -> adapter.getCount() == 10);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // Refreshing once first leaves twenty rows in the cache.
        rows.getView(rows.getCount() - 2, null, list).performClick();
        waitFor(() -> adapter.getCount() == 20);
        int asked = st.requests("guessLove").size();

        // A second screen starts from the cache: ten, then the next ten on "load more".
        final ListView again = openTab();
        final GuessLoveAdapter cached = adapter(again);
        // Checked without waiting: a second tab shows ten rows from the cache at once.
        assertEquals(10, cached.getCount());
        HeaderViewListAdapter againRows = (HeaderViewListAdapter) again.getAdapter();
        // Here the last view in the wrapper is the load-more footer, unlike the count - 2 refresh
        // footer used above.
        againRows.getView(againRows.getCount() - 1, null, again).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Twenty rows after a plain idle, with the request count unchanged below, means the next
        // ten came from the cache.
        assertEquals(20, cached.getCount());
        // The cached rows must come in the same order as on the first screen.
        for (int i = 0; i < 20; i++) {
            assertEquals(((GuessLoveModel) adapter.getItem(i)).article_id, ((GuessLoveModel) cached.getItem(i)).article_id);
        }
        assertEquals(asked, st.requests("guessLove").size());

        // Back on the tab ten minutes after the last refresh, it asks the stand-in again.
        SinaReaderApp.getInstance().settings.setGuessLoveTimestamp(System.currentTimeMillis() - 10 * 60 * 1000);
        NavBar tabs = findNavBar(main.getWindow().getDecorView());
        // Switching away and back re-enters the tab, which runs its staleness check.
        tabs.selectTab(0);
        tabs.selectTab(1);
        // Exactly one new request is expected.
        waitFor(() -> st.requests("guessLove").size() == asked + 1);
    }

    @Test
    public void whenTheStandInHasNoMorePicksTheTabShowsItsEmptyState() throws Exception {
        SinaReaderApp app = guest();
        // Following every blogger leaves nothing to suggest: the stand-in answers 10044.
        st.subscribe(app.account.uid, st.bloggerUids().toArray(new String[0]));
        try {
            final int asked = st.requests("guessLove").size();
            final View page = (View) openTab().getParent();
            // Waits both for a new request and for the no-data layout to show.
            waitFor(() -> st.requests("guessLove").size() > asked
                    && page.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, page.findViewById(R.id.progressbar_loading_data).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.tv_guess_love_update_data_tip).getVisibility());
        } finally {
            // Reset in finally so the extra subscriptions do not carry over into later tests, even
            // when an assertion fails.
            st.reset();
        }
    }

    /**
     * Depth-first search of the view tree that returns the first NavBar found, or null; leaf views
     * skip the loop because of the instanceof check.
     */
    static NavBar findNavBar(View v) {
        if (v instanceof NavBar) {
            return (NavBar) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            NavBar n = findNavBar(((ViewGroup) v).getChildAt(i));
            if (n != null) {
                return n;
            }
        }
        return null;
    }
}
