/*
 * Same client setup as DefaultHttpStack; it exists to pass an explicit HttpConfig to the protected
 * parent constructor.
 */
package com.sina.sinavideo.core.http.stack;

import com.sina.sinavideo.core.config.HttpConfig;

/**
 * Android 2.3 之前的系统使用的Http栈，连接参数取自共享的 HttpConfig。
 */
public class LegacyHttpStack extends DefaultHttpStack {

    public LegacyHttpStack(HttpConfig config) {
        super(config);
    }
}
