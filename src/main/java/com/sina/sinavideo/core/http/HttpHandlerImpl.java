/*
 * Runs HTTP requests on a small priority-ordered thread pool and reports each outcome through the
 * request's own notify methods. submit wraps a request in a RequestTask, or an UploadTask when it
 * carries a file, records it in pendingRequests by request id, and queues it; cancel finds tasks
 * by that id. Each task checks connectivity, hands the request to the HttpStack chosen at
 * construction, parses a 200 body with the request's parser or builds an InternalException from
 * any other status, and turns thrown exceptions into failures. Every path through run removes the
 * task from pendingRequests and writes one timing log line. execute(url) is a separate blocking
 * call on the same stack.
 */
package com.sina.sinavideo.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.sinavideo.core.config.HttpConfig;
import com.sina.sinavideo.core.http.stack.DefaultHttpStack;
import com.sina.sinavideo.core.http.stack.HttpStack;
import com.sina.sinavideo.core.http.stack.LegacyHttpStack;
import com.sina.sinavideo.core.exception.HttpException;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.PackException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;
import com.sina.sinavideo.core.upload.UploadFileResponse;
import com.sina.sinavideo.core.upload.UploadTask;
import com.sina.sinavideo.interfaces.http.Downloader;
import com.sina.sinavideo.interfaces.http.Request;
import com.sina.sinavideo.interfaces.http.parser.ResponseParser;
import com.sina.sinavideo.util.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Http操作实现。
 */
public abstract class HttpHandlerImpl implements Downloader {
    /**
     * Passed to each UploadTask together with this handler.
     */
    private Context context;

    /**
     * Queried for the active network before each task and in execute; a null result means there is
     * no network.
     */
    private ConnectivityManager connectivityManager;

    private String userAgent;

    private ThreadPoolExecutor executor;

    /**
     * Maps request id to its task from submit until the task finishes, fails the network check or
     * is dropped on overflow; cancel only reaches tasks still present here.
     */
    private ConcurrentHashMap<Integer, RequestTask<?>> pendingRequests;

    private HttpStack httpStack;

    private BlockingQueue<Runnable> requestQueue;

