/*
 * Receives the outcome of one request: either onComplete with the result or onFailure with the
 * error, each with the request's id.
 */
package com.sina.sinavideo.interfaces.callback;

import com.sina.sinavideo.interfaces.error.RequestError;

/**
 * 请求结果回调。
 * 
 * @param <T> 返回数据类型
 */
public interface RequestCallback<T> {

    void onComplete(int requestId, T result);

    void onFailure(int requestId, RequestError error);
}
