/*
 * Lets the user edit the stored nickname and save it to the server. onCreate fills the text box
 * from the cached user info; the finish button trims the input, checks it and, only if it passes,
 * posts it with the user's id to the modifyUserData endpoint. On success the cached user info is
 * updated and written to shared preferences before the screen closes with RESULT_OK; cancel closes
 * with RESULT_CANCELED and sends nothing.
 */
package com.garteno.yarnstreet.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.UserInfo;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingNicknameActivity extends BaseActivity {

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_setting_nickname;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_setting_nickname;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPageData();
	}

	public void btnP1211CancelOnClick(View view) {
		hideSoftInputWithFocus();

		setResult(RESULT_CANCELED);
		finish();
	}

	public void btnP1211FinishOnClick(View view) {
		hideSoftInputWithFocus();

		EditText etP1211NickName = (EditText) findViewById(R.id.etP1211NickName);
		final String nickName = etP1211NickName.getText().toString().trim();

		// Empty input is caught first so it gets its own message; the validator would also reject
		// it, since its pattern needs one or more characters.
		if (TextUtils.isEmpty(nickName)) {
			CommonUtil.showSimpleInfo(this, "请输入昵称");
		} else if (!validateUserName(nickName)) {
			CommonUtil.showSimpleInfo(this, "昵称必须4-30位中英文、数字和下划线");
		} else {
			modifyUserData(nickName);
		}

	}

	private void setPageData() {
		UserInfo userInfo = UserManager.getInstance().getUserInfo(this.getContext());

		EditText etP1211NickName = (EditText) findViewById(R.id.etP1211NickName);
		etP1211NickName.setText(userInfo.getUserName());

	}

	private void modifyUserData(final String nickName) {
		String url = UrlTools.getUrl(this, R.string.modifyUserData);

		Map<String, Object> params = new HashMap<String, Object>() {

			private static final long serialVersionUID = 1L;

			{
				put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
				put("userName", nickName);
			}
		};

		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				// The name is set on the cached object before it is saved, so shared preferences
				// store the new value.
				UserManager.getInstance().getUserInfo(SettingNicknameActivity.this.getContext()).setUserName(nickName);
				UserManager.getInstance().getUserInfo(SettingNicknameActivity.this.getContext()).updateUserinfoToSharedPreferences(SettingNicknameActivity.this);

				SettingNicknameActivity.this.setResult(RESULT_OK);
				SettingNicknameActivity.this.finish();
			}
		});
	}

	/**
	 * @desc:验证用户名称 必须由4-30(中英文，数字，下划线)组成
	 */
	public static boolean validateUserName(String userName) {
		// Allows only characters from U+4E00 to U+9FA5, underscore, ASCII letters and digits; for
		// example "ab_1" passes the pattern, while "ab c" fails on the space.
		boolean isValid = matcher("^[\\u4E00-\\u9FA5_a-zA-Z0-9]+$", userName);
		if (isValid) {
			// Length is measured by CommonUtil.getStrLength, not String.length, and must fall
			// within 4 to 30 inclusive.
			if (CommonUtil.getStrLength(userName) < 4 || CommonUtil.getStrLength(userName) > 30) {
				isValid = false;
			}
		}
		return isValid;
	}

	private static boolean matcher(String reg, String string) {
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(string);
		return matcher.matches();
	}

}
