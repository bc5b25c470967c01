/*
 * Contract of the HTTP layer: one call builds and sends a Request, a second does a bare GET, two
 * methods share and swap cookies, and release is for after a request.
 */
package com.sina.sinavideo.core.http.stack;

import com.sina.sinavideo.core.exception.PackException;
import com.sina.sinavideo.interfaces.http.Request;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;

/**
 * 执行Http请求。proxyHost 为空或 proxyPort 小于 1 时直连。
 */
public interface HttpStack {

    /**
     * Returns the raw response; the body is not parsed or decoded here.
     */
    HttpResponse performRequest(Request<?> request, String proxyHost, int proxyPort, int netType, String userAgent)
            throws IOException, PackException;

    /**
     * GET 给定的 url。
     */
    HttpResponse execute(String proxyHost, int proxyPort, int netType, String userAgent, String url)
            throws IOException;

    /**
     * One store serves every request made through this stack.
     */
    CookieStore getCookieStore();

    void setCookieStore(CookieStore cookieStore);

    /**
     * 一次请求结束后释放过期、空闲的连接。
     */
    void release();
}
