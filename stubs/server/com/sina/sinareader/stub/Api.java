/*
 * Answers the blog, Sina login, Weibo, statistics and download requests from the shared in-memory
 * State rather than from the real services. A request's host and path give a route name through
 * table and find. serve then logs the call. If State holds a failure queued for that route, serve
 * answers with it. Otherwise serve runs the route while holding the State lock.
 */
package com.sina.sinareader.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in web API (test support): the routing table and the routes. A route is found by the
 * request's host + path; each answer is computed from {@link State} and the request.
 *
 * <p>The blog API paths are the app's AppEnvironment *_PATH constants. The table below holds a
 * default URL per constant; when the app's AppEnvironment class is on the class path its values
 * are read (by reflection, no compile-time tie) and routed too, so the two always agree. To add
 * an endpoint: write a method, then add one {@code route(...)} line (and a constant mapping if
 * its URL comes from AppEnvironment).
 */
final class Api {
    interface Route {
        void handle(Call c);
    }

    static final String BLOG = "http://interface.sina.cn/blog/";

    /** AppEnvironment constant → route name. */
    static final Map<String, String> CONSTANTS = new LinkedHashMap<String, String>();
    /** AppEnvironment constant → the URL served when the app's class is absent. */
    static final Map<String, String> DEFAULT_URLS = new LinkedHashMap<String, String>();

    private static void constant(String name, String route, String file) {
        CONSTANTS.put(name, route);
        DEFAULT_URLS.put(name, BLOG + file);
    }

    static {
        constant("HTML_TEMPLATE_PATH", "template", "blogapp_html_template.d.html");
        constant("LAUNCH_BACKGROUND_PATH", "splash", "blogapp_launch_background.d.html");
        constant("FEEDBACK_PATH", "feedback", "blogapp_feedback.d.html");
        constant("CHECK_VERSION_PATH", "version", "blogapp_check_version.d.html");
        constant("USER_INFO_PATH", "userInfo", "blogapp_user_info.d.html");
        constant("FAVORITES_PATH", "favourites", "blogapp_favourite_list.d.html");
        constant("FAVOURITE_ADD_PATH", "favouriteAdd", "blogapp_favourite_add.d.html");
        constant("FAVOURITE_DELETE_PATH", "favouriteDelete", "blogapp_favourite_delete.d.html");
        constant("FAVOURITE_GROUP_ADD_PATH", "favouriteGroupAdd", "blogapp_favourite_group_add.d.html");
        constant("CHECK_FAVOURITE_PATH", "favouriteCheck", "blogapp_favourite_check.d.html");
        constant("MY_SUBSCRIBE_PATH", "mySubscriptions", "blogapp_my_subscribe.d.html");
        constant("GUESS_LOVE_PATH", "guessLove", "blogapp_guess_love.d.html");
        constant("SUBJECT_LIST_PATH", "subjects", "blogapp_subject_list.d.html");
        constant("SUBJECT_ARTICLES_PATH", "subjectArticles", "blogapp_subject_articles.d.html");
        constant("SUBJECT_SUBSCRIBES_PATH", "subjectBloggers", "blogapp_subject_subscribes.d.html");
        constant("ARTICLE_CONTENT_PATH", "articleContent", "blogapp_article_content.d.html");
        constant("LATEST_ARTICLES_PATH", "latestArticles", "blogapp_latest_articles.d.html");
        constant("SUBSCRIBE_CATEGORY_PATH", "categories", "blogapp_subscribe_category.d.html");
        constant("RECOMMEND_CATEGORY_PATH", "recommendCategories", "blogapp_recommend_category.d.html");
        constant("SUBSCRIBE_SOURCE_PATH", "sources", "blogapp_subscribe_source.d.html");
        constant("SOURCE_HOME_PATH", "sourceArticles", "blogapp_source_home.d.html");
        constant("SUBSCRIBE_ADD_PATH", "subscribeAdd", "blogapp_subscribe_add.d.html");
        constant("SUBSCRIBE_CANCEL_PATH", "subscribeCancel", "blogapp_subscribe_cancel.d.html");
        constant("INIT_PATH", "init", "blogapp_init.d.html");
        constant("PUSH_TOKEN_PATH", "pushToken", "blogapp_push_token.d.html");
        // TOPICS_PATH (BlogApi.getTopics) is called by nothing, so it has no route
    }

    final State s;
    final Map<String, Route> routes = new LinkedHashMap<String, Route>();
    /** host + path → route name. */
    final Map<String, String> table = new LinkedHashMap<String, String>();

