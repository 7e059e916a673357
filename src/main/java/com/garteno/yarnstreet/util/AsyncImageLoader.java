/*
 * Loads bitmaps by URL in three tiers: a shared memory cache, then a file cache on a pool thread,
 * then the network, and hands each result to an ImageCallback through this loader's Handler. The
 * cache, pool, loader impl, in-progress URL set and waiting-callback map are static, so all
 * instances share them and their de-duplication; only the screen size and the Handler belong to
 * each instance. A request for a URL that is already downloading is parked in the wait map and
 * answered when that download ends. An optional ImageCancelCallback is polled around each slow
 * step so the request can be dropped.
 */
package com.garteno.yarnstreet.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片异步加载工具类
 */
public class AsyncImageLoader {

    /**
     * 图片加载回调函数接口
     */
    public interface ImageCallback {
        public void onImageLoaded(Bitmap bitmap, String url);
    }

    /**
     * 图片取消判定回调函数接口
     */
    public interface ImageCancelCallback {
        /**
         * 图片加载动作取消判定
         * @param url
         * @return true：取消 false：不取消
         */
        public boolean isImageCancel(String url);
    }

    /**
     * 构造函数
     */
    public AsyncImageLoader(Context context) {
        // 启动线程池
        startThreadPoolIfNecessary();

        // 默认缓存目录
        File dirFile = CommonUtil.getCacheDir(context);
        // setCachedDir is called only when a cache directory is found.
        if (dirFile != null) {
            String defaultDir = CommonUtil.getCacheDir(context).getAbsolutePath();
            setCachedDir(defaultDir);
        }

        // Screen width and height are read once here and passed to every network fetch in
        // getBitmapFromUrl.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
    }

    public void setCache2File(boolean flag) {
        impl.setCache2File(flag);
    }

    public void setCachedDir(String dir) {
        impl.setCachedDir(dir);
    }

    /**
     * Builds a three-thread pool if none exists or the old one was shut down; every constructor
     * calls this, so creating a loader revives a stopped pool.
     */
    public static void startThreadPoolIfNecessary() {
        if (sExecutorService == null || sExecutorService.isShutdown() || sExecutorService.isTerminated()) {
            sExecutorService = Executors.newFixedThreadPool(3);
        }
    }

    public void downloadImage(final String url, final ImageCallback callback) {
        downloadImage(url, true, callback);
    }

    /**
     * The shorter overloads default inSampleSize to 1 and the cancel check to null.
     */
    public void downloadImage(final String url, final boolean cache2Memory, final ImageCallback callback) {
        downloadImage(url, cache2Memory, 1, callback);
    }

    public void downloadImage(final String url, final boolean cache2Memory, final ImageCallback callback, final ImageCancelCallback cancelCallback) {
        downloadImage(url, cache2Memory, 1, callback, cancelCallback);
    }

    public void downloadImage(final String url,
                              final boolean cache2Memory,
                              final int inSampleSize,
                              final ImageCallback callback) {
        downloadImage(url, cache2Memory, inSampleSize, callback, null);
    }

