package com.sina.sinareader.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in web API (test support): the in-memory state of the stand-in server, seeded from
 * seed.json beside this file. Everything the server answers is computed from this state and the
 * request; everything the app sends that changes state (subscriptions, favourites, statuses,
 * stats, crashes, feedback, push tokens, DAU reports, logs) is kept here for tests to read.
 *
 * <p>All methods are synchronized on this object; accessors return copies.
 */
public final class State {

    static final class Category {
        String id;
        String name;
        boolean selected;
    }

    static final class Blogger {
        String uid;
        String nick;
        String desc;
        String categoryId;
        long baseSubscribers;

        String pic() {
            return "http://portrait.photos.example/" + uid + "/180.jpg";
        }
    }

    static final class Article {
        String id;
        String blogUid;
        String title;
        String desc;
        String html;
        String pic; // first image of the body, or null
        long pubdate; // seconds
        long sinceId;
        long sid; // guess-you-like cursor id
        long visits;

        int imageShowType() {
            return pic == null ? 0 : 1;
        }

        String thumb() {
            return pic == null ? "" : "http://s2.photos.example/small/" + id + ".jpg";
        }
    }

    static final class Subject {
        String id;
        String title;
        String desc;
        int type; // 0 = article list, otherwise blogger list
        List<String> articleIds = new ArrayList<String>();
        List<String> bloggerUids = new ArrayList<String>();

        String pic() {
            return "http://s4.photos.example/subject/" + id + ".jpg";
        }
    }

    static final class User {
        String username;
        String password;
        String uid;
        String nick;
        boolean blogOpen;
        String gsid;
    }

    static final class WeiboUser {
        String uid;
        String screenName;
        String description;
    }

    static final class Favourite {
        String articleId;
        String blogUid;
        String title;
        long time;
    }

    // ---- seed-backed content
    final Map<String, Category> categories = new LinkedHashMap<String, Category>();
    final Map<String, Blogger> bloggers = new LinkedHashMap<String, Blogger>();
    final Map<String, Article> articles = new LinkedHashMap<String, Article>();
    final Map<String, Subject> subjects = new LinkedHashMap<String, Subject>();
    final Map<String, User> usersByName = new LinkedHashMap<String, User>();
    final Map<String, WeiboUser> weiboUsers = new LinkedHashMap<String, WeiboUser>();
    final Map<String, int[]> imageSizes = new HashMap<String, int[]>();
    JSONObject app;
    JSONObject config;
    String templateHtml;
    int templateModifyTime;
    String splashHigh;
    String splashLow;
    long splashModifyTime;
    long configVersionTime; // millis
    int subscribeLimit;

    // ---- per-user state
    final Map<String, LinkedHashSet<String>> subscriptions = new HashMap<String, LinkedHashSet<String>>();
    final Map<String, List<Favourite>> favourites = new HashMap<String, List<Favourite>>();
    final Map<String, Set<String>> reads = new HashMap<String, Set<String>>();
    final Map<String, Set<String>> subjectReads = new HashMap<String, Set<String>>();
    final Map<String, String[]> guestsByDid = new HashMap<String, String[]>(); // did -> {uid, gsid}
    final Map<String, String> uidByGsid = new HashMap<String, String>();
    final Map<String, String> uidByToken = new HashMap<String, String>();
    final Map<String, String> pushTokens = new LinkedHashMap<String, String>();
    final List<Map<String, String>> statuses = new ArrayList<Map<String, String>>();
    final List<String> stats = new ArrayList<String>();
    final List<String> crashes = new ArrayList<String>();
    final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> dau = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> logs = new ArrayList<Map<String, String>>();
    final List<String[]> requestLog = new ArrayList<String[]>(); // {route, method, url}
    final Map<String, List<Map<String, String>>> paramsByRoute = new HashMap<String, List<Map<String, String>>>();
    final Map<String, List<String[]>> failNext = new HashMap<String, List<String[]>>();

    long nextSinceId;
    long nextSid;
    long nextArticleNo;
    long nextUid;
    long nextStatusId;
    final SecureRandom random = new SecureRandom();

    State() {
        reset();
    }

    // =====================================================================================
    // Seed
    // =====================================================================================

