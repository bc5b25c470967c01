/*
 * Builds and queues the app's HTTP requests, both to backend paths taken from AppEnvironment and
 * to a few fixed external hosts, and returns an id the caller can match against its callback. Each
 * public method picks a request code, a URL, optional body pairs and a parser. It then registers
 * the callback under the request's id and hands the request to postDelayedCallback, which submits
 * it to the shared downloader on the main thread. Backend URLs get their common query from
 * buildCommonQuery, and POST bodies come from toNameValuePairs. Both read the app-wide account, so
 * login_uid and gsid reflect the account state at the moment of the call.
 */
package com.sina.sinareader.common.blogapi;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.Account;
import com.sina.sinareader.common.parser.AccountLoginParser;
import com.sina.sinareader.common.parser.AddSubscribeParser;
import com.sina.sinareader.common.parser.AppConfigParser;
import com.sina.sinareader.common.parser.AppUpdateParser;
import com.sina.sinareader.common.parser.ArticleIsCollectParser;
import com.sina.sinareader.common.parser.ArticleContentParser;
import com.sina.sinareader.common.parser.ArticleListOfSubjectParser;
import com.sina.sinareader.common.parser.BlogUserInfoParser;
import com.sina.sinareader.common.parser.CancelSubscribeParser;
import com.sina.sinareader.common.parser.CommonDataParser;
import com.sina.sinareader.common.parser.FavouriteListParser;
import com.sina.sinareader.common.parser.FeedBackParser;
import com.sina.sinareader.common.parser.GroupAddFavParser;
import com.sina.sinareader.common.parser.GuessLoveParser;
import com.sina.sinareader.common.parser.GuestLoginParser;
import com.sina.sinareader.common.parser.HtmlTemplateParser;
import com.sina.sinareader.common.parser.InitAppParser;
import com.sina.sinareader.common.parser.LatestArticleListParser;
import com.sina.sinareader.common.parser.LaunchBackgroundParser;
import com.sina.sinareader.common.parser.MySubscribeParser;
import com.sina.sinareader.common.parser.PushTokenResultParser;
import com.sina.sinareader.common.parser.RecommendSubscribeCategoryParser;
import com.sina.sinareader.common.parser.SubjectParser;
import com.sina.sinareader.common.parser.SubscribeCategoryParser;
import com.sina.sinareader.common.parser.SubscribeListOfSubjectParser;
import com.sina.sinareader.common.parser.SubscribeSourceHomeParser;
import com.sina.sinareader.common.parser.SubscribeSourceParser;
import com.sina.sinareader.common.parser.WeiboUserInfoParser;
import com.sina.sinareader.common.parser.WeiboUserInfoParser2;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.http.RequestFactory;
import com.sina.sinavideo.core.http.api.BaseApi;
import com.sina.sinavideo.interfaces.http.Downloader;
import com.sina.sinavideo.interfaces.http.Request;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.model.IBaseModel;
import app.report.StatReporter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 各接口的请求封装。请求方式：1 为 GET，2 为 POST。
 */
public class BlogApi extends BaseApi {
    /**
     * Used only by the debug log in requestCookies.
     */
    private final static String TAG = BlogApi.class.getSimpleName();

    /**
     * Bound to the main looper, so every queued request is submitted from the main thread whatever
     * thread the public method was called on.
     */
    private Handler handler;
    /**
     * Read once at construction, so a later change to versionCode is not seen by requests built
     * afterwards.
     */
    private String appVersion;

    public BlogApi(Downloader downLoader, Context context) {
        super(downLoader, context);
        handler = new Handler(context.getMainLooper());
        // The "version" query value is read from versionCode on the application instance, not from
        // the package info.
        appVersion = SinaReaderApp.getInstance().versionCode;
    }

