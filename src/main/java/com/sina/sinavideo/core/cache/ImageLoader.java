/*
 * Loads images by URL and either sets them on an ImageView or hands them to a BitmapProcessor
 * callback. Lookups go through three tiers: a size-keyed LRU memory cache, a soft-reference map
 * that takes bitmaps evicted from it, and a disk cache. display() checks memory on the main
 * thread, then deduplicates the request and pushes it onto a stack, or a FIFO queue when mLifo is
 * false. processQueue sends one request at a time to a background HandlerThread, which reads the
 * disk cache and on a miss submits a BitmapTask to a bounded download pool. After each request the
 * worker posts a what-2 message back to mResultHandler, which delivers any disk hit, marks the
 * worker ready and sends the next request. The ImageView tag holds the URL the view currently
 * wants, and every delivery path applies a bitmap only while the tag still equals the request's
 * URL.
 */
package com.sina.sinavideo.core.cache;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sina.sinavideo.interfaces.http.Downloader;
import com.sina.sinavideo.util.FileUtil;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.NetworkUtils;
import com.sina.sinavideo.util.toast.ToastHelper;

import org.apache.http.HttpResponse;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 图片缓存管理器
 * 
 * <p>
 * 根据url加载图片，可以放到ImageView中去(带回调)，也可以直接返回bitmap，如果本地又缓存则取本地图片，<br/>
 * 否则从网络加载，网络下载图片最终都会保存在本地，图片缓存根据url存储，图片缓存使用两级内容缓存+SD卡缓存。
 * </p>
 * 
 */
