/*
 * Keeps the logged-in user and the chosen and located place for the whole process. All state is in
 * static fields of a nested holder, and the instance has no fields of its own, so every caller
 * shares it. initUserManager resets the user and located place and reloads the chosen place and
 * flag from preferences. The getters for the chosen place first fill in defaults from the user
 * when the country and city are empty. updateUserInfoFromMap merges a server response into the
 * user, then saves the user and the place.
 */
package com.garteno.yarnstreet.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.UserInfo;

import java.io.Serializable;
import java.util.Map;

/**
 * ログインユーザー情報管理クラス
 */
public class UserManager implements Serializable {

    /**
     * The holder class is initialised on the first getInstance call, and the JVM's class
     * initialisation makes the single instance creation thread-safe.
     */
    private static class SingletonHolder {
        static final UserManager INSTANCE = new UserManager();
        static UserInfo userInfo;
        static String currentCountry;
        static String currentProvince;
        static String currentCity;
        static int positionFlag;
        static String locateCountry;
        static String locateProvince;
        static String locateCity;
        static String registrationID;
        static boolean verChecked;
    }

    public static UserManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private UserManager() {
    }

    /**
     * Clearing userInfo makes the next getUserInfo reload it from preferences.
     */
    public void initUserManager(Context context) {
        SingletonHolder.userInfo = null;
        SingletonHolder.locateCountry = null;
        SingletonHolder.locateProvince = null;
        SingletonHolder.locateCity = null;
        //获取本地保存位置
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferences_position), Context.MODE_PRIVATE);
        SingletonHolder.currentCountry = sharedPreferences.getString("currentCountry", null);
        SingletonHolder.currentProvince = sharedPreferences.getString("currentProvince", null);
        SingletonHolder.currentCity = sharedPreferences.getString("currentCity", null);
        // The flag defaults to 1 when not stored; the key must match the one written in
        // saveCurrentPosition.
        SingletonHolder.positionFlag = sharedPreferences.getInt("positinFlag", 1);
        SharedPreferences sharedPreferencesFirst = context.getSharedPreferences(context.getString(R.string.sharedPreferences_first), Context.MODE_PRIVATE);
        String registrationID = sharedPreferencesFirst.getString("registration_id","");
        // The stored registration id fills the field only when it is non-empty and the in-memory
        // value is null or empty, so a value already set in memory is kept.
        if(registrationID.length() > 0) {
            if (SingletonHolder.registrationID == null || SingletonHolder.registrationID.length() <= 0) {
                SingletonHolder.registrationID = registrationID;
            }
        }
    }

    public void setUserInfo(UserInfo userInfo) {
        SingletonHolder.userInfo = userInfo;
    }

    /**
     * Loads the user from preferences once on first use; after that the cached object is returned
     * until setUserInfo or initUserManager replaces it.
     */
    public UserInfo getUserInfo(Context context) {
        if (SingletonHolder.userInfo == null) {
            SingletonHolder.userInfo = UserInfo.readUserinfoFromSharedPreferences(context);
        }

        return SingletonHolder.userInfo;
    }

    public void setCurrentCountry(String country) {
        SingletonHolder.currentCountry = country;
    }

    /**
     * This and the other two place getters can overwrite the chosen place with defaults before
     * returning it.
     */
    public String getCurrentCountry() {
        setDefaultPosition();
        return SingletonHolder.currentCountry;
    }

    public void setCurrentProvince(String province) {
        SingletonHolder.currentProvince = province;
    }

    public String getCurrentProvince() {
        setDefaultPosition();
        return SingletonHolder.currentProvince;
    }

    public void setCurrentCity(String city) {
        SingletonHolder.currentCity = city;
    }

    public String getCurrentCity() {
        setDefaultPosition();
        return SingletonHolder.currentCity;
    }

    public int getPositionFlag() {
        return SingletonHolder.positionFlag;
    }

    public void setPositionFlag(int positionFlag) {
        SingletonHolder.positionFlag = positionFlag;
    }

    public String getLocateCountry() {
        return SingletonHolder.locateCountry;
    }

    public void setLocateCountry(String locateCountry) {
        SingletonHolder.locateCountry = locateCountry;
    }

    public String getLocateProvince() {
        return SingletonHolder.locateProvince;
    }

    public void setLocateProvince(String locateProvince) {
        SingletonHolder.locateProvince = locateProvince;
    }

    public String getLocateCity() {
        return SingletonHolder.locateCity;
    }

    public void setLocateCity(String locateCity) {
        SingletonHolder.locateCity = locateCity;
    }
    public String getRegistrationID() {
        return SingletonHolder.registrationID;
    }

    public void setRegistrationID(String registrationID) {
        SingletonHolder.registrationID = registrationID;
    }

    public boolean isVerChecked() {
        return SingletonHolder.verChecked;
    }

    public void setVerChecked(boolean verChecked) {
        SingletonHolder.verChecked = verChecked;
    }

    /**
     * Reads the "data" map and copies each key that is present and non-null onto the cached user,
     * or onto a new one if none is cached. Absent or null keys keep their old values. Each value
     * is cast to String, so any other type throws ClassCastException. Image paths are turned into
     * absolute URLs through UrlTools.getImgAbsPath.
     */
    public void updateUserInfoFromMap(Context context, Map<String, Object> map) {
        Map<String, Object> resultMap = (Map<String, Object>) map.get("data");
        UserInfo userInfo;
        if(SingletonHolder.userInfo == null) {
            userInfo = new UserInfo();
        } else {
            userInfo = SingletonHolder.userInfo;
        }

        if(resultMap.get("userId") != null) {
            userInfo.setUserId((String) resultMap.get("userId"));
        }

        if(resultMap.get("userDoorId") != null) {
            userInfo.setUserDoorId((String) resultMap.get("userDoorId"));
        }

        if(resultMap.get("userName") != null) {
            userInfo.setUserName((String) resultMap.get("userName"));
        }

        if(resultMap.get("userLevel") != null) {
            userInfo.setUserLevel((String) resultMap.get("userLevel"));
        }

        if(resultMap.get("userPoint") != null) {
            userInfo.setUserPoint((String) resultMap.get("userPoint"));
        }

        if(resultMap.get("lessPoint") != null) {
            userInfo.setLessPoint((String) resultMap.get("lessPoint"));
        }

        if(resultMap.get("userPassword")  != null) {
            userInfo.setUserPassword((String) resultMap.get("userPassword"));
        }

        if(resultMap.get("fullName") != null) {
            userInfo.setFullName((String) resultMap.get("fullName"));
        }

        if(resultMap.get("sex") != null) {
            userInfo.setSex((String) resultMap.get("sex"));
        }

        if(resultMap.get("phoneNumber") != null) {
            userInfo.setPhoneNumber((String) resultMap.get("phoneNumber"));
        }

        if(resultMap.get("country")  != null) {
            userInfo.setCountry((String) resultMap.get("country"));
        }

        if(resultMap.get("province") != null) {
            userInfo.setProvince((String) resultMap.get("province"));
        }

        if(resultMap.get("city") != null) {
            userInfo.setCity((String) resultMap.get("city"));
        }

        if(resultMap.get("store") != null) {
            userInfo.setStore((String) resultMap.get("store"));
        }

        if(resultMap.get("qqNumber") != null) {
            userInfo.setQqNumber((String) resultMap.get("qqNumber"));
        }

        if(resultMap.get("webchatId") != null) {
            userInfo.setWebchatId((String) resultMap.get("webchatId"));
        }

        if(resultMap.get("sinaBlog") != null) {
            userInfo.setSinaBlog((String) resultMap.get("sinaBlog"));
        }

        if(resultMap.get("birthday") != null) {
            userInfo.setBirthday((String) resultMap.get("birthday"));
        }

        if(resultMap.get("userSign") != null) {
            userInfo.setUserSign((String) resultMap.get("userSign"));
        }

        if(resultMap.get("image") != null) {
            String imgAbsPath = UrlTools.getImgAbsPath(context, (String) resultMap.get("image"));
            userInfo.setImage(imgAbsPath);
        }

        if(resultMap.get("backgroundImage") != null) {
            String imgAbsPath = UrlTools.getImgAbsPath(context, (String) resultMap.get("backgroundImage"));
            userInfo.setBackgroundImage(imgAbsPath);
        }

        if(resultMap.get("pushMessage") != null) {
            userInfo.setPushMessage((String) resultMap.get("pushMessage"));
        }
        if(resultMap.get("fansNum") != null) {
            userInfo.setFansNum((String) resultMap.get("fansNum"));
        }

        if(resultMap.get("followNum") != null) {
            userInfo.setFollowNum((String) resultMap.get("followNum"));
        }

        if(resultMap.get("createTime") != null) {
            userInfo.setCreateTime((String) resultMap.get("createTime"));
        }

        // The merged user is stored before setDefaultPosition so its city or country can set the
        // chosen place. The user is then saved, and the place is saved last so it includes any
        // defaults just applied.
        SingletonHolder.userInfo  = userInfo;
        setDefaultPosition();
        SingletonHolder.userInfo.updateUserinfoToSharedPreferences(context);
        saveCurrentPosition(context);
    }

    /**
     * Runs only when both the chosen country and city are empty; province is not checked. The
     * user's non-empty city sets Constant.AREA_CHINA with the user's province and city. Failing
     * that, a non-empty user country sets the country only. Otherwise a fixed province and city
     * under Constant.AREA_CHINA are used. Each of these resets the flag to 1.
     */
    private void setDefaultPosition() {
        if ((SingletonHolder.currentCountry == null || SingletonHolder.currentCountry.isEmpty()) &&
            (SingletonHolder.currentCity == null || SingletonHolder.currentCity.isEmpty())) {
            if (SingletonHolder.userInfo != null && SingletonHolder.userInfo.getCity() != null && SingletonHolder.userInfo.getCity().length() > 0) {
                SingletonHolder.currentCountry = Constant.AREA_CHINA;
                SingletonHolder.currentProvince = SingletonHolder.userInfo.getProvince();
                SingletonHolder.currentCity = SingletonHolder.userInfo.getCity();
            } else if (SingletonHolder.userInfo != null && SingletonHolder.userInfo.getCountry() != null && SingletonHolder.userInfo.getCountry().length() > 0) {
                SingletonHolder.currentCountry = SingletonHolder.userInfo.getCountry();
            } else {
                SingletonHolder.currentCountry = Constant.AREA_CHINA;
                SingletonHolder.currentProvince = "河北省";
                SingletonHolder.currentCity = "邢台市";
            }
            SingletonHolder.positionFlag = 1;
        }
    }

    /**
     * Values come through the getters, so defaults are applied before saving; commit writes the
     * preferences synchronously.
     */
    public void saveCurrentPosition(Context context) {
        //保存位置
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferences_position), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("currentCountry", getInstance().getCurrentCountry());
        editor.putString("currentProvince", getInstance().getCurrentProvince());
        editor.putString("currentCity", getInstance().getCurrentCity());
        editor.putInt("positinFlag", getInstance().getPositionFlag());
        editor.commit();
    }
}
