/*
 * Measures folder sizes, formats byte counts, and wipes the app's cache, databases and files.
 * Folder contents are deleted depth-first by deleteFolderContents, which keeps the folder itself.
 * getFolderSize sums file lengths recursively so a size can be shown before and after a clean.
 */
package com.garteno.yarnstreet.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * 缓存清除管理：计算文件夹大小，清除应用的缓存、数据库和文件。
 * SharedPreferences不清除（登录信息保存在其中）。
 */
public class DataCleanManager {

    /**
     * 清除内部缓存 /data/data/包名/cache
     */
    public static void cleanInternalCache(Context context) {
        deleteFolderContents(context.getCacheDir());
    }

    /**
     * 清除所有数据库 /data/data/包名/databases
     */
    public static void cleanDatabases(Context context) {
        // deleteDatabase is used for each listed name, rather than plain file deletion.
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
    }

    /**
     * 清除文件 /data/data/包名/files
     */
    public static void cleanFiles(Context context) {
        deleteFolderContents(context.getFilesDir());
    }

    /**
     * 清除外部缓存 /mnt/sdcard/Android/data/包名/cache（外部存储不可用时为null，不处理）
     */
    public static void cleanExternalCache(Context context) {
        deleteFolderContents(context.getExternalCacheDir());
    }

    /**
     * 文件夹大小（字节），不存在时为0
     */
    public static long getFolderSize(File file) {
        // A null or missing path counts as 0, and a plain file counts as its own length.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // listFiles can return null, for example on a read error, and that folder then adds 0.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    /**
     * 格式化大小，如 0B、12.50KB、3.20MB
     */
    public static String getFormatSize(double size) {
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // Stops at GB, e.g. 1536 gives 1.5 and "1.50KB", and 2048 GB stays "2048.00GB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        if (unit == 0) {
            // Bytes are shown as a whole number, e.g. 500 gives "500B".
            return (long) size + units[0];
        }
        return String.format(Locale.US, "%.2f", size) + units[unit];
    }

    /**
     * 删除文件夹里的所有内容，保留文件夹本身
     */
    private static void deleteFolderContents(File dir) {
        // A null dir (e.g. missing external cache) or a plain file is left alone.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Empties a subfolder before deleting it, since a non-empty directory cannot be
                // deleted.
                deleteFolderContents(f);
                f.delete();
            }
        }
    }
}
