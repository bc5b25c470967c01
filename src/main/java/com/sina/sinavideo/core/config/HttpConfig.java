/*
 * Holds the shared HTTP timeouts as one lazily created instance. getInstance is synchronized, so
 * threads that race on first use still get the same object. Connect is 20 s and read is 30 s, and
 * neither has a setter.
 */
package com.sina.sinavideo.core.config;

/**
 * 共享的Http连接参数。
 */
public final class HttpConfig {

    private static HttpConfig instance;

    /** 连接超时，毫秒。 */
    private int connectTimeout = 20 * 1000;

    /** 读取超时，毫秒。 */
    private int socketTimeout = 30 * 1000;

    public static synchronized HttpConfig getInstance() {
        if (instance == null) {
            instance = new HttpConfig();
        }
        return instance;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
}