    /**
     * Submits the request on the main thread after a 60 ms delay. Every public method calls
     * addCallback before calling this, so the callback is already registered under the request id
     * when the downloader receives the request.
     */
    private void postDelayedCallback(final Request<IBaseModel> request) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                downloader.submit(request);
            }
        }, 60);
    }

    /**
     * Appends the common query directly to the base path. A base that already contains "?" would
     * end up with a second one, and null params give only the common parameters.
     */
    private String buildUrlWithParams(String commonUrl, HashMap<String, String> params) {
        return commonUrl + buildCommonQuery(params);
    }

    /**
     * Builds "?api_version=...&version=V&device_id=D&system_id=2&app_channel_id=C", then adds
     * login_uid when a uid exists, then "&key=value" for each param. For example, params {page=2}
     * with uid 7 yield "...&login_uid=7&page=2".
     */
    private String buildCommonQuery(HashMap<String, String> params) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("?");
        queryBuilder.append("api_version=02000000");
        queryBuilder.append("&version=" + appVersion);// App版本号
        // When AppEnvironment.useTestDeviceId is set, a fixed device id replaces the one held by
        // the app instance.
        if (AppEnvironment.useTestDeviceId) {
            queryBuilder.append("&device_id=0cf2bb316cbed230e3c9cb0626180377c335bd10");// 设备号
        } else {
            queryBuilder.append("&device_id=" + SinaReaderApp.getInstance().deviceId);// 设备号
        }

        queryBuilder.append("&system_id=2");
        queryBuilder.append("&app_channel_id=" + SinaReaderApp.getInstance().channel);

        // A missing or empty uid leaves login_uid out entirely, rather than sending it with an
        // empty value.
        if (!TextUtils.isEmpty(SinaReaderApp.getInstance().account.uid)) {
            queryBuilder.append("&login_uid=" + SinaReaderApp.getInstance().account.uid);
        }
        // Keys and values are appended as given, without URL encoding, in HashMap iteration order
        // rather than insertion order.
        if (params != null && !params.isEmpty()) {
            Set<Entry<String, String>> entrys = params.entrySet();
            Entry<String, String> entry;
            // The loop body appends "&key" and the update clause then appends "=value", so each
            // entry becomes "&key=value". The update runs only after the body has assigned entry.
            for (Iterator<Entry<String, String>> iter = entrys.iterator(); iter.hasNext(); queryBuilder.append("=").append(
                    entry.getValue())) {
                entry = iter.next();
                queryBuilder.append("&");
                queryBuilder.append(entry.getKey());
            }

            // This sits inside the params branch, so a guest request with null or empty params
            // never carries gsid, even when one is stored.
            if (SinaReaderApp.getInstance().account.login_type == Account.LOGIN_TYPE_GUEST) {
                if (!TextUtils.isEmpty(SinaReaderApp.getInstance().account.gsid)) {
                    queryBuilder.append("&gsid=").append(SinaReaderApp.getInstance().account.gsid);
                }
            }
        }
        // The substring covers the whole builder, so the result is the full query text.
        return queryBuilder.substring(0, queryBuilder.length());
    }

    /**
     * Converts params into body pairs. Null or empty params give an empty list, and gsid is added
     * only when there is at least one param and the account is a guest with a non-empty gsid.
     */
    private static List<NameValuePair> toNameValuePairs(HashMap<String, String> params) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        if (params != null && !params.isEmpty()) {
            Set<Entry<String, String>> entrys = params.entrySet();
            Entry<String, String> entry;
            // The body assigns entry and the update clause adds the pair, so each map entry
            // becomes exactly one pair.
            for (Iterator<Entry<String, String>> iter = entrys.iterator(); iter.hasNext(); nameValuePairs
                    .add(new BasicNameValuePair(entry.getKey(), entry.getValue())))
                entry = iter.next();

            if (SinaReaderApp.getInstance().account.login_type == Account.LOGIN_TYPE_GUEST) {
                if (!TextUtils.isEmpty(SinaReaderApp.getInstance().account.gsid)) {
                    nameValuePairs.add(new BasicNameValuePair("gsid", SinaReaderApp.getInstance().account.gsid));
                }
            }
        }
        return nameValuePairs;
    }

    /**
     * Uses a fixed GET URL with no common query, so no device id, version or login_uid is sent.
     */
    public final int getConfiguration(RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(1,
                "http://interface.sina.cn/blog/blogapp_configuration.d.html", null, new AppConfigParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Sends a GET request with params merged into the query string.
     */
    public final int getHtmlTemplate(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(1,
                buildUrlWithParams(AppEnvironment.HTML_TEMPLATE_PATH, params), null, new HtmlTemplateParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Sends a GET request carrying only the common query.
     */
    public final int getLaunchBackground(RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(1, 
                buildUrlWithParams(AppEnvironment.LAUNCH_BACKGROUND_PATH, null), null, new LaunchBackgroundParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Sends a POST request. The URL carries the common query and the caller's params go in the
     * body, which is the same split most POST methods below use.
     */
    public final int sendFeedback(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.FEEDBACK_PATH, null), toNameValuePairs(params),
                new FeedBackParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Sends a GET request with params in the query. AppUpdateParser interprets the reply.
     */
    public final int checkVersion(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(1,
                buildUrlWithParams(AppEnvironment.CHECK_VERSION_PATH, params), null, new AppUpdateParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }
    
    /**
     * Posts to a fixed external host with no common query. Because the body goes through
     * toNameValuePairs, a guest account's stored gsid is still appended.
     */
    public final int guestLogin(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                "http://api.weibo.cn/2/guest/login", toNameValuePairs(params), new GuestLoginParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }
    
    /**
     * Posts the login params to a fixed HTTPS host without the common query. AccountLoginParser
     * reads the result.
     */
    public final int ssoLogin(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                "https://login.sina.com.cn/sso/login.php", toNameValuePairs(params), new AccountLoginParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts a status with the given token. The photo path decides the endpoint: an empty path uses
     * the plain update endpoint, and a non-empty one uses the endpoint that takes an image URL.
     */
    public final int postStatus(String accessToken, String status, String photoPath,
            RequestCallback<IBaseModel> callback) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));
        nameValuePairs.add(new BasicNameValuePair("status", status));
        // The url pair is sent only alongside a photo, matching the endpoint choice below.
        if (!TextUtils.isEmpty(photoPath)) {
            nameValuePairs.add(new BasicNameValuePair("url", photoPath));
        }
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                TextUtils.isEmpty(photoPath) ? "https://api.weibo.com/2/statuses/update.json"
                        : "https://api.weibo.com/2/statuses/upload_url_text.json",
                nameValuePairs, new WeiboUserInfoParser2(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Asks a fixed HTTPS host to exchange an access token for cookies. Returns 0 instead of a
     * request id when encoding fails.
     */
    public final int requestCookies(String accessToken, String did, String device, RequestCallback<IBaseModel> callback) {
        int sId = 0;
        // Values are inserted without quotes. For example, did "abc" and device "xyz" give
        // {'did':abc,'device':xyz} before encoding.
        String info = String.format("{'did':%1$s,'device':%2$s}", did, device);
        try {
            // If this throws, no callback is registered, no request is queued, and sId stays 0.
            String encodedInfo = URLEncoder.encode(info, "UTF-8");
            Logger.debug(TAG, "requestCookies info: " + encodedInfo);

            // Only info is URL-encoded; accessToken is appended as given.
            String url = "https://login.sina.com.cn/sso/token2cookie?access_token=" + accessToken + "&info="
                    + encodedInfo;

            Request<IBaseModel> request = RequestFactory.createRequest(1, url, null,
                    new CommonDataParser(), callback);
            sId = request.getRequestId();
            addCallback(callback, sId);
            postDelayedCallback(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return sId;
    }

    /**
     * Uses request code 2, yet places params in the query string and passes no body pairs, so the
     * server receives them through the URL.
     */
    public final int getBlogUserInfo(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.USER_INFO_PATH, params), null, new BlogUserInfoParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Uses request code 1 with a pairs list. The list is built by hand rather than through
     * toNameValuePairs, so no gsid is added, and there is no common query.
     */
    public final int getUserShow(String uid, String access_token, RequestCallback<IBaseModel> callback) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("uid", uid));
        nameValuePairs.add(new BasicNameValuePair("access_token", access_token));
        Request<IBaseModel> request = RequestFactory.createRequest(1,
                "https://api.weibo.com/2/users/show.json", nameValuePairs, new WeiboUserInfoParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params as the body, and FavouriteListParser reads the reply.
     */
    public final int getFavorites(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.FAVORITES_PATH, null), toNameValuePairs(params),
                new FavouriteListParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params. The reply goes through the generic CommonDataParser rather than a
     * dedicated model.
     */
    public final int addFavourite(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.FAVOURITE_ADD_PATH, null), toNameValuePairs(params),
                new CommonDataParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, and GroupAddFavParser handles the reply.
     */
    public final int addFavouriteGroup(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.FAVOURITE_GROUP_ADD_PATH, null), toNameValuePairs(params),
                new GroupAddFavParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, with CommonDataParser reading the reply just as for addFavourite.
     */
    public final int deleteFavourite(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.FAVOURITE_DELETE_PATH, null), toNameValuePairs(params), new CommonDataParser(),
                callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, and ArticleIsCollectParser turns the reply into the collected flag.
     */
    public final int checkFavourite(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.CHECK_FAVOURITE_PATH, null), toNameValuePairs(params),
                new ArticleIsCollectParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params and parses the reply with CommonDataParser.
     */
    public final int getTopics(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.TOPICS_PATH, null), toNameValuePairs(params), new CommonDataParser(),
                callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Sends a GET request with params in the query string rather than a POST body.
     */
    public final int getMySubscribe(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(1,
                buildUrlWithParams(AppEnvironment.MY_SUBSCRIBE_PATH, params), null, new MySubscribeParser(),
                callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, and GuessLoveParser reads the reply.
     */
    public final int getGuessLove(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.GUESS_LOVE_PATH, null), toNameValuePairs(params),
                new GuessLoveParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Builds its own query on a fixed host, without the common parameters or gsid. Null or empty
     * params produce the bare URL with no "?".
     */
    public final int uploadLog(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        StringBuilder queryBuilder = new StringBuilder("http://highway.blog.sina.com.cn/xy/log");
        if (params != null && !params.isEmpty()) {
            queryBuilder.append("?");
            Set<Entry<String, String>> entrys = params.entrySet();
            Entry<String, String> entry;
            for (Iterator<Entry<String, String>> iter = entrys.iterator(); iter.hasNext();) {
                entry = iter.next();
                // Each entry is followed by "&". For example, {a=1,b=2} gives "?a=1&b=2&", and the
                // deleteCharAt below then trims the trailing "&".
                queryBuilder.append(entry.getKey()).append("=").append(entry.getValue());
                queryBuilder.append("&");
            }
            // 去掉末尾多余的 "&"
            queryBuilder.deleteCharAt(queryBuilder.length() - 1);
        }
        // Passes a null parser, so this call is not given any model for the reply.
        Request<IBaseModel> request = RequestFactory.createRequest(1,
                queryBuilder.toString(), null, null, callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, and SubjectParser reads the subject list.
     */
    public final int getSubjectList(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.SUBJECT_LIST_PATH, null), toNameValuePairs(params),
                new SubjectParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, and ArticleContentParser reads the article body.
     */
    public final int getArticleContent(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.ARTICLE_CONTENT_PATH, null), toNameValuePairs(params),
                new ArticleContentParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, and LatestArticleListParser reads the list.
     */
    public final int getLatestArticles(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.LATEST_ARTICLES_PATH, null), toNameValuePairs(params),
                new LatestArticleListParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Sends a GET request with only the common query, since it takes no params.
     */
    public final int getSubscribeCategories(RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(1,
                buildUrlWithParams(AppEnvironment.SUBSCRIBE_CATEGORY_PATH, null), null, new SubscribeCategoryParser(),
                callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Sends a GET request with params in the query string, parsed by InitAppParser.
     */
    public final int initApp(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(1,
                buildUrlWithParams(AppEnvironment.INIT_PATH, params), null, new InitAppParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Sends a GET request with only the common query, parsed by RecommendSubscribeCategoryParser.
     */
    public final int getRecommendCategories(RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(1,
                buildUrlWithParams(AppEnvironment.RECOMMEND_CATEGORY_PATH, null), null, new RecommendSubscribeCategoryParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, and SubscribeSourceParser reads the sources.
     */
    public final int getSubscribeSources(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.SUBSCRIBE_SOURCE_PATH, null), toNameValuePairs(params),
                new SubscribeSourceParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Sends one stat report per subscribed id, then posts the subscribe request. params must be
     * non-null and contain "fuid", or the first lines throw.
     */
    public final int addSubscribe(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        String ids = params.get("fuid");
        // Ids are comma-separated. For example, "12,34" produces two reports, one for "12" and one
        // for "34".
        String[] vidsStr = ids.split(",");
        int length = vidsStr.length;
        for (int i = 0; i < length; i++) {
            String vid = vidsStr[i];
            // Guests report an empty ssouid; logged-in users report their uid.
            String ssouid = SinaReaderApp.getInstance().account.login_type == Account.LOGIN_TYPE_GUEST ? ""
                    : SinaReaderApp.getInstance().account.uid;
            StatReporter.report("READ_Subscribe", "READ_Subscribe", "sourceid", vid, "deviceid", SinaReaderApp.getInstance()
                    .getAppDeviceId(), "vsuid", SinaReaderApp.getInstance().getVisitorId(), "ssouid", ssouid);
        }
        // The reports have already been sent by this point, so they go out even if the request
        // later fails.
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.SUBSCRIBE_ADD_PATH, null), toNameValuePairs(params),
                new AddSubscribeParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params. Unlike addSubscribe, it sends no stat report.
     */
    public final int cancelSubscribe(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.SUBSCRIBE_CANCEL_PATH, null), toNameValuePairs(params),
                new CancelSubscribeParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, and ArticleListOfSubjectParser reads the articles.
     */
    public final int getSubjectArticles(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.SUBJECT_ARTICLES_PATH, null), toNameValuePairs(params),
                new ArticleListOfSubjectParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, and SubscribeListOfSubjectParser reads the sources.
     */
    public final int getSubjectSubscribes(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.SUBJECT_SUBSCRIBES_PATH, null), toNameValuePairs(params),
                new SubscribeListOfSubjectParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, and SubscribeSourceHomeParser reads the home data.
     */
    public final int getSourceHome(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.SOURCE_HOME_PATH, null), toNameValuePairs(params),
                new SubscribeSourceHomeParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Posts the params, and PushTokenResultParser reads the reply.
     */
    public final int uploadPushToken(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(2,
                buildUrlWithParams(AppEnvironment.PUSH_TOKEN_PATH, null), toNameValuePairs(params),
                new PushTokenResultParser(), callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }

    /**
     * Sends a GET request to a fixed host, but still adds the common query plus params through
     * buildUrlWithParams.
     */
    public final int reportDau(HashMap<String, String> params, RequestCallback<IBaseModel> callback) {
        Request<IBaseModel> request = RequestFactory.createRequest(1,
                buildUrlWithParams("http://api.sina.cn/util/client_dau.json", params), null, new CommonDataParser(),
                callback);
        int sId = request.getRequestId();
        addCallback(callback, sId);
        postDelayedCallback(request);
        return sId;
    }
}
