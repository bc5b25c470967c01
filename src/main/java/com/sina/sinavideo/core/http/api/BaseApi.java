/*
 * Lets API classes send requests and get each result on the main thread, through the callback
 * registered for that request id. Every request that goes through the wrapped downloader reports
 * to one dispatcher. The dispatcher posts to the main thread and there removes the id's callback
 * before calling it, so each callback fires at most once. Cancelling or removing a callback before
 * that posted task runs stops the result from being delivered.
 */
package com.sina.sinavideo.core.http.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.http.Downloader;
import com.sina.sinavideo.interfaces.http.Request;

import org.apache.http.HttpResponse;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 接口封装的基类：按请求 id 登记回调，结果在主线程交给登记的回调；取消时从下载器撤下请求并注销回调，
 * 已注销的回调不再收到结果。
 */
public class BaseApi {

    protected Downloader downloader;

    private ConcurrentHashMap<Integer, RequestCallback<?>> callbacks = new ConcurrentHashMap<Integer, RequestCallback<?>>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseApi(final Downloader downloader, Context context) {
        // Requests go out through this downloader, which routes their results to the main thread.
        this.downloader = new Downloader() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public <T> int submit(Request<T> request) {
                // Replaces any callback set on the request, so every result goes through the
                // dispatcher and the registered-callback lookup.
                request.setCallback((RequestCallback) dispatcher);
                return downloader.submit(request);
            }

            @Override
            public void cancel(int requestId) {
                downloader.cancel(requestId);
            }

            @Override
            public HttpResponse execute(String url) throws Exception {
                return downloader.execute(url);
            }
        };
    }

    /**
     * May be called on any thread. The handler is built on the main Looper, so the lookup and the
     * callback run on the main thread.
     */
    private final RequestCallback<Object> dispatcher = new RequestCallback<Object>() {
        @Override
        public void onComplete(final int requestId, final Object data) {
            mainHandler.post(new Runnable() {
                @SuppressWarnings({ "unchecked", "rawtypes" })
                @Override
                public void run() {
                    // remove rather than get makes delivery one-shot and frees the entry. An id
                    // with no callback, or one already cancelled, is dropped.
                    RequestCallback callback = callbacks.remove(requestId);
                    if (callback != null) {
                        callback.onComplete(requestId, data);
                    }
                }
            });
        }

        @Override
        public void onFailure(final int requestId, final RequestError error) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    RequestCallback<?> callback = callbacks.remove(requestId);
                    if (callback != null) {
                        callback.onFailure(requestId, error);
                    }
                }
            });
        }
    };

    public void addCallback(RequestCallback<?> callback, int requestId) {
        if (callback != null) {
            // A null callback is ignored. A second callback for the same id replaces the first.
            callbacks.put(requestId, callback);
        }
    }

    /**
     * 只有登记在该 id 下的正是这个回调时才注销。
     */
    public void removeCallback(RequestCallback<?> callback, int requestId) {
        // Uses ConcurrentHashMap's conditional remove, so a newer callback registered under the
        // same id is left alone.
        callbacks.remove(requestId, callback);
    }

    public void cancelRequest(int requestId) {
        // The callback is removed first, so a result already posted for this id finds nothing and
        // is not delivered.
        callbacks.remove(requestId);
        downloader.cancel(requestId);
    }

    public void cancelRequest(RequestCallback<?> callback, int requestId) {
        removeCallback(callback, requestId);
        downloader.cancel(requestId);
    }
}
