package com.garteno.yarnstreet.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 图片裁剪用：取得相册/文件选择返回的Uri对应的真实文件路径
 */
public class CropUtil {

	/**
	 * 取得Uri的文件路径（file://、content://媒体库、4.4以上的文档Uri）
	 *
	 * @param context 上下文
	 * @param uri     相册或文件选择返回的Uri
	 * @return 文件路径，无法取得时返回null
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// 外部存储：primary:DCIM/xxx.jpg
				String[] split = docId.split(":");
				// E.g. "primary:DCIM/a.jpg" gives the external storage root plus "/DCIM/a.jpg".
				// Other volumes fall through to null.
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				// 下载
				if (docId.startsWith("raw:")) {
					// A "raw:" id already holds the path after its 4-char prefix.
					return docId.substring(4);
				}
				// Any other downloads id is read as a numeric row id in public_downloads.
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
						Long.parseLong(docId));
				return getDataColumn(context, contentUri, null, null);
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// 媒体库：image:1234
				String[] split = docId.split(":");
				Uri contentUri = null;
				// The type before the colon picks the media table; any other type gives null.
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri != null && split.length > 1) {
					// Selects the row whose _ID is the part after the colon, e.g. "image:1234"
					// queries images with _ID=1234.
					return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
				}
			}
			return null;
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * 查询内容提供者的_data列
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String[] projection = {MediaStore.MediaColumns.DATA};
		Cursor cursor = null;
		try {
			// A null cursor or no rows gives null.
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, the early return included.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