    /**
     * Reloads the seed and forgets everything the app has sent since: subscriptions, favourites,
     * guests, statuses, stats, logs, the request log and any injected failure.
     */
    public synchronized void reset() {
        categories.clear();
        bloggers.clear();
        articles.clear();
        subjects.clear();
        usersByName.clear();
        weiboUsers.clear();
        imageSizes.clear();
        subscriptions.clear();
        favourites.clear();
        reads.clear();
        subjectReads.clear();
        guestsByDid.clear();
        uidByGsid.clear();
        uidByToken.clear();
        pushTokens.clear();
        statuses.clear();
        stats.clear();
        crashes.clear();
        feedbacks.clear();
        dau.clear();
        logs.clear();
        requestLog.clear();
        paramsByRoute.clear();
        failNext.clear();
        nextSinceId = 1;
        nextSid = 1;
        nextArticleNo = 1;
        nextUid = 5100000001L;
        nextStatusId = 3800000000000001L;
        loadSeed(JSON.parseObject(readSeed()));
    }

    static File seedFile() {
        String rel = "stubs/server/com/sina/sinareader/stub/seed.json";
        String prop = System.getProperty("stub.seed");
        if (prop != null && new File(prop).isFile()) {
            return new File(prop);
        }
        List<File> starts = new ArrayList<File>();
        starts.add(new File(System.getProperty("user.dir")));
        try {
            starts.add(new File(State.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception e) {
            // no code source: only the working directory is searched
        }
        for (File start : starts) {
            for (File dir = start.getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
                File f = new File(dir, rel);
                if (f.isFile()) {
                    return f;
                }
            }
        }
        throw new IllegalStateException("seed.json not found above " + starts + " (set -Dstub.seed=path)");
    }

    private static String readSeed() {
        try {
            return new String(Files.readAllBytes(seedFile().toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
    }

    private void loadSeed(JSONObject seed) {
        long now = System.currentTimeMillis() / 1000L;
        app = seed.getJSONObject("app");
        app.put("datatime", now - app.getLongValue("age_days") * 86400L);
        config = seed.getJSONObject("config");
        configVersionTime = System.currentTimeMillis() - seed.getLongValue("config_age_hours") * 3600000L;
        subscribeLimit = seed.getIntValue("subscribe_limit");
        JSONObject template = seed.getJSONObject("template");
        templateHtml = template.getString("html");
        templateModifyTime = (int) (now - template.getLongValue("age_minutes") * 60L);
        JSONObject splash = seed.getJSONObject("splash");
        splashHigh = splash.getString("highpic");
        splashLow = splash.getString("lowpic");
        splashModifyTime = now - splash.getLongValue("age_minutes") * 60L;
        imageSizes.put(fileName(splashHigh), new int[] { 480, 800 });
        imageSizes.put(fileName(splashLow), new int[] { 240, 400 });

        for (Object o : seed.getJSONArray("categories")) {
            JSONObject c = (JSONObject) o;
            Category cat = new Category();
            cat.id = c.getString("category_id");
            cat.name = c.getString("category_name");
            cat.selected = c.getBooleanValue("selected");
            categories.put(cat.id, cat);
        }
        for (Object o : seed.getJSONArray("bloggers")) {
            JSONObject b = (JSONObject) o;
            Blogger blogger = new Blogger();
            blogger.uid = b.getString("blog_uid");
            blogger.nick = b.getString("user_nick");
            blogger.desc = b.getString("user_desc");
            blogger.categoryId = b.getString("category_id");
            blogger.baseSubscribers = b.getLongValue("subscribers");
            bloggers.put(blogger.uid, blogger);
        }
        // since_id follows publication order: the oldest article gets the smallest
        List<JSONObject> seeded = new ArrayList<JSONObject>();
        for (Object o : seed.getJSONArray("articles")) {
            seeded.add((JSONObject) o);
        }
        Collections.sort(seeded, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.getLongValue("age_minutes"), a.getLongValue("age_minutes"));
            }
        });
        for (JSONObject a : seeded) {
            putArticle(a.getString("article_id"), a.getString("blog_uid"), a.getString("title"),
                    a.getString("html"), now - a.getLongValue("age_minutes") * 60L, a.getLongValue("visits"));
        }
        // guess-you-like order: most visited first
        List<Article> byVisits = new ArrayList<Article>(articles.values());
        Collections.sort(byVisits, new Comparator<Article>() {
            @Override
            public int compare(Article a, Article b) {
                return Long.compare(b.visits, a.visits);
            }
        });
        for (Article a : byVisits) {
            a.sid = nextSid++;
        }
        for (Object o : seed.getJSONArray("subjects")) {
            JSONObject s = (JSONObject) o;
            Subject subject = new Subject();
            subject.id = s.getString("subject_id");
            subject.title = s.getString("subject_title");
            subject.desc = s.getString("subject_desc");
            subject.type = s.getIntValue("subject_type");
            if (s.containsKey("articles")) {
                subject.articleIds.addAll(s.getJSONArray("articles").toJavaList(String.class));
            }
            if (s.containsKey("bloggers")) {
                subject.bloggerUids.addAll(s.getJSONArray("bloggers").toJavaList(String.class));
            }
            subjects.put(subject.id, subject);
        }
        for (Object o : seed.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            addUser(u.getString("username"), u.getString("password"), u.getString("uid"), u.getString("nick"),
                    u.getBooleanValue("blog_open"));
        }
        for (Object o : seed.getJSONArray("weibo_users")) {
            JSONObject u = (JSONObject) o;
            WeiboUser w = new WeiboUser();
            w.uid = u.getString("uid");
            w.screenName = u.getString("screen_name");
            w.description = u.getString("description");
            weiboUsers.put(w.uid, w);
        }
    }

    private Article putArticle(String id, String blogUid, String title, String html, long pubdate, long visits) {
        if (!bloggers.containsKey(blogUid)) {
            throw new IllegalArgumentException("no blogger " + blogUid);
        }
        Article a = new Article();
        a.id = id != null ? id : String.valueOf(nextArticleId());
        a.blogUid = blogUid;
        a.title = title;
        a.html = html;
        a.desc = Html.summary(html, 60);
        a.pic = Html.firstImage(html);
        a.pubdate = pubdate;
        a.visits = visits;
        a.sinceId = nextSinceId++;
        // sizes are kept by image file name: the app rewrites the size level in the URL
        for (Map.Entry<String, int[]> e : Html.imageSizes(html).entrySet()) {
            imageSizes.put(fileName(e.getKey()), e.getValue());
        }
        articles.put(a.id, a);
        return a;
    }

    private long nextArticleId() {
        long id;
        do {
            id = 9000000L + nextArticleNo++;
        } while (articles.containsKey(String.valueOf(id)));
        return id;
    }

    static String fileName(String url) {
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // =====================================================================================
    // Helpers used by the routes
    // =====================================================================================

    synchronized long subscriberCountOf(Blogger b) {
        long n = b.baseSubscribers;
        for (Set<String> s : subscriptions.values()) {
            if (s.contains(b.uid)) {
                n++;
            }
        }
        return n;
    }

    synchronized LinkedHashSet<String> subs(String uid) {
        LinkedHashSet<String> s = subscriptions.get(uid);
        if (s == null) {
            s = new LinkedHashSet<String>();
            subscriptions.put(uid, s);
        }
        return s;
    }

    synchronized List<Favourite> favs(String uid) {
        List<Favourite> l = favourites.get(uid);
        if (l == null) {
            l = new ArrayList<Favourite>();
            favourites.put(uid, l);
        }
        return l;
    }

    synchronized boolean isRead(String uid, String articleId) {
        Set<String> s = reads.get(uid);
        return s != null && s.contains(articleId);
    }

    synchronized void markRead(String uid, String articleId) {
        Set<String> s = reads.get(uid);
        if (s == null) {
            s = new LinkedHashSet<String>();
            reads.put(uid, s);
        }
        s.add(articleId);
    }

    synchronized boolean isSubjectRead(String uid, String subjectId) {
        Set<String> s = subjectReads.get(uid);
        return s != null && s.contains(subjectId);
    }

    synchronized void markSubjectRead(String uid, String subjectId) {
        Set<String> s = subjectReads.get(uid);
        if (s == null) {
            s = new LinkedHashSet<String>();
            subjectReads.put(uid, s);
        }
        s.add(subjectId);
    }

    /** The blogger's articles, newest (largest since_id) first. */
    synchronized List<Article> articlesOfBlogger(String blogUid) {
        List<Article> list = new ArrayList<Article>();
        for (Article a : articles.values()) {
            if (a.blogUid.equals(blogUid)) {
                list.add(a);
            }
        }
        Collections.sort(list, new Comparator<Article>() {
            @Override
            public int compare(Article a, Article b) {
                return Long.compare(b.sinceId, a.sinceId);
            }
        });
        return list;
    }

    synchronized long newestPubdate(String blogUid) {
        long max = 0;
        for (Article a : articles.values()) {
            if (a.blogUid.equals(blogUid) && a.pubdate > max) {
                max = a.pubdate;
            }
        }
        return max;
    }

    synchronized String[] guestFor(String did) {
        String[] g = guestsByDid.get(did);
        if (g == null) {
            g = new String[] { String.valueOf(nextUid++), randomHex(16) };
            guestsByDid.put(did, g);
            uidByGsid.put(g[1], g[0]);
        }
        return g;
    }

    synchronized String newGsid(String uid) {
        String gsid = randomHex(16);
        uidByGsid.put(gsid, uid);
        return gsid;
    }

    /** The Weibo user behind an access token; one is made the first time an unknown token shows. */
    synchronized WeiboUser weiboUserForToken(String token, String uid) {
        String known = uidByToken.get(token);
        if (uid == null || uid.length() == 0) {
            // A token the real Weibo API would reject as invalid still gets a user here; when no
            // uid is given, the uid is derived from the token's MD5, so the same token always maps
            // to the same user.
            uid = known != null ? known : String.valueOf(6000000000L + (md5(token).hashCode() & 0x7fffffffL) % 999999999L);
        }
        uidByToken.put(token, uid);
        WeiboUser w = weiboUsers.get(uid);
        if (w == null) {
            w = new WeiboUser();
            w.uid = uid;
            w.screenName = "微博用户" + uid.substring(Math.max(0, uid.length() - 4));
            w.description = "";
            weiboUsers.put(uid, w);
        }
        return w;
    }

    synchronized long nextStatusId() {
        return nextStatusId++;
    }

    synchronized void log(String route, String method, String url, Map<String, String> params) {
        requestLog.add(new String[] { route, method, url });
        List<Map<String, String>> l = paramsByRoute.get(route);
        if (l == null) {
            l = new ArrayList<Map<String, String>>();
            paramsByRoute.put(route, l);
        }
        l.add(new LinkedHashMap<String, String>(params));
    }

    synchronized String[] takeFailure(String route) {
        List<String[]> queued = failNext.get(route);
        return queued == null || queued.isEmpty() ? null : queued.remove(0);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // =====================================================================================
    // Accessors for tests
    // =====================================================================================

    /** Blog uids the user (login_uid, guest uid or "device:"+device_id) subscribes to, in order. */
    public synchronized List<String> subscriptions(String uid) {
        LinkedHashSet<String> s = subscriptions.get(uid);
        return s == null ? new ArrayList<String>() : new ArrayList<String>(s);
    }

    /** Article ids the user keeps as favourites, the most recently added first. */
    public synchronized List<String> favourites(String uid) {
        List<String> ids = new ArrayList<String>();
        List<Favourite> l = favourites.get(uid);
        if (l != null) {
            for (Favourite f : l) {
                ids.add(f.articleId);
            }
        }
        return ids;
    }

    /** Seeded base count plus every user now subscribed. */
    public synchronized long subscriberCount(String bloggerUid) {
        Blogger b = bloggers.get(bloggerUid);
        return b == null ? 0 : subscriberCountOf(b);
    }

    /** Weibo statuses posted (params access_token, status, url when a picture was given). */
    public synchronized List<Map<String, String>> postedStatuses() {
        return copy(statuses);
    }

    /** Raw bodies posted to the stats host that are not crash reports. */
    public synchronized List<String> uploadedStats() {
        return new ArrayList<String>(stats);
    }

    /** Raw crash report bodies ({"header":..,"body":{"crash":[..]}}). */
    public synchronized List<String> crashes() {
        return new ArrayList<String>(crashes);
    }

    /** Params of every feedback posted. */
    public synchronized List<Map<String, String>> feedbacks() {
        return copy(feedbacks);
    }

    /** uid → the last push token uploaded for it. */
    public synchronized Map<String, String> pushTokens() {
        return new LinkedHashMap<String, String>(pushTokens);
    }

    /** Params of every DAU report. */
    public synchronized List<Map<String, String>> dauReports() {
        return copy(dau);
    }

    /** Params of every request to the log endpoint (highway.blog.sina.com.cn/xy/log). */
    public synchronized List<Map<String, String>> uploadedLogs() {
        return copy(logs);
    }

    /** The guest uid handed to a device id (the "did" of guest login), or null. */
    public synchronized String guestUid(String did) {
        String[] g = guestsByDid.get(did);
        return g == null ? null : g[0];
    }

    /** Article ids the user has opened (fetched the content of). */
    public synchronized List<String> readArticles(String uid) {
        Set<String> s = reads.get(uid);
        return s == null ? new ArrayList<String>() : new ArrayList<String>(s);
    }

    /** Every request served, as "route METHOD url", in order. */
    public synchronized List<String> requests() {
        List<String> l = new ArrayList<String>();
        for (String[] r : requestLog) {
            l.add(r[0] + " " + r[1] + " " + r[2]);
        }
        return l;
    }

    /** The merged query+body params of each request served by a route (see StubServer for names). */
    public synchronized List<Map<String, String>> requests(String route) {
        List<Map<String, String>> l = paramsByRoute.get(route);
        return l == null ? new ArrayList<Map<String, String>>() : copy(l);
    }

    public synchronized List<String> categoryIds() {
        return new ArrayList<String>(categories.keySet());
    }

    public synchronized List<String> bloggerUids() {
        return new ArrayList<String>(bloggers.keySet());
    }

    public synchronized List<String> bloggersOfCategory(String categoryId) {
        List<String> l = new ArrayList<String>();
        for (Blogger b : bloggers.values()) {
            if (b.categoryId.equals(categoryId)) {
                l.add(b.uid);
            }
        }
        return l;
    }

    /** The blogger's article ids, newest first. */
    public synchronized List<String> articleIds(String bloggerUid) {
        List<String> l = new ArrayList<String>();
        for (Article a : articlesOfBlogger(bloggerUid)) {
            l.add(a.id);
        }
        return l;
    }

    public synchronized String articleTitle(String articleId) {
        Article a = articles.get(articleId);
        return a == null ? null : a.title;
    }

    public synchronized String bloggerNick(String bloggerUid) {
        Blogger b = bloggers.get(bloggerUid);
        return b == null ? null : b.nick;
    }

    /** A subject's article ids (type 0) or blogger uids (other types), in order. */
    public synchronized List<String> subjectItems(String subjectId) {
        Subject sub = subject(subjectId);
        return new ArrayList<String>(sub.type == 0 ? sub.articleIds : sub.bloggerUids);
    }

    public synchronized List<String> subjectIds() {
        return new ArrayList<String>(subjects.keySet());
    }

    public synchronized int newestVersion() {
        return app.getIntValue("version");
    }

    // =====================================================================================
    // Setters for tests
    // =====================================================================================

    /** The newest app version code the version check compares app_current_version against. */
    public synchronized void setNewestVersion(int versionCode) {
        app.put("version", versionCode);
        app.put("datatime", System.currentTimeMillis() / 1000L);
    }

    /** The most blogs one user may subscribe to (seed: 200); over it add-subscribe answers 10050. */
    public synchronized void setSubscribeLimit(int limit) {
        subscribeLimit = limit;
    }

    /** Replaces the article template (must hold .title and .cont) and moves its modify time on. */
    public synchronized void setTemplate(String html) {
        templateHtml = html;
        templateModifyTime = Math.max(templateModifyTime + 1, (int) (System.currentTimeMillis() / 1000L));
    }

    public synchronized int templateModifyTime() {
        return templateModifyTime;
    }

    /** Replaces the splash pictures and moves their modify time on. */
    public synchronized void setSplash(String highpic, String lowpic) {
        splashHigh = highpic;
        splashLow = lowpic;
        splashModifyTime = Math.max(splashModifyTime + 1, System.currentTimeMillis() / 1000L);
    }

    /**
     * Publishes a new article now (newest since_id, next guess-you-like sid). The html is the
     * body as in the seed: &lt;p&gt; paragraphs, &lt;img src width height&gt;, &lt;video vid pic&gt;.
     *
     * @return the new article id
     */
    public synchronized String addArticle(String bloggerUid, String title, String html) {
        long now = System.currentTimeMillis() / 1000L;
        long newest = 0;
        for (Article a : articles.values()) {
            newest = Math.max(newest, a.pubdate);
        }
        Article a = putArticle(null, bloggerUid, title, html, Math.max(now, newest + 1), 0);
        a.sid = nextSid++;
        return a.id;
    }

    /** A new blogger in a category (no articles yet); returns its uid. */
    public synchronized String addBlogger(String categoryId, String nick, String desc) {
        if (!categories.containsKey(categoryId)) {
            throw new IllegalArgumentException("no category " + categoryId);
        }
        Blogger b = new Blogger();
        b.uid = String.valueOf(nextUid++);
        b.nick = nick;
        b.desc = desc;
        b.categoryId = categoryId;
        bloggers.put(b.uid, b);
        return b.uid;
    }

    /** A new article subject (type 0, no items yet), listed first as the newest; returns its id. */
    public synchronized String addSubject(String title) {
        Subject sub = new Subject();
        sub.id = String.valueOf(801 + subjects.size());
        sub.title = title;
        sub.desc = title;
        Map<String, Subject> older = new LinkedHashMap<String, Subject>(subjects);
        subjects.clear();
        subjects.put(sub.id, sub);
        subjects.putAll(older);
        return sub.id;
    }

    /** Appends an article to a subject's article list. */
    public synchronized void addSubjectArticle(String subjectId, String articleId) {
        if (!articles.containsKey(articleId)) {
            throw new IllegalArgumentException("no article " + articleId);
        }
        subject(subjectId).articleIds.add(articleId);
    }

    /** Appends a blogger to a subject's blogger list. */
    public synchronized void addSubjectBlogger(String subjectId, String bloggerUid) {
        if (!bloggers.containsKey(bloggerUid)) {
            throw new IllegalArgumentException("no blogger " + bloggerUid);
        }
        subject(subjectId).bloggerUids.add(bloggerUid);
    }

    private Subject subject(String subjectId) {
        Subject sub = subjects.get(subjectId);
        if (sub == null) {
            throw new IllegalArgumentException("no subject " + subjectId);
        }
        return sub;
    }

    /** A Sina pass account for sso login; returns its uid. */
    public synchronized String addUser(String username, String password, String nick, boolean blogOpen) {
        return addUser(username, password, String.valueOf(nextUid++), nick, blogOpen);
    }

    private String addUser(String username, String password, String uid, String nick, boolean blogOpen) {
        User u = new User();
        u.username = username;
        u.password = password;
        u.uid = uid;
        u.nick = nick;
        u.blogOpen = blogOpen;
        usersByName.put(username, u);
        return uid;
    }

    /** Subscribes a user directly (test set-up), as an accepted add-subscribe would. */
    public synchronized void subscribe(String uid, String... bloggerUids) {
        for (String b : bloggerUids) {
            if (!bloggers.containsKey(b)) {
                throw new IllegalArgumentException("no blogger " + b);
            }
            subs(uid).add(b);
        }
    }

    /** Adds a favourite directly (test set-up). */
    public synchronized void favourite(String uid, String articleId) {
        Article a = articles.get(articleId);
        if (a == null) {
            throw new IllegalArgumentException("no article " + articleId);
        }
        Favourite f = new Favourite();
        f.articleId = a.id;
        f.blogUid = a.blogUid;
        f.title = a.title;
        f.time = System.currentTimeMillis();
        favs(uid).add(0, f);
    }

    /**
     * The next request to the route gets {"code":code,"msg":msg} instead of its answer (once; calls queue up).
     * Route names are listed in StubServer's javadoc.
     */
    public synchronized void failNext(String route, String code, String msg) {
        failNext.computeIfAbsent(route, r -> new ArrayList<String[]>()).add(new String[] { code, msg });
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> l) {
        List<Map<String, String>> c = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : l) {
            c.add(new LinkedHashMap<String, String>(m));
        }
        return c;
    }
}
