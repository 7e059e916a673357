/*
 * Runs a third-party login through QQ or Weibo, chosen by the integer authorizeType in the
 * starting intent's extras. It hands the resulting credentials to the listener held by the
 * ActionManager singleton. Each SDK reports its outcome through onActivityResult, which forwards
 * results to whichever SDK handler was created. Both flows fetch the user's display name in a
 * second request before handing over a bundle. On success the page closes only when that listener
 * calls onCloseAuthPage, which sets RESULT_OK; cancels set RESULT_CANCELED, and errors show a
 * message and finish.
 */
package com.garteno.yarnstreet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.ActionManager;
import com.garteno.yarnstreet.util.CommonUtil;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: AuthorizeActivity
 * @Description: 第三方登录授权Activity
 */
public class AuthorizeActivity extends Activity {
    /**
     * Built only on the Weibo path; it holds the app key, redirect URL and scope from string
     * resources.
     */
    private AuthInfo mAuthInfo;
    /**
     * 认证授权处理类
     */
    private SsoHandler mSsoHandler;
    /**
     * Stays 0 when the intent has no extras; only 1 and 3 start a login, and any other value
     * leaves this page open with nothing started.
     */
    private int authorizeType;
    private Tencent mTencent;
    /**
     * Kept as a field because onActivityResult must pass this same listener to Tencent to receive
     * the login outcome.
     */
    private QQLoginListener qqLoginListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            authorizeType = bundle.getInt("authorizeType");
        }

        // 进行授权操作
        switch (authorizeType) {
            case 1: // QQ登录
                mTencent = Tencent.createInstance(getString(R.string.qq_app_id), this);
                qqLoginListener = new QQLoginListener();
                mTencent.login(this, "all", qqLoginListener);// all表示获取所有权限
                break;
            case 3:
                // 微博登录
                // 创建授权认证信息
                mAuthInfo = new AuthInfo(this, getString(R.string.weibo_app_key), getString(R.string.weibo_redirect_url), getString(R.string.weibo_scope));
                // 初始化授权认证处理类
                mSsoHandler = new SsoHandler(this, mAuthInfo);
                // SSO 授权, 如果手机有微博客户端则使用客户端授权,没有则进行网页授权
                mSsoHandler.authorize(new AuthListener());
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Tencent check runs before the SSO check and neither returns early. mSsoHandler is
        // null unless the Weibo branch ran, so QQ results reach only Tencent.
        if (requestCode == com.tencent.connect.common.Constants.REQUEST_LOGIN) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
        }
        // SSO 授权回调
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * @ClassName: AuthListener
     * @Description: 微博认证授权回调类
     */
    private class AuthListener implements WeiboAuthListener {
        /**
         * A valid token whose bundle already has userName goes straight to authComplete. Without
         * userName, the display name is first fetched with UsersAPI.show using the bundle's uid,
         * then stored as userName in the same bundle and handed over.
         */
        public void onComplete(final Bundle bundle) {
            // 从 Bundle 中解析 Token
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(bundle);
            if (accessToken.isSessionValid()) {
                String userName = bundle.getString("userName");
                if (userName == null) {
                    UsersAPI usersAPI = new UsersAPI(AuthorizeActivity.this, getString(R.string.weibo_app_key), accessToken);
                    // The uid arrives as a string in the auth bundle and is parsed to the long
                    // that UsersAPI.show takes.
                    long uid = Long.parseLong(bundle.getString("uid"));
                    usersAPI.show(uid, new RequestListener() {
                        public void onComplete(String userInfo) {
                            if (!TextUtils.isEmpty(userInfo)) {
                                User user = User.parse(userInfo);
                                String userName = user.screen_name;
                                // Writing into the original bundle means the listener sees the
                                // SDK's token fields plus userName.
                                bundle.putString("userName", userName);
                                authComplete(bundle);
                            } else {
                                CommonUtil.showSimpleInfo(AuthorizeActivity.this, "获取微博用户信息失败");
                                AuthorizeActivity.this.finish();
                            }
                        }

                        public void onWeiboException(WeiboException e) {
                            CommonUtil.showSimpleInfo(AuthorizeActivity.this, e.getMessage());
                            AuthorizeActivity.this.finish();
                        }
                    });
                } else {
                    authComplete(bundle);
                }
            } else {
                // An invalid session is reported with the bundle's code value, defaulting to an
                // empty string when the key is absent.
                String code = bundle.getString("code", "");
                CommonUtil.showSimpleInfo(AuthorizeActivity.this, "微博授权失败，code=" + code);
                AuthorizeActivity.this.finish();
            }
        }

        /**
         * Errors finish without setResult, so the caller gets a finished activity's default
         * result, RESULT_CANCELED.
         */
        public void onWeiboException(WeiboException e) {
            CommonUtil.showSimpleInfo(AuthorizeActivity.this, e.getMessage());
            AuthorizeActivity.this.finish();
        }

        /**
         * Cancel sets RESULT_CANCELED explicitly, matching the QQ cancel handlers.
         */
        public void onCancel() {
            AuthorizeActivity.this.setResult(RESULT_CANCELED);
            AuthorizeActivity.this.finish();
        }

        /**
         * 微博认证授权完成的回调方法
         *
         * @param bundle 返回结果的Bundle
         */
        private void authComplete(Bundle bundle) {
            // The page stays open until the registered listener calls onCloseAuthPage, so the
            // listener decides when the login UI is dismissed and RESULT_OK is set.
            ActionManager.OnAuthCompleteListener onAuthCompleteListener = ActionManager.getInstance().getOnAuthCompleteListener();
            if (onAuthCompleteListener != null) {
                onAuthCompleteListener.onAuthSuccess(bundle, new ActionManager.OnCloseAuthPageListener() {
                    @Override
                    public void onCloseAuthPage() {
                        AuthorizeActivity.this.setResult(RESULT_OK);
                        AuthorizeActivity.this.finish();
                    }
                });
            }
        }
    }

    /**
     * Receives the QQ login result, either directly from the SDK or through
     * Tencent.onActivityResultData in onActivityResult.
     */
    private class QQLoginListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            // A ret of 0 means success; the open ID, access token and expiry are read from the
            // same JSON response.
            JSONObject response = (JSONObject) o;
            int ret = 0;
            String msg = null;
            String openid = null;
            String accessToken = null;
            String expires = null;
            try {
                ret = response.getInt("ret");
                msg = response.getString("msg");
                openid = response.getString("openid");
                accessToken = response.getString("access_token");
                expires = response.getString("expires_in");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (ret == 0) {
                // UserInfo below is built from mTencent.getQQToken(), so the open ID and token are
                // set on mTencent first.
                mTencent.setOpenId(openid);
                mTencent.setAccessToken(accessToken, expires);
                // Final copies let the anonymous listener below capture these values.
                final String finalOpenid = openid;
                final String finalAccessToken = accessToken;

                UserInfo userInfo = new UserInfo(AuthorizeActivity.this, mTencent.getQQToken());
                userInfo.getUserInfo(new IUiListener() {

                    @Override
                    public void onComplete(Object o) {
                        // This second request fetches the QQ profile for the nickname, then hands
                        // openid, accessToken and nickname under those keys to the ActionManager
                        // listener.
                        JSONObject response = (JSONObject) o;
                        int ret = 0;
                        String msg = null;
                        String nickname = null;
                        try {
                            ret = response.getInt("ret");
                            msg = response.getString("msg");
                            nickname = response.getString("nickname");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (ret == 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("openid", finalOpenid);
                            bundle.putString("accessToken", finalAccessToken);
                            bundle.putString("nickname", nickname);

                            ActionManager.OnAuthCompleteListener onAuthCompleteListener = ActionManager.getInstance().getOnAuthCompleteListener();
                            if (onAuthCompleteListener != null) {
                                onAuthCompleteListener.onAuthSuccess(bundle, new ActionManager.OnCloseAuthPageListener() {
                                    @Override
                                    public void onCloseAuthPage() {
                                        AuthorizeActivity.this.setResult(RESULT_OK);
                                        AuthorizeActivity.this.finish();
                                    }
                                });
                            }
                        } else {
                            // A non-zero ret shows the response msg and finishes without setting a
                            // result.
                            CommonUtil.showSimpleInfo(AuthorizeActivity.this, msg);
                            AuthorizeActivity.this.finish();
                        }
                    }

                    @Override
                    public void onError(UiError uiError) {
                        CommonUtil.showSimpleInfo(AuthorizeActivity.this, uiError.errorMessage);
                        AuthorizeActivity.this.finish();
                    }

                    @Override
                    public void onCancel() {
                        AuthorizeActivity.this.setResult(RESULT_CANCELED);
                        AuthorizeActivity.this.finish();
                    }
                });
            } else {
                CommonUtil.showSimpleInfo(AuthorizeActivity.this, msg);
                AuthorizeActivity.this.finish();
            }

        }

        @Override
        public void onError(UiError uiError) {
            CommonUtil.showSimpleInfo(AuthorizeActivity.this, uiError.errorMessage);
            AuthorizeActivity.this.finish();
        }

        @Override
        public void onCancel() {
            AuthorizeActivity.this.setResult(RESULT_CANCELED);
            AuthorizeActivity.this.finish();
        }
    }

}
