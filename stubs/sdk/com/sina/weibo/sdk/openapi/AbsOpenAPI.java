// Stand-in for the Weibo SDK (the Weibo open API can't be had here): what every open API stand-in
// shares: the caller's token, the stand-in's settings, and answers posted on the main thread.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public abstract class AbsOpenAPI {

    protected final Context context;
    protected final Oauth2AccessToken accessToken;

    protected AbsOpenAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.context = context.getApplicationContext();
        this.accessToken = accessToken;
    }

    protected SharedPreferences settings() {
        return context.getSharedPreferences("sdk_stand_in", Context.MODE_PRIVATE);
    }

    /** Answers the call, or fails it when the caller has no valid token. */
    protected void answer(final RequestListener listener, final String response) {
        final boolean signedIn = accessToken != null && accessToken.isSessionValid();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!signedIn) {
                    listener.onWeiboException(new WeiboException("{\"error\":\"invalid_access_token\",\"error_code\":21332}"));
                } else if (response == null) {
                    listener.onWeiboException(new WeiboException("{\"error\":\"User does not exists!\",\"error_code\":20003}"));
                } else {
                    listener.onComplete(response);
                }
            }
        });
    }
}
