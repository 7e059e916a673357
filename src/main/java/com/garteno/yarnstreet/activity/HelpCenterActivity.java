/*
 * Help center screen that only supplies its layout and menu resources to BaseActivity.
 */
package com.garteno.yarnstreet.activity;

import com.garteno.yarnstreet.R;

/**
 * 帮助中心
 */
public class HelpCenterActivity extends BaseActivity {

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_help_center;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_help_center;
	}

}
