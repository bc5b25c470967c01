/*
 * Adds nothing to RequestTask beyond its constructor, so the request is run exactly as the handler
 * runs any other.
 */
package com.sina.sinavideo.core.upload;

import android.content.Context;

import com.sina.sinavideo.core.http.HttpHandlerImpl;
import com.sina.sinavideo.interfaces.http.Request;

/**
 * 带文件的请求任务：文件作为请求体发出，没有解析器时回调得到 UploadFileResponse。
 */
public class UploadTask<T> extends HttpHandlerImpl.RequestTask<T> {

    public UploadTask(HttpHandlerImpl handler, Request<T> request, Context context) {
        // RequestTask is an inner class of HttpHandlerImpl, so the superclass constructor is
        // called on the given handler instance.
        handler.super(request);
    }
}