public final class ImageLoader {
    /**
     * 图片队列后进先出
     */
    private boolean mLifo = true;
    /**
     * 等待操作图片任务的栈
     */
    private Stack<LoadRequest> mPendingStack = new Stack<LoadRequest>();
    /**
     * 等待操作图片任务的队列
     */
    private Queue<LoadRequest> mPendingQueue = new LinkedList<LoadRequest>();
    /**
     * 正在操作图片任务的队列
     */
    private Queue<LoadRequest> mInFlightQueue = new LinkedList<LoadRequest>();
    /**
     * 工作线程的 Handler，在后台读取缓存并分发下载任务
     */
    private Handler mWorkerHandler;
    /**
     * 主线程结果处理：把加载结果交给请求方，并调度下一个任务
     */
    private Handler mResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, because create() only builds the instance there. Each
            // what-1 request the worker finishes posts one what-2 message here, and the
            // duplicate-download branch posts its own before it returns. So the head of
            // mInFlightQueue is the request this message answers.
            if (msg != null) {
                switch (msg.what) {
                    case 2: {
                        LoadRequest request;
                        try {
                            // remove() throws NoSuchElementException on an empty queue. That case
                            // is caught and treated as no request, so the ready flag below is
                            // still reset.
                            request = mInFlightQueue.remove();
                        } catch (NoSuchElementException e) {
                            e.printStackTrace();
                            request = null;
                        }
                        if (request != null) {
                            // obj is the bitmap the worker read from the disk cache. It is null
                            // when the worker started a download instead, because BitmapTask
                            // delivers downloaded bitmaps itself.
                            Object obj = msg.obj;
                            if (request.mImageView == null) {
                                // 只有回调的请求
                                if (request.mCallback != null) {
                                    // A callback-only request gets the bitmap on a disk hit,
                                    // otherwise transform(null). Either break skips straight to
                                    // resetting mReady.
                                    if (obj != null && obj instanceof Bitmap) {
                                        request.mCallback.transform((Bitmap) obj);
                                        break;
                                    }
                                    request.mCallback.transform(null);
                                }
                                break;
                            }
                            // The view's tag is compared with the request URL before anything is
                            // set. display() retags a reused view with its new URL, so a late
                            // result for the old URL is dropped here.
                            if ((request.mImageView.getTag() != null) && (request.mUrl != null) && (obj != null)
                                && (obj instanceof Bitmap)) {
                                Bitmap bitmap = (Bitmap) obj;
                                // 控件仍然对应该url时才设置图片
                                if (request.mUrl.equals((String) request.mImageView.getTag())) {
                                    // Disk-cache hits are set without the fade animation.
                                    // BitmapTask downloads pass true instead.
                                    applyBitmap(request.mImageView, bitmap, false, request.mCallback);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // The worker is marked free and the next pending request is dispatched for every
            // message, including null or unknown ones. The null check keeps this from creating the
            // worker thread before any request has been enqueued.
            mReady = true;
            if (mWorkerHandler != null) {
                processQueue();
            }
        }
    };
    /**
     * 图片过渡动画监听
     */
    private TransitionListener mTransitionListener;
    /**
     * 工作线程是否空闲，可以处理下一个任务
     */
    private boolean mReady = true;
    /**
     * 系统 sdk 版本
     */
    private final int mSdkVersion;
    /**
     * 下载线程池
     */
    private ThreadPoolExecutor mExecutor;
    /**
     * 下载线程池的任务队列
     */
    private BlockingQueue<Runnable> mTaskQueue;
    /**
     * 网络下载器
     */
    private Downloader mDownloader;
    /**
     * 磁盘缓存
     */
    private DiskLruCache mDiskCache;
    /**
     * 移出第一级缓存的图片是否直接回收
     */
    private boolean mRecycling;
    /**
     * 第一级缓存
     */
    private android.support.v4.util.LruCache<String, Bitmap> mMemoryCache;
    /**
     * 第二级缓存
     */
    private LinkedHashMap<String, SoftReference<Bitmap>> mSoftCache;
    /**
     * 缓存管理器单例
     */
    private static ImageLoader sInstance;
    /**
     * 屏幕密度
     */
    private float mDensity;
    /**
     * 是否允许从网络加载
     */
    private boolean mNetworkEnabled = true;
    /**
     * 主线程 Handler
     */
    private Handler mMainHandler;
    /**
     * 屏幕宽度
     */
    private int mScreenWidth;
    /**
     * 屏幕高度
     */
    private int mScreenHeight;
    /**
     * 应用 Context
     */
    private Context mAppContext;

    // ********** 内部类 **********
    /**
     * 图片任务封装(其实就是对ImageView和图片URL封装)
     *
     */
    final class LoadRequest {
        /**
         * 要设置图片的控件
         */
        ImageView mImageView;
        /**
         * 图片URL
         */
        String mUrl;
        /**
         * 本地缓存文件路径
         */
        String mPath;
        /**
         * 图片未加载完成时显示的图片ResId
         */
        int mPlaceholderRes;
        /**
         * 请求图片的目标宽度
         */
        int mTargetWidth = 0;
        /**
         * 请求图片的目标高度
         */
        int mTargetHeight = 0;
        /**
         * 将图片保存在SD(扩展存储)卡中
         */
        boolean mSaveToDisk;
        /**
         * 时间戳
         */
        long mTimestamp;
        /**
         * 是否为本地图片(url 不以 http 开头)，本地图片不从网络下载
         */
        boolean mLocalOnly = false;
        /**
         * 图片加载完成后的回调
         */
        BitmapProcessor mCallback;

        /**
         * 构造初始化
         * 
         * @param imageView
         * @param url
         * @param path
         * @param placeholderRes 占位图片
         * @param targetWidth
         * @param targetHeight
         * @param callback
         * @param localOnly
         */
        LoadRequest(ImageView imageView, String url, String path, int placeholderRes, int targetWidth, int targetHeight,
            BitmapProcessor callback, boolean localOnly) {
            // Every request built here starts with mTimestamp 0 and mSaveToDisk true. BitmapTask
            // reads mSaveToDisk to choose between writing the download to disk and decoding the
            // stream directly.
            this.mImageView = imageView;
            this.mUrl = url;
            this.mPath = path;
            this.mPlaceholderRes = placeholderRes;
            this.mTargetWidth = targetWidth;
            this.mTargetHeight = targetHeight;
            this.mTimestamp = 0;
            this.mCallback = callback;
            this.mSaveToDisk = true;
            this.mLocalOnly = localOnly;
        }
    }

    /**
     * 
     * 图片任务
     * 
     */
    public final class BitmapTask implements Runnable {

        /**
         * 图片任务请求
         */
        private LoadRequest mRequest;

        /**
         * 构造初始化
         * 
         * @param request 图片任务请求
         */
        public BitmapTask(LoadRequest request) {
            this.mRequest = request;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // The hash is the URL's hash, so two tasks for the same URL compare equal through
            // equals(). When the request or its URL is null, as after cancel() clears mRequest,
            // the identity hash is used instead.
            int code = 0;
            try {
                if ((this.mRequest == null) || (this.mRequest.mUrl == null)) {
                    return super.hashCode();
                }
                code = this.mRequest.mUrl.hashCode();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d("ImageLoader", "hashCode === has exception!", e);
                try {
                    code = super.hashCode();
                } catch (Exception e2) {
                    // 忽略
                }
            }
            return code;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object object) {
            if (object == null) {
                return false;
            }
            // Equality is decided by hash codes alone. This is what lets mTaskQueue.contains(task)
            // find a waiting task for the same URL.
            return hashCode() == object.hashCode() ? true : false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Runs on a pool thread. bitmap stays null on every failure path, so the delivery step
            // at the end sees a failed download as a null result.
            InputStream input = null;
            Bitmap bitmap = null;
            // Lowers this pool thread to background priority so downloads and decoding compete
            // less with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            String url = this.mRequest.mUrl;
            try {
                // mNetworkEnabled is checked again here because the task may have waited in the
                // queue after the worker checked it.
                if (!mNetworkEnabled) {
                    // 不允许从网络加载，直接重置请求
                    clearRequest(url, this.mRequest);
                } else { // 网络可用
                    // openStream returns the HTTP entity's content stream. A null stream leaves
                    // bitmap null, so nothing is cached and no view is updated.
                    if ((input = openStream(url)) != null) {
                        String path = this.mRequest.mPath;
                        if (this.mRequest.mSaveToDisk) {
                            // With both target sizes positive, the path is recomputed from the
                            // disk cache's file for the URL instead of the request's stored path.
                            // If that lookup throws, the stored path is kept.
                            if ((this.mRequest.mTargetWidth > 0) && (this.mRequest.mTargetHeight > 0)) { // 宽高都大于0
                                // 根据 imageUrl 获取在sd卡缓存的路径
                                try {
                                    path = mDiskCache.getFile(url).getAbsolutePath();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // 将流保存到 DiskCache
                            mDiskCache.saveStream(url, input, path);
                            // For example, a 200x150 target calls getScaledBitmap(url, path, 200,
                            // 150). A view request without positive sizes also goes through
                            // getScaledBitmap with those values. Only a callback-only request
                            // without sizes reads the full bitmap.
                            if ((this.mRequest.mTargetWidth > 0) && (this.mRequest.mTargetHeight > 0)) {
                                // 根据url获取缓存在本地的bitmap
                                bitmap = mDiskCache.getScaledBitmap(url, path, this.mRequest.mTargetWidth,
                                    this.mRequest.mTargetHeight);
                            } else if (this.mRequest.mImageView != null) {
                                bitmap = mDiskCache.getScaledBitmap(url, path, this.mRequest.mTargetWidth,
                                    this.mRequest.mTargetHeight);
                            } else {
                                // 根据url获取缓存在本地的bitmap
                                bitmap = mDiskCache.getBitmap(url, path);
                            }
                        } else {
                            // 不需要保存到disk
                            if ((this.mRequest.mTargetWidth > 0) && (this.mRequest.mTargetHeight > 0)) {
                                // Without a disk save the stream is decoded directly. A
                                // callback-only request without sizes passes -1, -1, as in the
                                // last branch below.
                                bitmap = DiskLruCache.decodeStream(input, this.mRequest.mTargetWidth, this.mRequest.mTargetHeight);
                            } else if (this.mRequest.mImageView != null) {
                                bitmap = DiskLruCache.decodeStream(input, this.mRequest.mTargetWidth, this.mRequest.mTargetHeight);
                            } else {
                                bitmap = DiskLruCache.decodeStream(input, -1, -1);
                            }
                        }

                        // The memory key is the URL plus the size suffix, e.g. url + "_200_150".
                        // This is the same key display() builds, so the next display at that view
                        // size hits memory.
                        if ((bitmap != null) && (url != null)) {
                            // 不空则缓存到 原图片缓存中
                            mMemoryCache.put(
                                url + buildSizeKey(this.mRequest.mTargetWidth, this.mRequest.mTargetHeight), bitmap);
                        }
                    }
                }
            } catch (UnknownHostException e) {
                Logger.d("ImageLoader", "UnknownHostException 应该是断网了 = " + url);
                clearRequest(url, this.mRequest);
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                // 读流超时，不要删除这个异常捕获!!
                Logger.d("ImageLoader", "SocketTimeoutException 读流超时 = " + url);
                clearRequest(url, this.mRequest);
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                clearRequest(url, this.mRequest);
                e.printStackTrace();
            } catch (Exception e) {
                Logger.d("ImageLoader", "Exception 其他异常 = " + url);
                clearRequest(url, this.mRequest);
                e.printStackTrace();
            }

            // View requests get the bitmap only when the download succeeded and the view's tag
            // still equals this URL. The view is set through mMainHandler because views may only
            // be touched on the main thread. Downloads pass animate true, so they fade in.
            if (this.mRequest.mImageView != null) {
                if ((bitmap != null) && (url.equals((String) this.mRequest.mImageView.getTag()))) {
                    final ImageView view = this.mRequest.mImageView;
                    final Bitmap bmp = bitmap;
                    final BitmapProcessor processor = this.mRequest.mCallback;
                    if (mMainHandler != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                applyBitmap(view, bmp, true, processor);
                            }

                        });
                    }
                }
            } else if (this.mRequest.mCallback != null) {
                // Callback-only requests get transform() called directly on this pool thread, not
                // on the main thread.
                this.mRequest.mCallback.transform(bitmap);
            }
        }

        /**
         * 取消任务
         */
        public void cancel() {
            // Called by the worker when it evicts the oldest waiting task from a full queue. The
            // view tag is reset only if it still equals this URL, so a later display() for that
            // URL is not skipped by its same-tag check. A callback-only request is told null
            // instead.
            if (this.mRequest != null) { // 如果取消的时候请求图片的任务不空
                if (this.mRequest.mImageView != null) { // 请求设置的控件不空
                    if (this.mRequest.mUrl.equals((String) this.mRequest.mImageView.getTag())) {
                        this.mRequest.mImageView.setTag(null);
                    }
                } else if (this.mRequest.mCallback != null) {
                    this.mRequest.mCallback.transform(null);
                }
                // Clearing mRequest makes hashCode fall back to the identity hash, so this
                // cancelled task no longer matches tasks for its URL.
                this.mRequest = null;
            }
        }

    }

    /**
     * 
     * 图片处理转换回调接口
     * 
     */
    public interface BitmapProcessor {

        /**
         * 处理加载到的图片
         * 
         * @param source 加载到的图片，可能为null
         * @return 处理后的图片
         */
        Bitmap transform(Bitmap source);

        /**
         * 
         * @return 是否不使用过渡动画
         */
        boolean isNoTransition();

    }

    /**
     * 
     * 图片过渡动画监听
     * 
     */
    public interface TransitionListener {

    }

    /**
     * 处理队列
     */
    final class LoaderHandler extends Handler {

        /**
         * 
         * @param looper 工作线程的 Looper
         */
        public LoaderHandler(Looper looper) {
            super(looper);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public final void handleMessage(Message msg) {
            // Runs on the single worker HandlerThread, so disk-cache reads happen one request at a
            // time and off the main thread.
            if (msg == null) {
                return;
            }

            switch (msg.what) {
                case 1: {
                    Bitmap bitmap = null;
                    LoadRequest request = null;
                    if ((msg.obj != null) && (msg.obj instanceof LoadRequest)) {
                        request = (LoadRequest) msg.obj;
                        String url = request.mUrl;
                        if (url == null) {
                            return;
                        }
                        String sizeKey = null;
                        int width = request.mTargetWidth;
                        int height = request.mTargetHeight;
                        // For example, width 200 and height 150 give "_200_150". If either size is
                        // zero or negative the suffix is "", and the cache key is the bare URL.
                        sizeKey = buildSizeKey(width, height);
                        // Sized requests read a scaled bitmap from disk, unsized ones the full
                        // image. With no disk cache, bitmap stays null and the download path is
                        // taken.
                        if (mDiskCache != null) { // 如果磁盘缓存不空
                            if ((width > 0) && (height > 0)) {
                                bitmap = mDiskCache.getScaledBitmap(url, request.mPath, width, height);
                            } else {
                                bitmap = mDiskCache.getBitmap(url, request.mPath);
                            }
                        }

                        if (bitmap != null) { // bitmap不空，将该bitmap保存至内存缓存
                            // The bitmap is stored only when the key is absent. Replacing an
                            // existing entry would pass the old bitmap to entryRemoved, which
                            // moves it to the soft cache or recycles it.
                            if (mMemoryCache.get(new StringBuilder().append(url).append(sizeKey).toString()) == null) {// 原图不存在
                                // 将图片缓存至内存
                                mMemoryCache.put(new StringBuilder().append(url).append(sizeKey).toString(), bitmap);
                            }
                        } else { // bitmap 空，下载图片
                            // Only remote URLs are downloaded, and only while the device reports a
                            // network. A local file that failed to decode, or any request made
                            // while offline, falls to the else branch and ends with a reset tag or
                            // a null callback.
                            if (!request.mLocalOnly && NetworkUtils.isNetworkAvailable(mAppContext)) {
                                if (mNetworkEnabled) {
                                    BitmapTask task = new BitmapTask(request);
                                    // mTaskQueue is the pool's queue of capacity 20. When it is
                                    // full and a task for the same URL is already waiting, this
                                    // request is dropped: it is cleared and its own result message
                                    // is sent. Otherwise the oldest waiting task is removed and
                                    // cancelled to make room.
                                    if (mTaskQueue.size() >= 20) {
                                        if (mTaskQueue.contains(task)) {
                                            clearRequest(url, request);
                                            if (mResultHandler != null) {
                                                // 通知结果处理队列
                                                Message resultMsg = mResultHandler.obtainMessage(2, null);
                                                mResultHandler.sendMessage(resultMsg);
                                            }
                                            return;
                                        } else {
                                            // remove() takes the head of the queue, which is the
                                            // task that has waited longest. The cast holds because
                                            // BitmapTask is the only kind of Runnable submitted
                                            // here.
                                            BitmapTask oldest = (BitmapTask) mTaskQueue.remove();
                                            oldest.cancel();
                                        }
                                    }
                                    // With fewer than 4 threads running, the task starts on a new
                                    // thread; otherwise it waits in mTaskQueue. A rejection drops
                                    // the oldest queued task under the pool's DiscardOldestPolicy.
                                    mExecutor.execute(task);
                                } else {
                                    // 如果不允许从网络加载，置空图片
                                    if (request.mImageView != null) {
                                        if (url.equals((String) request.mImageView.getTag())) {
                                            request.mImageView.setTag(null);
                                        }
                                    } else if (request.mCallback != null) {
                                        request.mCallback.transform(null);
                                    }
                                }
                            } else { // 如果图片不存在，则置空
                                if (request.mImageView != null) {// view非空
                                    if (url.equals((String) request.mImageView.getTag())) {// control tag非空且等于url
                                        request.mImageView.setTag(null);// 控件置空
                                    }
                                } else if (request.mCallback != null) {
                                    // 图片处理转换回调
                                    request.mCallback.transform(null);
                                }
                            }
                        }
                    }
                    // bitmap is non-null here only after a disk hit. For a download it is null,
                    // and the result handler frees the worker at once, so the next request starts
                    // while the download runs on the pool.
                    if (mResultHandler != null) {
                        Message resultMsg = mResultHandler.obtainMessage(2, bitmap);
                        mResultHandler.sendMessage(resultMsg);
                    }
                    break;
                }
                case 3: {
                    // 退出工作线程的消息循环
                    Looper.myLooper().quit();
                    break;
                }
            }
        }

    }

    /**
     * 构造初始化
     */
    private ImageLoader(Context context, Downloader downloader) {
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        this.mAppContext = context.getApplicationContext();
        ToastHelper.getInstance().init(this.mAppContext);
        Resources resources = this.mAppContext.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        this.mDensity = dm.density;
        this.mScreenWidth = dm.widthPixels;
        this.mScreenHeight = dm.heightPixels;
        // This handler is bound to the calling thread's Looper, which is the main thread because
        // create() only allows construction there.
        this.mMainHandler = new Handler();
        this.mDownloader = downloader;
        // Capacity 20 is the same bound the worker checks before submitting a download.
        this.mTaskQueue = new LinkedBlockingQueue(20);
        // 4 core threads, at most 5, with a 1-second keep-alive for the extra one. The fifth
        // thread is only started when the 20-slot queue is full. Threads are named "ImageLoader
        // #1", "ImageLoader #2" and so on.
        this.mExecutor = new ThreadPoolExecutor(4, 5, 1L, TimeUnit.SECONDS, this.mTaskQueue, new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(r, "ImageLoader #" + mCount.getAndIncrement());
            }
        }, new ThreadPoolExecutor.DiscardOldestPolicy());
        this.mSdkVersion = android.os.Build.VERSION.SDK_INT;

        // The memory budget is one eighth of the app's memory class, capped at 64 MB on API 12 and
        // later or 32 MB before it. For example, memClass 48 gives 48*1024*1024/8 = 6291456 bytes,
        // and memClass 128 on a newer device is capped to 64, giving 8388608 bytes.
        int sdkcacheSize = 8;
        ActivityManager am = (ActivityManager) this.mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        Logger.d("ImageLoader", "ImageLoader  =========== memClass = " + memClass);
        if (this.mSdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // 如果 sdk 版本大于等于12，内存等级最多按64MB计算
            if (memClass > 64) {
                memClass = 64;
            }
        } else {
            // 如果 sdk 版本小于12，内存等级最多按32MB计算
            if (memClass > 32) {
                memClass = 32;
            }
        }
        final int cacheSize = (memClass * 1024 * 1024) / sdkcacheSize;
        Logger.d("ImageLoader", "ImageLoader  =========== cacheSize = " + cacheSize);
        this.mMemoryCache = new android.support.v4.util.LruCache<String, Bitmap>(cacheSize) {

            /**
             * 计算图片占用的内存大小
             */
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are weighed in bytes so that they add up against the byte-sized
                // cacheSize rather than counting as one each.
                return ImageLoader.this.sizeOf(value);
            }

            /**
             * 图片被移出第一级缓存时调用
             */
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // The LruCache calls this on eviction, on remove and on replacement. With
                // mRecycling set, the dropped bitmap is recycled at once. Otherwise it is kept
                // softly in mSoftCache, where getFromCache can still find it.
                if (mRecycling) {
                    // 如果需要回收当图片，则只需要回收第一级buffer
                    if (oldValue != null) {
                        oldValue.recycle();
                    }
                } else {
                    // 将退出的元素作为第二级buffer缓存下来
                    if (!TextUtils.isEmpty(key)) {
                        // This runs on whichever thread did the put (worker, pool or main), so it
                        // locks mSoftCache just as getFromCache does. A promotion inside
                        // getFromCache already holds this lock and re-enters it on the same
                        // thread.
                        synchronized (mSoftCache) {
                        try {
                            if (oldValue != null) {
                                mSoftCache.put(key, new SoftReference<Bitmap>(oldValue));
                            } else {
                                // 如果oldValue 为空
                                SoftReference<Bitmap> oldRef = mSoftCache.remove(key);
                                Bitmap old = null;
                                if (oldRef == null) {
                                    old = null;
                                } else {
                                    old = oldRef.get();
                                }
                                if ((old != null) && !old.isRecycled()) {
                                    old.recycle();
                                }
                            }
                        } catch (Exception e) {
                            Logger.e("ImageLoader", new StringBuilder().append("key = ").append(key)
                                .append(" - oldValue = ").append(oldValue).toString(), e);
                            e.printStackTrace();
                        }
                        }
                    }
                }
            }

        };
        // The third constructor argument makes this map access-ordered, so get() moves an entry to
        // the end and the eldest entry is the least recently used. When an insert makes the size
        // 31, the eldest entry is dropped, so at most 30 are kept.
        this.mSoftCache = new LinkedHashMap<String, SoftReference<Bitmap>>(15, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
                if (size() > 30) { // 如果第二级buffer个数超过了30个
                    // Requests a garbage collection each time the soft cache overflows, before the
                    // eldest entry is dropped.
                    System.gc();
                    return true;
                }
                return false;
            }
        };

