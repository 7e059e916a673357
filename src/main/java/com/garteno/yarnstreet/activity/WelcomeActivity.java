/*
 * Entry screen for a visitor who is not logged in. It can show a message passed in by whoever
 * started it, open registration and login for a result, or go straight to the home screen as a
 * guest. A result that names the home page opens it and closes this screen.
 */
package com.garteno.yarnstreet.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garteno.yarnstreet.R;

/**
 * 欢迎界面（未登录的用户）
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 退出登录时的提示信息
        String dialogContent = getIntent().getStringExtra("dialogContent");
        // The dialog appears only when the starter put a "dialogContent" string extra; a plain
        // launch shows nothing.
        if (dialogContent != null) {
            new AlertDialog.Builder(this)
                    .setMessage(dialogContent)
                    .setPositiveButton(R.string.dialogOkButton, null)
                    .show();
        }
    }

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_welcome;
    }

    @Override
    protected int getMenuXmlRes() {
        return Integer.MIN_VALUE;
    }

    /**
     * 登录注册
     */
    public void btnWelcomeRegeditOnClick(View v) {
        Intent intent = new Intent(this, RegeditActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * 随便看看：不登录浏览街拍
     */
    public void btnWelcomeBrowseOnClick(View v) {
        Intent intent = new Intent(this, HomeActivity.class);
        // Asks the home screen to open on the street-photo tab by passing that tab's radio button
        // id.
        intent.putExtra("defaultCheckedId", R.id.rbToStreetPhoto);
        startActivity(intent);
        finish();
    }

    /**
     * 登录、注册、找回密码后转到首页
     */
    @Override
    protected void doResultForToPageOther(int requestCode, Intent data) {
        // Compares the result's toPage extra with HomeActivity's class name; any other target goes
        // to the base class's handling.
        if (HomeActivity.class.getName().equals(data.getExtras().getString(getString(R.string.toPage)))) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            super.doResultForToPageOther(requestCode, data);
        }
    }
}
