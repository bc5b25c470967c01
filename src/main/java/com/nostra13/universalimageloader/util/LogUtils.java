/*
 * Sends debug and error messages to Android's log under ImageLoader.TAG; debug output stays off
 * unless debugEnabled is set, and all output is dropped while enabled is false.
 */
package com.nostra13.universalimageloader.util;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Utility for logging (debug and error logs)
 * <p/>
 * 日志输出工具类
 *
 */
public final class LogUtils {

    // 日志输出设置
    private static volatile boolean debugEnabled = false;
    private static volatile boolean enabled = true;

    public static void debug(String message, Object... args) {
        if (debugEnabled) {
            println(Log.DEBUG, null, message, args);
        }
    }

    public static void logException(Throwable ex) {
        println(Log.ERROR, ex, null, new Object[0]);
    }

    public static void error(String message, Object... args) {
        println(Log.ERROR, null, message, args);
    }

    private static void println(int priority, Throwable ex, String message, Object... args) {
        if (enabled) {
            // Formats only when arguments are given, so a message containing a percent sign and no
            // arguments prints as is; for logException the null message is replaced by the
            // exception's message, then the stack trace follows after a newline.
            if (args.length > 0) message = String.format(message, args);
            if (ex != null) {
                if (message == null) {
                    message = ex.getMessage();
                }
                message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(ex));
            }
            Log.println(priority, ImageLoader.TAG, message);
        }
    }
}
