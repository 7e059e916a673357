// Stand-in for the Weibo SDK (the Weibo open API can't be had here): inviting a friend; each
// invitation is recorded in SENT as {uid, text}.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InviteAPI extends AbsOpenAPI {

    /** Invitations sent, oldest first: {the friend's uid, the invitation text}. */
    public static final List<String[]> SENT = Collections.synchronizedList(new ArrayList<String[]>());

    public InviteAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    public void sendInvite(String uid, JSONObject data, RequestListener listener) {
        boolean signedIn = accessToken != null && accessToken.isSessionValid();
        if (signedIn) {
            SENT.add(new String[]{uid, data.optString("text")});
        }
        answer(listener, "{\"result\":true}");
    }
}
