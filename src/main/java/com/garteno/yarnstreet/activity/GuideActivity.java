/*
 * Shows the first-launch guide and, as soon as it is created, records in preferences that the
 * first launch has passed. Its start button moves on to the welcome screen and closes the guide.
 */
package com.garteno.yarnstreet.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.garteno.yarnstreet.R;

/**
 * 引导界面（第一次启动时显示）
 */
public class GuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        // 记录已经不是第一次启动
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.sharedPreferences_first), MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored by the time onCreate returns.
        preferences.edit().putBoolean(getString(R.string.firstInFlg), false).commit();
    }

    /**
     * 开始体验：第一次启动时没有保存的用户，转到欢迎界面
     */
    public void btnGuideStartOnClick(View v) {
        Intent intent = new Intent(GuideActivity.this, WelcomeActivity.class);
        this.startActivityForResult(intent, 0);
        this.finish();
    }
}
