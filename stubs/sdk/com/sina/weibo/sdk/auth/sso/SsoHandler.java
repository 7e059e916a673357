// Stand-in for the Weibo SDK (Weibo sign-in can't be had here): the user signs in as the Weibo
// account in the stand-in's settings (preferences file "sdk_stand_in", key weibo_uid, a number);
// with none set the user cancels. The answer comes on the main thread.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {

    private final Activity activity;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
    }

    public void authorize(final WeiboAuthListener listener) {
        final String uid = activity.getSharedPreferences("sdk_stand_in", Context.MODE_PRIVATE).getString("weibo_uid", null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (uid == null) {
                    listener.onCancel();
                    return;
                }
                Bundle values = new Bundle();
                values.putString("uid", uid);
                values.putString("access_token", "2.00" + UUID.randomUUID().toString().replace("-", ""));
                values.putString("expires_in", "2592000");
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
