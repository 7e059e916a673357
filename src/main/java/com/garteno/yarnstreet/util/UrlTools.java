/*
 * Builds HTTP URLs from a host, port and app name held in app resources. getUrl adds the app name
 * and a path resource filled in by String.format. getImgAbsPath puts the server root, without the
 * app name, in front of a relative image path.
 */
package com.garteno.yarnstreet.util;

import android.content.Context;

import com.garteno.yarnstreet.R;

/**
 * ApiUrl管理用クラス
 */
public class UrlTools {

    /**
     * APIのURLを取得する。
     * @param context Context
     * @param urlResId URLのResId
     * @param urlParam URLのParam
     * @return API URL
     */
    public static String getUrl(Context context, int urlResId, Object... urlParam) {
        StringBuilder apiUrl = new StringBuilder();
        apiUrl.append("http://");
        apiUrl.append(context.getString(R.string.ip_addr));
        apiUrl.append(":");
        apiUrl.append(context.getResources().getInteger(R.integer.port));
        apiUrl.append("/");
        apiUrl.append(context.getString(R.string.api_app_name));
        apiUrl.append("/");
        String api = context.getString(urlResId);
        // The path resource is a format pattern: a pattern such as "user/%s" with argument 42 ends
        // the URL in "user/42".
        apiUrl.append(String.format(api, urlParam));
        return apiUrl.toString();
    }

    public static String getImgAbsPath(Context context, String relativePath) {
        // A null or empty path returns null; a path already starting with "/" gets no extra slash,
        // so "img/a.png" and "/img/a.png" give the same URL.
        String absPath = null;
        if(relativePath != null && relativePath.length() > 0) {
            StringBuilder apiUrl = new StringBuilder();
            apiUrl.append("http://");
            apiUrl.append(context.getString(R.string.ip_addr));
            apiUrl.append(":");
            apiUrl.append(context.getResources().getInteger(R.integer.port));
            if(!relativePath.startsWith("/")) {
                apiUrl.append("/");
            }
            apiUrl.append(relativePath);
            absPath = apiUrl.toString();
        }
        return absPath;
    }
}
