/*
 * Runs HttpHandlerImpl end to end against a local HttpServer that is set as the JVM's HTTP proxy.
 * The tests check that a GET reaches the named host with its query, and that a gzip body is
 * unzipped and handed to the parser. They also check that a 404 reaches onFailure as an
 * InternalException with the status, and that a request pushed out of a full queue still gets an
 * answer. setUp starts the server and sets http.proxyHost and http.proxyPort before each test, and
 * tearDown stops it and clears them. Callbacks arrive on other threads, so they write into shared
 * atomics that the tests poll.
 */
package com.sina.sinavideo.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpHandlerImplTest {

    private HttpServer proxy;
    /**
     * The Host header plus the path of the last request the server saw.
     */
    private final AtomicReference<String> seen = new AtomicReference<String>();
    /**
     * Whichever callback fired last stores its result or error here; it stays null until then,
     * which is what submitAndWait polls for.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<Object>();
    /**
     * Holds each /slow request inside the handler until the queue test counts it down; the
     * 20-second timeout ends the wait if it never does.
     */
    private final CountDownLatch slow = new CountDownLatch(1);

    private final RequestCallback<String> callback = new RequestCallback<String>() {
        @Override
        public void onComplete(int requestId, String result) {
            outcome.set(result);
        }

        @Override
        public void onFailure(int requestId, RequestError error) {
            outcome.set(error);
        }
    };

    /**
     * Returns the text unchanged, so assertions compare the exact JSON the server zipped.
     */
    private final JsonResponseParser<String> parser = new JsonResponseParser<String>() {
        @Override
        public String parseJson(String content) {
            return content;
        }
    };

    /** Stands as the HTTP proxy: a gzip JSON echo of host and query, 404 for /missing. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // proxy property.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            seen.set(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    // Once the latch is counted down, this wait returns at once for every later
                    // /slow request.
                    slow.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                // Echoes the raw query, so page_num=2 gives {"query":"page_num=2"}; with no query,
                // getQuery is null and the concatenation writes the word null.
                gzip.write(("{\"query\":\"" + exchange.getRequestURI().getQuery() + "\"}").getBytes("UTF-8"));
                gzip.close();
                // Declaring gzip makes the handler unzip the body; the length sent is the zipped
                // size.
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, zipped.size());
                OutputStream out = exchange.getResponseBody();
                out.write(zipped.toByteArray());
            }
            exchange.close();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        proxy.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Submits one request with id 1, then polls outcome every 20 ms at most 500 times, about 10
     * seconds. If nothing arrived it returns null, which fails the caller's assertions.
     */
    private Object submitAndWait(String url, List<NameValuePair> params) throws InterruptedException {
        HttpHandlerImpl http = new HttpHandlerImpl(RuntimeEnvironment.getApplication()) {
        };
        http.submit(RequestFactory.createRequest(1, url, params, parser, callback));
        for (int i = 0; i < 500 && outcome.get() == null; i++) {
            Thread.sleep(20);
        }
        return outcome.get();
    }

    @Test
    public void getReachesTheHostThroughTheProxyAndGzipBodyIsParsed() throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("page_num", "2"));

        // The params are expected to reach the server as the query string page_num=2.
        Object result = submitAndWait("http://interface.sina.cn/blog/list.d.html", params);

        assertEquals("{\"query\":\"page_num=2\"}", result);
        // The Host header names the requested host rather than the proxy's address, which shows
        // the request went through the proxy.
        assertEquals("interface.sina.cn/blog/list.d.html", seen.get());
    }

    @Test
    public void errorStatusIsDeliveredAsInternalExceptionWithTheStatus() throws Exception {
        Object result = submitAndWait("http://interface.sina.cn/missing", null);

        // The message shows what actually arrived if it is not an InternalException.
        assertTrue(String.valueOf(result), result instanceof InternalException);
        assertEquals(404, ((InternalException) result).getCode());
    }

    @Test
    public void aRequestDisplacedFromTheFullQueueStillGetsAnAnswer() throws Exception {
        final ConcurrentHashMap<Integer, Object> answers = new ConcurrentHashMap<Integer, Object>();
        RequestCallback<String> each = new RequestCallback<String>() {
            @Override
            public void onComplete(int requestId, String result) {
                answers.put(requestId, result);
            }

            @Override
            public void onFailure(int requestId, RequestError error) {
                answers.put(requestId, error);
            }
        };
        HttpHandlerImpl http = new HttpHandlerImpl(RuntimeEnvironment.getApplication()) {
        };
        // Three running and fifteen waiting fill the queue; the nineteenth displaces a waiting one.
        for (int i = 0; i < 19; i++) {
            http.submit(RequestFactory.createRequest(1, "http://interface.sina.cn/slow", null, parser, each));
        }
        // Releases every blocked /slow request at once, so all 19 can finish.
        slow.countDown();
        // Waits about 10 seconds at most for all 19 callbacks; a request dropped without a
        // callback leaves the count short.
        for (int i = 0; i < 500 && answers.size() < 19; i++) {
            Thread.sleep(20);
        }
        assertEquals(19, answers.size());
    }
}
