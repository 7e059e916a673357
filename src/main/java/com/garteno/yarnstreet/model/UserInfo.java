/*
 * Holds the logged-in user's profile and keeps it in a private SharedPreferences file named by a
 * string resource. readUserinfoFromSharedPreferences rebuilds an object from that file, or returns
 * null when no userId is stored. updateUserinfoToSharedPreferences writes every stored field back
 * under the same keys. Every profile value, counts included, is a String.
 */
package com.garteno.yarnstreet.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.garteno.yarnstreet.R;

/**
 * ログインユーザー情報
 */
public class UserInfo {
    /**
     * The presence of this key marks a saved user: a read returns null without it.
     */
    private String userId;
    private String userDoorId;
    private String userName;
    private String userLevel;
    private String userPoint;
    private String lessPoint;
    private String userPassword;
    private String fullName;
    private String sex;
    private String phoneNumber;
    private String country;
    private String province;
    private String city;
    private String store;
    private String qqNumber;
    private String webchatId;
    private String sinaBlog;
    private String birthday;
    private String userSign;
    private String image;
    private String backgroundImage;
    private String pushMessage;
    private String fansNum;
    private String followNum;
    private String createTime;

    // 第三者ログインの認証情報（保存しない）
    private Bundle qqAuthInfo;
    private Bundle weixinAuthInfo;
    private Bundle weiboAuthInfo;

    /**
     * SharedPreferencesからユーザー情報を読み込む。保存されたユーザーがいない場合はnull。
     */
    public static UserInfo readUserinfoFromSharedPreferences(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Only userId decides; if other keys are missing, the object still comes back, with those
        // fields null.
        if (preferences.getString("userId", null) == null) {
            return null;
        }
        UserInfo userInfo = new UserInfo();
        // Each key read here must match the key written in updateUserinfoToSharedPreferences; a
        // field listed in one method and not the other is lost on the next read.
        userInfo.userId = preferences.getString("userId", null);
        userInfo.userDoorId = preferences.getString("userDoorId", null);
        userInfo.userName = preferences.getString("userName", null);
        userInfo.userLevel = preferences.getString("userLevel", null);
        userInfo.userPoint = preferences.getString("userPoint", null);
        userInfo.lessPoint = preferences.getString("lessPoint", null);
        userInfo.userPassword = preferences.getString("userPassword", null);
        userInfo.fullName = preferences.getString("fullName", null);
        userInfo.sex = preferences.getString("sex", null);
        userInfo.phoneNumber = preferences.getString("phoneNumber", null);
        userInfo.country = preferences.getString("country", null);
        userInfo.province = preferences.getString("province", null);
        userInfo.city = preferences.getString("city", null);
        userInfo.store = preferences.getString("store", null);
        userInfo.qqNumber = preferences.getString("qqNumber", null);
        userInfo.webchatId = preferences.getString("webchatId", null);
        userInfo.sinaBlog = preferences.getString("sinaBlog", null);
        userInfo.birthday = preferences.getString("birthday", null);
        userInfo.userSign = preferences.getString("userSign", null);
        userInfo.image = preferences.getString("image", null);
        userInfo.backgroundImage = preferences.getString("backgroundImage", null);
        userInfo.pushMessage = preferences.getString("pushMessage", null);
        userInfo.fansNum = preferences.getString("fansNum", null);
        userInfo.followNum = preferences.getString("followNum", null);
        userInfo.createTime = preferences.getString("createTime", null);
        return userInfo;
    }

    /**
     * ユーザー情報をSharedPreferencesに保存する。
     */
    public void updateUserinfoToSharedPreferences(Context context) {
        // Every field is written on each save, and putString with null removes the key. Example:
        // saving an object built with only setUserId erases the stored name and image, and saving
        // with userId null makes the next read return null.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("userId", userId);
        editor.putString("userDoorId", userDoorId);
        editor.putString("userName", userName);
        editor.putString("userLevel", userLevel);
        editor.putString("userPoint", userPoint);
        editor.putString("lessPoint", lessPoint);
        editor.putString("userPassword", userPassword);
        editor.putString("fullName", fullName);
        editor.putString("sex", sex);
        editor.putString("phoneNumber", phoneNumber);
        editor.putString("country", country);
        editor.putString("province", province);
        editor.putString("city", city);
        editor.putString("store", store);
        editor.putString("qqNumber", qqNumber);
        editor.putString("webchatId", webchatId);
        editor.putString("sinaBlog", sinaBlog);
        editor.putString("birthday", birthday);
        editor.putString("userSign", userSign);
        editor.putString("image", image);
        editor.putString("backgroundImage", backgroundImage);
        editor.putString("pushMessage", pushMessage);
        editor.putString("fansNum", fansNum);
        editor.putString("followNum", followNum);
        editor.putString("createTime", createTime);
        // commit writes to storage before this method returns.
        editor.commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        // Reading and saving both go through here, so they always use the same private file.
        return context.getSharedPreferences(context.getString(R.string.sharedPreferences_userinfo), Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Setting this to null and then saving removes the saved user.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserDoorId(String userDoorId) {
        this.userDoorId = userDoorId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(String userLevel) {
        this.userLevel = userLevel;
    }

    public void setUserPoint(String userPoint) {
        this.userPoint = userPoint;
    }

    public void setLessPoint(String lessPoint) {
        this.lessPoint = lessPoint;
    }

    public String getUserPassword() {
        return userPassword;
    }

    /**
     * Stored and persisted as given; nothing here hashes or checks it.
     */
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getQqNumber() {
        return qqNumber;
    }

    public void setQqNumber(String qqNumber) {
        this.qqNumber = qqNumber;
    }

    public String getWebchatId() {
        return webchatId;
    }

    public void setWebchatId(String webchatId) {
        this.webchatId = webchatId;
    }

    public String getSinaBlog() {
        return sinaBlog;
    }

    public void setSinaBlog(String sinaBlog) {
        this.sinaBlog = sinaBlog;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getUserSign() {
        return userSign;
    }

    public void setUserSign(String userSign) {
        this.userSign = userSign;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getPushMessage() {
        return pushMessage;
    }

    public void setPushMessage(String pushMessage) {
        this.pushMessage = pushMessage;
    }

    /**
     * Counts are kept as the stored strings, with no parsing here.
     */
    public String getFansNum() {
        return fansNum;
    }

    public void setFansNum(String fansNum) {
        this.fansNum = fansNum;
    }

    public String getFollowNum() {
        return followNum;
    }

    public void setFollowNum(String followNum) {
        this.followNum = followNum;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * The three auth bundles are in neither preference list, so they exist only on this instance
     * and are null on any object that comes from a read.
     */
    public Bundle getQqAuthInfo() {
        return qqAuthInfo;
    }

    /**
     * Set in memory only; saving does not include it.
     */
    public void setQqAuthInfo(Bundle qqAuthInfo) {
        this.qqAuthInfo = qqAuthInfo;
    }

    public Bundle getWeixinAuthInfo() {
        return weixinAuthInfo;
    }

    public void setWeixinAuthInfo(Bundle weixinAuthInfo) {
        this.weixinAuthInfo = weixinAuthInfo;
    }

    public Bundle getWeiboAuthInfo() {
        return weiboAuthInfo;
    }

    public void setWeiboAuthInfo(Bundle weiboAuthInfo) {
        this.weiboAuthInfo = weiboAuthInfo;
    }
}
