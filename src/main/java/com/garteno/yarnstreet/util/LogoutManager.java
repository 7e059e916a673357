/*
 * Logs the user out locally and from linked social accounts. It clears three SharedPreferences
 * files, logs out of QQ through the Tencent SDK, clears the stored WeChat auth bundle, calls the
 * Weibo LogoutAPI, and finally sets the cached user info to null.
 */
package com.garteno.yarnstreet.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.garteno.yarnstreet.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.LogoutAPI;
import com.tencent.tauth.Tencent;

/**
 * 登出账户管理类
 */
public class LogoutManager {

	/**
	 * 登出
	 * 
	 * @param context
	 * */
	public static void logout(final Context context) {
		// 清空UserInfo数据
		SharedPreferences preferencesUserinfo = context.getSharedPreferences(context.getString(R.string.sharedPreferences_userinfo), Context.MODE_PRIVATE);

		SharedPreferences.Editor editorUserinfo = preferencesUserinfo.edit();
		// commit writes synchronously, so the file is empty before the next step runs.
		editorUserinfo.clear().commit();

		SharedPreferences preferencesResponse = context.getSharedPreferences(context.getString(R.string.sharedPreferences_http_reponse), Context.MODE_PRIVATE);

		SharedPreferences.Editor editorResponse = preferencesResponse.edit();
		editorResponse.clear().commit();

		SharedPreferences preferencesPosition = context.getSharedPreferences(context.getString(R.string.sharedPreferences_position), Context.MODE_PRIVATE);

		SharedPreferences.Editor editorPosition = preferencesPosition.edit();
		editorPosition.clear().commit();

		// 释放QQ登录验证
		if (UserManager.getInstance().getUserInfo(context).getQqAuthInfo() != null) {
			final Bundle bundle = UserManager.getInstance().getUserInfo(context).getQqAuthInfo();

			// The Tencent instance is created from the QQ app id in resources, and its logout ends
			// the QQ session.
			Tencent tencent = Tencent.createInstance(context.getString(R.string.qq_app_id), context);
			tencent.logout(context);

			// 清空缓存的数据
			bundle.clear();
		}

		// 释放微信登录验证
		if (UserManager.getInstance().getUserInfo(context).getWeixinAuthInfo() != null) {
			final Bundle bundle = UserManager.getInstance().getUserInfo(context).getWeixinAuthInfo();

			// 清空缓存的数据
			bundle.clear();
		}

		// 释放新浪登录验证
		if (UserManager.getInstance().getUserInfo(context).getWeiboAuthInfo() != null) {
			final Bundle bundle = UserManager.getInstance().getUserInfo(context).getWeiboAuthInfo();

			Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(bundle);
			LogoutAPI logoutApi = new LogoutAPI(context, context.getString(R.string.weibo_app_key), accessToken);

			// The Weibo logout is asynchronous. The bundle is cleared in both the error and the
			// completion callback, so it is emptied whatever the server replies, but only after
			// this method has returned.
			logoutApi.logout(new RequestListener() {
				@Override
				public void onWeiboException(WeiboException e) {
					bundle.clear();
				}

				@Override
				public void onComplete(String s) {
					bundle.clear();
				}
			});
		}

		// This runs right after the Weibo call starts, without waiting for it; the listener keeps
		// its own reference to the bundle.
		UserManager.getInstance().setUserInfo(null);
	}
}
