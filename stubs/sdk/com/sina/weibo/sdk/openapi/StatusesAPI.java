// Stand-in for the Weibo SDK (the Weibo open API can't be had here): posting a status with a
// picture; each post is recorded in POSTED (its text) and answered with the new status.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusesAPI extends AbsOpenAPI {

    /** Texts of the statuses posted, oldest first. */
    public static final List<String> POSTED = Collections.synchronizedList(new ArrayList<String>());

    public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    public void upload(String content, Bitmap bitmap, String lat, String lng, RequestListener listener) {
        String response = null;
        if (accessToken != null && accessToken.isSessionValid()) {
            POSTED.add(content);
            try {
                response = new JSONObject().put("id", POSTED.size()).put("text", content)
                        .put("user", new JSONObject().put("id", accessToken.getUid())).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        answer(listener, response);
    }
}
