/*
 * String keys shared by the update dialog's argument bundle and the intent it sends, so the writer
 * and the reader of each value use the same name.
 */
package com.garteno.yarnstreet.update;

public class Constants {

    public static final String HAS_NEW_VERSION = "hasNewVersion";

    public static final String RESPONSE_DATA = "data";

    public static final String APK_VERSION_CODE = "versionCode";

    public static final String APK_VERSION_NAME = "visionId";

    public static final String APK_DOWNLOAD_URL = "downloadURL";

    public static final String APK_UPDATE_CONTENT = "content";
}
