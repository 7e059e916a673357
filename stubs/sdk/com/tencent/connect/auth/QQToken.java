// Stand-in for the QQ connect SDK (can't be had here): the signed-in QQ user's openid and token.
package com.tencent.connect.auth;

import android.text.TextUtils;

public class QQToken {

    private String openId;
    private String accessToken;

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken);
    }
}
