// Stand-in for the QQ connect SDK (QQ's service can't be had here): the signed-in user's profile,
// its nickname read from the stand-in's settings ("sdk_stand_in", qq_nickname). Answers on the
// main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final Context context;
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.context = context.getApplicationContext();
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final boolean signedIn = token != null && token.isSessionValid();
        final String nickname = context.getSharedPreferences("sdk_stand_in", Context.MODE_PRIVATE).getString("qq_nickname", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!signedIn) {
                    listener.onError(new UiError(100030, "not signed in"));
                    return;
                }
                try {
                    listener.onComplete(new JSONObject().put("ret", 0).put("msg", "").put("nickname", nickname));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
