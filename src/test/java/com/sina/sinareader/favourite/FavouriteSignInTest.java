/*
 * Exercises the favourites screen and account switching against the stub server. The main test
 * runs as one sequence: guest data is saved locally, sign-in through SettingActivity uploads it,
 * MyFavouriteActivity lists local and server rows, a row is deleted on the server, and sign-out
 * restores the same guest. The other tests cover paging through a long local list, password
 * sign-in through loginManager reporting its result on the event bus, and cookies kept separately
 * per uid. Every step waits on app state with waitFor because requests finish off the main thread.
 * The server state is reset once for the class, not before each test.
 */
package com.sina.sinareader.favourite;

import static com.sina.sinareader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.Favourite;
import com.sina.sinareader.common.model.SubscribeManagementModel;
import com.sina.sinareader.common.viewsupport.listview.RListView;
import com.sina.sinareader.login.CookieDBManager;
import com.sina.sinareader.setting.SettingActivity;
import com.sina.sinareader.subscribe.SubscribeManager;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** HTTPS sign-in calls need the JDK's TLS: Robolectric's Conscrypt provider breaks its EC groups. */
@ConscryptMode(ConscryptMode.Mode.OFF)
/** Guest favourites (and subscriptions) go up with the Weibo sign-in, are listed from the stand-in, deleted there, and sign-out returns to the guest. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteSignInTest {
    /**
     * Server state shared by all tests in the class.
     */
    private static State st;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
        // Reset only once, before all tests, so the server's favourites and subscriptions start
        // empty for the first test but not for later ones.
        st.reset();
    }

    /**
     * Uses the title the server holds for the article, so local rows and server rows agree; the
     * time is the current clock.
     */
    static Favourite favourite(String blogUid, String articleId) {
        Favourite f = new Favourite();
        f.blog_uid = blogUid;
        f.article_id = articleId;
        f.article_title = st.articleTitle(articleId);
        f.time = System.currentTimeMillis();
        return f;
    }

    @Test
    public void guestFavouritesAreUploadedOnSignInListedDeletedAndSignOutReturnsToTheGuest() throws Exception {
        final SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        // Guest sign-in at start: guest row saved, guest DB open, then the init data loaded.
        waitFor(() -> app.userDataLoaded && app.guestDb != null && !TextUtils.isEmpty(app.account.uid));
        // Kept so the test can later prove that sign-out returns to this same guest account.
        final String guestUid = app.account.uid;
        String blogger = st.bloggerUids().get(0);
        final List<String> ids = st.articleIds(blogger);
        // Exactly these two local favourites must later show up on the server under the signed-in
        // uid.
        FavouriteManager.saveFavourites(Arrays.asList(favourite(blogger, ids.get(0)), favourite(blogger, ids.get(1))));
        final SubscribeManagementModel sub = new SubscribeManagementModel();
        sub.blog_uid = st.bloggerUids().get(1);
        sub.user_nick = st.bloggerNick(sub.blog_uid);
        app.guestSubscribeManager.addSubscribe(sub);
        // The subscription is added asynchronously; waiting here keeps it from racing the sign-in
        // upload.
        waitFor(() -> SubscribeManager.isSubscribed(sub.blog_uid));

        // Sign in from the settings account row: Weibo token → cookies → Weibo user → the user's DB,
        // and the guest's favourites and subscriptions go up with it.
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_account_layout).performClick();
        // Sign-in counts as finished only when the account is no longer the guest and the server
        // holds both favourites and the subscription under the new uid.
        waitFor(() -> !app.account.isGuest && st.favourites(app.account.uid).size() == 2
                && st.subscriptions(app.account.uid).contains(sub.blog_uid));
        final String uid = app.account.uid;
        assertFalse(uid.equals(guestUid));
        // Each signed-in user gets a database named from its uid.
        assertEquals("sina_blog_" + uid, app.userDb.getDatabaseName());
        final TextView name = (TextView) settings.findViewById(R.id.setting_account_name_textview);
        assertFalse(TextUtils.isEmpty(app.account.nick));
        assertEquals(app.account.nick, name.getText().toString());

        // The list: local page, then the server's page 1 (which also holds one kept elsewhere).
        st.favourite(uid, ids.get(2));
        final MyFavouriteActivity screen = Robolectric.buildActivity(MyFavouriteActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The list wraps its adapter with header and footer views; unwrapping it counts data rows
        // only.
        final FavouriteAdapter adapter = (FavouriteAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> adapter.getCount() == 3);

        // Edit mode from the title bar, then delete the first row on the stand-in.
        ViewGroup actions = (ViewGroup) screen.findViewById(R.id.layout_title_bar_action);
        actions.getChildAt(0).findViewById(R.id.title_bar_action_visiable_text_item).performClick();
        // The id is captured before the click because the row leaves the adapter afterwards.
        final String deleted = ((Favourite) adapter.getItem(0)).article_id;
        // getView builds a fresh row for position 0, and clicking its delete area acts on that
        // item.
        adapter.getView(0, null, list).findViewById(R.id.iv_fav_del_clicklayout).performClick();
        waitFor(() -> adapter.getCount() == 2);
        // Two favourites left on the server, without the deleted id, shows the delete reached the
        // server and not only the local list.
        assertEquals(2, st.favourites(uid).size());
        assertFalse(st.favourites(uid).contains(deleted));

        // Sign out: back to the guest, no trace of the user.
        settings.findViewById(R.id.setting_logout_clicklayout).performClick();
        // Sign-out is asynchronous; the account name going back to the sign-in prompt marks its
        // end.
        final String signIn = settings.getString(R.string.setting_click_login);
        waitFor(() -> signIn.equals(name.getText().toString()));
        assertTrue(app.account.isGuest);
        assertEquals(guestUid, app.account.uid);
        assertNull(app.account.nick);
        assertNotNull(app.guestDb);
        // The logout row is hidden again while a guest is signed in.
        assertTrue(settings.findViewById(R.id.setting_logout_clicklayout).getVisibility() == View.GONE);
    }

    @Test
    public void loadMoreAtTheEndListsTheNextPageOnce() throws Exception {
        final SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        // Unlike the other tests, this one waits only for loaded user data and a guest database.
        waitFor(() -> app.userDataLoaded && app.guestDb != null);
        List<Favourite> many = new ArrayList<Favourite>();
        // 150 favourites with time equal to the index, so t149 is the newest and t0 the oldest.
        for (int i = 0; i < 150; i++) {
            Favourite f = favourite("1", "a" + i);
            f.article_title = "t" + i;
            f.time = i;
            many.add(f);
        }
        FavouriteManager.saveFavourites(many);

        MyFavouriteActivity screen = Robolectric.buildActivity(MyFavouriteActivity.class).setup().get();
        RListView list = (RListView) screen.findViewById(android.R.id.list);
        final FavouriteAdapter adapter = (FavouriteAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The first page holds 100 rows.
        waitFor(() -> adapter.getCount() == 100);
        list.loadMore();
        waitFor(() -> adapter.getCount() == 150);
        // Row 100 is t49 only if rows are ordered newest first: page one covers times 149 down to
        // 50, and the next page starts at 49.
        assertEquals("t49", ((Favourite) adapter.getItem(100)).article_title);
    }

    @Test
    public void sinaPassSignInFailsOnAWrongPasswordAndSignsInWithTheRightOne() throws Exception {
        final SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        waitFor(() -> !TextUtils.isEmpty(app.account.uid) && app.guestDb != null);
        final String guestUid = app.account.uid;
        final AtomicInteger result = new AtomicInteger();
        // result keeps the last type delivered for the login action.
        app.getEventBus().register(app.getEventBus().createReceiver((action, type, extras) -> result.set(type)),
                new IntentFilter("request_login_action"));

        app.loginManager.loginBySinaPass("reader@example.com", "wrong");
        // The wrong password must end with type 2 and leave the guest signed in.
        waitFor(() -> result.get() == 2);
        assertTrue(app.account.isGuest);
        assertEquals(guestUid, app.account.uid);

        app.loginManager.loginBySinaPass("reader@example.com", "reader123");
        // The right password must end with type 1.
        waitFor(() -> result.get() == 1);
        assertFalse(app.account.isGuest);
        assertEquals("2100000001", app.account.uid);
        assertEquals("爱读书的小王", app.account.nick);
        assertEquals("sina_blog_2100000001", app.userDb.getDatabaseName());
        List<String> cookies = new ArrayList<String>();
        // The cookies are read back under the new uid; the message argument prints their names if
        // the check fails.
        for (Cookie c : CookieDBManager.getInstance().getCookies("2100000001")) {
            cookies.add(c.getName());
        }
        assertTrue(cookies.toString(), cookies.contains("SUP") && cookies.contains("SUE"));
    }

    @Test
    public void savingACookieForOneUidKeepsAnotherUidsCookieOfTheSameName() {
        CookieDBManager cookies = CookieDBManager.getInstance();
        cookies.saveCookies("1000000001", new Cookie[] { new BasicClientCookie("SUP", "first") });
        // Same cookie name under a second uid; the save must not overwrite the first uid's value.
        cookies.saveCookies("1000000002", new Cookie[] { new BasicClientCookie("SUP", "second") });
        List<Cookie> first = cookies.getCookies("1000000001");
        assertEquals(1, first.size());
        assertEquals("first", first.get(0).getValue());
    }
}
