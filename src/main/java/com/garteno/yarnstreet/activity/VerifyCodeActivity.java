/*
 * Checks a phone number by SMS code, then opens LostPasswordActivity for it. onCreate reads
 * phoneNo, starts a 60-second countdown on the resend button, registers an SMSSDK event handler
 * and requests a code with country code "86". A successful submit opens LostPasswordActivity with
 * the number. A failed event instead parses the error into verifyErrInfoMap and posts message 1 to
 * verifyHandler, which shows its "description". onDestroy unregisters the handlers and cancels the
 * countdown.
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
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.HttpHelper;

import java.util.Map;

public class VerifyCodeActivity extends BaseActivity {
	/**
	 * Countdown length in seconds before the resend button is enabled again.
	 */
	private static int REGET_SECONDS = 60;
	private Handler timerHandler = new Handler();
	/**
	 * This handler is created while the activity is constructed, so handleMessage runs on the main
	 * thread, where the error text is shown.
	 */
	private Handler verifyHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				CommonUtil.showSimpleInfo(VerifyCodeActivity.this,
						(String) verifyErrInfoMap.get("description"));
				break;
			default:
				break;
			}
		}
	};
	private boolean smsReady;
	private int seconds;
	private String phoneNo;
	/**
	 * Written by the SMS callback just before message 1 is sent, then read by verifyHandler.
	 */
	private Map<String, Object> verifyErrInfoMap;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_verify_code;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_verify_code;
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		hideSoftInputWithTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Expects the "phoneNo" extra from the starting intent.
		phoneNo = bundle.getString("phoneNo");
		initTimerHandler();
		initSMS();
		SMSSDK.getVerificationCode("86", phoneNo);
	}

	@Override
	protected void onDestroy() {
		// smsReady becomes true only after initSMS has registered a handler.
		if (smsReady) {
			SMSSDK.unregisterAllEventHandler();
		}
		// Removes the pending countdown tick so it doesn't touch the button after the activity is
		// gone.
		timerHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Restarts the countdown and requests a new code; the button can't be clicked while a
	 * countdown runs.
	 */
	public void btnVcGetVerifyCodeOnClick(View v) {
		initTimerHandler();
		SMSSDK.getVerificationCode("86", phoneNo);
	}

	public void btnVcFinishOnClick(View v) {
		EditText etVcVerifyCode = (EditText) findViewById(R.id.etVcVerifyCode);
		String verifyCode = etVcVerifyCode.getText().toString().trim();
		if (TextUtils.isEmpty(verifyCode)) {
			CommonUtil.showSimpleInfo(this, "请输入验证码");
		} else {
			SMSSDK.submitVerificationCode("86", phoneNo, verifyCode);
		}
	}

	private void initSMS() {
		SMSSDK.initSDK(this, getString(R.string.sms_app_key),
				getString(R.string.sms_app_secret));
		EventHandler eh = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				if (result == SMSSDK.RESULT_COMPLETE) {
					if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						// code sent; nothing to do until it is submitted
					} else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						Intent intent = new Intent(VerifyCodeActivity.this,
								LostPasswordActivity.class);
						intent.putExtra("phoneNo", phoneNo);
						startActivityForResult(intent, 0);
					}
				} else {
					// On failure, data is cast to Throwable and its message parsed as JSON; the
					// resulting map reaches the main thread through verifyHandler.
					verifyErrInfoMap = HttpHelper.jsonToMap(((Throwable) data)
							.getMessage());
					Message msg = new Message();
					msg.what = 1;
					verifyHandler.sendMessage(msg);
				}
			}
		};
		SMSSDK.registerEventHandler(eh);
		smsReady = true;
	}

	/**
	 * Disables the button and shows the seconds left, then ticks once a second. Starting from 60,
	 * it shows 59 after one second. After 60 seconds it reaches 0, restores the normal background
	 * and text, becomes clickable and posts no further tick.
	 */
	private void initTimerHandler() {
		seconds = REGET_SECONDS;
		final Button btnVcGetVerifyCode = (Button) findViewById(R.id.btnVcGetVerifyCode);
		btnVcGetVerifyCode.setBackgroundResource(R.mipmap.yanzm02);
		btnVcGetVerifyCode.setText(String.format("获取验证码\n（%1$sS）", seconds));
		btnVcGetVerifyCode.setClickable(false);
		timerHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				seconds--;
				if (seconds == 0) {
					btnVcGetVerifyCode.setBackgroundResource(R.mipmap.yanzm);
					btnVcGetVerifyCode.setText("获取验证码");
					btnVcGetVerifyCode.setClickable(true);
				} else {
					btnVcGetVerifyCode.setText(String.format(
							"获取验证码\n（%1$sS）", seconds));
					timerHandler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}
}
