// Stand-in for the Weibo SDK (the Weibo open API can't be had here): the signed-in user's mutual
// followers, read from the stand-in's settings ("sdk_stand_in", weibo_friends: a JSON array of
// {"id":"...","screen_name":"..."}; none set means no friends), paged.
package com.sina.weibo.sdk.openapi.legacy;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.AbsOpenAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendshipsAPI extends AbsOpenAPI {

    public FriendshipsAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    /** page counts from 1. */
    public void bilateral(long uid, int count, int page, RequestListener listener) {
        try {
            JSONArray friends = new JSONArray(settings().getString("weibo_friends", "[]"));
            JSONArray users = new JSONArray();
            for (int i = Math.max(page - 1, 0) * count; i < friends.length() && users.length() < count; i++) {
                users.put(friends.get(i));
            }
            answer(listener, new JSONObject().put("users", users).put("total_number", friends.length()).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("weibo_friends is not a JSON array", e);
        }
    }
}
