/*
 * Loads a bitmap for a URL from three places: the shared LruCache, a file in cachedDir, or the
 * network. getBitmapFromUrl saves downloaded bytes under the same URL-derived name that
 * getBitmapFromFile reads, so later loads can skip the network. Several pool threads may call it
 * at once: the memory cache is an LruCache, the settings are volatile, and file writes go through
 * a per-thread temp file.
 */
package com.garteno.yarnstreet.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 图片加载实现（内存、本地文件、网络），供AsyncImageLoader的线程池同时调用
 */
public class LoaderImpl {
    /**
     * One OkHttp client is shared by all instances.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** 内存缓存（线程安全） */
    private final LruCache<String, Bitmap> imageCache;
    /** 是否缓存到本地文件 */
    private volatile boolean cache2File = true;
    /** 本地缓存目录 */
    private volatile String cachedDir;

    public LoaderImpl(LruCache<String, Bitmap> imageCache) {
        this.imageCache = imageCache;
    }

    public void setCache2File(boolean flag) {
        cache2File = flag;
    }

    public void setCachedDir(String dir) {
        // The folder is created before the path is published, so threads never see a path to a
        // folder not yet made.
        new File(dir).mkdirs();
        cachedDir = dir;
    }

    /**
     * 从内存中获取图片，没有时返回null
     */
    public Bitmap getBitmapFromMemory(String url, boolean cache2Memory, AsyncImageLoader.ImageCancelCallback cancelCallback) {
        // Only the URL is used; the other two parameters play no part here.
        return imageCache.get(url);
    }

    /**
     * 从本地文件获取图片，没有时返回null
     */
    public Bitmap getBitmapFromFile(String url, boolean cache2Memory, AsyncImageLoader.ImageCancelCallback cancelCallback) {
        File file = getCacheFile(url);
        if (file == null || !file.exists()) {
            return null;
        }
        // Checked after the existence check and before decoding, so a cancelled request skips the
        // costly decode.
        if (cancelCallback != null && cancelCallback.isImageCancel(url)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null && cache2Memory) {
            imageCache.put(url, bitmap);
        }
        return bitmap;
    }

    /**
     * 从网络获取图片并保存到本地文件，失败时返回null
     *
     * @param inSampleSize 缩小倍数（调用方按这个倍数换算图片上的位置，缩小的图片不放进内存）
     */
    public Bitmap getBitmapFromUrl(String url, boolean cache2Memory, int inSampleSize, int width, int height) {
        byte[] data;
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                // Closing the body of a failed response releases its connection.
                response.body().close();
                return null;
            }
            // The whole body is read into memory, since it is both written to disk and decoded.
            data = response.body().bytes();
        } catch (IOException e) {
            return null;
        }

        File file = getCacheFile(url);
        if (cache2File && file != null) {
            // 先写临时文件再改名，其他线程读不到写了一半的文件
            File tmpFile = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
            try {
                FileOutputStream out = new FileOutputStream(tmpFile);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // If the rename fails the temp file is removed, and the bitmap is still decoded
                // from memory.
                if (!tmpFile.renameTo(file)) {
                    tmpFile.delete();
                }
            } catch (IOException e) {
                tmpFile.delete();
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Values of 0 or below are treated as 1, i.e. full size.
        options.inSampleSize = Math.max(inSampleSize, 1);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // cache2Memory alone decides whether the decoded bitmap goes into the memory cache.
        if (bitmap != null && cache2Memory) {
            imageCache.put(url, bitmap);
        }
        return bitmap;
    }

    private File getCacheFile(String url) {
        // cachedDir is read once so the null check and the use see the same value.
        String dir = cachedDir;
        if (dir == null) {
            return null;
        }
        try {
            return new File(dir, URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
