/*
 * Keeps the device's push token in settings and uploads it, with the visitor id, to the blog API.
 * It is its own request callback, so each response drives retries and a saved success flag. init
 * must supply the context and API client before dispatchPush, uploadToken or uploadStoredToken
 * run. setToken uploads when a new token arrives, and uploadStoredToken resends the saved token
 * while the saved flag is false. Both share retryCount, which onComplete resets and onFailure
 * advances by retrying.
 */
package com.sina.sinareader.push;

import android.content.Context;
import android.text.TextUtils;

import app.report.StatReporter;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.SettingPrefs;
import com.sina.sinareader.common.blogapi.BlogApi;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.HashMap;

public class PushTokenUploader implements RequestCallback {

    private BlogApi apiClient = null;

    /**
     * Always true; it gates only the stat reports in the callbacks.
     */
    private boolean enabled = true;

    private String token = null;

    /**
     * Shared by both upload methods and reset to 0 only in onComplete, so once it reaches 3 every
     * later call stores a false result instead of sending.
     */
    private int retryCount;

    /**
     * Set before each request and reported together with lastResponseTime in the callbacks.
     */
    private long lastRequestTime;

    private long lastResponseTime;

    private Context context;

    private SettingPrefs settings;

    private static PushTokenUploader instance = null;

    /**
     * Reads settings from the application object, so that object must exist before the first
     * getInstance call.
     */
    private PushTokenUploader() {
        settings = SinaReaderApp.getInstance().settings;
    }

    public final void init(Context context, BlogApi apiClient) {
        this.context = context;
        this.apiClient = apiClient;
    }

    /**
     * Creates the singleton once, under a lock on the class.
     */
    public static PushTokenUploader getInstance() {
        if (instance == null) {
            synchronized (PushTokenUploader.class) {
                if (instance == null)
                    instance = new PushTokenUploader();
            }
        }
        return instance;
    }

    /**
     * Forwards a parsed push to the alert manager using the context from init.
     */
    public final void dispatchPush(PushData pushData) {
        PushAlertManager.getInstance(context).notifyRemote(pushData);
    }

    /**
     * Null or unchanged tokens are ignored. A new token is saved even when it is not uploaded,
     * which happens when init has set no client or the visitor id is empty.
     */
    public final void setToken(String token) {
        if (null != token && !token.equals(this.token)) {
            this.token = token;
            settings.setPushToken(token);
            if (null != apiClient) {
                String uid = SinaReaderApp.getInstance().getVisitorId();
                if (!TextUtils.isEmpty(uid)) {
                    Logger.debug("SpnsClientHelper", "onAidChange uid : " + uid);
                    Logger.debug("SpnsClientHelper", "onAidChange token : " + token);
                    uploadToken(uid);
                }
            }
        }
    }

    public final void uploadToken(String uid) {
        if (!TextUtils.isEmpty(token)) {
            // at most three attempts until a request succeeds
            if (retryCount < 3) {
                retryCount++;
                lastRequestTime = System.currentTimeMillis();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("token", token);
                params.put("source", "2");
                apiClient.uploadPushToken(params, this);
            } else {
                // Example: request 1 fails and onFailure sends 2, which fails and sends 3; when
                // that fails too, the fourth call lands here.
                settings.setUploadPushTokenResult(false);
            }
        }
    }

    /**
     * Runs only while the saved success flag is false. It loads the token from settings into the
     * field, replacing the one in memory, and sends it with the current visitor id under the same
     * three-attempt limit.
     */
    public final void uploadStoredToken() {
        if (!settings.isUploadPushTokenResult()) {
            String uid = SinaReaderApp.getInstance().getVisitorId();
            token = settings.getPushToken();
            if (!TextUtils.isEmpty(token)) {
                Logger.debug("SpnsClientHelper", "onAidChange uid : " + uid);
                Logger.debug("SpnsClientHelper", "onAidChange token : " + token);
                if (retryCount < 3) {
                    retryCount++;
                    lastRequestTime = System.currentTimeMillis();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("uid", uid);
                    params.put("token", token);
                    params.put("source", "2");
                    apiClient.uploadPushToken(params, this);
                } else {
                    settings.setUploadPushTokenResult(false);
                }
            }
        }
    }

    @Override
    public void onComplete(int requestId, Object obj) {
        Logger.info("SpnsClientHelper", "onComplete --  requestId = " + requestId + " --- obj = "
                + (IBaseModel) obj);
        // Success clears the attempt count and saves the flag that stops uploadStoredToken from
        // resending.
        retryCount = 0;
        settings.setUploadPushTokenResult(true);

        if (enabled) {
            lastResponseTime = System.currentTimeMillis();
            StatReporter.report(
                    "READ_uptoken",
                    "READ_uptoken",
                    "Uptime",
                    String.valueOf(lastRequestTime),
                    "rettime",
                    String.valueOf(lastResponseTime),
                    "token", token,
                    "vsuid", SinaReaderApp.getInstance().getVisitorId(), "state", "success");
        }
    }

    @Override
    public void onFailure(int requestId, RequestError e) {
        Logger.info("SpnsClientHelper", "onFailure --  requestId = " + requestId + " --- e = " + e);
        // A failure retries at once through uploadToken, so up to three requests go out back to
        // back.
        uploadToken(SinaReaderApp.getInstance().getVisitorId());

        // When a retry was issued above, lastRequestTime already holds the retry's send time, not
        // the failed request's.
        if (enabled) {
            lastResponseTime = System.currentTimeMillis();
            StatReporter.report("READ_uptoken", "READ_uptoken", "Uptime",
                    String.valueOf(lastRequestTime), "rettime", String.valueOf(lastResponseTime),
                    "token", token, "vsuid", SinaReaderApp.getInstance().getVisitorId(), "state",
                    "failed");
        }
    }

}
