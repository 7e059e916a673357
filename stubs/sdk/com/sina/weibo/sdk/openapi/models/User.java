// Stand-in for the Weibo SDK (can't be had here): a Weibo user read from the open API's JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    public String screen_name;

    public static User parse(String json) {
        try {
            User user = new User();
            user.screen_name = new JSONObject(json).optString("screen_name", null);
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}
