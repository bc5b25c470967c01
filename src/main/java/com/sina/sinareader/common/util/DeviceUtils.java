/*
 * Answers device and app questions from static state: the build's SDK level, the system screen
 * configuration, and the app's own PackageInfo, which is read through PackageManager on every call
 * with no caching. Version lookups fall back to "" or 0 when the package can't be found.
 */
package com.sina.sinareader.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

/**
 * Device and package facts: platform level, tablet screen, the app's version.
 */
public final class DeviceUtils {

    /**
     * Null only when PackageManager does not know this app's own package name; the trace is
     * printed and callers map null to their default.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The app's versionName, e.g. "2.0.0"; "" when unknown.
     */
    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The app's versionCode; 0 when unknown.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The app's versionCode as text: callers keep it in SinaReaderApp.versionCode and send it as
     * the "version" of each request.
     */
    public static String getVersionCodeText(Context context) {
        // With the versionCode unknown this gives "0".
        return String.valueOf(getVersionCode(context));
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * The header of a source's home page slides and fades with the list, which needs View
     * translation and alpha (Honeycomb and later).
     */
    public static boolean supportsHeaderAnimation() {
        return hasHoneycomb();
    }

    /**
     * True for large and extra-large screens.
     */
    public static boolean isTablet() {
        // Uses the system Resources, not an activity's, so the answer is the device's screen size
        // class whatever the window; masking keeps only the size bits, and large or xlarge count
        // as tablet.
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
