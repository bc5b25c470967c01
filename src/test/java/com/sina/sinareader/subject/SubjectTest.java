/*
 * Tests the subject tab of MainActivity and the two screens a subject opens, against StubServer
 * state that is reset before the class and after every test. openTab waits for the start-up guest
 * sign-in to set a uid and switch guestDb, then opens MainActivity at position 2 and digs the
 * ListView out of the current fragment's view. openSubjectFromTheTab waits until the adapter holds
 * the server's subjects in server order and taps the first one of the requested kind. Type 0 leads
 * to ArticleListOfSubjectActivity and any other type to SubscribeListOfSubjectActivity. Rows are
 * built through adapter getView calls, not from a laid-out list.
 */
package com.sina.sinareader.subject;

import static com.sina.sinareader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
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
import com.sina.sinareader.common.model.ArticleListOfSubjectItemModel;
import com.sina.sinareader.common.model.SubjectModel;
import com.sina.sinareader.common.model.SubscribeOfSubjectModel;
import com.sina.sinareader.common.viewsupport.listview.RListView;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The subject tab of MainActivity, a subject's articles and a subject's bloggers, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubjectTest {
    private static State st;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
        // Clears whatever earlier test classes left on the shared server before the first app of
        // this class starts.
        st.reset();
    }


    /**
     * Depth-first search that returns the first ListView in child order, or null when there is
     * none; a view that is neither a ListView nor a ViewGroup ends its branch at once.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    /** Taps the subject of the given kind on the subject tab; returns the screen it starts. */
    static Intent openSubject(SubjectListAdapter subjects, ListView list, boolean articles) {
        for (int i = 0; i < subjects.getCount(); i++) {
            // Picks type 0 when articles is true and any other type when it is false; for example,
            // types [3, 0] with articles true pick index 1.
            if ((((SubjectModel) subjects.getItem(i)).subject_type == 0) == articles) {
                // A freshly built row view is clicked; its header layout is what starts the next
                // screen.
                subjects.getView(i, null, list).findViewById(R.id.layout_subject_heade).performClick();
                // The intent is taken from the application shadow's queue of started activities.
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        // Reached only when no subject of the requested kind is on the tab.
        throw new AssertionError("no such subject");
    }

    /**
     * After the start-up guest sign-in (a uid and the guest database it switches to), opens
     * MainActivity on the subject tab; returns the tab's list.
     */
    static ListView openTab() throws Exception {
        final SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        // The database object held before waiting; the wait needs a different non-null object, so
        // a database present from the start does not count as the switch.
        final Object startDb = app.guestDb;
        waitFor(() -> !TextUtils.isEmpty(app.account.uid) && app.guestDb != null && app.guestDb != startDb);
        // Position 2 selects the subject tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("position", 2)).setup().get();
        return findList(main.getCurrentFragment().getView());
    }

    /** Waits for the stand-in's subjects on the tab and taps one of the kind asked for. */
    static Intent openSubjectFromTheTab(boolean articles) throws Exception {
        final ListView list = openTab();
        final SubjectListAdapter subjects = (SubjectListAdapter) ((HeaderViewListAdapter) list.getAdapter())
                .getWrappedAdapter();
        // Matching counts alone could accept stale rows, so the loop below also checks each
        // subject id in server order.
        waitFor(() -> subjects.getCount() == st.subjectIds().size());
        for (int i = 0; i < subjects.getCount(); i++) {
            assertEquals(st.subjectIds().get(i), ((SubjectModel) subjects.getItem(i)).subject_id);
        }
        return openSubject(subjects, list, articles);
    }

    /** Runs before the next test's app is created, so each app starts against a fresh stand-in. */
    @After
    public void resetServer() {
        st.reset();
    }

    @Test
    public void theTabShowsTenSubjectsItsFooterBringsTheNextPageAndFoldsWhenThatPageIsShort() throws Exception {
        // With these ten added, the first load must show exactly ten and the footer must bring the
        // total to 13, so the second page is a short one.
        for (int i = 0; i < 10; i++) {
            st.addSubject("subject " + i);
        }
        final ListView list = openTab();
        final HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        waitFor(() -> rows.getWrappedAdapter().getCount() == 10);
        // The last adapter position is the footer; clicking it asks for the next page.
        rows.getView(rows.getCount() - 1, null, list).performClick();
        waitFor(() -> rows.getWrappedAdapter().getCount() == 13);
        // Wrapped index 10 is the first row of page two; adding the header count turns it into a
        // HeaderViewListAdapter position.
        assertEquals(st.subjectIds().get(10), ((SubjectModel) rows.getItem(list.getHeaderViewsCount() + 10)).subject_id);
        // After a short page the footer folds: its content view's height is set to zero.
        assertEquals(0, rows.getView(rows.getCount() - 1, null, list)
                .findViewById(R.id.xlistview_footer_content).getLayoutParams().height);
    }

    @Test
    public void aTypeZeroSubjectOpensItsArticlesTenAPageAndOpeningOneMarksItRead() throws Exception {
        // subject_type 0: its articles from the stand-in, ten a page; the footer brings page 2.
        Intent toArticles = openSubjectFromTheTab(true);
        assertEquals(ArticleListOfSubjectActivity.class.getName(), toArticles.getComponent().getClassName());
        final String subjectId = toArticles.getStringExtra("subject_id");
        ArticleListOfSubjectActivity articles = Robolectric.buildActivity(ArticleListOfSubjectActivity.class, toArticles)
                .setup().get();
        final ListView articleList = (ListView) articles.findViewById(R.id.listview_subject_list);
        final HeaderViewListAdapter articleRows = (HeaderViewListAdapter) articleList.getAdapter();
        final SubjectArticleAdapter articleAdapter = (SubjectArticleAdapter) articleRows.getWrappedAdapter();
        waitFor(() -> articleAdapter.getCount() == 10);
        // The last position is the footer, which asks for the next page of articles.
        articleRows.getView(articleRows.getCount() - 1, null, articleList).performClick();
        waitFor(() -> articleAdapter.getCount() > 10);
        List<Map<String, String>> asked = st.requests("subjectArticles");
        // The last recorded subjectArticles request must ask for page 2, showing that the footer
        // paged forward rather than reloading.
        assertEquals("2", asked.get(asked.size() - 1).get("page_num"));
        for (int i = 0; i < articleAdapter.getCount(); i++) {
            ArticleListOfSubjectItemModel a = (ArticleListOfSubjectItemModel) articleAdapter.getItem(i);
            assertEquals(subjectId, a.subject_id);
            // Each title must match the server's title for that id, so rows cannot be mixed up
            // between subjects.
            assertEquals(st.articleTitle(a.article_id), a.article_title);
        }

        // Opening an article starts it with its subject and place in the list, and stores it as read.
        final ArticleListOfSubjectItemModel first = (ArticleListOfSubjectItemModel) articleAdapter.getItem(0);
        // Position 1 is expected to be wrapped item 0, which means one header view sits ahead of
        // the rows.
        articleRows.getView(1, null, articleList).performClick();
        Intent read = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(first.article_id, read.getStringExtra("article_id"));
        assertEquals(subjectId, read.getStringExtra("subject_id"));
        // The DAO is polled for this subject until its first stored article reads back with
        // is_read 1, because the write comes after the screen starts.
        waitFor(() -> ArticleListOfSubjectDao.queryArticlePage(subjectId, 1, 1).get(0).is_read == 1);

    }

    @Test
    public void anotherSubjectOpensItsBloggersWhereSubscribingRaisesTheCountAndPullingDownRefreshes() throws Exception {
        // Not subject_type 0: its bloggers; "+" subscribes on the stand-in and the row's count goes up.
        Intent toBloggers = openSubjectFromTheTab(false);
        SinaReaderApp app = SinaReaderApp.getInstance();
        assertEquals(SubscribeListOfSubjectActivity.class.getName(), toBloggers.getComponent().getClassName());
        SubscribeListOfSubjectActivity bloggers = Robolectric.buildActivity(SubscribeListOfSubjectActivity.class,
                toBloggers).setup().get();
        final ListView bloggerList = (ListView) bloggers.findViewById(R.id.listview_subject_list);
        final SubscribeSourceAdapter bloggerAdapter =
                (SubscribeSourceAdapter) ((HeaderViewListAdapter) bloggerList.getAdapter()).getWrappedAdapter();
        waitFor(() -> bloggerAdapter.getCount() > 0);
        final SubscribeOfSubjectModel blogger = (SubscribeOfSubjectModel) bloggerAdapter.getItem(0);
        // The server count and the shown count are captured separately; each must rise by exactly
        // one.
        final long before = st.subscriberCount(blogger.blog_uid);
        long countShown = blogger.subscribe_count;
        bloggerAdapter.getView(0, null, bloggerList).findViewById(R.id.layout_add_subscribe).performClick();
        // subscribe_state turning to 1 on the model is the signal that the add completed.
        waitFor(() -> blogger.subscribe_state == 1);
        assertEquals(before + 1, st.subscriberCount(blogger.blog_uid));
        assertTrue(st.subscriptions(app.account.uid).contains(blogger.blog_uid));
        assertEquals(countShown + 1, blogger.subscribe_count);
        // A new row view is built so its text reflects the model's updated count, formatted with
        // the subscribed_count string.
        TextView count = (TextView) bloggerAdapter.getView(0, null, bloggerList).findViewById(R.id.text_view_subscribe_count);
        assertEquals(bloggers.getString(R.string.subscribed_count, countShown + 1), count.getText().toString());

        // Opened again it shows the cached rows without asking; pulling down asks the stand-in for page 1 again.
        final int pages = st.requests("subjectBloggers").size();
        SubscribeListOfSubjectActivity again = Robolectric.buildActivity(SubscribeListOfSubjectActivity.class,
                toBloggers).setup().get();
        final RListView againList = (RListView) again.findViewById(R.id.listview_subject_list);
        // Lets queued main-thread work run; afterwards the row count must equal the first screen's
        // with no new subjectBloggers request, so these rows came from the cache.
        shadowOf(Looper.getMainLooper()).idle();
        // Header and footer views are subtracted because the raw adapter count includes them.
        assertEquals(bloggerAdapter.getCount(), againList.getAdapter().getCount() - againList.getHeaderViewsCount()
                - againList.getFooterViewsCount());
        assertEquals(pages, st.requests("subjectBloggers").size());
        againList.startRefreshNow();
        // Waits for exactly one more request and for the refresh indicator to stop; that request
        // must be for page 1.
        waitFor(() -> st.requests("subjectBloggers").size() == pages + 1 && !againList.isRefreshing());
        assertEquals("1", st.requests("subjectBloggers").get(pages).get("page_num"));
    }
}
