/*
 * Fetches the app's ApplicationInfo with meta-data and returns one value as a string.
 */
package com.sina.sinavideo.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 读取 AndroidManifest 中 application 的 meta-data。
 */
public final class MetaDataUtils {

    /**
     * 键对应的值（数字也按字符串返回），没有时为 null。
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data entries.
            if (info.metaData == null) {
                return null;
            }
            Object value = info.metaData.get(key);
            // String.valueOf turns a number or boolean entry into text, so an integer 10 comes
            // back as "10".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            // Lookup of the app's own package; on failure the method returns null, as for a
            // missing key.
            return null;
        }
    }
}
