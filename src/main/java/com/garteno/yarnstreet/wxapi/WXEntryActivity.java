/*
 * Receives results the WeChat SDK sends back for login authorization and for message sharing.
 * onCreate and onNewIntent hand the incoming intent to the SDK, which calls onResp. Share outcomes
 * go to the share listener held by ActionManager. A successful login code starts two chained HTTP
 * requests: requestAccessToken exchanges the code for a token and openid, then requestUserInfo
 * fetches the nickname and passes all three to the auth listener. Error and cancel paths finish
 * the activity at once; a successful login finishes only when the listener calls back to close the
 * page.
 */
package com.garteno.yarnstreet.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.ActionManager;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_app_id), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so that getIntent returns this new intent rather than the one
        // that started the activity.
        setIntent(intent);
        api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_app_id), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Fetched once up front because several branches use it. It may be null, so every use
        // checks it first.
        final ActionManager.OnShareCompleteListener onShareCompleteListener = ActionManager.getInstance().getOnShareCompleteListener();
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            switch (baseResp.getType()) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    // The cast holds because the type is COMMAND_SENDAUTH. The activity stays open
                    // while the token and user-info requests run.
                    String code = ((SendAuth.Resp) baseResp).code;
                    requestAccessToken(code);
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    if (onShareCompleteListener != null) {
                        onShareCompleteListener.onShareSuccess();
                    }
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            switch (baseResp.getType()) {
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    if (onShareCompleteListener != null) {
                        onShareCompleteListener.onShareCancel();
                    }
                    break;
            }
            // On cancel the result is RESULT_CANCELED for every type, login included; only share
            // cancels also reach the listener.
            setResult(RESULT_CANCELED);
            finish();
        } else {
            switch (baseResp.getType()) {
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    if (onShareCompleteListener != null) {
                        onShareCompleteListener.onShareFailure();
                    }
                    break;
            }
            // Other errors show the SDK's errStr text and finish without calling setResult.
            CommonUtil.showSimpleInfo(WXEntryActivity.this, baseResp.errStr);
            finish();
        }
    }

    private void requestAccessToken(final String code) {
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token";
        // Query parameters for the code exchange; grant_type is fixed to authorization_code.
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("appid", getString(R.string.weixin_app_id));
                put("secret", getString(R.string.weixin_app_secret));
                put("code", code);
                put("grant_type", "authorization_code");
            }
        };
        HttpHelper.get(url, params, new ResponseCallback(this) {

            @Override
            protected void onResponseSuccessful(Map<String, Object> resMap) {
                // Token and openid are read as strings from the parsed response and passed
                // straight to the user-info request.
                final String accessToken = (String) resMap.get("access_token");
                final String openid = (String) resMap.get("openid");
                requestUserInfo(accessToken, openid);
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                // A failed exchange shows a message and closes the page without reaching the auth
                // listener.
                CommonUtil.showSimpleInfo(WXEntryActivity.this, "微信授权失败，请稍后再试");
                finish();
            }
        });
    }

    private void requestUserInfo(final String accessToken, final String openid) {
        String url = "https://api.weixin.qq.com/sns/userinfo";
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                // The same token and openid from the exchange identify the user for this request.
                put("access_token", accessToken);
                put("openid", openid);
            }
        };
        HttpHelper.get(url, params, new ResponseCallback(this) {

            @Override
            protected void onResponseSuccessful(Map<String, Object> resMap) {
                // Only nickname is read from the response. The bundle carries it under the key
                // "nickname", alongside "openid" and "accessToken".
                final String nickname = (String) resMap.get("nickname");
                Bundle bundle = new Bundle();
                bundle.putString("openid", openid);
                bundle.putString("accessToken", accessToken);
                bundle.putString("nickname", nickname);
                final ActionManager.OnAuthCompleteListener onAuthCompleteListener = ActionManager.getInstance().getOnAuthCompleteListener();
                if (null != onAuthCompleteListener) {
                    // Closing is deferred: the listener receives a callback that sets RESULT_OK
                    // and finishes, so the page stays open until the listener invokes it.
                    onAuthCompleteListener.onAuthSuccess(bundle, new ActionManager.OnCloseAuthPageListener() {
                        @Override
                        public void onCloseAuthPage() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                // A failed user-info request shows a message and finishes, and the auth listener
                // is never called.
                CommonUtil.showSimpleInfo(WXEntryActivity.this, "获取用户信息失败，请稍后再试");
                finish();
            }
        });
    }
}
