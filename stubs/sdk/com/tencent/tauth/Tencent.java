// Stand-in for the QQ connect SDK (QQ sign-in and sharing can't be had here): login() signs in as
// the QQ user in the stand-in's settings (preferences file "sdk_stand_in", key qq_openid; none set
// means the user cancels); shares are recorded in SHARED_TO_QQ / SHARED_TO_QZONE and succeed.
// Answers come on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Tencent {

    /** Copies of the parameters of each share, oldest first. */
    public static final List<Bundle> SHARED_TO_QQ = Collections.synchronizedList(new ArrayList<Bundle>());
    public static final List<Bundle> SHARED_TO_QZONE = Collections.synchronizedList(new ArrayList<Bundle>());

    private final QQToken token = new QQToken();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final String openId = activity.getSharedPreferences("sdk_stand_in", Context.MODE_PRIVATE).getString("qq_openid", null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (openId == null) {
                    listener.onCancel();
                    return;
                }
                try {
                    listener.onComplete(new JSONObject().put("ret", 0).put("msg", "").put("openid", openId)
                            .put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase())
                            .put("expires_in", "7776000"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return 0;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(SHARED_TO_QQ, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(SHARED_TO_QZONE, params, listener);
    }

    private void share(List<Bundle> record, Bundle params, final IUiListener listener) {
        record.add(new Bundle(params));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new JSONObject());
            }
        });
    }

    /** Results come straight to the listeners here, so there is never one to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
