/*
 * Lets the user edit their personal signature. On creation the text field is filled from the
 * cached UserInfo in UserManager. Cancel closes the screen with RESULT_CANCELED. Finish trims the
 * field and posts it with the user id to the modifyUserData endpoint. Only in onResponseBizOk is
 * the cached signature replaced and written to SharedPreferences, and the screen closed with
 * RESULT_OK.
 */
package com.garteno.yarnstreet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.UserInfo;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 项目名称：YarnStreet
 * 文件名：SettingSignActivity.java
 * 描述：签名设置页面
 */
public class SettingSignActivity extends BaseActivity {
    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_setting_sign;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_setting_sign;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled only after super.onCreate has finished the base setup.
        setPageData();
    }

    //取消按钮
    public void btnP1214CancelOnClick(View v){
        hideSoftInputWithFocus();
        // Tells the opening screen that the signature is unchanged.
        setResult(RESULT_CANCELED);
        finish();
    }

    //完成按钮
    public void btnP1214FinishOnClick(View v){
        hideSoftInputWithFocus();

        //获取编辑框信息
        EditText etP1214Sign = (EditText)findViewById(R.id.etP1214Sign);
        // Trimming makes whitespace-only input empty, which sends userSignFlag "1".
        final String sign = etP1214Sign.getText().toString().trim();

        modifyUserData(sign);
    }

    //初始化界面数据
    private void setPageData() {

        UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());

        EditText etP1214Sign = (EditText)findViewById(R.id.etP1214Sign);
        etP1214Sign.setText(userInfo.getUserSign());
    }

    //个人资料填写
    private void modifyUserData(final String sign) {

        String url = UrlTools.getUrl(this, R.string.modifyUserData);

        // Double-brace initialisation makes an anonymous HashMap subclass that captures the final
        // sign.
        Map<String,Object> params = new HashMap<String,Object>(){{

            put("userId",UserManager.getInstance().getUserInfo(SettingSignActivity.this.getContext()).getUserId());
            put("userSign",sign);
            // "0" for a non-empty signature, "1" for an empty one; e.g. "hi" sends "0".
            put("userSignFlag",sign.length()>0?"0":"1");

        }};

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // The cache changes only after the server accepts the request, so it keeps
                // matching the server.
                UserManager.getInstance().getUserInfo(SettingSignActivity.this.getContext()).setUserSign(sign);
                UserManager.getInstance().getUserInfo(SettingSignActivity.this.getContext()).updateUserinfoToSharedPreferences(SettingSignActivity.this);
                SettingSignActivity.this.setResult(RESULT_OK);
                SettingSignActivity.this.finish();
            }
        });
    }
}
