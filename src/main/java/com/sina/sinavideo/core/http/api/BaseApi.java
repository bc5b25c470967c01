package com.sina.sinavideo.core.http.api;

import android.content.Context;

import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.http.Downloader;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 接口封装的基类：按请求 id 登记回调，取消时从下载器撤下请求并注销回调。
 */
public class BaseApi {

    protected Downloader downloader;

    private ConcurrentHashMap<Integer, RequestCallback<?>> callbacks = new ConcurrentHashMap<Integer, RequestCallback<?>>();

    public BaseApi(Downloader downloader, Context context) {
        this.downloader = downloader;
    }

    public void addCallback(RequestCallback<?> callback, int requestId) {
        if (callback != null) {
            callbacks.put(requestId, callback);
        }
    }

    /**
     * 只有登记在该 id 下的正是这个回调时才注销。
     */
    public void removeCallback(RequestCallback<?> callback, int requestId) {
        callbacks.remove(requestId, callback);
    }

    public void cancelRequest(int requestId) {
        callbacks.remove(requestId);
        downloader.cancel(requestId);
    }

    public void cancelRequest(RequestCallback<?> callback, int requestId) {
        removeCallback(callback, requestId);
        downloader.cancel(requestId);
    }
}