    public HttpHandlerImpl(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Picks DefaultHttpStack on Gingerbread (API level 9) and above, otherwise a
        // LegacyHttpStack configured from the shared HttpConfig.
        httpStack = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ? new DefaultHttpStack() : new LegacyHttpStack(HttpConfig.getInstance());
        pendingRequests = new ConcurrentHashMap<Integer, RequestTask<?>>();

        // PriorityBlockingQueue is unbounded, so 15 is only its starting capacity, and submit
        // enforces the limit of 15 itself. Waiting tasks are ordered by PriorityTask.compareTo: a
        // task of priority 5 leaves before one of priority 2, since comparing them gives 2 - 5 =
        // -3.
        requestQueue = new PriorityBlockingQueue<Runnable>(15);
        // Three core threads, at most four, with extra idle threads kept for one second. Because
        // this queue accepts every offer, work beyond the three running tasks waits in the queue
        // in priority order.
        executor = new ThreadPoolExecutor(3, 4, 1, TimeUnit.SECONDS, requestQueue, new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public final Thread newThread(final Runnable r) {
                // Numbers threads from 1 so each pool thread has a distinct name in logs and
                // thread dumps.
                return new Thread(r, "HttpHandlerImpl ConnectTask #" + counter.getAndIncrement());
            }
        }, new RejectedExecutionHandler() {
            @Override
            public final void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
                // Once the executor is shut down, the incoming task is neither run nor failed
                // here.
                if (!executor.isShutdown()) {
                    // Makes room by polling the queue head. Given PriorityTask.compareTo, the head
                    // is the waiting task with the highest priority. The dropped task is not run,
                    // and its caller receives a failure instead.
                    Runnable dropped = executor.getQueue().poll();
                    if (dropped instanceof RequestTask) {
                        RequestTask<?> droppedTask = (RequestTask<?>) dropped;
                        // Taking the dropped task out of pendingRequests means a later cancel with
                        // its id does nothing.
                        droppedTask.removePending(droppedTask.getRequest().getRequestId());
                        droppedTask.getRequest().notifyFailure(new InternalException("Request Canceled"));
                    }
                    // The incoming task is queued through the pool after room is made, not run on
                    // the caller's thread.
                    executor.execute(r);
                }
            }
        });
    }

    @Override
    public final <T> int submit(final Request<T> request) {
        RequestTask<T> regTask;
        // Only a request with a file goes through UploadTask, which also receives this handler and
        // the context.
        if (request.getFile() == null) {
            regTask = new RequestTask<T>(request);
        } else {
            regTask = new UploadTask<T>(this, request, context);
        }
        int reqId = request.getRequestId();
        // Registered before queueing so cancel can find the task while it still waits;
        // removePending takes the same lock.
        synchronized (pendingRequests) {
            pendingRequests.put(reqId, regTask);
        }

        // With 15 or more tasks waiting, the rejection handler is called directly: it polls and
        // fails the queue head, then queues this task. Example: 15 waiting, a 16th arrives, one
        // waiting task is failed and the new one takes its place.
        if (executor.getQueue().size() >= 15) {
            executor.getRejectedExecutionHandler().rejectedExecution(regTask, executor);
        } else {
            executor.execute(regTask);
        }
        // The id is returned even when this task's arrival dropped another one.
        return reqId;
    }

    @Override
    public final void cancel(final int requestId) {
        RequestTask<?> regTask = pendingRequests.get(Integer.valueOf(requestId));
        if (regTask != null) {
            // Clearing the parser first means a task that is already running completes with null,
            // or with an UploadFileResponse for file requests, instead of parsing its body.
            regTask.detachCallbacks();
            boolean aborted = regTask.getRequest().abort(true);
            // The error is delivered here only when abort(true) returns false. The task is then
            // also taken off the waiting queue.
            if (!aborted) {
                executor.getQueue().remove(regTask);
                regTask.getRequest().notifyFailure(new InternalException("Request Canceled"));
            }
        }
    }

    @Override
    public final HttpResponse execute(String url) throws Exception {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // -1 stands for no active network and is passed to the stack as the network type.
        int netType = networkInfo == null ? -1 : networkInfo.getType();
        // Runs on the caller's thread with the system default proxy, outside the pool,
        // pendingRequests and cancel.
        return httpStack.execute(Proxy.getDefaultHost(), Proxy.getDefaultPort(), netType, userAgent, url);
    }

    public final CookieStore getCookieStore() {
        return httpStack != null ? httpStack.getCookieStore() : null;
    }

    public final void setCookieStore(CookieStore cookieStore) {
        if (httpStack != null) {
            httpStack.setCookieStore(cookieStore);
        }
    }

    /**
     * Performs one request on a pool thread; its priority comes from the request and sets its
     * place in the queue, and subclasses can hook onStart and onFinish.
     */
    public class RequestTask<T> extends PriorityTask {
        private Request<T> request;

        /**
         * 获取当前Request.
         * 
         * @return 当前Request
         */
        public final Request<T> getRequest() {
            return request;
        }

        public RequestTask(final Request<T> r) {
            super(r.getPriority());
            this.request = r;
        }

        /**
         * 设置后自动断开与调用方的callback与parser
         */
        public final void detachCallbacks() {
            if (request != null) {
                request.setCallback(null);
                request.setParser(null);
            }
        }

        @Override
        public void run() {
            // Moves the pool thread to background priority so network work yields to the UI
            // thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // elapsedRealtime is not affected by wall-clock changes; logFinish subtracts this
            // start value to get the total time.
            long requestStart = SystemClock.elapsedRealtime();
            onStart();

            // Both stay -1 until a response arrives and are logged as -1 if the stack call throws.
            long responseTime = -1L;
            int status = -1;
            String methodName = "";
            try {
                // If building the name throws, the empty string is kept and used in errors and the
                // log.
                methodName = request.getMethodName() + " " + request.getTag();
            } catch (Exception e) {
                e.printStackTrace();
            }

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // This path returns before the try, so the finally block does not run. Pending removal
            // and logging are repeated here, while onFinish, abort(false) and httpStack.release()
            // are not called.
            if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                request.notifyFailure(new InternalException(3001, methodName));
                removePending(request.getRequestId());
                logFinish(methodName, -1, requestStart, -1);
                return;
            }

            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();
            int netType = networkInfo.getType();

            try {
                HttpResponse response = httpStack.performRequest(request, proxyHost, proxyPort, netType, userAgent);
                responseTime = SystemClock.elapsedRealtime() - requestStart;

                // 响应分发
                status = response.getStatusLine().getStatusCode();
                // Only status 200 counts as success; every other code, including other 2xx codes,
                // goes to the failure branch.
                if (status == HttpStatus.SC_OK) {
                    // 请求成功，成功处理
                    Header encoding = response.getFirstHeader("Content-Encoding");
                    ResponseParser<T> parser = (ResponseParser<T>) request.getParser();
                    if (parser == null) {
                        // 无parser返回空
                        if (request.getFile() != null) {
                            request.notifyComplete((T) new UploadFileResponse(response.getEntity()));
                        } else {
                            request.notifyComplete(null);
                        }
                    } else {
                        // 解析body
                        String url = "";
                        StringBuilder parseLog = new StringBuilder();
                        T value;
                        // A JsonResponseParser is called through its own type and the result cast
                        // to T; other parsers are called through ResponseParser.
                        if (parser instanceof JsonResponseParser) {
                            JsonResponseParser parse = (JsonResponseParser) parser;
                            if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {// gzip方式
                                value = (T) parse.parseGzip(response.getEntity(), parseLog);
                            } else {
                                value = (T) parse.parse(response.getEntity(), parseLog);
                            }
                        } else {
                            if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {// gzip方式
                                value = parser.parseGzip(response.getEntity(), parseLog);
                            } else {
                                value = parser.parse(response.getEntity(), parseLog);
                            }
                        }
                        request.notifyComplete(value);
                        try {
                            checkResponseCallback(request, url);
                        } catch (Throwable e) {
                            Logger.debug("HttpHandlerImpl", "checkResponseCallback had Throwable!", e);
                        }

                        // The parse log is filled only by the parser and is emptied once the
                        // result has been delivered.
                        int parseLen = parseLog.length();
                        if (parseLen > 0) {
                            parseLog.delete(0, parseLen);
                        }
                    }
                } else {

                    HttpEntity entity = response.getEntity();
                    Header header = entity.getContentType();
                    InternalException error;
                    String contentType = header != null ? header.toString() : null;
                    // Looks for the JSON media type after the first character of the header's
                    // string form; on a match the body, unzipped if gzip, becomes the exception
                    // detail.
                    if (!TextUtils.isEmpty(contentType) && contentType.indexOf("application/json") > 0) {
                        // 有返回数据
                        Header encoding = response.getFirstHeader("Content-Encoding");
                        String detail = (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) ? JsonResponseParser.getResponseContentGZip(entity) : JsonResponseParser.getResponseContent(entity);
                        error = new InternalException(status, methodName, detail);
                    } else {
                        error = new InternalException(status, methodName);
                    }
                    // Reads off the rest of the body before reporting, including when it was not
                    // used for the detail.
                    entity.consumeContent();
                    request.notifyFailure(error);

                    try {
                        checkResponseCallback(request, String.valueOf(status));
                    } catch (Throwable e) {
                        Logger.debug("HttpHandlerImpl", "checkResponseCallback had Throwable!", e);
                    }

                }
            } catch (PackException pe) {
                request.notifyFailure(pe);
            } catch (ClientProtocolException e) {
                // 协议错误响应异常
                request.notifyFailure(new HttpException(e));
            } catch (ConnectTimeoutException e) {
                // 连接超时
                request.notifyFailure(new HttpException(e));
            } catch (ConnectException e) {
                // 连接错误或连接被重置
                request.notifyFailure(new HttpException(e));
            } catch (SocketTimeoutException e) {
                // 传输超时
                request.notifyFailure(new HttpException(e));
            } catch (SocketException e) {
                request.notifyFailure(new HttpException(e));
            } catch (UnknownHostException e) {
                // Only this case passes methodName, so the failure names the request whose host
                // could not be resolved.
                request.notifyFailure(new HttpException(methodName, e));
            } catch (IOException e) {
                // Catches any other IOException; the subclasses above must come first, since Java
                // rejects a catch placed after one for its supertype.
                request.notifyFailure(new HttpException(e));
            } catch (ParseException e) {
                e.printStackTrace();
                request.notifyFailure(e);
            } catch (InternalException e) {
                e.getGeneralCode();
                request.notifyFailure(e);
            } catch (NullPointerException e) {
                e.printStackTrace();
                // Uses the same code as the no-network failure, with the text NullPointerException
                // in place of the method name.
                request.notifyFailure(new InternalException(3001, "NullPointerException"));
            } catch (IllegalStateException e) {
                request.notifyFailure(new HttpException(e));
            } catch (Exception e) {
                e.printStackTrace();
                request.notifyFailure(new HttpException(e));
            } catch (AssertionError e) {
                // AssertionError is an Error, not an Exception, so it needs its own catch; other
                // Errors leave run after the finally block.
                e.printStackTrace();
                request.notifyFailure(new HttpException(e));
            } finally {
                // Runs for every outcome once the network check has passed: finish hook, pending
                // removal, abort(false), stack release, then the timing log.
                onFinish();
                removePending(request.getRequestId());
                request.abort(false);
                // The same stack is shared by all pool threads and execute, and release is called
                // on it after every task.
                httpStack.release();
                // If parsing threw, status and responseTime are already set; if the stack call
                // threw, both are still -1.
                logFinish(methodName, status, requestStart, responseTime);
            }
        }

        /**
         * ASYNC. 任务开始时运行
         */
        public void onStart() {
        }

        /**
         * ASYNC. 任务结束时运行
         */
        public void onFinish() {
        }

        /**
         * Takes the same lock as submit; called at the end of run, on the no-network path, and by
         * the rejection handler for dropped tasks.
         */
        private void removePending(int requestId) {
            synchronized (pendingRequests) {
                pendingRequests.remove(requestId);
            }
        }
    }

    private void checkResponseCallback(Request<?> request, String url) {
        if (request == null)
            return;
        
    }
    
    private static void logFinish(String methodName, int status, long requestStart, long responseTime) {
        // Total time is taken at logging, so it includes parsing and callbacks, while responseTime
        // covers only the stack call. Example: start at 1000 ms, response at 1300, log at 1450
        // gives totalTime=450 and responseTime=300.
        Logger.debug("HttpHandlerImpl", "doInfinally{" + methodName + ",[status=" + status + ",totalTime=" + (SystemClock.elapsedRealtime() - requestStart) + ",responseTime=" + responseTime + "]" + "}");

    }

}
