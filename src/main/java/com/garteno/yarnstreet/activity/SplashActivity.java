/*
 * Launch screen that waits SPLASH_DELAY_MILLIS and then routes to the guide on first run, or
 * otherwise tries to restore the saved session. During the wait it registers the app with WeChat
 * and Weibo, starts JPush, initialises UserManager and asks AMap for one location fix. The delayed
 * route is a message on mHandler, removed in onDestroy so a closed splash never navigates. On the
 * home path, a saved user is logged in again and sent to HomeActivity even if the request errors.
 * A business rejection clears local data and opens WelcomeActivity, as does having no saved user.
 */
package com.garteno.yarnstreet.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.UserInfo;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.LogoutManager;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动界面
 */
public class SplashActivity extends Activity {
    /**
     * The same 3000 ms wait applies before both the guide and the home path.
     */
    private static final long SPLASH_DELAY_MILLIS = 3000; // 启动画面停留时间
    private static final int GO_HOME = 1000; // 转到首页
    private static final int GO_GUIDE = 1001; // 转到向导

    /**
     * Defaults to true when the flag was never stored, so a fresh install takes the GO_GUIDE path.
     */
    boolean isFirstIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // 初始化设置
        init();

    }

    @Override
    protected void onDestroy() {
        // 离开启动画面后不再跳转
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 初始化设置
    private void init() {
        // 读取SharedPreferences中需要的数据
        // 使用SharedPreferences来记录程序是否第一次运行
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.sharedPreferences_first), MODE_PRIVATE);

        // 获取第一次进入的真值
        isFirstIn = preferences.getBoolean(getString(R.string.firstInFlg), true);

        // 判断程序与第几次运行，如果是第一次运行则跳转到引导界面，否则跳转到首页
        if (!isFirstIn) {
            // 使用Handler延迟3秒后跳转到首页
            mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
        } else {
            mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
        }

        // 后台任务的初期化
        initTask();
    }

    // 后台任务的初期化
    private void initTask() {

        // 注册到微信
        IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_app_id), true);
        api.registerApp(getString(R.string.weixin_app_id));

        // 注册到微博
        IWeiboShareAPI weiboShareAPI = WeiboShareSDK.createWeiboAPI(this, getString(R.string.weibo_app_key));
        weiboShareAPI.registerApp();

        // 后台任务的初期化 极光推送
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

        // 获取UserInfo写入UserManager
        UserManager.getInstance().initUserManager(getApplicationContext());

        // 位置获取
        locatePosition();

    }

    // 位置获取
    private void locatePosition() {
        AMapLocationClient locationClient;
        AMapLocationClientOption locationOption;

        // The client lives only in this local. With setOnceLocation(true) set below, one callback
        // is expected, and that callback destroys the client.
        locationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    // Only a zero error code is treated as success. On a null location or an
                    // error, the place already held by UserManager is left unchanged.
                    if (aMapLocation.getErrorCode() == 0) {
                        String country = aMapLocation.getCountry();
                        String province = aMapLocation.getProvince();
                        String city = aMapLocation.getCity();
                        UserManager.getInstance().setLocateCountry(country);
                        UserManager.getInstance().setLocateProvince(province);
                        UserManager.getInstance().setLocateCity(city);
                    }
                }
                // 单次定位已结束，释放定位客户端
                locationClient.onDestroy();
            }
        });
//初始化AMapLocationClientOption对象
        locationOption = new AMapLocationClientOption();

//设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

//设置是否返回地址信息
        locationOption.setNeedAddress(true);

//设置是否只定位一次
        locationOption.setOnceLocation(true);

//设置是否开启WiFi扫描
        locationOption.setWifiActiveScan(true);

//设置是否允许模拟位置
        locationOption.setMockEnable(false);

// 设置定位间隔 单位毫秒
        locationOption.setInterval(2000);

//给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);

