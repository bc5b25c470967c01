/*
 * Describes one HTTP call: method code, URL tag and body sources for building it, plus callback,
 * parser and notify methods for delivering the result and accessors for what came back.
 */
package com.sina.sinavideo.interfaces.http;

import com.sina.sinavideo.interfaces.cache.CachePolicy;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.http.parser.ResponseParser;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 一次Http请求。
 * 
 * @param <T> 返回数据类型
 */
public interface Request<T> {

    int getPriority();

    InputStream getInputStream();

    /**
     * DefaultHttpStack reads 2 as POST, 3 as DELETE and 4 as PUT; any other value is sent as GET.
     */
    int getMethod();

    String getMethodName();

    ResponseParser<?> getParser();

    void setCallback(RequestCallback<T> callback);

    void setParser(ResponseParser<?> parser);

    int getRequestId();

    /**
     * When not null, the file becomes the POST or PUT body ahead of getInputStream and getParams.
     */
    File getFile();

    void notifyComplete(T response);

    void notifyFailure(RequestError error);

    /**
     * Sent as a URL-encoded form only when both the file and the stream are null.
     */
    List<NameValuePair> getParams();

    int getResponseCode();

    /**
     * DefaultHttpStack sends the request to this value as its URL.
     */
    String getTag();

    /**
     * Parsed with ContentType.parse whenever a POST or PUT body is built.
     */
    String getContentType();

    /**
     * When null, form params are encoded as UTF-8.
     */
    String getEncoding();

    String getRedirectUrl();

    Object getResponseData();

    CachePolicy getCachePolicy();

    String getBoundary();

    void clearPendingUrl();

    /**
     * Receives the HttpRequestBase built by DefaultHttpStack just before it is executed.
     */
    void setConnection(Object connection);

    boolean abort(boolean mayInterruptIfRunning);

    void prepare();
}
