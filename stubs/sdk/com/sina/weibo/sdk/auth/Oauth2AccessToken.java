// Stand-in for the Weibo SDK (can't be had here): a Weibo access token, read from the values a
// sign-in gave ("uid", "access_token", "expires_in").
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

    private String uid;
    private String token;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        if (values != null) {
            accessToken.uid = values.getString("uid");
            accessToken.token = values.getString("access_token");
        }
        return accessToken;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid);
    }

    public String getUid() {
        return uid;
    }
}
