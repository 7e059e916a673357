/*
 * Lets the user edit their shop name. On creation the text field is filled from the cached
 * UserInfo that UserManager holds. Cancel closes the screen with RESULT_CANCELED. Save trims the
 * field and posts it with the user id to the modifyUserData endpoint. The cached UserInfo is
 * changed and saved to SharedPreferences only in onResponseBizOk, after which the screen closes
 * with RESULT_OK.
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
 * 文件名：SettingShopActivity.java
 * 描述：店铺设置页面
 */
public class SettingShopActivity extends BaseActivity {
    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_setting_shop;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_setting_shop;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled only after super.onCreate has finished the base setup.
        setPageData();
    }

    //取消按钮
    public void btnP1211ShopCancelOnClick(View v){
        hideSoftInputWithFocus();
        // Tells the opening screen that nothing was saved.
        setResult(RESULT_CANCELED);
        finish();
    }

    //保存按钮
    public void btnP1211ShopFinishOnClick(View v){
        hideSoftInputWithFocus();

        //获取编辑框信息
        EditText etP1211ShopName = (EditText)findViewById(R.id.etP1211ShopName);
        // Trimming turns blank input into "", which later sets storeFlag to "1".
        String shopName = etP1211ShopName.getText().toString().trim();

        modifyUserData(shopName);
    }

    //初始化界面数据
    private void setPageData() {

        UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());

        EditText etP1211ShopName = (EditText)findViewById(R.id.etP1211ShopName);
        etP1211ShopName.setText(userInfo.getStore());
    }

    //个人资料填写
    private void modifyUserData(final String shopName) {

        String url = UrlTools.getUrl(this, R.string.modifyUserData);

        // Double-brace initialisation builds an anonymous HashMap subclass, so shopName is final
        // to be captured.
        Map<String,Object> params = new HashMap<String,Object>(){{

            put("userId",UserManager.getInstance().getUserInfo(SettingShopActivity.this.getContext()).getUserId());
            put("store",shopName);
            // "0" when a name is given, "1" when empty; e.g. "  " trims to "" and sends "1".
            put("storeFlag",shopName.length()>0?"0":"1");
        }};

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // The local copy follows the server value only after the server accepts it, then
                // is persisted.
                UserManager.getInstance().getUserInfo(SettingShopActivity.this.getContext()).setStore(shopName);
                UserManager.getInstance().getUserInfo(SettingShopActivity.this.getContext()).updateUserinfoToSharedPreferences(SettingShopActivity.this);
                SettingShopActivity.this.setResult(RESULT_OK);
                SettingShopActivity.this.finish();
            }
        });
    }
}