    Api(State s) {
        this.s = s;
        route("config", "http://interface.sina.cn/blog/blogapp_configuration.d.html", this::config);
        route("guestLogin", "http://api.weibo.cn/2/guest/login", this::guestLogin);
        route("ssoLogin", "https://login.sina.com.cn/sso/login.php", this::ssoLogin);
        route("token2cookie", "https://login.sina.com.cn/sso/token2cookie", this::token2cookie);
        route("weiboUserShow", "https://api.weibo.com/2/users/show.json", this::weiboUserShow);
        route("statusUpdate", "https://api.weibo.com/2/statuses/update.json", c -> status(c, false));
        route("statusUploadUrlText", "https://api.weibo.com/2/statuses/upload_url_text.json", c -> status(c, true));
        route("dau", "http://api.sina.cn/util/client_dau.json", this::dau);
        route("uploadLog", "http://highway.blog.sina.com.cn/xy/log", this::uploadLog);
        route("sharePage", s.config.getString("share_format"), this::sharePage);
        route("videoPage", s.config.getString("video_format"), this::videoPage);
        // app packages: the version reply's url (seed url_format), any path ending .apk on that host
        routes.put("apk", this::apk);
        // "stats" (any path on stats.example) and "image" are matched by host in find()
        routes.put("stats", this::stats);
        routes.put("image", this::image);

        routes.put("template", this::template);
        routes.put("splash", this::splash);
        routes.put("feedback", this::feedback);
        routes.put("version", this::version);
        routes.put("userInfo", this::userInfo);
        routes.put("favourites", this::favourites);
        routes.put("favouriteAdd", this::favouriteAdd);
        routes.put("favouriteDelete", this::favouriteDelete);
        routes.put("favouriteGroupAdd", this::favouriteGroupAdd);
        routes.put("favouriteCheck", this::favouriteCheck);
        routes.put("mySubscriptions", this::mySubscriptions);
        routes.put("guessLove", this::guessLove);
        routes.put("subjects", this::subjects);
        routes.put("subjectArticles", this::subjectArticles);
        routes.put("subjectBloggers", this::subjectBloggers);
        routes.put("articleContent", this::articleContent);
        routes.put("latestArticles", this::latestArticles);
        routes.put("categories", this::categories);
        routes.put("recommendCategories", this::recommendCategories);
        routes.put("sources", this::sources);
        routes.put("sourceArticles", this::sourceArticles);
        routes.put("subscribeAdd", this::subscribeAdd);
        routes.put("subscribeCancel", this::subscribeCancel);
        routes.put("init", this::init);
        routes.put("pushToken", this::pushToken);
        for (Map.Entry<String, String> e : DEFAULT_URLS.entrySet()) {
            table.put(key(e.getValue()), CONSTANTS.get(e.getKey()));
        }
        adoptAppEnvironment();
    }

    private void route(String name, String url, Route r) {
        routes.put(name, r);
        table.put(key(url), name);
    }

