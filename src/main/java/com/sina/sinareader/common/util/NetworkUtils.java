/*
 * Each query fetches the active NetworkInfo afresh from ConnectivityManager; a missing manager and
 * no active network both read as offline. getNetworkType narrows a connected network first by
 * type, then by subtype for mobile. newAsyncHttpClient builds a fresh client per call and copies
 * the system default proxy onto it.
 */
package com.sina.sinareader.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Network state of the device, read from ConnectivityManager, and a download client that uses the
 * device's proxy.
 */
public final class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True when an active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the connected active network is WIFI.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * "WIFI", "2G", "3G" or "4G" for the connected active network; "" when offline or unknown.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Connected networks that are neither WIFI nor mobile, such as Ethernet, also give "".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            // Every other mobile subtype, including unlisted or unknown ones, is reported as "3G";
            // for example NETWORK_TYPE_UMTS and HSPA both give "3G".
            default:
                return "3G";
        }
    }

    /**
     * A download client that goes through the proxy android.net.Proxy reports, as the app's own
     * HTTP stack does.
     */
    public static AsyncHttpClient newAsyncHttpClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        String proxyHost = Proxy.getDefaultHost();
        // getDefaultHost is null when no proxy is set; the client then connects directly.
        if (proxyHost != null) {
            client.setProxy(proxyHost, Proxy.getDefaultPort());
        }
        // Each call returns a new client; nothing here caches or shares it.
        return client;
    }
}