//启动定位
        locationClient.startLocation();
    }

    /**
     * Handler:跳转到不同页面
     */
    private Handler mHandler = new Handler() {

        // Although declared after init, mHandler is set when the instance is constructed, before
        // onCreate, so init can post to it. It is created on the main thread, so goHome and
        // goGuide run there.
        public void handleMessage(Message msg) {
            // Unknown message codes only reach the superclass.
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * 跳转到首页
     */
    private void goHome() {
        // 从SharedPreferences中读取用户信息如果用户存在则写入UserManager的UserInfo
        UserManager.getInstance().setUserInfo(
                UserInfo.readUserinfoFromSharedPreferences(this));

        // The user was just read back from SharedPreferences, so null here means no saved login.
        if (UserManager.getInstance().getUserInfo(this) != null) {
            login();
        } else {
            Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
            this.startActivityForResult(intent, 0);
            this.finish();
        }
    }

    /**
     * 跳转到向导页面
     */
    private void goGuide() {
        Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
        this.startActivityForResult(intent, 0);
        SplashActivity.this.finish();
    }

    /**
     * 登录
     */
    @SuppressWarnings("serial")
    private void login() {
        // 获取登录信息
        final String phoneNo = UserManager.getInstance().getUserInfo(SplashActivity.this).getPhoneNumber();
        final String password = UserManager.getInstance().getUserInfo(SplashActivity.this).getUserPassword();
        final String qqNumber = UserManager.getInstance().getUserInfo(SplashActivity.this).getQqNumber();
        final String webchatId = UserManager.getInstance().getUserInfo(SplashActivity.this).getWebchatId();
        final String sinaBlog = UserManager.getInstance().getUserInfo(SplashActivity.this).getSinaBlog();
        final String username = UserManager.getInstance().getUserInfo(SplashActivity.this).getUserName();

        String keyName = null;
        String loginId = null;
        // Social ids are tried in the order QQ, WeChat, Weibo, and the first non-empty one wins.
        // Example: an empty qqNumber and a webchatId of "w1" give keyName "webchatId" and loginId
        // "w1".
        if (qqNumber != null && qqNumber.length() > 0) {
            keyName = "qqNumber";
            loginId = qqNumber;
        } else if (webchatId != null && webchatId.length() > 0) {
            keyName = "webchatId";
            loginId = webchatId;
        } else if (sinaBlog != null && sinaBlog.length() > 0) {
            keyName = "sinaBlog";
            loginId = sinaBlog;
        }

        String url = UrlTools.getUrl(this, R.string.login);

        // Copied into final locals so the anonymous map initialiser can read them.
        final String finalKeyName = keyName;
        final String finalLoginId = loginId;
        Map<String, Object> params = new HashMap<String, Object>() {{
            // A non-empty phone number together with a non-empty password takes priority over any
            // social id. Otherwise the chosen social key and the user name are sent.
            if (phoneNo != null && phoneNo.length() > 0 && password != null && password.length() > 0) {
                put("phoneNumber", phoneNo);
                put("userPassword", password);
            } else {
                put(finalKeyName, finalLoginId);
                put("userName", username);
            }
            put("phoneType", "1");
            // Every login request carries phoneType "1" and the registerId from UserManager.
            put("registerId", UserManager.getInstance().getRegistrationID());
        }};

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // 登陆成功后在共有信息类中保存用户信息
                UserManager.getInstance().updateUserInfoFromMap(SplashActivity.this, resMap);
                // 跳转到主界面
                autoToHome();
            }

            // A request error still opens HomeActivity, using the user info already loaded in
            // goHome.
            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                //请求出错时也跳转到主界面
                autoToHome();
            }

            @Override
            protected void onResponseBizNg(Map<String, Object> resMap) {
                // A business rejection clears local user data through LogoutManager before
                // WelcomeActivity opens.
                LogoutManager.logout(SplashActivity.this);

                Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                SplashActivity.this.startActivityForResult(intent, 0);
                SplashActivity.this.finish();
            }
        });
    }

    /**
     * 跳转到主界面
     */
    private void autoToHome() {
        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //如果有jpush的bundle,传递给HomeActivity
        if (getIntent().getBundleExtra(Constant.EXTRA_JPUSH_BUNDLE) != null) {
            intent.putExtra(Constant.EXTRA_JPUSH_BUNDLE, getIntent().getBundleExtra(Constant.EXTRA_JPUSH_BUNDLE));
        }
        SplashActivity.this.startActivityForResult(intent, 0);
        // The splash finishes after starting HomeActivity, so Back does not return to it.
        SplashActivity.this.finish();
    }

}
