/*
 * Static helpers shared by the screens: a toast shown from any thread, an action-bar custom view,
 * dp-to-px and display-width string measures, a SharedPreferences store for HTTP response bodies,
 * fixed-pattern date text, a running-task check, and file and bitmap work. The image methods first
 * decode bounds only, pick a power-of-two inSampleSize with sampleSizeFor, and then apply the EXIF
 * rotation from getBitmapDegree through rotateBitmapByDegree. newFile and the shared counter
 * fileSeq give camera, crop and saved photos distinct file names in the photo directory.
 */
package com.garteno.yarnstreet.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garteno.yarnstreet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 共通処理クラス
 */
public class CommonUtil {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * The limit passed to sampleSizeFor when compressImgFileToFile shrinks a photo.
     */
    private static final int MAX_IMAGE_SIDE = 1280;
    /**
     * Process-wide counter that keeps names from newFile distinct even within one millisecond.
     */
    private static final AtomicInteger fileSeq = new AtomicInteger();

    /**
     * 短いメッセージを表示する。SDKのコールバックからも呼ばれるため、メインスレッドで表示する。
     */
    public static void showSimpleInfo(final Context context, final String message) {
        // A toast must be shown on a looper thread, so posting to the main looper lets any thread
        // call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * BaseActivityのトップメニューをActionBarのカスタムビューとして設定する。
     */
    public static void setTopMenu(AppCompatActivity activity, int layoutRes) {
        ActionBar actionBar = activity.getSupportActionBar();
        // An activity without a support action bar, such as one with a NoActionBar theme, is left
        // unchanged.
        if (actionBar == null) {
            return;
        }
        // Inflated with no parent; its size comes from the LayoutParams given to setCustomView.
        View menu = LayoutInflater.from(activity).inflate(layoutRes, null);
        // Home and title are hidden so the custom view fills the whole bar.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(menu, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static AsyncImageLoader getNewImageLoader(Context context) {
        return new AsyncImageLoader(context);
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds half up, e.g. 11dp at density 1.5 gives 16.5 + 0.5 =
        // 17px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 文字列の長さ：全角（漢字など）は2、半角は1として数える。
     */
    public static int getStrLength(String value) {
        // A null value counts as length 0.
        if (value == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < value.length(); i++) {
            // Each UTF-16 char is counted on its own, e.g. "ab中" gives 1 + 1 + 2 = 4.
            length += value.charAt(i) > 0xff ? 2 : 1;
        }
        return length;
    }

    public static String getPreString(String value, int length) {
        // Cuts by char count, not by the width that getStrLength measures; null, or text no longer
        // than length, is returned as given.
        if (value == null || value.length() <= length) {
            return value;
        }
        return value.substring(0, length);
    }

    // ===== HTTPレスポンスのキャッシュ ============================================
    public static void cacheHttpResponse(Context context, String key, String body) {
        // commit writes synchronously, and the body replaces any earlier one under the same key.
        getHttpResponsePreferences(context).edit().putString(key, body).commit();
    }

    public static String getCachedHttpResponse(Context context, String key) {
        // Returns "" when nothing is cached under the key.
        return getHttpResponsePreferences(context).getString(key, "");
    }

    private static SharedPreferences getHttpResponsePreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.sharedPreferences_http_reponse), Context.MODE_PRIVATE);
    }

    // ===== 日付 ====================================================================
    public static Date strToDate(String value) {
        try {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe; Locale.US
            // keeps the digits ASCII. Text that does not parse gives null.
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getDateTimeStr(Date date) {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date);
    }

    public static String getDateStr(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    // ===== アプリの状態 ============================================================
    /**
     * アプリのタスクに生きているActivityがあるかどうか。
     */
    public static boolean isAppAlive(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 100 tasks; true when one of them has packageName as its base activity and
        // holds at least one activity.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName())
                        && task.numActivities > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // ===== ファイル ================================================================
    public static File getCacheDir(Context context) {
        // Falls back to internal cache when external storage is unavailable.
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "images");
        // Null only when the "images" folder is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public static File getDownloadDir(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name).replace(" ", ""));
        // The result of mkdirs is ignored, so the folder may still be missing when returned.
        dir.mkdirs();
        return dir;
    }

    public static Uri generatePhotoUri(Context context, File dir, String name) {
        // Only builds the path; the directory is not created here.
        return Uri.fromFile(new File(dir.getPath() + "/" + name));
    }

    /**
     * カメラ・トリミングの出力先となる新しいファイル
     */
    public static Uri generateHeadPhotoUri(Context context) {
        // Every call returns a new, not yet existing file name.
        return Uri.fromFile(newFile(getPhotoDir(context), "head"));
    }

    public static Uri generateTempFileUri(Context context) {
        return Uri.fromFile(newFile(getPhotoDir(context), "tmp"));
    }

    private static File getPhotoDir(Context context) {
        // Falls back to the internal files dir when external storage is unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    private static File newFile(File dir, String prefix) {
        // E.g. two calls in the same millisecond give "tmp_1700_1.jpg" and "tmp_1700_2.jpg".
        return new File(dir, prefix + "_" + System.currentTimeMillis() + "_" + fileSeq.incrementAndGet() + ".jpg");
    }

    public static Uri saveImgToDisk(Context context, byte[] jpeg) throws IOException {
        File file = newFile(getPhotoDir(context), "photo");
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(jpeg);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    public static void saveTmpImgToDisk(Uri uri, Bitmap bitmap) throws IOException {
        OutputStream out = new FileOutputStream(new File(uri.getPath()));
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /**
     * 画像を縮小してファイルに保存する。失敗した場合はfalse。
     */
    public static boolean compressImgFileToFile(Context context, File src, File dst) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decode; an unreadable file leaves outWidth and outHeight at -1 and returns
        // false.
        BitmapFactory.decodeFile(src.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        // E.g. 4000x3000: 4000/2 = 2000 >= 1280 gives 2, and 4000/4 = 1000 < 1280 stops there, so
        // it decodes at 2000x1500.
        options.inSampleSize = sampleSizeFor(Math.max(options.outWidth, options.outHeight), MAX_IMAGE_SIDE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), options);
        if (bitmap == null) {
            return false;
        }
        // Applies the EXIF orientation, so the saved JPEG carries the rotation in its pixels.
        bitmap = rotateBitmapByDegree(bitmap, getBitmapDegree(src.getPath()));
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // The result of compress is returned, and the finally block still closes the file
                // first.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 保存した画像をメディアスキャナーに知らせる。
     */
    public static void afterSaveImg(Context context, File file) {
        if (file != null && file.exists()) {
            // Broadcasting a scan lets the media library and gallery list the new file.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    // ===== ビットマップ ============================================================
    public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
        try {
            // Any IOException from opening or closing the stream gives null.
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 元の大きさのちょうど1/sampleSizeの画像を返す。
     * BitmapFactoryはinSampleSizeを2の累乗に切り下げるため、最後に縮尺を合わせる。
     */
    public static Bitmap decodeUriAsBitmap(Context context, Uri uri, Rect outPadding, boolean mutable, int sampleSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, outPadding, options);
            } finally {
                in.close();
            }
            // Integer division, e.g. 900x600 with sampleSize 3 gives a target of 300x200.
            int width = options.outWidth / sampleSize;
            int height = options.outHeight / sampleSize;
            options.inJustDecodeBounds = false;
            options.inMutable = mutable;
            // sampleSizeFor(n, 1) gives the largest power of two not above n, e.g. 3 gives 2, so
            // 900x600 decodes at 450x300.
            options.inSampleSize = sampleSizeFor(sampleSize, 1);
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, outPadding, options);
            } finally {
                in.close();
            }
            // Scales to the exact target only when it differs; a target of 0 (image smaller than
            // sampleSize) keeps the decoded bitmap.
            if (bitmap != null && (bitmap.getWidth() != width || bitmap.getHeight() != height)
                    && width > 0 && height > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 長辺をlimit以下にする2の累乗の縮小率
     */
    private static int sampleSizeFor(int side, int limit) {
        // Doubles while the side would stay at or above limit after halving, e.g. 5000 and 1280:
        // 2500 gives 2, then 1250 < 1280 stops, so 2 is returned. A side below 2 * limit gives 1.
        int sampleSize = 1;
        while (side / (sampleSize * 2) >= limit) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static int getBitmapDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Only the three pure rotations map to degrees; any other tag, or an unreadable file,
            // gives 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        // Null or 0 returns the same instance unchanged.
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // A new bitmap with width and height swapped for 90 and 270; the input is not recycled
        // here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 一覧のセル（画面幅の1/4程度）に使う小さい画像
     */
    public static Bitmap getImageThumbnail(Context context, String path) {
        // A quarter of the screen width, e.g. 1080px gives 270.
        int side = context.getResources().getDisplayMetrics().widthPixels / 4;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Uses the shorter side, e.g. 4000x3000 with side 270 gives 8 and 500x375. An unreadable
        // file gives 1 here and null from the decode.
        options.inSampleSize = sampleSizeFor(Math.min(options.outWidth, options.outHeight), Math.max(side, 1));
        options.inJustDecodeBounds = false;
        return rotateBitmapByDegree(BitmapFactory.decodeFile(path, options), getBitmapDegree(path));
    }

    public static Bitmap extractMiniThumb(Bitmap source, int width, int height, boolean recycle) {
        // Centre-crops and scales to width x height; with recycle true the source bitmap is
        // recycled.
        return ThumbnailUtils.extractThumbnail(source, width, height,
                recycle ? ThumbnailUtils.OPTIONS_RECYCLE_INPUT : 0);
    }

    /**
     * 丸いアイコン画像
     */
    public static Bitmap createCircleImage(Bitmap source) {
        // Square of the shorter side, e.g. 300x200 gives 200, with left 50 and top 0 taking the
        // centre.
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap target = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        // SRC_IN keeps source pixels only where the circle was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (source.getWidth() - side) / 2;
        int top = (source.getHeight() - side) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
        return target;
    }
}