    public void downloadImage(final String url,
                              final boolean cache2Memory,
                              final int inSampleSize,
                              final ImageCallback callback,
                              final ImageCancelCallback cancelCallback) {
        // A null URL is ignored, and no callback is made.
        if (url == null) {
            return;
        }

        if (cancelCallback != null && cancelCallback.isImageCancel(url)) {
            return;
        }

        // 1.正在下载的URL排重
        synchronized (sDownloadingSet) {
            // The check-and-park is done under both locks. The worker takes each of these locks on
            // its own, never nested, so nesting them here cannot deadlock.
            synchronized (imgDownloadWaitCallbackMap) {
                if (sDownloadingSet.contains(url)) {
                    List<ImageCallback> callbackList;
                    if (imgDownloadWaitCallbackMap.containsKey(url)) {
                        callbackList = imgDownloadWaitCallbackMap.get(url);
                    } else {
                        callbackList = new ArrayList<ImageCallback>();
                    }
                    // A null callback from a preload is parked too; the notify loop skips nulls.
                    callbackList.add(callback);
                    imgDownloadWaitCallbackMap.put(url, callbackList);
                    return;
                }
            }
        }

        // 2.从内存中获取图片
        Bitmap bitmap = impl.getBitmapFromMemory(url, cache2Memory, cancelCallback);
        // Cancel is checked again after the memory lookup, so a caller that moved on during it
        // gets nothing.
        if (cancelCallback != null && cancelCallback.isImageCancel(url)) {
            return;
        }
        // A memory hit with a null callback does not return here; it falls through and still
        // submits the file and network work.
        if (bitmap != null && callback != null) {
            callback.onImageLoaded(bitmap, url);
            return;
        }

        // 3.从本地(或者网络)获取图片
        sExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread and tries the file cache before the network.
                Bitmap bitmap = impl.getBitmapFromFile(url, cache2Memory, cancelCallback);
                if (cancelCallback != null && cancelCallback.isImageCancel(url)) {
                    return;
                }
                if (bitmap != null) {
                    if (callback != null) {
                        final Bitmap bitmapFinal = bitmap;

                        // Results are posted through the Handler, so callbacks run on the
                        // Handler's thread and not on the pool thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onImageLoaded(bitmapFinal, url);
                            }
                        });
                    }
                } else {
                    if (cancelCallback != null && cancelCallback.isImageCancel(url)) {
                        return;
                    }

                    // 标记下载中
                    synchronized (sDownloadingSet) {
                        // The URL is marked only while the network fetch runs. Requests that
                        // arrive during the file lookup are not parked; each starts its own task.
                        sDownloadingSet.add(url);
                    }
                    bitmap = impl.getBitmapFromUrl(url, cache2Memory, inSampleSize, width, height);

                    // 标记下载结束
                    synchronized (sDownloadingSet) {
                        sDownloadingSet.remove(url);
                    }

                    // A cancelled request with no waiters returns at once. If other callers are
                    // parked on the URL, it skips only its own callback and still serves them.
                    boolean isCancel = false;
                    if (cancelCallback != null && cancelCallback.isImageCancel(url)) {
                        synchronized (imgDownloadWaitCallbackMap) {
                            if (!imgDownloadWaitCallbackMap.containsKey(url)) {
                                return;
                            } else {
                                isCancel = true;
                            }
                        }
                    }
                    if (!isCancel) {
                        if (callback != null) {
                            final Bitmap bitmapFinal = bitmap;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onImageLoaded(bitmapFinal, url);
                                }
                            });
                        }
                    }

                    // 通知所有相同URL图片的等待队列
                    synchronized (imgDownloadWaitCallbackMap) {
                        if (imgDownloadWaitCallbackMap.containsKey(url)) {
                            List<ImageCallback> callbackList = imgDownloadWaitCallbackMap.get(url);
                            // Waiting callbacks run through the handler like the others. The bitmap
                            // is null if the download produced nothing.
                            final Bitmap bitmapFinal = bitmap;
                            for (final ImageCallback waitCallback : callbackList) {
                                // 预加载时回调为空
                                if (waitCallback != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            waitCallback.onImageLoaded(bitmapFinal, url);
                                        }
                                    });
                                }
                            }

                            // The entry is removed after the waiters are notified, so a later
                            // request for this URL starts a fresh lookup.
                            imgDownloadWaitCallbackMap.remove(url);
                        }
                    }
                }
            }
        });
    }

    public void preLoadNextImage(String url) {
        downloadImage(url, null);
    }

    private static ExecutorService sExecutorService;

    private static LruCache<String, Bitmap> sImageCache;

    private int width;
    private int height;

    private static LoaderImpl impl;

    static {
        // maxMemory is in bytes and sizeOf also returns bytes, so the units match; for example, a
        // 64 MB heap gives a cache of 8388608 bytes.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();

        // Use 1/8th of the available memory for this memory cache.
        int cacheSize = maxMemory / 8;
        sImageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Each bitmap is counted by its pixel bytes: a 100x100 ARGB_8888 bitmap has 400
                // row bytes times 100 rows, which is 40000.
                return value.getRowBytes() * value.getHeight();
            }
        };

        impl = new LoaderImpl(sImageCache);
    }

    /**
     * Maps each URL being downloaded to the callbacks waiting for it; access is guarded by the
     * map's own monitor.
     */
    private static Map<String, List<ImageCallback>> imgDownloadWaitCallbackMap = new HashMap<String, List<ImageCallback>>();

    /**
     * The Handler is created when the field is initialised, so the loader must be constructed on a
     * thread with a Looper, and callbacks run on that thread.
     */
    private Handler handler = new Handler();

    private static HashSet<String> sDownloadingSet = new HashSet<String>();
}
