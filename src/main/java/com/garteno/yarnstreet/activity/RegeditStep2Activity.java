/*
 * Second registration page: it receives the RegeditInfo built by RegeditStep1Activity, checks a
 * phone number and password, and asks the server through HttpHelper whether the number can
 * register. On a business-OK reply, the number and the MD5 of the password are stored in
 * RegeditInfo, and a confirmation dialog offers to continue to RegeditStep3Activity with the same
 * object. On a business-NG reply, a dialog shows the server message and can close this page with a
 * result that points to LoginActivity.
 */
package com.garteno.yarnstreet.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.RegeditInfo;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.FieldChecker;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.MD5;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;

import java.util.HashMap;
import java.util.Map;

/**
 * 标题-注册页2
 * <p/>
 * 简述-注册页2
 * <p/>
 * 功能描述-注册页2
 */
public class RegeditStep2Activity extends BaseActivity {

    /**
     * Read from the start intent in onCreate and filled with the phone number and hashed password
     * before being passed on. It stays null if the start intent had no extras.
     */
    private RegeditInfo regeditInfo;

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_regedit_step2;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_regedit_step2;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        hideSoftInputWithTouch(ev);// 点击空白位置隐藏键盘
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            regeditInfo = (RegeditInfo) bundle.getSerializable("regeditInfo");
        }
    }

    /**
     * 下一步-按钮点击事件
     *
     * @param v
     */
    public void btnP42NextOnClick(View v) {
        EditText etP42PhoneNo = (EditText) findViewById(R.id.etP42PhoneNo);
        EditText etP42Password = (EditText) findViewById(R.id.etP42Password);

        String phoneNo = etP42PhoneNo.getText().toString().trim();
        String password = etP42Password.getText().toString().trim();

        // The checks stop at the first failure: empty phone, a pattern of 1 followed by exactly
        // ten digits (19999999999 passes, any 10-digit value fails), empty password, then
        // FieldChecker.validatePassword. Only the MD5 of the trimmed password goes on from here.
        if(TextUtils.isEmpty(phoneNo)) {
            CommonUtil.showSimpleInfo(this, "请输入手机号码");
        } else if(!phoneNo.matches("[1]\\d{10}")) {
            CommonUtil.showSimpleInfo(this, "请正确输入手机号码");
        } else if(TextUtils.isEmpty(password)) {
            CommonUtil.showSimpleInfo(this, "请输入密码");
        } else if(!FieldChecker.validatePassword(password)) {
            CommonUtil.showSimpleInfo(RegeditStep2Activity.this, "密码必须6-16个字母、数字、符号");
        } else {
            // 加密
            final String newPassword = MD5.getMD5(password);
            // 检查注册，跳转页面
            checkRegister(phoneNo, newPassword);
        }
    }

    /**
     * 检查注册
     * @param phoneNo 手机号码
     * @param password 密码
     */
    private void checkRegister(final String phoneNo, final String password) {
        // The request body holds only phoneNumber. The overridden onResponseBizOk and
        // onResponseBizNg handle the two reply outcomes.
        String url = UrlTools.getUrl(this , R.string.checkRegister);
        // Double-brace initialization creates an anonymous HashMap subclass that holds the single
        // entry.
        Map<String,Object> params =  new HashMap<String,Object>() {
            {
                put("phoneNumber", phoneNo);
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // The phone number and password are set on RegeditInfo only here, after the server
                // has accepted the number.
                regeditInfo.setPhoneNumber(phoneNo);
                regeditInfo.setPassword(password);

                openConfirmPhoneDialog(phoneNo);
            }

            @Override
            protected void onResponseBizNg(Map<String, Object> resMap) {
                // The server's message stored under Constant.PARAM_NAME_MSG is shown unchanged.
                openRegisteredDialog((String) resMap.get(Constant.PARAM_NAME_MSG));
            }
        });
    }

    /**
     * 1.注册-对话框
     *
     * @param msg 提示信息
     */
    private void openRegisteredDialog(String msg) {
        // Shown before its content is set, like the photo dialog in step 1.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setContentView(R.layout.dialog_regedit_step2_1);

        TextView tvP42Dialog1Msg = (TextView) dialog.findViewById(R.id.tvP42Dialog1Msg);
        tvP42Dialog1Msg.setText(msg);

        // 重新输入按钮点击事件
        Button btnP42ReInputTel = (Button) dialog.findViewById(R.id.btnP42ReInputTel);
        btnP42ReInputTel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 已有账号请直接登录-按钮点击事件
        Button btnP42ToLogin = (Button) dialog.findViewById(R.id.btnP42ToLogin);
        btnP42ToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with the toPage extra set to LoginActivity's class name, then
                // finishes, leaving the calling page to act on it.
                dialog.dismiss();
                Intent data = new Intent();
                //设置返回数据
                data.putExtra(getString(R.string.toPage),LoginActivity.class.getName());
                RegeditStep2Activity.this.setResult(RESULT_OK, data);
                //关闭Activity
                finish();
            }
        });
    }

    /**
     * 2.注册-对话框
     *
     * @param phoneNo 手机号码
     */
    private void openConfirmPhoneDialog(String phoneNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setContentView(R.layout.dialog_regedit_step2_2);

        TextView tvP42Dialog2PhoneNo = (TextView) dialog.findViewById(R.id.tvP42Dialog2PhoneNo);
        tvP42Dialog2PhoneNo.setText(phoneNo);

        // 返回修改手机号按钮事件响应
        Button btnP42ModifyTel = (Button) dialog.findViewById(R.id.btnP42ModifyTel);
        btnP42ModifyTel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing alone keeps the user on this page so the number can be edited.
                dialog.dismiss();
            }
        });

        // 信息确认按钮事件响应
        Button btnP42ChkPhoneOk = (Button) dialog.findViewById(R.id.btnP42ChkPhoneOk);
        btnP42ChkPhoneOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Continues with the same RegeditInfo, which now holds the phone number and hashed
                // password, started for a result like the earlier steps.
                Intent intent = new Intent(RegeditStep2Activity.this, RegeditStep3Activity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("regeditInfo", regeditInfo);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
    }

}
