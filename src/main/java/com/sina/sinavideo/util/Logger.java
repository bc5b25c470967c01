/*
 * Thin wrapper over android.util.Log gated by the static level: debug needs level 0, info level 1
 * or lower, and errors are always written.
 */
package com.sina.sinavideo.util;

import android.util.Log;

/**
 * 核心库日志。debug/d 与 info 只在 level 允许时输出，error/e 总是输出。
 */
public final class Logger {

    /** 0 输出全部，1 输出 info 及以上，2 只输出错误。 */
    public static int level = 2;

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        debug(tag, message, t);
    }

    public static void debug(String tag, String message) {
        // At level 1, info prints but debug does not.
        if (level <= 0) {
            Log.d(tag, message);
        }
    }

    public static void debug(String tag, String message, Throwable t) {
        if (level <= 0) {
            Log.d(tag, message, t);
        }
    }

    public static void info(String tag, String message) {
        if (level <= 1) {
            Log.i(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable t) {
        logException(tag, message, t);
    }

    /**
     * Ignores level, like logException.
     */
    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
