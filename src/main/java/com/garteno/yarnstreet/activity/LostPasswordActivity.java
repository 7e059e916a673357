/*
 * Sets a new password for the phone number passed in the "phoneNo" extra, then logs in with it.
 * The submit handler checks both entries, and modifyPassword posts the MD5 digest. Only an ok
 * reply from that request triggers login with the same digest. A successful login stores the user
 * info and finishes with RESULT_OK and HomeActivity in the toPage extra.
 */
package com.garteno.yarnstreet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.FieldChecker;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.MD5;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.util.HashMap;
import java.util.Map;

public class LostPasswordActivity extends BaseActivity {

	/**
	 * Read once in onCreate and used by both requests.
	 */
	private String phoneNo;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_lost_password;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_lost_password;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		hideSoftInputWithTouch(ev);// 点击非键盘时隐藏键盘
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 从上个画面获取电话号码用于修改密码使用
		Bundle args = getIntent().getExtras();
		// The launching intent must carry extras; otherwise args is null here.
		phoneNo = args.getString("phoneNo");
	}

	/**
	 * 提交按钮点击事件处理
	 *
	 * @param v
	 */
	public void btn51FinishOnClick(View v) {
		EditText etP51NewPassword1 = (EditText) findViewById(R.id.etP51NewPassword1);
		EditText etP51NewPassword2 = (EditText) findViewById(R.id.etP51NewPassword2);
		String newPassword1 = etP51NewPassword1.getText().toString().trim();
		String newPassword2 = etP51NewPassword2.getText().toString().trim();
		// Stops at the first failed check: empty entry, rejected by FieldChecker.validatePassword,
		// then a mismatch with the second entry.
		if (TextUtils.isEmpty(newPassword1)) {
			CommonUtil.showSimpleInfo(this, "请输入新密码");
		} else {
			if (!FieldChecker.validatePassword(newPassword1)) {
				CommonUtil.showSimpleInfo(this, "新密码必须6-16个字母、数字、符号");
			} else {
				if (!newPassword1.equals(newPassword2)) {
					CommonUtil.showSimpleInfo(this, "两次输入的新密码不一致");
				} else {
					// Only the first entry is hashed, since the two entries were already checked
					// to be equal.
					modifyPassword(MD5.getMD5(newPassword1));
				}
			}
		}
	}

	private void modifyPassword(final String password) {
		String url = UrlTools.getUrl(LostPasswordActivity.this, R.string.modifyPassword);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("phoneNumber", phoneNo);
				put("userPassword", password);
			}
		};
		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				// Reuses the same digest, so the login sends exactly the password that was just
				// stored.
				login(password);
			}
		});
	}

	/**
	 * Sends the same parameters as the phone login in LoginActivity, including phoneType "1" and
	 * the UserManager registration ID.
	 */
	private void login(final String password) {
		String url = UrlTools.getUrl(LostPasswordActivity.this, R.string.login);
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
				UserManager.getInstance().updateUserInfoFromMap(LostPasswordActivity.this, resMap);
				// 画面转移
				Intent intent = new Intent();
				intent.putExtra(LostPasswordActivity.this.getString(R.string.toPage), HomeActivity.class.getName());
				LostPasswordActivity.this.setResult(RESULT_OK, intent);
				LostPasswordActivity.this.finish();
			}
		});
	}
}
