/*
 * Queues requests and returns an id for cancelling them, and also fetches a URL directly.
 */
package com.sina.sinavideo.interfaces.http;

import org.apache.http.HttpResponse;

/**
 * 请求的提交、取消与直接下载。
 */
public interface Downloader {

    <T> int submit(Request<T> request);

    void cancel(int requestId);

    HttpResponse execute(String url) throws Exception;
}
