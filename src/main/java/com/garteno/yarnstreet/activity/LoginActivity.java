/*
 * Lets a user sign in with a phone number and password, or through QQ, WeChat or Weibo
 * authorization. Each path posts to the login endpoint. On success it stores the returned user
 * data and finishes with RESULT_OK and a toPage extra that names HomeActivity. The lost-password
 * link starts a chain: the phone input dialog checks the number, checkRegister asks the server,
 * and only a not-ok reply opens the confirmation dialog, whose OK button starts
 * VerifyCodeActivity. Each third-party button first registers a listener on the ActionManager
 * singleton, and that listener hands the auth bundle to login(Bundle, int, listener).
 */
package com.garteno.yarnstreet.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.ActionManager;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.MD5;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class LoginActivity extends BaseActivity {

	/**
	 * Lower bound, in dp, for the content container's height; setLayoutHeight converts it to
	 * pixels.
	 */
	private int minimumHeightDp = 500;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_login;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_login;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		hideSoftInputWithTouch(ev);// 点击非键盘时隐藏键盘
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
	}

	private void init() {
		// 设置布局高度
		setLayoutHeight();
		// 设置忘记密码字符点击
		TextView tvLostPassword = (TextView) findViewById(R.id.tvLostPassword);
		// The HTML anchor is rebuilt so that tapping the link text opens the phone input dialog
		// instead of following the href.
		tvLostPassword.setText(getClickableHtml(LOST_PASSWORD_LINK_HTML));
		// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
		tvLostPassword.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * 设置链接为可点击
	 *
	 * @param clickableHtmlBuilder
	 * @param urlSpan
	 */
	private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
		// The span's range and flags are read first because once the span is removed the builder
		// no longer reports them.
		int start = clickableHtmlBuilder.getSpanStart(urlSpan);
		int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
		int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
		ClickableSpan clickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View view) {
				openPhoneInputDialog();
			}

		};
		// A ClickableSpan and a gray colour replace the URLSpan on the same range, so the text
		// stays but taps go to openPhoneInputDialog.
		clickableHtmlBuilder.removeSpan(urlSpan);
		clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
		clickableHtmlBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), start, end, flags);
	}

	/**
	 * 获取可点击的Html文字段
	 *
	 * @param html
	 * @return
	 */
	private CharSequence getClickableHtml(String html) {
		Spanned spannedHtml = Html.fromHtml(html);
		SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
		// Collects every URLSpan in the whole text; for LOST_PASSWORD_LINK_HTML that is the single
		// anchor.
		URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
		for (URLSpan span : urls) {
			setLinkClickable(clickableHtmlBuilder, span);
		}
		return clickableHtmlBuilder;
	}

	private void openPhoneInputDialog() {
		final Dialog dialog = new Dialog(this);

		// The dialog is shown before its window gets the custom layout and transparent background;
		// the findViewById calls below depend on that content being set.
		dialog.show();
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		dialog.getWindow().setContentView(R.layout.dialog_login_1);

		Button btnP5Cancel = (Button) dialog.findViewById(R.id.btnP5Cancel);
		btnP5Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnP5PhoneInputOk = (Button) dialog.findViewById(R.id.btnP5PhoneInputOk);
		btnP5PhoneInputOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取手机号码
				EditText etP5Dialog1PhoneNo = (EditText) dialog.findViewById(R.id.etP5Dialog1PhoneNo);
				String phoneNo = etP5Dialog1PhoneNo.getText().toString().trim();
				if (TextUtils.isEmpty(phoneNo)) {
					CommonUtil.showSimpleInfo(LoginActivity.this, "请输入手机号码");
				} else {
					// Accepts exactly 11 digits that start with 1. For example, 13812345678
					// passes, while a 10-digit number or one that starts with 2 fails.
					if (!phoneNo.matches("[1]\\d{10}")) {
						CommonUtil.showSimpleInfo(LoginActivity.this, "请正确输入手机号码");
					} else {
						// The dialog is passed along and stays open while the server answers;
						// checkRegister closes it only on a not-ok reply.
						checkRegister(phoneNo, dialog);
					}
				}
			}
		});
	}

	/**
	 * Shows the entered number for confirmation. Modify closes this dialog and reopens the input
	 * dialog; OK starts VerifyCodeActivity with the number in the "phoneNo" extra.
	 */
	private void openConfirmPhoneDialog(final String phoneNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();

		dialog.show();
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		dialog.getWindow().setContentView(R.layout.dialog_login_2);

		// 设置手机号码显示值
		TextView tvP5Dialog2PhoneNo = (TextView) dialog.findViewById(R.id.tvP5Dialog2PhoneNo);
		tvP5Dialog2PhoneNo.setText(phoneNo);

		Button btnP5ModifyTel = (Button) dialog.findViewById(R.id.btnP5ModifyTel);
		btnP5ModifyTel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				openPhoneInputDialog();
			}

		});
		Button btnP5ChkPhoneOk = (Button) dialog.findViewById(R.id.btnP5ChkPhoneOk);
		btnP5ChkPhoneOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(LoginActivity.this, VerifyCodeActivity.class);
				intent.putExtra("phoneNo", phoneNo);
				// Uses request code 0, the same code as the QQ and Weibo authorization launches.
				startActivityForResult(intent, 0);
			}

		});
	}

	private void setLayoutHeight() {
		// 设置画面父Layout对象高度
		final RelativeLayout rlP5BaseContainer = (RelativeLayout) findViewById(R.id.rlP5BaseContainer);
		ViewTreeObserver vto = rlP5BaseContainer.getViewTreeObserver();
		// The height is read in a pre-draw callback because getHeight returns 0 before the first
		// layout pass.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				int wHeight = rlP5BaseContainer.getHeight();
				int minimumHeightPx = CommonUtil.dip2px(LoginActivity.this, minimumHeightDp);
				RelativeLayout rlP5Container = (RelativeLayout) findViewById(R.id.rlP5Container);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlP5Container.getLayoutParams();
				// The container gets the larger of the two heights. At density 3.0 the floor is
				// 1500px, so a 1600px window keeps 1600px and a 1200px one is raised to 1500px.
				if (wHeight > minimumHeightPx) {
					layoutParams.height = wHeight;
				} else {
					layoutParams.height = minimumHeightPx;
				}
				rlP5Container.setLayoutParams(layoutParams);
				// Removing the listener after the first run sets the height only once; returning
				// true lets this frame draw.
				rlP5BaseContainer.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}

		});
	}

	/**
	 * The password arrives already MD5-hashed by btnP5LoginOnClick; phoneType "1" and the
	 * UserManager registration ID go with every login request here.
	 */
	private void login(final String phoneNo, final String password) {
		String url = UrlTools.getUrl(LoginActivity.this, R.string.login);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("phoneNumber", phoneNo);
				put("userPassword", password);
				put("phoneType", "1");
				put("registerId", UserManager.getInstance().getRegistrationID());
			}
		};
		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				// 登录更新用户信息
				UserManager.getInstance().updateUserInfoFromMap(LoginActivity.this, resMap);
				// 登录成功
				Intent intent = new Intent();
				// The class name of HomeActivity goes back with RESULT_OK in the toPage extra.
				intent.putExtra(LoginActivity.this.getString(R.string.toPage), HomeActivity.class.getName());
				LoginActivity.this.setResult(RESULT_OK, intent);
				LoginActivity.this.finish();
			}
		});
	}

	/**
	 * An ok business reply only shows the server's message and leaves the input dialog open; a
	 * not-ok reply is the path that continues to confirmation.
	 */
	private void checkRegister(final String phoneNo, final Dialog preDialog) {
		String url = UrlTools.getUrl(LoginActivity.this, R.string.checkRegister);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("phoneNumber", phoneNo);
			}
		};
		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				CommonUtil.showSimpleInfo(LoginActivity.this, (String) resMap.get(Constant.PARAM_NAME_MSG));
			}

			@Override
			protected void onResponseBizNg(Map<String, Object> resMap) {
				openConfirmPhoneDialog(phoneNo);
				preDialog.dismiss();
			}
		});
	}

	/**
	 * 登录按钮点击事件处理
	 *
	 * @param v
	 */
	public void btnP5LoginOnClick(View v) {
		// The checks run in order and stop at the first failure: empty number, malformed number,
		// then empty password.
		EditText etP5PhoneNo = (EditText) findViewById(R.id.etP5PhoneNo);
		EditText etP5Password = (EditText) findViewById(R.id.etP5Password);
		String phoneNo = etP5PhoneNo.getText().toString().trim();
		String password = etP5Password.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNo)) {
			CommonUtil.showSimpleInfo(this, "请输入手机号码");
		} else if (!phoneNo.matches("[1]\\d{10}")) {
			CommonUtil.showSimpleInfo(this, "请正确输入手机号码");
		} else if (TextUtils.isEmpty(password)) {
			CommonUtil.showSimpleInfo(this, "请输入密码");
		} else {
			// Only the MD5 digest of the trimmed password is sent.
			login(phoneNo, MD5.getMD5(password));
		}
	}

	/**
	 * QQ账号登录按钮点击事件处理
	 *
	 * @param v
	 */
	public void ivQqLoginOnClick(View v) {
		// 设置授权成功事件监听
		ActionManager.getInstance().setOnAuthCompleteListener(new ActionManager.OnAuthCompleteListener() {
			@Override
			public void onAuthSuccess(Bundle bundle, ActionManager.OnCloseAuthPageListener listener) {
				// Type 1 picks the QQ parameter name and the "openid" bundle key in login.
				login(bundle, 1, listener);
			}
		});

		// 设置授权类型
		Intent intent = new Intent(this, AuthorizeActivity.class);
		// Tells AuthorizeActivity which provider to authorize; the 1 here matches the type the
		// listener passes to login.
		intent.putExtra("authorizeType", 1);
		startActivityForResult(intent, 0);
	}

	/**
	 * 微信账号登录按钮点击事件处理
	 *
	 * @param v
	 */
	public void ivWeixinLoginOnClick(View v) {
		// WeChat uses the SDK's sendReq instead of AuthorizeActivity, but it still relies on the
		// ActionManager listener set below.
		IWXAPI api= WXAPIFactory.createWXAPI(this,getString(R.string.weixin_app_id));
		// 设置授权成功事件监听
		ActionManager.getInstance().setOnAuthCompleteListener(new ActionManager.OnAuthCompleteListener() {
			@Override
			public void onAuthSuccess(Bundle bundle, ActionManager.OnCloseAuthPageListener listener) {
				login(bundle, 2, listener);
			}
		});
		// The listener is already registered when the request is sent, so it is in place when
		// authorization completes.
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		api.sendReq(req);
	}

	/**
	 * 新浪账号登录按钮点击事件处理
	 *
	 * @param v
	 */
	public void ivXinlangLoginOnClick(View v) {
		// 设置授权成功事件监听
		ActionManager.getInstance().setOnAuthCompleteListener(new ActionManager.OnAuthCompleteListener() {
			@Override
			public void onAuthSuccess(Bundle bundle, ActionManager.OnCloseAuthPageListener listener) {
				login(bundle, 3, listener);
			}
		});

		// 设置授权类型
		Intent intent = new Intent(this, AuthorizeActivity.class);
		// 3 matches the Weibo type the listener passes to login.
		intent.putExtra("authorizeType", 3);
		startActivityForResult(intent, 0);
	}

	/**
	 * Maps the provider type to a server parameter name and the bundle key that holds the account
	 * ID: 1 and 2 read "openid", 3 reads "uid". Any other type leaves both null.
	 */
	private void login(final Bundle authInfo, final int type, final ActionManager.OnCloseAuthPageListener listener) {
		String keyName = null;
		String loginId = null;
		// 编辑参数
		switch (type) {
		case 1:// QQ
			keyName = "qqNumber";
			loginId = authInfo.getString("openid");
			break;
		case 2:// 微信
			keyName = "webchatId";
			loginId = authInfo.getString("openid");
			break;
		case 3:// 微博
			keyName = "sinaBlog";
			loginId = authInfo.getString("uid");
			break;
		}
		String url = UrlTools.getUrl(LoginActivity.this, R.string.login);
		// Copied into finals because keyName and loginId are reassigned in the switch, so the
		// anonymous HashMap initializer cannot capture them.
		final String finalKeyName = keyName;
		final String finalLoginId = loginId;
		final String username = getNickName(type, authInfo);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put(finalKeyName, finalLoginId);
				put("userName", username);
				put("phoneType", "1");
				put("registerId", UserManager.getInstance().getRegistrationID());
			}
		};
		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				// 登录更新用户信息
				UserManager.getInstance().updateUserInfoFromMap(LoginActivity.this, resMap);
				// 保存认证信息
				switch (type) {
				case 1:
					UserManager.getInstance().getUserInfo(LoginActivity.this.getContext()).setQqAuthInfo(authInfo);
					break;
				case 2:
					UserManager.getInstance().getUserInfo(LoginActivity.this.getContext()).setWeixinAuthInfo(authInfo);
					break;
				case 3:
					UserManager.getInstance().getUserInfo(LoginActivity.this.getContext()).setWeiboAuthInfo(authInfo);
					break;
				}
				// 认证页关闭
				if (listener != null) {
					listener.onCloseAuthPage();
				}
				// 画面转移
				Intent intent = new Intent();
				intent.putExtra(LoginActivity.this.getString(R.string.toPage), HomeActivity.class.getName());
				LoginActivity.this.setResult(RESULT_OK, intent);
				LoginActivity.this.finish();
			}
		});
	}

	// 获取授权后的昵称
	private String getNickName(int type, Bundle authInfo) {
		// QQ and WeChat bundles hold the name under "nickname", and Weibo holds it under
		// "userName".
		String nickname = null;
		switch (type) {
		case 1:// QQ
			nickname = authInfo.getString("nickname");
			break;
		case 2:// 微信
			nickname = authInfo.getString("nickname");
			break;
		case 3:// 微博
			nickname = authInfo.getString("userName");
			break;
		}
		// 昵称过短时追加四位随机数
		if (CommonUtil.getStrLength(nickname) < 4) {
			int ranNum = new Random(System.currentTimeMillis()).nextInt(9999);
			nickname += String.format("%04d", ranNum);
		}
		return nickname;
	}

	/**
	 * The href is never followed, because getClickableHtml swaps this anchor's URLSpan for a
	 * ClickableSpan.
	 */
	private static final String LOST_PASSWORD_LINK_HTML = "<a href=\"#\">忘记密码</a>";
}
