/*
 * Sends requests through BlogApi the way the app does and checks what reaches each callback,
 * against StubServer state shared by the whole JVM. Before each test, appReady waits until the
 * app's guest uid has sent an init request and its user data has loaded. Each request then goes
 * through await, which idles the main looper and sleeps in real time until the callback records a
 * model or an error. The tests check parsed pages, subscription and favourite changes on the
 * server side, that a cancelled request stays silent, and that a server error code arrives as a
 * ParseException.
 */
package com.sina.sinareader.common.blogapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.json.CommonData;
import com.sina.sinareader.common.model.json.DataAddSubscribe;
import com.sina.sinareader.common.model.json.DataArticleIsCollect;
import com.sina.sinareader.common.model.json.DataCancleSubscribe;
import com.sina.sinareader.common.model.json.DataSubscribeSource;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each kind of reply, with BlogApi called as the app calls it, against the stand-in web API.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogApiTest {

    /**
     * Static because the server starts once for the JVM; the reset before the first test and after
     * each one keeps every app on a fresh state.
     */
    private static State state;
    private SinaReaderApp app;
    private BlogApi api;

    @BeforeClass
    public static void startServer() {
        state = StubServer.startShared().state();
        state.reset();
    }

    /** Runs before the next test's app is created, so each app starts against a fresh stand-in. */
    @After
    public void resetServer() {
        state.reset();
    }

    /** Requests go as the guest the app signs in at start; ready once init was asked for as that guest. */
    @Before
    public void appReady() throws Exception {
        app = SinaReaderApp.getInstance();
        api = app.getRequestManager();
        // Up to 1500 rounds, each advancing the looper clock 20 ms and sleeping 5 ms of real time,
        // so network threads get time to run while posted callbacks are delivered.
        for (int i = 0; i < 1500 && !signedIn(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // Fails with a clear message rather than letting the first request time out later.
        assertTrue("app start did not finish", signedIn());
    }

    private boolean signedIn() {
        // Scans the init requests the server recorded for one whose login_uid is the app's current
        // uid. On the first match the result is userDataLoaded; with no match it is false.
        for (Map<String, String> init : state.requests("init")) {
            if (!TextUtils.isEmpty(app.account.uid) && app.account.uid.equals(init.get("login_uid"))) {
                return app.userDataLoaded;
            }
        }
        return false;
    }

    /**
     * Lets each test pass a one-line lambda that sends a request and returns its id.
     */
    private interface Call {
        int send(RequestCallback<IBaseModel> callback);
    }

    /** Sends one request and waits (bounded) for what reaches its callback, on the main thread. */
    private Object await(Call call) throws InterruptedException {
        // Holds either the parsed model or the RequestError, whichever callback fires first.
        final AtomicReference<Object> outcome = new AtomicReference<Object>();
        final AtomicBoolean onMainThread = new AtomicBoolean();
        call.send(new RequestCallback<IBaseModel>() {
            @Override
            public void onComplete(int requestId, IBaseModel result) {
                onMainThread.set(Looper.myLooper() == Looper.getMainLooper());
                outcome.set(result);
            }

            @Override
            public void onFailure(int requestId, RequestError error) {
                onMainThread.set(Looper.myLooper() == Looper.getMainLooper());
                outcome.set(error);
            }
        });
        // Up to 500 rounds of 20 ms looper time plus 10 ms real sleep, stopping as soon as a
        // callback fills outcome.
        for (int i = 0; i < 500 && outcome.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // When nothing arrived, outcome is null and this check passes; null is returned, and the
        // caller's cast or assert then fails.
        assertTrue("callback ran off the main thread", outcome.get() == null || onMainThread.get());
        return outcome.get();
    }

    /**
     * Pairs the arguments as key, value, key, value; an odd count makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, String> params(String... kv) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void listPageIsDeliveredParsed() throws Exception {
        final String category = state.categoryIds().get(0);
        Object result = await(cb -> api.getSubscribeSources(params("category_id", category, "page_num", "1", "page_size", "10"), cb));

        DataSubscribeSource page = (DataSubscribeSource) result;
        // With page_size 10, this equality holds only while the category has no more than ten
        // bloggers.
        assertEquals(state.bloggersOfCategory(category).size(), page.data.list.size());
    }

    @Test
    public void subscribeThenCancelChangesTheUsersSubscriptions() throws Exception {
        final String blogger = state.bloggerUids().get(0);

        Object added = await(cb -> api.addSubscribe(params("fuid", blogger), cb));
        // The reply's data maps the blogger uid to 1, and the subscription must also show on the
        // server side.
        assertEquals(Integer.valueOf(1), ((DataAddSubscribe) added).getData().get(blogger));
        assertTrue(state.subscriptions(app.account.uid).contains(blogger));

        Object cancelled = await(cb -> api.cancelSubscribe(params("fuid", blogger), cb));
        assertEquals("0", ((DataCancleSubscribe) cancelled).code);
        assertFalse(state.subscriptions(app.account.uid).contains(blogger));
    }

    @Test
    public void addedFavouriteIsReportedCollectedByTheCheck() throws Exception {
        final String blogger = state.bloggerUids().get(0);
        final String article = state.articleIds(blogger).get(0);

        Object added = await(cb -> api.addFavourite(params("blog_uid", blogger, "article_id", article, "article_title", "t"), cb));
        // The add reply is only checked to be a CommonData.
        assertTrue(added instanceof CommonData);

        Object checked = await(cb -> api.checkFavourite(params("article_id", article), cb));
        assertEquals(1, ((DataArticleIsCollect) checked).getData().is_collect);
    }

    @Test
    public void cancelledRequestNeverReachesItsCallback() throws Exception {
        final AtomicReference<Object> outcome = new AtomicReference<Object>();
        // Keeps the id of the first request so it can be cancelled at once.
        int id = api.getSubscribeSources(params("category_id", state.categoryIds().get(0), "page_num", "1", "page_size", "10"),
                new RequestCallback<IBaseModel>() {
                    @Override
                    public void onComplete(int requestId, IBaseModel result) {
                        outcome.set(result);
                    }

                    @Override
                    public void onFailure(int requestId, RequestError error) {
                        outcome.set(error);
                    }
                });
        api.cancelRequest(id);

        // An identical second request acts as a barrier: once it has come back, the cancelled one
        // would also have had time to answer.
        Object later = await(cb -> api.getSubscribeSources(params("category_id", state.categoryIds().get(0), "page_num", "1", "page_size", "10"), cb));
        assertTrue(later instanceof DataSubscribeSource);
        // About 50 more rounds give any late callback from the cancelled request a chance to show
        // up.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(null, outcome.get());
    }

    @Test
    public void errorCodeReachesTheCallbackAsParseExceptionWithTheServersMessage() throws Exception {
        // Makes the next sources request answer with error code 10001 and the message "service
        // busy".
        state.failNext("sources", "10001", "service busy");

        Object result = await(cb -> api.getSubscribeSources(params("category_id", state.categoryIds().get(0), "page_num", "1", "page_size", "10"), cb));

        // Uses the result as the assertion message, so a failure shows what came back instead.
        assertTrue(String.valueOf(result), result instanceof ParseException);
        assertEquals("service busy", ((ParseException) result).getMessage());
    }
}
