/*
 * Reads this app's versionName from the package manager and gives "" instead of null when there is
 * none.
 */
package com.sina.sinavideo.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用版本信息。
 */
public final class AppVersionUtil {

    /**
     * 本应用的 versionName，取不到时为 ""。
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null when the manifest sets none.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            // Lookup of the app's own package name; any failure gives "" as well.
            return "";
        }
    }
}
