/*
 * Entry screen that leads to registration, plain login, or one of three third-party logins. Each
 * third-party button first registers an auth-complete listener with ActionManager and then starts
 * authorization. On success, login posts the external id and a nickname, stores the returned user
 * data and the auth bundle, closes the auth page, and returns RESULT_OK with HomeActivity as the
 * target page. Results from child screens all arrive under request code 0 and are either turned
 * into a jump to the login page or passed on to this screen's caller. Before first draw, the
 * form's height is raised to at least a fixed floor.
 */
package com.garteno.yarnstreet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.ActionManager;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 登录注册界面
 * @ClassName: RegeditActivity 
 */
public class RegeditActivity extends Activity {

	/**
	 * Floor for the form height in dp, converted to pixels when the layout is measured.
	 */
	private int minimumHeightDp = 500;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regedit);
		
		// Must follow setContentView, since it looks up the containers in that layout.
		setLayoutHeight();
	}
	
	/* 
	* <p>Title: onActivityResult</p> 
	* <p>Description: 重写返回函数</p> 
	* @param requestCode
	* @param resultCode
	* @param data 
	*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every child screen here is started with request code 0, so all their results arrive in
		// this case.
		switch(requestCode){
		case 0:
			//注册界面返回
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					String toPageName = bundle.getString(getString(R.string.toPage));
					// A child asking for the login page opens it, and its result comes back here
					// again. Any other target is passed to this screen's caller in the same
					// intent, and this screen closes. A canceled result or null data leaves the
					// screen open.
					if (LoginActivity.class.getName().equals(toPageName)) {
						Intent intent = new Intent(RegeditActivity.this, LoginActivity.class);
						startActivityForResult(intent, 0);
					} else {
						setResult(RESULT_OK, data);
						finish();
					}
				}
			}
			break;
		}
	}
	
	/**
	 * 设置界面最小布局大小
	 * @Title: setLayoutHeight 
	 * @return void
	 */
	private void setLayoutHeight() {
		final RelativeLayout rlP4BaseContainer = (RelativeLayout) findViewById(R.id.rlP4BaseContainer);
		ViewTreeObserver vto = rlP4BaseContainer.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 

		   @Override
		   public boolean onPreDraw() { 
		       // Runs before the first draw, when the base container already has its measured
		       // height.
		       int wHeight = rlP4BaseContainer.getHeight();  
		       int minimumHeightPx = CommonUtil.dip2px(RegeditActivity.this, minimumHeightDp);
		       
		       RelativeLayout rlP4Container = (RelativeLayout) findViewById(R.id.rlP4Container);
		       RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlP4Container.getLayoutParams();
		       
		       // The inner container takes the larger of the base height and the floor: if the
		       // floor converts to 1000 px, a 1600 px base gives 1600 and an 800 px base gives
		       // 1000.
		       if (wHeight > minimumHeightPx) {
		    	   layoutParams.height = wHeight;
		       } else {
		    	   layoutParams.height = minimumHeightPx;
		       }
		       rlP4Container.setLayoutParams(layoutParams);
		       
		       // Removing the listener keeps the height from being recomputed on every later draw.
		       rlP4BaseContainer.getViewTreeObserver().removeOnPreDrawListener(this);  
		       return true;  
		   }  
		}); 
	}
	
    /**
     * 去注册第一步界面
     * @Title: btnToRegS1PageOnClick 
     * @param v
     * @return void
     */
    public void btnToRegS1PageOnClick(View v) {
        Intent intent = new Intent(RegeditActivity.this, RegeditStep1Activity.class);
        startActivityForResult(intent, 0);
    }
    
    /**
     * 去登录界面
     * @Title: btnToLoginPageOnClick 
     * @param v
     * @return void
     */
    public void btnToLoginPageOnClick(View v) {
        Intent intent = new Intent(RegeditActivity.this, LoginActivity.class);
        startActivityForResult(intent, 0);
    }
    
    /**
     * 关闭登录注册界面
     * @Title: ivDelRegPageOnClick 
     * @param v
     * @return void
     */
    public void ivDelRegPageOnClick(View v) {
        // Tells the caller the page was closed without logging in.
        RegeditActivity.this.setResult(RESULT_CANCELED);
        finish();
    }
    
    /**
     * QQ登录函数
     * @param v
     * @return void
     */
    public void ivQqLoginOnClick(View v) {
        //注册回调
        ActionManager.getInstance().setOnAuthCompleteListener(new ActionManager.OnAuthCompleteListener() {
            
            @Override
            public void onAuthSuccess(Bundle bundle, ActionManager.OnCloseAuthPageListener listener) {
                // Type 1 makes login send the bundle's openid under the qqNumber key.
                login(bundle, 1, listener);
            }
        });
        Intent intent = new Intent(RegeditActivity.this, AuthorizeActivity.class);
        // authorizeType tells AuthorizeActivity which authorization to run: 1 here, 3 for the
        // other button that uses it.
        intent.putExtra("authorizeType", 1);
        startActivityForResult(intent, 0);
    }
    
    
    
    /**
     * 微信登录函数
     * @param v
     * @return void
     */
    public void ivWeixinLoginOnClick(View v) {
        // This login sends an SDK request instead of starting AuthorizeActivity; success still
        // reaches the listener registered next.
        IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_app_id));
        //注册回调
        ActionManager.getInstance().setOnAuthCompleteListener(new ActionManager.OnAuthCompleteListener() {
            
            @Override
            public void onAuthSuccess(Bundle bundle, ActionManager.OnCloseAuthPageListener listener) {
                login(bundle, 2, listener);
            }
        });
        
        // The request asks for the snsapi_userinfo scope.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }
    
    /**
     * 新浪微博登录函数
     * @param v
     * @return void
     */
    public void ivXinlangLoginOnClick(View v) {
        //注册回调
        ActionManager.getInstance().setOnAuthCompleteListener(new ActionManager.OnAuthCompleteListener() {
            
            @Override
            public void onAuthSuccess(Bundle bundle, ActionManager.OnCloseAuthPageListener listener) {
                login(bundle, 3, listener);
            }
        });
        
        Intent intent = new Intent(RegeditActivity.this, AuthorizeActivity.class);
        intent.putExtra("authorizeType", 3);
        startActivityForResult(intent, 0);
    }
    
    /**
     * 第三方登录通用函数（1:QQ 2:微信 3:新浪微博）
     */
    private void login(final Bundle authInfo, final int type, final ActionManager.OnCloseAuthPageListener listener) {
        // Each type picks the request key and the bundle's id field: openid for types 1 and 2, uid
        // for type 3.
        String keyName = null;
        String loginId = null;
        
        switch (type) {
        case 1:
            keyName = "qqNumber";
            loginId = authInfo.getString("openid");
            break;
        case 2:
            keyName = "webchatId";
            loginId = authInfo.getString("openid");
            break;
        case 3:
            keyName = "sinaBlog";
            loginId = authInfo.getString("uid");
            break;
        }
        
        final String url = UrlTools.getUrl(this, R.string.login);
        // Copied into final locals so the anonymous map initializer can read them.
        final String finalKeyName = keyName;
        final String finalLoginId = loginId;
        final String username = getNickName(type, authInfo);

        @SuppressWarnings("serial")
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put(finalKeyName, finalLoginId);
                put("userName", username);
                // Sends a fixed phone type along with the registration id that UserManager holds.
                put("phoneType", "1");
                put("registerId", UserManager.getInstance().getRegistrationID());
            }
        };

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // Saves the returned user data first, then attaches the auth bundle for the
                // matching type to the stored user info.
                UserManager.getInstance().updateUserInfoFromMap(RegeditActivity.this, resMap);

                switch (type) {
                case 1:
                    UserManager.getInstance().getUserInfo(RegeditActivity.this).setQqAuthInfo(authInfo);
                    break;
                case 2:
                    UserManager.getInstance().getUserInfo(RegeditActivity.this).setWeixinAuthInfo(authInfo);
                    break;
                case 3:
                    UserManager.getInstance().getUserInfo(RegeditActivity.this).setWeiboAuthInfo(authInfo);
                    break;
                }
                
                // The listener may be null; when one is given, it closes the authorization page
                // before this screen finishes.
                if (listener != null) {
                    listener.onCloseAuthPage();
                }
                Intent intent = new Intent();
                // The toPage extra names HomeActivity, so the caller can tell where to go next.
                intent.putExtra(getString(R.string.toPage), HomeActivity.class.getName());
                RegeditActivity.this.setResult(RESULT_OK, intent);
                RegeditActivity.this.finish();    
            }
        });
    }
    
    /**
     * 取得第三方昵称，过短时补上4位随机数
     */
    private String getNickName(int type, Bundle authInfo) {
        String nickname = null;
        switch (type) {
        case 1:
            nickname = authInfo.getString("nickname");
            break;
        case 2:
            nickname = authInfo.getString("nickname");
            break;
        case 3:
            nickname = authInfo.getString("userName");
            break;
        }
        
        // Names shorter than 4, as measured by CommonUtil.getStrLength, get a zero-padded number
        // from 0 to 9998 appended: "ab" with 57 becomes "ab0057".
        if (CommonUtil.getStrLength(nickname) < 4) {
            int ranNum = new Random(System.currentTimeMillis()).nextInt(9999);
            nickname = nickname + String.format("%04d", ranNum);
        }
        return nickname;
    }
}
