/*
 * Gives BaseActivity the layout and menu resource ids for the about-us screen and adds no
 * behaviour of its own.
 */
package com.garteno.yarnstreet.activity;

import com.garteno.yarnstreet.R;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_about_us;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_about_us;
	}

}
