/*
 * Runs a loopback HTTP server that the app reaches as its proxy. A ProxyFront takes plain and
 * CONNECT traffic, ending TLS tunnels with the context from Tls, and hands each request to an
 * internal HttpServer. Its one handler maps host and path to a route name through Api, which fills
 * a Call from the shared State. startShared keeps one instance per class loader and sets the proxy
 * properties again on every call. start must run before port or applyProxyProperties, since both
 * read the front created there.
 */
package com.sina.sinareader.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the app's web API (blog API, configuration, guest login, Sina pass sign-in and
 * cookies, Weibo users/statuses, DAU, stats and crash upload, log upload, pictures, share and
 * video pages). Test support only: compiled with the tests, never into the app.
 *
 * <p>The app reaches it as its HTTP proxy: {@link #startShared()} sets http.proxyHost /
 * http.proxyPort (and https.*) to this server, so requests arrive with an absolute URI and are
 * answered by host + path. HTTPS goes through CONNECT: the tunnel is ended here with a
 * certificate made at start-up (by the JDK's keytool) for login.sina.com.cn, api.weibo.com and
 * the *.sina.com.cn / *.sina.cn / *.weibo.com / *.weibo.cn hosts; the JVM's default trust
 * (javax.net.ssl.trustStore and SSLContext.setDefault) is widened by that one certificate. Plain
 * absolute-URI requests for https:// URLs are answered too.
 *
 * <p>State lives in memory ({@link State}), seeded from seed.json beside this file (found from
 * the working directory or this class's location upwards; -Dstub.seed=path overrides): 4
 * categories, 8 bloggers, 5 articles each (HTML bodies, some with pictures, one with a video),
 * 3 subjects (801: 12 articles, 802: 3 bloggers, 803: 6 articles), the newest app version
 * (270400, the manifest's is 270337), the splash, the article template, two pass accounts and a
 * Weibo user (2200000001). Every reply is computed from that state and the request.
 *
 * <h3>Routes (name: what; params → reply)</h3>
 * Blog API URLs are the app's AppEnvironment *_PATH values (read by reflection when that class is
 * on the class path; otherwise the same URLs from the table in {@link Api}, http://interface.sina.cn/blog/...).
 * The user is login_uid, else the uid behind gsid, else "device:"+device_id.
 * <ul>
 * <li>config: GET interface.sina.cn/blog/blogapp_configuration.d.html → version yyyyMMddHH, data{cache_expire_interval, update_alert_interval, share_format, video_format}</li>
 * <li>template (HTML_TEMPLATE_PATH): last_modify_time → is_modify 1 + data{format, lastmodifytime} when the template is newer, else is_modify 0</li>
 * <li>splash (LAUNCH_BACKGROUND_PATH) → data{highpic, lowpic, lastmodifytime}</li>
 * <li>version (CHECK_VERSION_PATH): app_current_version → data{title, summary, url, version, datatime} when newer, else "data":[]</li>
 * <li>guestLogin: POST api.weibo.cn/2/guest/login did, checktoken (= md5("/"+did+"/obiewtoh")) → {uid, gsid}, the same for the same did; else {errno, errmsg}</li>
 * <li>init (INIT_PATH): time_stamp → result{code, data{server_time, subscribe_count, favourite_count}}</li>
 * <li>dau: GET api.sina.cn/util/client_dau.json (stored) · uploadLog: GET highway.blog.sina.com.cn/xy/log (stored)</li>
 * <li>stats: POST JSON to any path on stats.example; /minfo or a body with "crash" is a crash report (stored)</li>
 * <li>pushToken (PUSH_TOKEN_PATH): uid, token, source (stored) · feedback (FEEDBACK_PATH): content (stored)</li>
 * <li>ssoLogin: POST login.sina.com.cn/sso/login.php username, password → {retcode "0", uid, nick, username, gsid} + SUP/SUE cookies; else {retcode "101", reason}</li>
 * <li>userInfo (USER_INFO_PATH): login_uid → data{isOpenBLog, userimage}; "data":[] when the account has no blog; code 10001 unknown</li>
 * <li>weiboUserShow: api.weibo.com/2/users/show.json uid, access_token → the Weibo user (screen_name, profile_image_url, avatar_large, avatar_hd, url)</li>
 * <li>token2cookie: login.sina.com.cn/sso/token2cookie access_token, info → code 0 + SUB/SUBP cookies for .sina.com.cn</li>
 * <li>statusUpdate / statusUploadUrlText: api.weibo.com/2/statuses/update.json | upload_url_text.json access_token, status[, url] → {"created_at":..,"id",..,"text",..,"user":{..}} (stored); HTTP 400 {error, error_code} when a param is missing</li>
 * <li>categories (SUBSCRIBE_CATEGORY_PATH) → data[{category_id, category_name, new_count (last 24 h), lastmodifytime}] + max_lastmodifytime</li>
 * <li>recommendCategories (RECOMMEND_CATEGORY_PATH) → data[{class_id, class_name, blog_uid[top 3], is_selected}]</li>
 * <li>sources (SUBSCRIBE_SOURCE_PATH): category_id, page_num, page_size → data{list[blogger, subscribe_count, subscribe_state]} or "data":[]</li>
 * <li>sourceArticles (SOURCE_HOME_PATH): blog_uid, page_num, page_size, [since_id, direction up = newer | down = older] → data{list[since_id, article_*, is_read]} or "data":[]</li>
 * <li>subscribeAdd (SUBSCRIBE_ADD_PATH): fuid "u1,u2" → data{uid: 1 | 0 unknown}; code 0, 10036 when all were already subscribed, 10050 over the limit (200)</li>
 * <li>subscribeCancel (SUBSCRIBE_CANCEL_PATH): fuid → code 0, or 10037 when not subscribed</li>
 * <li>mySubscriptions (MY_SUBSCRIBE_PATH): lasttime (seconds) → data[{blog_uid, user_nick, user_pic, be_subscribed_num, is_modify, info[3 newest]}], newest first</li>
 * <li>subjects (SUBJECT_LIST_PATH): page_num, page_size → data{list[subject + items]} · subjectArticles (SUBJECT_ARTICLES_PATH) / subjectBloggers (SUBJECT_SUBSCRIBES_PATH): subject_id, page_num, page_size</li>
 * <li>guessLove (GUESS_LOVE_PATH): cursid, page_size → data{cursid, list} of articles by bloggers the user does not follow, after cursid; code 10044 when none are left</li>
 * <li>articleContent (ARTICLE_CONTENT_PATH): blog_uid, article_id → data{title, user_*, pub_date, be_subscribed_num, body[{type, data}], reads_info}; code "1" when absent; marks it read</li>
 * <li>latestArticles (LATEST_ARTICLES_PATH): blog_uid, article_id → data{list} of the blogger's 5 newest others</li>
 * <li>favourites (FAVORITES_PATH): page_num, page_size → data{list[article_id, article_title, blog_uid, time, from]}</li>
 * <li>favouriteAdd (FAVOURITE_ADD_PATH): blog_uid, article_id, article_title → code 0; 10040 "该文章已经收藏过"; "1" absent</li>
 * <li>favouriteDelete (FAVOURITE_DELETE_PATH; both cancel and delete): blog_uid, article_id → code 0; 10042 when not kept</li>
 * <li>favouriteCheck (CHECK_FAVOURITE_PATH): article_id → data{is_collect}</li>
 * <li>favouriteGroupAdd (FAVOURITE_GROUP_ADD_PATH): resource = JSON array of favourites → data{article_id: 1 | 0}; 10041 when all were kept already</li>
 * <li>sharePage: the config's share_format (blog.sina.cn/share/article.html?uid=&amp;article_id=) → the article in the template · videoPage: video_format (video.sina.cn/play.html?vid=)</li>
 * <li>apk: GET app.sina.cn/.../SinaReader_&lt;n&gt;.apk (the version reply's url), n up to the newest version → a small zip (application/vnd.android.package-archive); else 404</li>
 * <li>image: any host ending photos.example, or any path ending .png/.jpg/.jpeg/.gif → a generated PNG (article pictures at their stated size)</li>
 * </ul>
 * Anything else: HTTP 404 {"code":"404","msg":"no route for host/path"}.
 *
 * <h3>For tests</h3>
 * <pre>
 * StubServer server = StubServer.startShared();   // once per JVM (per class loader); re-asserts the proxy properties
 * State st = server.state();
 * st.reset();                                    // reseed, forget everything posted
 * st.subscriptions(uid); st.favourites(uid); st.subscriberCount(bloggerUid);
 * st.postedStatuses(); st.uploadedStats(); st.crashes(); st.feedbacks(); st.pushTokens(); st.dauReports();
 * st.uploadedLogs(); st.guestUid(did); st.readArticles(uid); st.requests(); st.requests("subscribeAdd");
 * st.categoryIds(); st.bloggerUids(); st.bloggersOfCategory(id); st.articleIds(bloggerUid); st.subjectIds();
 * st.setNewestVersion(code); st.setSubscribeLimit(n); st.setTemplate(html); st.setSplash(high, low);
 * st.addArticle(bloggerUid, title, html); st.addUser(name, password, nick, blogOpen); st.addSubject(title);
 * st.addBlogger(categoryId, nick, desc); st.addSubjectArticle(subjectId, articleId); st.addSubjectBlogger(subjectId, uid);
 * st.subjectItems(subjectId); st.newestVersion(); st.articleTitle(id); st.bloggerNick(uid); st.templateModifyTime();
 * st.subscribe(uid, bloggerUids...); st.favourite(uid, articleId); st.failNext(route, code, msg);
 * </pre>
 * Seed accounts: reader@example.com / reader123 (blog open), noblog@example.com / noblog123 (no
 * blog). Run alone: {@code java -cp <test-classes>:<fastjson.jar> com.sina.sinareader.stub.StubServer [port]}.
 */
public final class StubServer {

    private static StubServer shared;

    private final State state = new State();
    private final Api api = new Api(state);
    private HttpServer backend;
    private ProxyFront front;
    private ExecutorService executor;

    /**
     * Starts one server per JVM on a free loopback port (idempotent), and on every call sets
     * http.proxyHost/http.proxyPort and https.proxyHost/https.proxyPort to it.
     */
    public static synchronized StubServer startShared() {
        if (shared == null) {
            StubServer s = new StubServer();
            try {
                s.start(0);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in web API did not start", e);
            }
            shared = s;
        }
        shared.applyProxyProperties();
        return shared;
    }

    public int port() {
        return front.port();
    }

    public State state() {
        return state;
    }

    /** Points the JVM's proxy properties (read by android.net.Proxy and HttpURLConnection) here. */
    public void applyProxyProperties() {
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
    }

    /** Starts on the given loopback port (0 = any free one). */
    public synchronized void start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        executor = Executors.newCachedThreadPool(daemon("stub-http"));
        backend = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        backend.createContext("/", this::handle);
        backend.setExecutor(executor);
        backend.start();
        front = new ProxyFront(loopback, port, backend.getAddress().getPort(), Tls.serverContext());
        front.start();
    }

    public synchronized void stop() {
        if (front != null) {
            front.stop();
        }
        if (backend != null) {
            backend.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    static ThreadFactory daemon(final String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
            }
            // Absolute-URI requests carry the host in the URI, while tunnelled ones only have the
            // Host header. Lowercasing and dropping any ":port" lets "API.weibo.com:443" match the
            // same route as "api.weibo.com".
            host = host == null ? "" : host.toLowerCase(Locale.ROOT);
            int colon = host.indexOf(':');
            if (colon >= 0) {
                host = host.substring(0, colon);
            }
            String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
            Call c = new Call(ex.getRequestMethod(), host, path, uri.getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
            String name = api.find(host, path);
            if (name == null) {
                c.status = 404;
                c.json(J.error("404", "no route for " + host + path));
            } else {
                api.serve(name, c);
            }
            if (Boolean.getBoolean("stub.log")) {
                System.err.println("[stub] " + c.method + " " + c.url + " " + c.params + " -> " + name + " " + c.status);
            }
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", c.replyType);
            for (String cookie : c.cookies) {
                h.add("Set-Cookie", cookie);
            }
            boolean head = "HEAD".equals(ex.getRequestMethod());
            // A length of -1 tells HttpServer that no body follows. HEAD requests and empty
            // replies therefore get headers only, and the write below is skipped for them.
            ex.sendResponseHeaders(c.status, head || c.replyBody.length == 0 ? -1 : c.replyBody.length);
            if (!head && c.replyBody.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(c.replyBody);
                out.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            byte[] msg = J.write(J.error("500", String.valueOf(t))).getBytes("UTF-8");
            try {
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(500, msg.length);
                ex.getResponseBody().write(msg);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server alone: {@code StubServer [port]} (default 8089). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer s = new StubServer();
        s.start(port);
        System.out.println("stand-in web API listening on 127.0.0.1:" + s.port()
                + " (use it as an HTTP proxy, e.g. curl -x 127.0.0.1:" + s.port() + " http://interface.sina.cn/...)");
        Thread.currentThread().join();
    }
}
