// Stand-in for the Weibo SDK (the Weibo open API can't be had here): the signed-in user's profile,
// its screen name read from the stand-in's settings ("sdk_stand_in", weibo_screen_name).
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI extends AbsOpenAPI {

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    public void show(long uid, RequestListener listener) {
        String screenName = settings().getString("weibo_screen_name", null);
        String response = null;
        if (screenName != null && accessToken != null && String.valueOf(uid).equals(accessToken.getUid())) {
            try {
                response = new JSONObject().put("id", uid).put("screen_name", screenName).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        answer(listener, response);
    }
}