        // The disk cache is opened on the SD card when one is available. If open returns null, a
        // toast is shown and mDiskCache stays null; getCachePath then returns null, so display()
        // enqueues nothing for remote URLs.
        this.mDiskCache = DiskLruCache.open(mAppContext, FileUtil.isSdcardAvailable());
        Logger.d("ImageLoader", "mDensity = " + this.mDensity + " -- mDiskCache == " + this.mDiskCache);
        if (this.mDiskCache == null) {
            ToastHelper.getInstance().show("sdcard已写保护,图片无法加载！");
        } else {
            // The disk cache is given the screen density as its scale.
            this.mDiskCache.setScale(this.mDensity);
        }
    }

    // ********** 接口 **********
    /**
     * 创建单例，只能在 UI 线程调用
     * 
     * @param context
     * @param downloader
     * @return 单例
     */
    public synchronized static ImageLoader create(Context context, Downloader downloader) {
        // Construction is restricted to the UI thread because the handlers created in the
        // constructor bind to the calling thread's Looper. The first call's context and downloader
        // are kept; later calls return the same instance and ignore their arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }
        if (sInstance == null) {
            sInstance = new ImageLoader(context, downloader);
        }
        return sInstance;
    }

    /**
     * 
     * @return 单例，未创建时为null
     */
    public static ImageLoader getInstance() {
        // Returns null until create() has run. Unlike create(), it is not synchronized.
        return sInstance;
    }

    /**
     * 显示图片
     * 
     * @param imageView 要置图片的控件
     * @param url 请求的图片的URL
     * @param placeholderRes 图片显示的占位图片
     * @param callback 图片结果回调
     */
    public void display(final ImageView imageView, final String url, final int placeholderRes, final BitmapProcessor callback) {
        // A null ImageView does nothing. Otherwise the view's tag becomes the URL it now expects,
        // and all delivery paths compare against that tag.
        if (imageView != null) { // 控件不空
            // If the view is already tagged with this URL, a load is pending or done and nothing
            // is repeated. Failure paths reset the tag to null, which lets a later call retry.
            if ((imageView.getTag() != null) && (imageView.getTag().toString().equals(url))) {
                return;
            }
            if (placeholderRes > 0) {
                // 控件置要显示的占位图片id
                String cachePath = null;
                // With cachePath null the placeholder resource is set. An OutOfMemoryError while
                // loading it is printed and the load continues.
                if (TextUtils.isEmpty(cachePath)) {
                    try {
                        imageView.setImageResource(placeholderRes);
                    } catch (OutOfMemoryError oom) {
                        oom.printStackTrace();
                    }
                } else {
                    Bitmap bitmap = getFromCache(cachePath);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        try {
                            imageView.setImageResource(placeholderRes);
                        } catch (OutOfMemoryError oom) {
                            oom.printStackTrace();
                        }
                    }
                }
            }
            // 置当前请求图片的控件的tag
            imageView.setTag(url);
            if (!TextUtils.isEmpty(url)) { // 如果url不为空
                boolean localOnly = true;
                // Any URL that does not start with "http" (https included) is a local file path
                // and is never downloaded.
                if (!url.startsWith("http")) {
                } else {
                    localOnly = false;
                }

                String sizeKey = null;
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                int srcTargetWidth = layoutParams.width;
                int srcTargetHeight = layoutParams.height;
                // The target size comes from the view's measured size, its layout params, its max
                // size and finally the screen size; see resolveDimension.
                int targetWidth = resolveDimension(imageView, srcTargetWidth, true);
                int targetHeight = resolveDimension(imageView, srcTargetHeight, false);
                sizeKey = buildSizeKey(targetWidth, targetHeight);
                // A memory hit with this size suffix is applied immediately on the main thread,
                // without animation, and no request is queued.
                Bitmap bitmap = getFromCache(url + sizeKey);
                if (bitmap != null) { // bitmap 不空
                    applyBitmap(imageView, bitmap, false, callback);
                    return;
                }
                String path = null;
                // For a local file the URL itself is the path to decode. For a remote URL the path
                // is the disk cache's file for it, which is null when there is no disk cache; then
                // nothing is enqueued.
                if (localOnly) {
                    path = url;
                } else {
                    path = getCachePath(url);
                }
                if (path != null) {
                    enqueue(new LoadRequest(imageView, url, path, placeholderRes, targetWidth, targetHeight, callback, localOnly));
                } else {
                    return;
                }
            }
        }
    }

    /**
     * 加入队列.
     * 
     * @param request 图片请求封装类
     */
    private void enqueue(LoadRequest request) {
        // 栈或者队列
        Iterator<LoadRequest> iter = null;
        // Duplicates are searched in whichever container is active, the stack when mLifo is true
        // and the queue otherwise.
        if (this.mLifo) {
            iter = this.mPendingStack.iterator();
        } else {
            iter = this.mPendingQueue.iterator();
        }
        // 没有控件时按url去重，否则按控件去重
        boolean cbOnly = request.mImageView == null;
        while (iter.hasNext()) {
            if (cbOnly) { // 如果 CallBack 请求的话
                if (request.mUrl.equals(iter.next().mUrl)) {
                    iter.remove();
                }
            } else {
                LoadRequest pending = iter.next();
                if (pending.mImageView == request.mImageView) { // 如果该请求问加入队列之前已经存在，则删除队列中的old request，则后面的放到前面去
                    iter.remove();
                }
            }
        }

        // 加入栈或队列
        if (this.mLifo) {
            // On the stack the newest request is popped first by processQueue. On the queue
            // requests are served in arrival order.
            this.mPendingStack.push(request);
        } else {
            this.mPendingQueue.add(request);
        }

        processQueue();
    }

    /**
     * 处理任务队列
     */
    private void processQueue() {
        // Runs on the main thread, from enqueue and from mResultHandler. The worker thread and its
        // handler are created lazily on the first call and reused after that.
        if (mWorkerHandler == null) { // 第一次运行时会初始化mWorkerHandler
            HandlerThread workerThread = new HandlerThread("ImageLoader");
            workerThread.start();
            mWorkerHandler = new LoaderHandler(workerThread.getLooper());
        }

        // mReady is false while the worker holds a request, so at most one request is at the
        // worker at a time. The next one is sent when mResultHandler gets that request's result.
        if (mReady) {
            LoadRequest request = null;
            if (!this.mLifo) {
                request = mPendingQueue.poll();
            } else if (mPendingStack.size() > 0) {
                request = mPendingStack.pop();
            }

            if (request != null) { // 取到任务则交给工作线程
                Message m = mWorkerHandler.obtainMessage(1, request);
                mWorkerHandler.sendMessage(m);
                mReady = false;
                // In-flight requests are added in the same order they are sent, which lets
                // mResultHandler match each result by removing from the head.
                mInFlightQueue.add(request);
            }
        }
    }

    /**
     * 请求失败时重置请求：控件 tag 仍为该url则清空，只有回调时回调null
     * 
     * @param url 图片地址
     * @param request 图片请求
     */
    private static void clearRequest(String url, LoadRequest request) {
        // The view's tag is reset only if it still equals this URL, so a newer URL set by
        // display() is kept. Callback-only requests get transform(null).
        if (request.mImageView != null) {
            if (url.equals((String) request.mImageView.getTag())) {
                request.mImageView.setTag(null);
            }
        } else if (request.mCallback != null) {
            request.mCallback.transform(null);
        }
    }

    /**
     * 设置图片
     * 
     * <p>
     * 先经回调处理图片，需要动画时以渐变方式显示
     * </p>
     * 
     * @param imageView
     * @param bitmap
     * @param animate
     * @param callback
     */
    private void applyBitmap(ImageView imageView, Bitmap bitmap, boolean animate, BitmapProcessor callback) {
        // The callback may replace the bitmap with its transformed result, and it may turn off the
        // fade even when animate is true.
        boolean noTransition = false;
        if (callback != null) {
            bitmap = callback.transform(bitmap);
            noTransition = callback.isNoTransition();
        }

        // The fade is used only for animated deliveries, which are the downloads from BitmapTask,
        // and only when the callback allows it.
        if (animate && !noTransition) {
            // 是否有转换动画
            if (mTransitionListener != null) {
            } else {
                // 执行转场动画
                TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(
                    android.R.color.transparent), new BitmapDrawable(bitmap) });
                td.setCrossFadeEnabled(true);
                imageView.setImageDrawable(td);
                td.startTransition(300);
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 根据url打开流
     * 
     * @param url 图片地址
     * @return 图片数据流
     * @throws Exception
     */
    private InputStream openStream(String url) throws Exception {
        // The Downloader performs the HTTP request, and the response entity's content is returned
        // unread. UnknownHostException and SocketTimeoutException are rethrown unchanged, so
        // BitmapTask.run() can log them separately from other failures.
        InputStream stream = null;
        try {
            // 此方法有可能抛出 所有异常
            // HttpResponse对象
            HttpResponse httpresponse = this.mDownloader.execute(url);
            // 获取打开的流
            stream = httpresponse.getEntity().getContent();
        } catch (UnknownHostException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
        return stream;
    }

    /**
     * 根据所选图片的URL获取本机对应的资源路径
     * 
     * @param imageUrl
     * @return 本地路径，没有磁盘缓存时为null
     */
    private String getCachePath(String imageUrl) {
        // Returns the absolute path of the disk cache's file for this URL. It returns null when
        // there is no disk cache or the cache returns no file.
        String path = null;
        if (this.mDiskCache != null) {
            // 根据 imageUrl 获取在sd卡存储路径
            File cacheFile = this.mDiskCache.getFile(imageUrl);
            if (cacheFile != null) {
                path = cacheFile.getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * 获取bitmap的大小
     * 
     * @param bitmap
     * @return 字节数
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public int sizeOf(Bitmap bitmap) {
        // On API 12 and later this is getByteCount(); before that it is bytes per row times
        // height. For example, a 200x150 ARGB_8888 bitmap has 800-byte rows, giving 120000 bytes.
        if (this.mSdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    /**
     * 从缓存中获取Bitmap
     * 
     * @param cacheKey
     * @return 缓存的图片，没有时为null
     */
    private Bitmap getFromCache(String cacheKey) {
        // Checks the strong LRU tier first, then the soft tier. The key must match exactly, so a
        // display at another size misses.
        Bitmap bitmap = null;
        // 在 第一级内存缓存中寻找
        bitmap = this.mMemoryCache.get(cacheKey);
        if (bitmap != null) {
            return bitmap;
        }
        // 如果没有找到 则在第二级缓存中寻找
        synchronized (this.mSoftCache) {
        // A soft hit whose bitmap is still alive is moved back into the LRU cache and removed from
        // the soft map. That put can evict other LRU entries into mSoftCache while this lock is
        // held. A cleared reference is just removed.
        if (this.mSoftCache.size() > 0) {
            // 在第二级软引用缓存中寻找
            SoftReference<Bitmap> bitmapReference = this.mSoftCache.get(cacheKey);
            if (bitmapReference != null) {
                bitmap = bitmapReference.get();
                if (bitmap == null) {
                    // 已经被垃圾回收机制回收了
                    this.mSoftCache.remove(cacheKey);
                } else {
                    // 将图片加入到 第一级强引用缓存
                    this.mMemoryCache.put(cacheKey, bitmap);
                    // 并从 软引用缓存中 删除
                    this.mSoftCache.remove(cacheKey);
                }
            }
        }
        }

        return bitmap;
    }

    /**
     * 重置磁盘缓存
     * 
     * @param context
     */
    public void refreshDiskCache(Context context) {
        // A null context falls back to the application context. Only the disk tier is cleared; the
        // memory and soft caches keep their bitmaps.
        if (context == null) {
            context = this.mAppContext;
        }
        if (mDiskCache != null) {
            mDiskCache.clear(context, FileUtil.isSdcardAvailable());
        } else {
            ToastHelper.getInstance().show("sdcard已写保护！");
        }
    }

    /**
     * 通过url获取图片 并尝试加入内存缓存
     * 
     * @param url
     * @return 图片，没有时为null
     */
    public Bitmap loadBitmap(String url) {
        // 根据url获取图片缓存bitmap
        Bitmap bitmap = getFromCache(url);
        // 如果缓存中没有=> 可能本地有对应缓存(如果本地有则加入内存缓存，下次就可以直接从内存缓存中取)
        if (bitmap == null) { // 如果null 尝试取本地
            if (this.mDiskCache != null) {
                String cachePath = getCachePath(url);
                if (cachePath == null) {
                    bitmap = null;
                } else {
                    bitmap = this.mDiskCache.getBitmap(url, cachePath);
                }
            }
        }
        return bitmap;
    }

    /**
     * 解析尺寸
     * 
     * @param theImageView
     * @param theDimensionSize
     * @param horizontal
     * @return 目标尺寸
     */
    private int resolveDimension(ImageView theImageView, int theDimensionSize, boolean horizontal) {
        // Resolution order: the measured view size (skipped for WRAP_CONTENT), then the layout
        // param, then the ImageView's max size, then the screen size. For example, an unmeasured
        // view whose layout width is 120 px resolves to 120. MATCH_PARENT (-1) or WRAP_CONTENT
        // (-2) with no max set falls through to the screen width or height.
        int resolvedSize = 0;

        if (theDimensionSize == ViewGroup.LayoutParams.WRAP_CONTENT) { // WRAP_CONTENT
            resolvedSize = 0;
        } else if (horizontal) { // 横向
            resolvedSize = theImageView.getWidth();
        } else { // 竖向
            resolvedSize = theImageView.getHeight();
        }
        // Before layout getWidth() and getHeight() return 0, so a fixed layout size is used
        // instead. Negative layout constants stay at or below zero and fall through.
        if (resolvedSize <= 0) {
            // 控件尚未测量时使用布局参数
            resolvedSize = theDimensionSize;
        }

        if (resolvedSize <= 0) {
            // The max is read from ImageView's private fields by name; see getMaxDimension.
            String targetField = horizontal ? "mMaxWidth" : "mMaxHeight";
            // 从ImageView的属性中获取最大尺寸
            resolvedSize = getMaxDimension(theImageView, targetField);
        }

        // The screen size is the last fallback, so the result is never zero when the screen
        // metrics are positive.
        if (resolvedSize <= 0) { // 仍然未知时使用屏幕尺寸
            if (horizontal) { // 水平
                resolvedSize = this.mScreenWidth;
            } else { // 竖直
                resolvedSize = this.mScreenHeight;
            }
        }

        return resolvedSize;
    }

    /**
     * 通过反射获取 ImageView 的最大尺寸
     * <ul>
     * <li>value > 0 & value < Integer.MAX_VALUE，则返回这个值，否则返回0</li>
     * </ul>
     * @param imageView
     * @param targetField ImageView的属性值字段名称
     * @return ImageView的属性值
     */
    private static int getMaxDimension(Object imageView, String targetField) {
        // Reads ImageView's private int field by reflection. Any failure, such as the field not
        // existing, returns 0. Integer.MAX_VALUE, which ImageView keeps when no maximum is set,
        // also gives 0, so the caller moves on to the screen size.
        int value = 0;
        try {
            // 获取 ImageView 类的 targetField字段名 的属性
            Field field = ImageView.class.getDeclaredField(targetField);
            // 取消java的权限检查
            field.setAccessible(true);
            // int 的最大值
            int maxValue = Integer.MAX_VALUE;
            // ImageView的targetField字段名的属性值
            int fieldValue = (Integer) field.get(imageView);

            // fieldValue > 0 并且 fieldValue < maxValue
            if ((fieldValue > 0) && (fieldValue < maxValue)) {
                value = fieldValue;
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 存入图片数据
     * 
     * @param url
     * @param data
     */
    public void putData(String url, byte[] data) {
        // An empty URL or null data is ignored. The bytes are written to the URL's disk path only,
        // and the memory tiers are left unchanged.
        if (TextUtils.isEmpty(url) || (data == null)) {
            return;
        }
        if (this.mDiskCache != null) {
            this.mDiskCache.saveBytes(url, data, getCachePath(url));
        }
    }

    /**
     * 创建Key
     * 
     * @param targetWidth
     * @param targetHeight
     * @return 尺寸后缀，宽高无效时为空串
     */
    private static String buildSizeKey(int targetWidth, int targetHeight) {
        // For example, 200 and 150 give "_200_150". If either size is zero or negative the result
        // is "", and memory keys become the bare URL.
        String sizeKey = "";
        if ((targetWidth > 0) && (targetHeight > 0)) {
            sizeKey = new StringBuilder().append("_").append(targetWidth).append("_").append(targetHeight).toString();
        }
        return sizeKey;
    }

}
