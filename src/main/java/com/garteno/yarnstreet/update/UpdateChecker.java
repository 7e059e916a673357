/*
 * Asks the server for its latest version and shows UpdateDialog when needed. checkForDialog posts
 * the "checkVersion" URL and, in the ResponseCallback's onResponseBizOk, compares the server's
 * version code with the installed one. Dialog arguments carry whether a newer version exists plus
 * its name, notes and download URL. An automatic check shows the dialog only for a newer version;
 * a manual check always shows it.
 */
package com.garteno.yarnstreet.update;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;

import java.util.HashMap;
import java.util.Map;

/**
 * 版本检查：向服务器询问最新版本，与安装的版本比较后显示UpdateDialog
 */
public class UpdateChecker {

    /**
     * 手动检查：有没有新版本都显示对话框
     */
    public static void checkForDialog(FragmentActivity activity) {
        // A manual check, so the dialog appears even when no newer version exists.
        checkForDialog(activity, false);
    }

    /**
     * 检查新版本
     *
     * @param isAuto true：自动检查，只在有新版本时显示对话框
     */
    public static void checkForDialog(final FragmentActivity activity, final boolean isAuto) {
        String url = UrlTools.getUrl(activity, R.string.checkVersion);
        // The request body is one field, phoneType "1".
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("phoneType", "1");
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(activity) {
            @SuppressWarnings("unchecked")
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                Map<String, Object> data = (Map<String, Object>) resMap.get(Constants.RESPONSE_DATA);
                // jsonToMap keeps numbers as text
                int versionCode = Integer.parseInt((String) data.get(Constants.APK_VERSION_CODE));
                // getInstalledVersionCode gives 0 when the package is not found, so any positive
                // server code then counts as newer.
                boolean hasNewVersion = versionCode > getInstalledVersionCode(activity);
                // isAuto true with no new version shows nothing. isAuto false shows the dialog,
                // with HAS_NEW_VERSION false when there is nothing to update. A finishing activity
                // never gets a dialog.
                if ((hasNewVersion || !isAuto) && !activity.isFinishing()) {
                    Bundle args = new Bundle();
                    args.putBoolean(Constants.HAS_NEW_VERSION, hasNewVersion);
                    args.putString(Constants.APK_VERSION_NAME, (String) data.get(Constants.APK_VERSION_NAME));
                    args.putString(Constants.APK_UPDATE_CONTENT, (String) data.get(Constants.APK_UPDATE_CONTENT));
                    args.putString(Constants.APK_DOWNLOAD_URL, (String) data.get(Constants.APK_DOWNLOAD_URL));
                    UpdateDialog dialog = new UpdateDialog();
                    dialog.setArguments(args);
                    dialog.show(activity.getSupportFragmentManager(), "UpdateDialog");
                }
            }
        });
    }

    /**
     * Reads versionCode of this app's own package; falls back to 0 if the lookup fails.
     */
    private static int getInstalledVersionCode(FragmentActivity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