    /** Reads the app's AppEnvironment *_PATH values, when that class is on the class path. */
    private void adoptAppEnvironment() {
        Class<?> env;
        try {
            env = Class.forName("com.sina.sinareader.common.blogapi.AppEnvironment", true, Api.class.getClassLoader());
        } catch (Throwable t) {
            return; // not on the class path: the default URLs stand
        }
        for (Field f : env.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != String.class || !f.getName().endsWith("_PATH")) {
                continue;
            }
            String name = f.getName();
            String route = CONSTANTS.get(name);
            if (route == null && name.contains("FAV") && name.contains("CHECK")) {
                route = "favouriteCheck";
            }
            try {
                f.setAccessible(true);
                String url = (String) f.get(null);
                if (route != null && url != null && url.startsWith("http")) {
                    table.put(key(url), route);
                }
            } catch (Throwable t) {
                // an unreadable constant keeps its default URL
            }
        }
    }

    static String key(String url) {
        URI u = URI.create(url.replace("%@", "x").replace(" ", "%20"));
        String path = u.getRawPath() == null || u.getRawPath().length() == 0 ? "/" : u.getRawPath();
        return u.getHost().toLowerCase(Locale.ROOT) + path;
    }

    /** The route name for a host + path, or null. */
    String find(String host, String path) {
        String name = table.get(host + path);
        if (name != null) {
            return name;
        }
        if (host.equals("stats.example")) {
            return "stats";
        }
        if (host.equals(URI.create(s.app.getString("url_format").replace("%d", "0")).getHost()) && path.endsWith(".apk")) {
            return "apk";
        }
        String lower = path.toLowerCase(Locale.ROOT);
        // Every .png, .jpg, .jpeg or .gif path on any host, and every path on a photos.example
        // host, gets a generated picture instead of a real file.
        if (host.endsWith("photos.example") || lower.endsWith(".png") || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg") || lower.endsWith(".gif")) {
            return "image";
        }
        // the same path under another host (the app's constants might name another host)
        String found = null;
        for (Map.Entry<String, String> e : table.entrySet()) {
            String k = e.getKey();
            // A path tabled under another host also matches here, which the real hosts would not
            // do; if two routes share the path, the answer is null.
            if (k.endsWith(path) && k.substring(0, k.length() - path.length()).indexOf('/') < 0) {
                if (found != null && !found.equals(e.getValue())) {
                    return null;
                }
                found = e.getValue();
            }
        }
        return found;
    }

    void serve(String name, Call c) {
        s.log(name, c.method, c.url, c.params);
        String[] fail = s.takeFailure(name);
        if (fail != null) {
            // A failure queued in State for this route replaces its answer, in the shape that
            // service uses for errors: fail[0] is the code and fail[1] the message. A code that is
            // not a number becomes -1 for guest login and 10001 for the Weibo routes.
            if (name.equals("ssoLogin")) {
                c.json(J.obj("retcode", fail[0], "reason", fail[1]));
            } else if (name.equals("guestLogin")) {
                c.json(J.obj("errno", parseInt(fail[0], -1), "errmsg", fail[1]));
            } else if (name.startsWith("weibo") || name.startsWith("status")) {
                weiboError(c, parseInt(fail[0], 10001), fail[1]);
            } else {
                c.json(J.error(fail[0], fail[1]));
            }
            return;
        }
        synchronized (s) {
            routes.get(name).handle(c);
        }
    }

    private static int parseInt(String v, int def) {
        try {
            return Integer.parseInt(v);
        } catch (RuntimeException e) {
            return def;
        }
    }

    // =====================================================================================
    // Common
    // =====================================================================================

    /** The user a request speaks for: login_uid, else the uid behind gsid, else the device. */
    String uid(Call c) {
        String u = c.p("login_uid");
        if (u != null && u.length() > 0) {
            return u;
        }
        String gsid = c.p("gsid");
        if (gsid != null && s.uidByGsid.containsKey(gsid)) {
            return s.uidByGsid.get(gsid);
        }
        String device = c.p("device_id");
        if (device != null && device.length() > 0) {
            return "device:" + device;
        }
        return "anonymous";
    }

    static <T> List<T> page(List<T> all, Call c, int defaultSize) {
        int num = Math.max(1, c.i("page_num", 1));
        int size = c.i("page_size", defaultSize);
        if (size <= 0) {
            size = defaultSize;
        }
        int from = (num - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static List<String> ids(String csv) {
        List<String> l = new ArrayList<String>();
        if (csv != null) {
            for (String x : csv.split(",")) {
                if (x.trim().length() > 0) {
                    l.add(x.trim());
                }
            }
        }
        return l;
    }

    List<State.Blogger> bloggersByPopularity(String categoryId) {
        List<State.Blogger> l = new ArrayList<State.Blogger>();
        for (State.Blogger b : s.bloggers.values()) {
            if (categoryId == null || b.categoryId.equals(categoryId)) {
                l.add(b);
            }
        }
        Collections.sort(l, new Comparator<State.Blogger>() {
            @Override
            public int compare(State.Blogger a, State.Blogger b) {
                int c = Long.compare(s.subscriberCountOf(b), s.subscriberCountOf(a));
                return c != 0 ? c : a.uid.compareTo(b.uid);
            }
        });
        return l;
    }

    Map<String, Object> articleItem(State.Article a, String uid, Object... extra) {
        Map<String, Object> m = J.obj("blog_uid", a.blogUid, "article_id", a.id, "article_title", a.title,
                "article_desc", a.desc, "article_pic", a.thumb(), "article_pubdate", String.valueOf(a.pubdate),
                "image_show_type", a.imageShowType(), "is_read", s.isRead(uid, a.id) ? 1 : 0);
        m.putAll(J.obj(extra));
        return m;
    }

    Map<String, Object> bloggerItem(State.Blogger b, String uid, Object... extra) {
        Map<String, Object> m = J.obj("blog_uid", b.uid, "user_nick", b.nick, "user_pic", b.pic(), "user_desc", b.desc,
                "subscribe_count", s.subscriberCountOf(b), "subscribe_state", s.subs(uid).contains(b.uid) ? 1 : 0,
                "category_id", b.categoryId);
        m.putAll(J.obj(extra));
        return m;
    }

    // =====================================================================================
    // Start-up: configuration, template, splash, version, guest, init, DAU
    // =====================================================================================

    void config(Call c) {
        JSONObject cfg = s.config;
        c.json(J.reply("0", "ok", "version", new SimpleDateFormat("yyyyMMddHH", Locale.CHINA).format(new Date(s.configVersionTime)),
                "data", J.obj("cache_expire_interval", cfg.getIntValue("cache_expire_interval"),
                        "update_alert_interval", cfg.getIntValue("update_alert_interval"),
                        "share_format", cfg.getString("share_format"), "video_format", cfg.getString("video_format"))));
    }

    void template(Call c) {
        int last = c.i("last_modify_time", 0);
        if (s.templateModifyTime > last) {
            c.json(J.reply("0", "ok", "is_modify", 1,
                    "data", J.obj("format", s.templateHtml, "lastmodifytime", s.templateModifyTime)));
        } else {
            c.json(J.reply("0", "ok", "is_modify", 0, "data", J.obj("lastmodifytime", s.templateModifyTime)));
        }
    }

    void splash(Call c) {
        c.json(J.ok(J.obj("highpic", s.splashHigh, "lowpic", s.splashLow, "lastmodifytime", s.splashModifyTime)));
    }

    void version(Call c) {
        String current = c.p("app_current_version", c.p("version"));
        int v = parseInt(current, -1);
        if (v < 0) {
            c.json(J.error("10010", "app_current_version 无效"));
            return;
        }
        int newest = s.app.getIntValue("version");
        if (newest > v) {
            c.json(J.ok(J.obj("title", s.app.getString("title"), "summary", s.app.getString("summary"),
                    "url", String.format(s.app.getString("url_format"), newest), "version", newest,
                    "datatime", s.app.getLongValue("datatime"))));
        } else {
            c.json(J.reply("0", "已是最新版本", "data", J.list()));
        }
    }

    void guestLogin(Call c) {
        String did = c.p("did");
        if (did == null || did.length() == 0) {
            c.json(J.obj("errno", -100, "errmsg", "did is required"));
        } else if (!State.md5("/" + did + "/obiewtoh").equals(c.p("checktoken"))) {
            c.json(J.obj("errno", -200, "errmsg", "checktoken error"));
        } else {
            String[] g = s.guestFor(did);
            c.json(J.obj("uid", g[0], "gsid", g[1]));
        }
    }

    void init(Call c) {
        String uid = uid(c);
        c.json(J.reply("0", "ok", "result", J.reply("0", "ok", "data", J.obj("server_time", now(),
                "time_stamp", c.l("time_stamp", 0), "subscribe_count", s.subs(uid).size(),
                "favourite_count", s.favs(uid).size()))));
    }

    void dau(Call c) {
        // DAU reports, log uploads and statistics bodies are only kept in State lists; nothing is
        // forwarded anywhere.
        s.dau.add(new LinkedHashMap<String, String>(c.params));
        c.json(J.ok(J.obj("uid", c.p("uid"), "reports", s.dau.size())));
    }

    void pushToken(Call c) {
        String token = c.p("token");
        String uid = c.p("uid");
        if (token == null || token.length() == 0) {
            c.json(J.error("10046", "token 不能为空"));
            return;
        }
        s.pushTokens.put(uid == null ? "" : uid, token);
        c.json(J.ok(J.obj("uid", uid, "token", token, "source", c.p("source"))));
    }

    void feedback(Call c) {
        String content = c.p("content");
        if (content == null || content.trim().length() == 0) {
            c.json(J.error("10047", "反馈内容不能为空"));
            return;
        }
        s.feedbacks.add(new LinkedHashMap<String, String>(c.params));
        c.json(J.reply("0", "感谢您的反馈", "data", J.list()));
    }

    void stats(Call c) {
        String body = c.body();
        try {
            JSON.parse(body);
        } catch (RuntimeException e) {
            c.status = 400;
            c.json(J.error("400", "body is not JSON"));
            return;
        }
        if (c.path.endsWith("/minfo") || body.contains("\"crash\"")) {
            s.crashes.add(body);
        } else {
            s.stats.add(body);
        }
        c.json(J.reply("0", "ok"));
    }

    void uploadLog(Call c) {
        s.logs.add(new LinkedHashMap<String, String>(c.params));
        c.json(J.reply("0", "ok"));
    }

    // =====================================================================================
    // Accounts: Sina pass, blog user info, Weibo
    // =====================================================================================

    void ssoLogin(Call c) {
        String name = c.p("username");
        String password = c.p("password");
        if (name == null || name.length() == 0 || password == null || password.length() == 0) {
            c.json(J.obj("retcode", "101", "reason", "请输入登录名和密码"));
            return;
        }
        State.User u = s.usersByName.get(name);
        if (u == null || !u.password.equals(password)) {
            c.json(J.obj("retcode", "101", "reason", "登录名或密码错误"));
            return;
        }
        u.gsid = s.newGsid(u.uid);
        c.cookies.add("SUP=uid%3D" + u.uid + "; Domain=.sina.com.cn; Path=/");
        c.cookies.add("SUE=" + State.md5(u.uid + u.gsid) + "; Domain=.sina.com.cn; Path=/");
        c.json(J.obj("retcode", "0", "uid", u.uid, "nick", u.nick, "username", u.username, "gsid", u.gsid));
    }

    State.User userByUid(String uid) {
        for (State.User u : s.usersByName.values()) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    void userInfo(Call c) {
        String uid = c.p("login_uid");
        State.User u = userByUid(uid);
        if (u == null && !s.weiboUsers.containsKey(uid)) {
            c.json(J.error("10001", "用户不存在"));
        } else if (u != null && !u.blogOpen) {
            c.json(J.reply("0", "ok", "data", J.list()));
        } else {
            c.json(J.ok(J.obj("isOpenBLog", 1, "userimage", "http://portrait.photos.example/" + uid + "/180.jpg")));
        }
    }

    Map<String, Object> weiboUser(State.WeiboUser w) {
        String pic = "http://portrait.photos.example/" + w.uid;
        return J.obj("id", Long.parseLong(w.uid), "idstr", w.uid, "screen_name", w.screenName, "name", w.screenName,
                "description", w.description, "profile_image_url", pic + "/50.jpg", "avatar_large", pic + "/180.jpg",
                "avatar_hd", pic + "/512.jpg", "url", "http://blog.sina.com.cn/u/" + w.uid);
    }

    void weiboError(Call c, int code, String error) {
        c.status = 400;
        c.json(J.obj("error", error, "error_code", code, "request", c.path));
    }

    void weiboUserShow(Call c) {
        String token = c.p("access_token");
        if (token == null || token.length() == 0) {
            weiboError(c, 21301, "auth faild!");
            return;
        }
        String uid = c.p("uid");
        if (uid != null && uid.length() > 0 && !uid.matches("\\d+")) {
            weiboError(c, 10017, "parameter (uid)'s value invalid");
            return;
        }
        // Any non-empty token is accepted and the user comes from State.weiboUserForToken, whereas
        // the Weibo API refuses a token it did not issue.
        c.json(weiboUser(s.weiboUserForToken(token, uid)));
    }

    void token2cookie(Call c) {
        String token = c.p("access_token");
        if (token == null || token.length() == 0) {
            c.json(J.error("10048", "access_token 不能为空"));
            return;
        }
        // As in users/show, the token is not checked, only required to be non-empty.
        State.WeiboUser w = s.weiboUserForToken(token, null);
        c.cookies.add("SUB=" + State.md5(token + w.uid) + "; Domain=.sina.com.cn; Path=/");
        c.cookies.add("SUBP=" + State.md5(w.uid) + "; Domain=.sina.com.cn; Path=/");
        c.json(J.ok(J.obj("uid", w.uid, "info", c.p("info"))));
    }

    void status(Call c, boolean withPicture) {
        String token = c.p("access_token");
        String text = c.p("status");
        String url = c.p("url");
        if (token == null || token.length() == 0) {
            weiboError(c, 21301, "auth faild!");
        } else if (text == null || text.length() == 0) {
            weiboError(c, 10016, "miss required parameter (status)");
        } else if (withPicture && (url == null || url.length() == 0)) {
            weiboError(c, 10016, "miss required parameter (url)");
        } else {
            // Nothing reaches Weibo: the status is stored in State.statuses and echoed back with
            // the next id and the token's user.
            State.WeiboUser w = s.weiboUserForToken(token, null);
            long id = s.nextStatusId();
            Map<String, String> posted = new LinkedHashMap<String, String>();
            posted.put("access_token", token);
            posted.put("status", text);
            if (withPicture) {
                posted.put("url", url);
            }
            s.statuses.add(posted);
            Map<String, Object> reply = J.obj("created_at",
                    new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()), "id", id,
                    "idstr", String.valueOf(id), "text", text);
            if (withPicture) {
                reply.put("original_pic", url);
            }
            reply.put("user", weiboUser(w));
            c.json(reply);
        }
    }

    // =====================================================================================
    // Subscribe centre: categories, recommended categories, sources, source articles
    // =====================================================================================

    void categories(Call c) {
        long dayAgo = now() - 86400L;
        long max = 0;
        List<Object> data = J.list();
        for (State.Category cat : s.categories.values()) {
            int fresh = 0;
            long last = 0;
            for (State.Article a : s.articles.values()) {
                if (s.bloggers.get(a.blogUid).categoryId.equals(cat.id)) {
                    last = Math.max(last, a.pubdate);
                    if (a.pubdate > dayAgo) {
                        fresh++;
                    }
                }
            }
            max = Math.max(max, last);
            data.add(J.obj("category_id", cat.id, "category_name", cat.name, "new_count", fresh,
                    "lastmodifytime", String.valueOf(last)));
        }
        c.json(J.reply("0", "ok", "data", data, "max_lastmodifytime", max));
    }

    void recommendCategories(Call c) {
        List<Object> data = J.list();
        for (State.Category cat : s.categories.values()) {
            List<String> uids = new ArrayList<String>();
            for (State.Blogger b : bloggersByPopularity(cat.id)) {
                if (uids.size() < 3) {
                    uids.add(b.uid);
                }
            }
            data.add(J.obj("class_id", cat.id, "class_name", cat.name, "blog_uid", uids, "is_selected", cat.selected ? 1 : 0));
        }
        c.json(J.ok(data));
    }

    void sources(Call c) {
        String categoryId = c.p("category_id");
        if (categoryId == null || !s.categories.containsKey(categoryId)) {
            c.json(J.error("10002", "分类不存在"));
            return;
        }
        String uid = uid(c);
        List<Object> items = J.list();
        for (State.Blogger b : page(bloggersByPopularity(categoryId), c, 20)) {
            items.add(bloggerItem(b, uid));
        }
        c.json(items.isEmpty() ? J.ok(J.list()) : J.ok(J.obj("list", items)));
    }

    void sourceArticles(Call c) {
        String blogUid = c.p("blog_uid");
        if (blogUid == null || !s.bloggers.containsKey(blogUid)) {
            c.json(J.error("10003", "博主不存在"));
            return;
        }
        long since = c.l("since_id", 0);
        String direction = c.p("direction");
        if (since > 0 && direction != null && !direction.equals("up") && !direction.equals("down")) {
            c.json(J.error("10006", "direction 只能是 up 或 down"));
            return;
        }
        String uid = uid(c);
        List<State.Article> chosen = new ArrayList<State.Article>();
        for (State.Article a : s.articlesOfBlogger(blogUid)) {
            if (since <= 0 || direction == null || ("up".equals(direction) ? a.sinceId > since : a.sinceId < since)) {
                chosen.add(a);
            }
        }
        List<Object> items = J.list();
        for (State.Article a : page(chosen, c, 10)) {
            items.add(articleItem(a, uid, "since_id", a.sinceId));
        }
        c.json(items.isEmpty() ? J.ok(J.list()) : J.ok(J.obj("list", items)));
    }

    // =====================================================================================
    // Subscriptions
    // =====================================================================================

    void subscribeAdd(Call c) {
        List<String> ids = ids(c.p("fuid"));
        if (ids.isEmpty()) {
            c.json(J.error("10004", "fuid 不能为空"));
            return;
        }
        String uid = uid(c);
        LinkedHashSet<String> subs = s.subs(uid);
        int adding = 0;
        boolean allAlready = true;
        for (String id : new LinkedHashSet<String>(ids)) {
            boolean known = s.bloggers.containsKey(id);
            if (known && !subs.contains(id)) {
                adding++;
            }
            allAlready &= known && subs.contains(id);
        }
        if (subs.size() + adding > s.subscribeLimit) {
            c.json(J.error("10050", "订阅数已达上限" + s.subscribeLimit));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (String id : ids) {
            if (s.bloggers.containsKey(id)) {
                subs.add(id);
                data.put(id, 1);
            } else {
                data.put(id, 0);
            }
        }
        c.json(allAlready ? J.reply("10036", "已经订阅", "data", data) : J.reply("0", "订阅成功", "data", data));
    }

    void subscribeCancel(Call c) {
        List<String> ids = ids(c.p("fuid"));
        if (ids.isEmpty()) {
            c.json(J.error("10004", "fuid 不能为空"));
            return;
        }
        boolean removed = false;
        for (String id : ids) {
            removed |= s.subs(uid(c)).remove(id);
        }
        c.json(removed ? J.reply("0", "取消订阅成功") : J.error("10037", "没有订阅该博主"));
    }

    void mySubscriptions(Call c) {
        String uid = uid(c);
        long last = c.l("lasttime", 0);
        List<State.Blogger> mine = new ArrayList<State.Blogger>();
        for (String id : s.subs(uid)) {
            mine.add(s.bloggers.get(id));
        }
        Collections.sort(mine, new Comparator<State.Blogger>() {
            @Override
            public int compare(State.Blogger a, State.Blogger b) {
                return Long.compare(s.newestPubdate(b.uid), s.newestPubdate(a.uid));
            }
        });
        List<Object> data = J.list();
        for (State.Blogger b : mine) {
            List<Object> info = J.list();
            for (State.Article a : s.articlesOfBlogger(b.uid)) {
                if (info.size() < 3) {
                    info.add(articleItem(a, uid, "user_nick", b.nick));
                }
            }
            data.add(J.obj("blog_uid", b.uid, "user_nick", b.nick, "user_pic", b.pic(),
                    "be_subscribed_num", s.subscriberCountOf(b), "is_modify", s.newestPubdate(b.uid) > last ? 1 : 0,
                    "info", info));
        }
        c.json(J.ok(data));
    }

    // =====================================================================================
    // Subjects and guess-you-like
    // =====================================================================================

    void subjects(Call c) {
        String uid = uid(c);
        List<Object> list = J.list();
        for (State.Subject sub : page(new ArrayList<State.Subject>(s.subjects.values()), c, 10)) {
            List<Object> items = J.list();
            if (sub.type == 0) {
                for (String id : sub.articleIds) {
                    if (items.size() < 3 && s.articles.containsKey(id)) {
                        items.add(subjectItem(s.articles.get(id), sub, uid));
                    }
                }
            } else {
                for (String b : sub.bloggerUids) {
                    List<State.Article> arts = s.articlesOfBlogger(b);
                    if (items.size() < 3 && !arts.isEmpty()) {
                        items.add(subjectItem(arts.get(0), sub, uid));
                    }
                }
            }
            list.add(J.obj("subject_id", sub.id, "subject_title", sub.title, "subject_desc", sub.desc,
                    "subject_pic", sub.pic(), "subject_type", sub.type, "is_read", s.isSubjectRead(uid, sub.id) ? 1 : 0,
                    "items", items));
        }
        c.json(list.isEmpty() ? J.ok(J.list()) : J.ok(J.obj("list", list)));
    }

    private Map<String, Object> subjectItem(State.Article a, State.Subject sub, String uid) {
        return J.obj("blog_uid", a.blogUid, "subject_id", sub.id, "article_id", a.id, "article_title", a.title,
                "article_desc", a.desc, "article_pic", a.thumb(), "is_read", s.isRead(uid, a.id) ? 1 : 0);
    }

    void subjectArticles(Call c) {
        State.Subject sub = s.subjects.get(c.p("subject_id", ""));
        if (sub == null) {
            c.json(J.error("10005", "专题不存在"));
            return;
        }
        String uid = uid(c);
        s.markSubjectRead(uid, sub.id);
        List<State.Article> all = new ArrayList<State.Article>();
        for (String id : sub.articleIds) {
            if (s.articles.containsKey(id)) {
                all.add(s.articles.get(id));
            }
        }
        List<Object> list = J.list();
        for (State.Article a : page(all, c, 10)) {
            list.add(J.obj("subject_id", sub.id, "article_id", a.id, "article_title", a.title, "article_desc", a.desc,
                    "article_pic", a.thumb(), "article_pubdate", String.valueOf(a.pubdate),
                    "user_nick", s.bloggers.get(a.blogUid).nick, "blog_uid", a.blogUid, "is_read", s.isRead(uid, a.id) ? 1 : 0));
        }
        c.json(list.isEmpty() ? J.ok(J.list()) : J.ok(J.obj("list", list)));
    }

    void subjectBloggers(Call c) {
        State.Subject sub = s.subjects.get(c.p("subject_id", ""));
        if (sub == null) {
            c.json(J.error("10005", "专题不存在"));
            return;
        }
        String uid = uid(c);
        s.markSubjectRead(uid, sub.id);
        List<State.Blogger> all = new ArrayList<State.Blogger>();
        for (String id : sub.bloggerUids) {
            if (s.bloggers.containsKey(id)) {
                all.add(s.bloggers.get(id));
            }
        }
        List<Object> list = J.list();
        for (State.Blogger b : page(all, c, 10)) {
            List<State.Article> arts = s.articlesOfBlogger(b.uid);
            boolean read = !arts.isEmpty() && s.isRead(uid, arts.get(0).id);
            list.add(bloggerItem(b, uid, "subject_id", sub.id, "is_read", read ? 1 : 0));
        }
        c.json(list.isEmpty() ? J.ok(J.list()) : J.ok(J.obj("list", list)));
    }

    void guessLove(Call c) {
        String uid = uid(c);
        long cursid = c.l("cursid", 0);
        int size = c.i("page_size", 10);
        if (size <= 0) {
            size = 10;
        }
        List<State.Article> candidates = new ArrayList<State.Article>();
        for (State.Article a : s.articles.values()) {
            // picks the user has not subscribed to, after the cursor
            if (a.sid > cursid && !s.subs(uid).contains(a.blogUid)) {
                candidates.add(a);
            }
        }
        if (candidates.isEmpty()) {
            c.json(J.error("10044", "没有更多推荐了"));
            return;
        }
        Collections.sort(candidates, new Comparator<State.Article>() {
            @Override
            public int compare(State.Article a, State.Article b) {
                return Long.compare(a.sid, b.sid);
            }
        });
        List<Object> list = J.list();
        long next = cursid;
        for (State.Article a : candidates.subList(0, Math.min(size, candidates.size()))) {
            State.Blogger b = s.bloggers.get(a.blogUid);
            list.add(articleItem(a, uid, "user_nick", b.nick, "user_pic", b.pic(),
                    "article_visit_num", String.valueOf(a.visits), "sid", a.sid));
            next = a.sid;
        }
        c.json(J.ok(J.obj("cursid", next, "list", list)));
    }

    // =====================================================================================
    // Articles
    // =====================================================================================

    void articleContent(Call c) {
        State.Article a = s.articles.get(c.p("article_id", ""));
        String blogUid = c.p("blog_uid");
        if (a == null || (blogUid != null && blogUid.length() > 0 && !blogUid.equals(a.blogUid))) {
            c.json(J.error("1", "article is not exist"));
            return;
        }
        String uid = uid(c);
        a.visits++;
        s.markRead(uid, a.id);
        State.Blogger b = s.bloggers.get(a.blogUid);
        List<Object> reads = J.list();
        for (State.Article o : s.articlesOfBlogger(a.blogUid)) {
            if (!o.id.equals(a.id) && reads.size() < 3) {
                reads.add(J.obj("article_id", o.id, "article_title", o.title, "blog_uid", o.blogUid));
            }
        }
        c.json(J.ok(J.obj("article_id", a.id, "title", a.title, "user_id", b.uid, "user_nick", b.nick,
                "user_pic", b.pic(), "pub_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(a.pubdate * 1000L)),
                "be_subscribed_num", s.subscriberCountOf(b), "body", Html.body(a.html), "reads_info", reads)));
    }

    void latestArticles(Call c) {
        String blogUid = c.p("blog_uid");
        State.Blogger b = blogUid == null ? null : s.bloggers.get(blogUid);
        if (b == null) {
            c.json(J.error("10003", "博主不存在"));
            return;
        }
        String uid = uid(c);
        String current = c.p("article_id", "");
        List<Object> list = J.list();
        for (State.Article a : s.articlesOfBlogger(blogUid)) {
            if (!a.id.equals(current) && list.size() < 5) {
                list.add(articleItem(a, uid, "nick_name", b.nick));
            }
        }
        c.json(J.ok(J.obj("list", list)));
    }

    // =====================================================================================
    // Favourites
    // =====================================================================================

    void favourites(Call c) {
        List<State.Favourite> all = new ArrayList<State.Favourite>(s.favs(uid(c)));
        Collections.sort(all, new Comparator<State.Favourite>() {
            @Override
            public int compare(State.Favourite a, State.Favourite b) {
                return Long.compare(b.time, a.time); // newest first
            }
        });
        List<Object> list = J.list();
        for (State.Favourite f : page(all, c, 20)) {
            list.add(J.obj("article_id", f.articleId, "article_title", f.title, "blog_uid", f.blogUid, "time", f.time,
                    "from", "server"));
        }
        c.json(J.ok(J.obj("list", list)));
    }

    State.Favourite findFavourite(String uid, String articleId) {
        for (State.Favourite f : s.favs(uid)) {
            if (f.articleId.equals(articleId)) {
                return f;
            }
        }
        return null;
    }

    void favouriteAdd(Call c) {
        String uid = uid(c);
        State.Article a = s.articles.get(c.p("article_id", ""));
        if (a == null) {
            c.json(J.error("1", "article is not exist"));
        } else if (findFavourite(uid, a.id) != null) {
            c.json(J.error("10040", "该文章已经收藏过"));
        } else {
            s.favourite(uid, a.id);
            c.json(J.ok(J.obj("article_id", a.id, "count", s.favs(uid).size())));
        }
    }

    void favouriteDelete(Call c) {
        String uid = uid(c);
        State.Favourite f = findFavourite(uid, c.p("article_id", ""));
        if (f == null) {
            c.json(J.error("10042", "该文章未收藏"));
        } else {
            s.favs(uid).remove(f);
            c.json(J.ok(J.obj("article_id", f.articleId, "count", s.favs(uid).size())));
        }
    }

    void favouriteCheck(Call c) {
        String articleId = c.p("article_id", "");
        c.json(J.ok(J.obj("is_collect", findFavourite(uid(c), articleId) != null ? 1 : 0)));
    }

    void favouriteGroupAdd(Call c) {
        String uid = uid(c);
        JSONArray items;
        try {
            items = JSON.parseArray(c.p("resource", ""));
        } catch (RuntimeException e) {
            items = null;
        }
        if (items == null || items.isEmpty()) {
            c.json(J.error("10043", "resource 格式错误"));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        boolean allAlready = true;
        for (Object o : items) {
            JSONObject item = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
            String id = item.getString("article_id");
            State.Article a = id == null ? null : s.articles.get(id);
            if (a == null) {
                data.put(String.valueOf(id), 0);
                allAlready = false;
            } else if (findFavourite(uid, id) != null) {
                data.put(id, 1);
            } else {
                State.Favourite f = new State.Favourite();
                f.articleId = a.id;
                f.blogUid = a.blogUid;
                f.title = a.title;
                f.time = item.getLongValue("time") > 0 ? item.getLongValue("time") : System.currentTimeMillis();
                s.favs(uid).add(0, f);
                data.put(id, 1);
                allAlready = false;
            }
        }
        c.json(allAlready ? J.error("10041", "文章已经全部收藏过") : J.ok(data));
    }

    // =====================================================================================
    // Pages and pictures
    // =====================================================================================

    void sharePage(Call c) {
        State.Article a = s.articles.get(c.p("article_id", ""));
        if (a == null) {
            c.status = 404;
            c.html("<html><body><p class=\"cont\">article is not exist</p></body></html>");
            return;
        }
        StringBuilder body = new StringBuilder();
        for (Object part : Html.body(a.html)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> p = (Map<String, Object>) part;
            @SuppressWarnings("unchecked")
            Map<String, Object> d = (Map<String, Object>) p.get("data");
            if ("text".equals(p.get("type"))) {
                body.append("<p>").append(Html.escape((String) d.get("content"))).append("</p>");
            } else if ("image".equals(p.get("type"))) {
                body.append("<img src=\"").append(Html.escape((String) d.get("src"))).append("\">");
            }
        }
        String page = s.templateHtml;
        page = page.replaceFirst("(class=\"title\"[^>]*>)", "$1" + java.util.regex.Matcher.quoteReplacement(Html.escape(a.title)));
        page = page.replaceFirst("(class=\"cont\"[^>]*>)", "$1" + java.util.regex.Matcher.quoteReplacement(body.toString()));
        c.html(page);
    }

    void videoPage(Call c) {
        String vid = c.p("vid", "");
        if (!vid.matches("\\d+")) {
            c.status = 404;
            c.html("<html><body><p>video not found</p></body></html>");
            return;
        }
        c.html("<html><head><meta charset=\"utf-8\"><title>video " + vid + "</title></head><body>"
                + "<video controls poster=\"http://s5.photos.example/video/" + vid + ".jpg\" src=\"http://video.sina.cn/media/"
                + vid + ".mp4\"></video></body></html>");
    }

    /**
     * An app package for a released version (SinaReader_&lt;n&gt;.apk, n up to the newest): a
     * small zip, as an APK is, holding the version.
     */
    void apk(Call c) {
        // The package is a one-entry zip naming the version, not an installable app. A path such
        // as SinaReader_3.apk is served only when 3 lies between 1 and the app's configured newest
        // version; otherwise the reply is 404.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("_(\\d+)\\.apk$").matcher(c.path);
        int v = m.find() ? parseInt(m.group(1), -1) : -1;
        if (v <= 0 || v > s.app.getIntValue("version")) {
            c.status = 404;
            c.json(J.error("404", "no such package " + c.path));
            return;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out);
            zip.putNextEntry(new java.util.zip.ZipEntry("META-INF/version.txt"));
            zip.write(("versionCode=" + v + "\n").getBytes("UTF-8"));
            zip.closeEntry();
            zip.close();
            c.replyType = "application/vnd.android.package-archive";
            c.replyBody = out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void image(Call c) {
        String name = State.fileName(c.path);
        int[] size = s.imageSizes.get(name);
        if (size == null) {
            size = defaultSize(c.path);
        }
        // Pictures are PNGs generated for host + path, never real photos. The size comes from
        // State.imageSizes, else from defaultSize, and is clamped to 1..800 per side. So with no
        // size in State, "/1000000001/180.jpg" gives 180 by 180.
        int w = Math.max(1, Math.min(800, size[0]));
        int h = Math.max(1, Math.min(800, size[1]));
        c.png(Png.make(c.host + c.path, w, h));
    }

    private static int[] defaultSize(String path) {
        String base = State.fileName(path);
        int dot = base.indexOf('.');
        String stem = dot < 0 ? base : base.substring(0, dot);
        if (stem.matches("\\d{2,3}")) {
            int n = Integer.parseInt(stem);
            return new int[] { n, n }; // portraits: /<uid>/<size>.jpg
        }
        if (path.contains("/small/")) {
            return new int[] { 160, 120 };
        }
        if (path.contains("/subject/")) {
            return new int[] { 320, 160 };
        }
        return new int[] { 120, 90 };
    }
}
