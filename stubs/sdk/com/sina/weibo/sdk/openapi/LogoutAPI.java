// Stand-in for the Weibo SDK (the Weibo open API can't be had here): ending the Weibo session.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class LogoutAPI extends AbsOpenAPI {

    public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    public void logout(RequestListener listener) {
        answer(listener, "{\"result\":\"true\"}");
    }
}
