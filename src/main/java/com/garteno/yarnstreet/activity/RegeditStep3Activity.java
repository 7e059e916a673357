/*
 * Runs the last registration step. It asks an SMS SDK to send a code to the phone number in the
 * RegeditInfo extra and checks the code the user types. When the SDK accepts the code, the event
 * handler sends what=2 to verifyHandler, which calls register(). On success, register() calls
 * login(), which stores the user info and finishes. The SDK must be initialised before the first
 * request, and onDestroy undoes the SDK registration and the countdown.
 */
package com.garteno.yarnstreet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.RegeditInfo;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.util.HashMap;
import java.util.Map;

public class RegeditStep3Activity extends BaseActivity {

	/**
	 * Each countdown tick is 1000 ms, so the resend button stays disabled for about this many
	 * seconds.
	 */
	private static int REGET_SECONDS = 60;
	private Handler timerHandler = new Handler();
	private int seconds;
	/**
	 * Written just before a what=1 message is sent, so case 1 can read its description.
	 */
	private Map<String, Object> verifyErrInfoMap;
	/**
	 * Built with the no-argument constructor while the activity is created, so SDK results
	 * forwarded here are handled on that thread's looper: what=1 shows the SDK error, what=2 means
	 * the code was accepted and starts registration.
	 */
	private Handler verifyHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				CommonUtil.showSimpleInfo(RegeditStep3Activity.this, (String) verifyErrInfoMap.get("description"));
				break;
			case 2:
				register();
				break;
			}
		}
	};
	private RegeditInfo regeditInfo;
	/**
	 * Set once the event handler is registered, so onDestroy only unregisters after initSMS has
	 * run.
	 */
	private boolean smsReady;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_regedit_step3;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_regedit_step3;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		hideSoftInputWithTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			regeditInfo = (RegeditInfo) bundle.getSerializable("regeditInfo");
		}

		// The countdown and the event handler are both set up before the first code request, so
		// its result is delivered and the resend button is already locked.
		initTimerHandler();
		initSMS();
		SMSSDK.getVerificationCode("86", regeditInfo.getPhoneNumber());
	}

	@Override
	protected void onDestroy() {
		if (smsReady) {
			SMSSDK.unregisterAllEventHandler();
		}
		// Drops any pending countdown tick so the runnable does not touch the button after the
		// activity is gone.
		timerHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Reachable only after the countdown reaches zero, since initTimerHandler makes the button
	 * unclickable until then.
	 */
	public void btnP43GetVerifyCodeOnClick(View v) {
		initTimerHandler();
		SMSSDK.getVerificationCode("86", regeditInfo.getPhoneNumber());
	}

	public void btnP43FinishOnClick(View v) {
		EditText etP43VerifyCode = (EditText) findViewById(R.id.etP43VerifyCode);
		String verifyCode = etP43VerifyCode.getText().toString().trim();
		if (TextUtils.isEmpty(verifyCode)) {
			CommonUtil.showSimpleInfo(this, "请输入验证码");
		} else {
			SMSSDK.submitVerificationCode("86", regeditInfo.getPhoneNumber(), verifyCode);
		}
	}

	private void initSMS() {
		SMSSDK.initSDK(this, getString(R.string.sms_app_key), getString(R.string.sms_app_secret));
		EventHandler eh = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				// Any result other than RESULT_COMPLETE is treated as a failure whose data is a
				// Throwable; its message is parsed as JSON into verifyErrInfoMap.
				if (result == SMSSDK.RESULT_COMPLETE) {
					if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {// 获取验证码成功
					} else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
						Message msg = new Message();
						msg.what = 2;
						verifyHandler.sendMessage(msg);
					}
				} else {
					verifyErrInfoMap = HttpHelper.jsonToMap(((Throwable) data).getMessage());
					Message msg = new Message();
					msg.what = 1;
					verifyHandler.sendMessage(msg);
				}
			}
		};
		SMSSDK.registerEventHandler(eh); // 注册短信回调
		smsReady = true;
	}

	/**
	 * Example: from 60 the label shows 60, then 59 … 1 on each tick; at 0 the normal image, plain
	 * text and clickability come back and the runnable stops reposting.
	 */
	private void initTimerHandler() {
		seconds = REGET_SECONDS;
		final Button btnP43GetVerifyCode = (Button) findViewById(R.id.btnP43GetVerifyCode);
		btnP43GetVerifyCode.setBackgroundResource(R.mipmap.yanzm02);
		btnP43GetVerifyCode.setText(String.format("获取验证码\n（%1$sS）", seconds));
		btnP43GetVerifyCode.setClickable(false);
		timerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				seconds--;
				if (seconds == 0) {
					btnP43GetVerifyCode.setBackgroundResource(R.mipmap.yanzm);
					btnP43GetVerifyCode.setText("获取验证码");
					btnP43GetVerifyCode.setClickable(true);
				} else {
					btnP43GetVerifyCode.setText(String.format("获取验证码\n（%1$sS）", seconds));
					timerHandler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}

	private void register() {
		String url = UrlTools.getUrl(this, R.string.register);

		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("image", regeditInfo.getHeadPhotoFile());
				put("phoneNumber", regeditInfo.getPhoneNumber());
				put("userName", regeditInfo.getName());
				put("sex", regeditInfo.getSex());
				put("userPassword", regeditInfo.getPassword());
				// Inside AREA_CHINA the province and city are sent with a null country; elsewhere
				// only the country is sent.
				if (Constant.AREA_CHINA.equals(regeditInfo.getCountry())) {
					put("country", null);
					put("province", regeditInfo.getProvince());
					put("city", regeditInfo.getCity());
				} else {
					put("country", regeditInfo.getCountry());
					put("province", null);
					put("city", null);
				}
				put("store", regeditInfo.getStore());
				put("source", "2");
				put("phoneType", "1");
			}
		};

		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				// 注册成功后，登录
				login();
			}
		});

	}

	/**
	 * Signs in with the phone number and password just registered plus the registration id from
	 * UserManager; success returns RESULT_OK with the toPage extra naming HomeActivity.
	 */
	private void login() {
		String url = UrlTools.getUrl(this, R.string.login);

		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("phoneNumber", regeditInfo.getPhoneNumber());
				put("userPassword", regeditInfo.getPassword());
				put("phoneType", "1");
				put("registerId", UserManager.getInstance().getRegistrationID());
			}
		};

		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				UserManager.getInstance().updateUserInfoFromMap(RegeditStep3Activity.this, resMap);

				Intent intent = new Intent();
				intent.putExtra(getString(R.string.toPage), HomeActivity.class.getName());
				setResult(RESULT_OK, intent);
				finish();

			}
		});
	}
}
