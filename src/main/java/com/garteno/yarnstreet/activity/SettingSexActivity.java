/*
 * Lets the user choose between two sex values and save the choice. The field sex starts from the
 * cached user info and is changed by the male and female buttons, each of which redraws the check
 * mark through setPageData; nothing is sent until the finish button posts the current value with
 * the user's id. On success the cached user info takes the new value and is saved to shared
 * preferences, then the screen closes with RESULT_OK.
 */
package com.garteno.yarnstreet.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.util.HashMap;
import java.util.Map;

public class SettingSexActivity extends BaseActivity {

	/**
	 * Replaced in onCreate by the stored value, so this default only lasts until then.
	 */
	private String sex = Constant.SEX_MALE;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_setting_sex;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_setting_sex;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置默认性别
		sex = UserManager.getInstance().getUserInfo(this.getContext()).getSex();

		// 设置页面数据
		setPageData();

	}

	public void btnP1212MaleOnClick(View view) {
		sex = Constant.SEX_MALE;

		setPageData();
	}

	public void btnP1212FemaleOnClick(View view) {
		sex = Constant.SEX_FEMALE;

		setPageData();
	}

	public void btnP1212CancelOnClick(View view) {

		setResult(RESULT_CANCELED);
		finish();
	}

	public void btnP1212FinishOnClick(View view) {
		modifyUserData(sex);
	}

	private void setPageData() {
		// Calling equals on the constant keeps a null sex from throwing; when sex matches neither
		// constant, neither button is changed.
		if (Constant.SEX_MALE.equals(sex)) {
			Drawable drawable = getResources().getDrawable(R.mipmap.choose);
			// setCompoundDrawables uses the bounds already on the drawable, so without setBounds
			// the check mark would have zero size and not show.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			Button btnP1212Male = (Button) findViewById(R.id.btnP1212Male);
			btnP1212Male.setCompoundDrawables(null, null, drawable, null);

			Button btnP1212Female = (Button) findViewById(R.id.btnP1212Female);
			// Clearing the other button keeps exactly one choice marked.
			btnP1212Female.setCompoundDrawables(null, null, null, null);
		} else if (Constant.SEX_FEMALE.equals(sex)) {
			Drawable drawable = getResources().getDrawable(R.mipmap.choose);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			Button btnP1212Female = (Button) findViewById(R.id.btnP1212Female);
			btnP1212Female.setCompoundDrawables(null, null, drawable, null);

			Button btnP1212Male = (Button) findViewById(R.id.btnP1212Male);
			btnP1212Male.setCompoundDrawables(null, null, null, null);
		}
	}

	private void modifyUserData(final String sex) {
		String url = UrlTools.getUrl(this, R.string.modifyUserData);

		Map<String, Object> params = new HashMap<String, Object>() {

			private static final long serialVersionUID = 1L;

			{
				put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
				put("sex", sex);
			}
		};

		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				// Uses the sex parameter sent in the request, so the cached value matches what the
				// server accepted.
				UserManager.getInstance().getUserInfo(SettingSexActivity.this.getContext()).setSex(sex);
				UserManager.getInstance().getUserInfo(SettingSexActivity.this.getContext()).updateUserinfoToSharedPreferences(SettingSexActivity.this);

				SettingSexActivity.this.setResult(RESULT_OK);
				SettingSexActivity.this.finish();
			}
		});
	}

}
