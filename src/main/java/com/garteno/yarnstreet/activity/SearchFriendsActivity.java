/*
 * Offers four ways to find or invite friends. The Weibo and phone-contact buttons open
 * PhoneContactsActivity with different contactType extras. The WeChat and QQ buttons first fetch
 * invite text from the server, then pass it to the matching sharing SDK. The Weibo path checks the
 * stored user info for Weibo authorization; if none is stored, it registers a listener on the
 * ActionManager singleton and launches AuthorizeActivity, and that listener opens the contact list
 * once authorization succeeds. The Tencent instance and QQShareListener are created in onCreate
 * and reused by shareToQQ and onActivityResult.
 */
package com.garteno.yarnstreet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.ActionManager;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

public class SearchFriendsActivity extends BaseActivity {

    /**
     * QQ SDK handle built in onCreate from the qq_app_id string resource. shareToQQ calls it
     * directly, so it must exist before any QQ share.
     */
    private Tencent mTencent;
    /**
     * A single listener serves both the share call and the result forwarding in onActivityResult,
     * so outcomes from either route reach the same object.
     */
    private QQShareListener qqShareListener;

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_search_friends;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_search_friends;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTencent = Tencent.createInstance(getString(R.string.qq_app_id), this);
        qqShareListener = new QQShareListener();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // QQ / QZone share request codes
        if (requestCode == 10103 || requestCode == 10104) {
            // Only these two codes are forwarded to the Tencent SDK. Other request codes, such as
            // those from the contact or authorization screens, go only to the superclass handler.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
    }


    /**
     * Both branches end on the contact screen with contactType 3. Without stored Weibo
     * authorization, that screen opens from the auth listener after the token is saved. Otherwise
     * it opens at once.
     */
    public void btnP751WeiboFriendsOnClick(View view) {
        if (UserManager.getInstance().getUserInfo(getContext()).getWeiboAuthInfo() == null) {
            ActionManager.getInstance().setOnAuthCompleteListener(new ActionManager.OnAuthCompleteListener() {
                @Override
                public void onAuthSuccess(Bundle values, ActionManager.OnCloseAuthPageListener listener) {
                    // The auth bundle is stored before anything else, so the next press of this
                    // button finds it and takes the else branch.
                    UserManager.getInstance().getUserInfo(getContext()).setWeiboAuthInfo(values);
                    // The close callback is optional and is only invoked when supplied.
                    if (listener != null) {
                        listener.onCloseAuthPage();
                    }
                    Intent intent = new Intent(SearchFriendsActivity.this, PhoneContactsActivity.class);
                    intent.putExtra("contactType", 3);
                    startActivityForResult(intent, 0);
                }
            });
            // 进行授权
            Intent intent = new Intent(this, AuthorizeActivity.class);
            intent.putExtra("authorizeType", 3);
            startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent(this, PhoneContactsActivity.class);
            intent.putExtra("contactType", 3);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Type 1 makes getInviteContent route the fetched invite text to sendToWeixin.
     */
    public void btnP751WeixinFriendsOnClick(View view) {
        getInviteContent(1);
    }

    /**
     * Type 2 makes getInviteContent route the invite text and the server-supplied url to
     * shareToQQ.
     */
    public void btnP751QQFriendsOnClick(View view) {
        getInviteContent(2);
    }

    /**
     * Phone contacts need no authorization step, so the contact screen opens directly, with
     * contactType 2.
     */
    public void btnP751ContactFriendsOnClick(View view) {
        Intent intent = new Intent(this, PhoneContactsActivity.class);
        intent.putExtra("contactType", 2);
        startActivityForResult(intent, 0);
    }

    /**
     * Posts the current userId to the inviteUser endpoint. On a business-OK response it reads
     * data.inviteLink and data.url. The type argument picks the channel: 1 is WeChat, 2 is QQ, and
     * any other value sends nothing.
     */
    private void getInviteContent(final int type) {
        String url = UrlTools.getUrl(this, R.string.inviteUser);
        Map<String, Object> params = new HashMap<String, Object>(){
            {
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
            }
        };

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                Map<String, Object> dataMap = (Map<String, Object>) resMap.get("data");
                final String inviteContent = (String) dataMap.get("inviteLink");
                String url = (String) dataMap.get("url");
                if (type == 1) {
                    sendToWeixin(inviteContent);
                } else if (type == 2) {
                    shareToQQ(inviteContent, url);
                }
            }
        });
    }

    /**
     * Builds the QQ share bundle from a resource title, the invite text as summary, the server url
     * as the link target, and an absolute image url that UrlTools builds from a resource path.
     */
    private void shareToQQ(String shareContent, String url) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getString(R.string.shareTitle));
        params.putString("summary", shareContent);
        params.putString("targetUrl", url);
        params.putString("imageUrl", UrlTools.getImgAbsPath(this, getString(R.string.shareImageUrl)));
        mTencent.shareToQQ(this, params, qqShareListener);
    }

    /**
     * Handed to both mTencent.shareToQQ and Tencent.onActivityResultData. Its three callbacks take
     * no action, so share results are not shown to the user.
     */
    private class QQShareListener implements IUiListener {
        @Override
        public void onCancel() {

        }

        @Override
        public void onComplete(Object arg0) {

        }

        @Override
        public void onError(UiError arg0) {

        }
    }

    /**
     * Sends the invite as a plain text message to WeChat. A share listener is registered on
     * ActionManager before the request goes out.
     */
    private void sendToWeixin(String inviteContent) {
        // 设置分享结果监听器
        ActionManager.getInstance().setOnShareCompleteListener(new ActionManager.OnShareCompleteListener() {
            @Override
            public void onShareSuccess() {
            }

            @Override
            public void onShareFailure() {
            }

            @Override
            public void onShareCancel() {
            }
        });

        WXTextObject textObject = new WXTextObject();
        textObject.text = inviteContent;

        WXMediaMessage msg = new WXMediaMessage(textObject);
        msg.description = inviteContent;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds becomes the transaction string that tags this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // WXSceneSession sends to a single chat rather than to moments.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_app_id));
        // A fresh IWXAPI is created on each send with weixin_app_id. The message leaves only
        // through this call.
        api.sendReq(req);
    }

}
