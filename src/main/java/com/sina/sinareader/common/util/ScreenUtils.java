/*
 * Instance methods read sizes from the metrics held when the instance was built; the static
 * converters look up the density on every call.
 */
package com.sina.sinareader.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and dp/px conversion, from the display metrics of the given context.
 */
public final class ScreenUtils {
    private DisplayMetrics metrics;

    private ScreenUtils(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    /**
     * A new instance each call, so the size follows the current orientation.
     */
    public static ScreenUtils getInstance(Context context) {
        return new ScreenUtils(context);
    }

    public final int getScreenWidth() {
        return metrics.widthPixels;
    }

    public final int getHeight() {
        return metrics.heightPixels;
    }

    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before the cast rounds to nearest: 11dp at density 1.5 is 16.5, plus 0.5 is
        // 17.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        // Same rounding in reverse: 25px at density 1.5 is 16.67, giving 17dp.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
