/*
 * Downloads an APK from the URL in the start intent and then opens the system installer on it.
 * onStartCommand reads the URL, starts a worker thread that runs download, and posts the result
 * back through handler so the installer starts and the service stops on the main thread. download
 * returns the saved file, or null on any HTTP or I/O failure, and in that case only stopSelf runs.
 * Each start handles one URL and is never redelivered.
 */
package com.garteno.yarnstreet.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 下载新版本的安装包，下载完成后打开系统的安装界面
 */
public class DownloadService extends Service {
    /**
     * One OkHttp client is shared by every instance of the service, so calls reuse its connection
     * pool.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Created with the service on the main thread, so runnables posted here run on the main
     * thread.
     */
    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, or a missing or empty URL, ends this start at once.
        final String downloadUrl = intent == null ? null : intent.getStringExtra(Constants.APK_DOWNLOAD_URL);
        if (downloadUrl == null || downloadUrl.length() == 0) {
            // stopSelf(startId) stops the service only if no later start has arrived since.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The download runs on its own thread because blocking network I/O is not allowed on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apkFile = download(downloadUrl);
                // Returns to the main thread to start the installer activity and stop this start.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apkFile != null) {
                            // 打开安装界面
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                            // Needed because the activity is started from a Service, which has no
                            // task of its own.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        // Runs on success and on failure alike.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * 下载到缓存目录，失败时返回null
     */
    private File download(String downloadUrl) {
        // Uses the external cache when it is available, otherwise internal cache.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        // The file is named after the last path segment, e.g. ".../files/app-2.apk?x=1" gives
        // "app-2.apk"; with no segment it is "update.apk".
        String name = Uri.parse(downloadUrl).getLastPathSegment();
        File apkFile = new File(dir, name == null || name.length() == 0 ? "update.apk" : name);
        try {
            Response response = client.newCall(new Request.Builder().url(downloadUrl).build()).execute();
            if (!response.isSuccessful()) {
                // Closing the body of a failed response releases its connection.
                response.body().close();
                return null;
            }
            InputStream in = response.body().byteStream();
            // Overwrites any earlier download of the same name.
            FileOutputStream out = new FileOutputStream(apkFile);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            return apkFile;
        } catch (IOException e) {
            // Removes a partly written file so it is never handed to the installer.
            apkFile.delete();
            return null;
        }
    }
}
