/*
 * Lets the signed-in user change their password. btnP123FinishOnClick reads the three fields and
 * checks them in a fixed order. It then compares the MD5 of the original password with the locally
 * stored value before calling modifyPassword. modifyPassword posts the phone number with the old
 * and new MD5 hashes. On success it stores the new hash locally and finishes with RESULT_OK.
 */
package com.garteno.yarnstreet.activity;

import android.text.TextUtils;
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

public class ChangePasswordActivity extends BaseActivity
{
    @Override
    protected int getLayoutXmlRes()
    {
        return R.layout.activity_change_password;
    }
    
    @Override
    protected int getMenuXmlRes()
    {
        return R.layout.menu_change_password;
    }
    
    /**
     * Only the first failing check is shown, in this order: empty original, mismatched new fields,
     * empty new, rule failure, new equal to old. For example, with the original filled and both
     * new fields empty, the fields match, so the empty-new message is shown.
     */
    public void btnP123FinishOnClick(View v)
    {
        hideSoftInputWithFocus();
        EditText etP123SrcPassword = (EditText)this.findViewById(R.id.etP123SrcPassword);
        EditText etP123NewPassword1 = (EditText)this.findViewById(R.id.etP123NewPassword1);
        EditText etP123NewPassword2 = (EditText)this.findViewById(R.id.etP123NewPassword2);
        /**
         * 验证密码规则
         */
        String srcPassword = etP123SrcPassword.getText().toString().trim();
        // Values are trimmed, so leading and trailing spaces are never part of a password.
        String newPassword1 = etP123NewPassword1.getText().toString().trim();
        String newPassword2 = etP123NewPassword2.getText().toString().trim();
        if (TextUtils.isEmpty(srcPassword))
        {
            CommonUtil.showSimpleInfo(this, "请输入原密码");
        }
        else if (!newPassword1.equals(newPassword2))
        {
            CommonUtil.showSimpleInfo(this, "两次输入的新密码不一致");
        }
        else if (TextUtils.isEmpty(newPassword1))
        {
            CommonUtil.showSimpleInfo(this, "请输入新密码");
        }
        else if (!FieldChecker.validatePassword(newPassword1))
        {
            CommonUtil.showSimpleInfo(this, "新密码必须6-16个字母、数字、符号");
        }
        else if (newPassword1.equals(srcPassword))
        {
            CommonUtil.showSimpleInfo(this, "新密码和旧密码相同");
        }
        else
        {
            // 这里密码用md5保存
            String srcPasswordMd5 = MD5.getMD5(srcPassword);
            // The local user info holds the hash that modifyPassword stores on success. If the
            // hashes differ, no request is sent.
            boolean isLegalPassword = srcPasswordMd5.equals(UserManager.getInstance().getUserInfo(this.getContext()).getUserPassword());
            if (!isLegalPassword)
            {
                CommonUtil.showSimpleInfo(this, "输入的原密码错误");
            }
            else
            {
                // This repeats the hash already in srcPasswordMd5.
                String oldPasswordMd5 = MD5.getMD5(srcPassword);
                String newPasswordMd5 = MD5.getMD5(newPassword1);
                modifyPassword(oldPasswordMd5, newPasswordMd5);
            }
        }
    }
    
    private void modifyPassword(final String oldPassword, final String newPassword)
    {
        String url = UrlTools.getUrl(this, R.string.modifyPassword);
        Map<String, Object> params = new HashMap<String, Object>()
        {
            {
                this.put("phoneNumber", UserManager.getInstance().getUserInfo(ChangePasswordActivity.this.getContext()).getPhoneNumber());
                this.put("oldPassword", oldPassword);
                this.put("userPassword", newPassword);
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this)
        {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap)
            {
                // 密码修改成功需要更新本地用户信息
                UserManager.getInstance().getUserInfo(ChangePasswordActivity.this.getContext()).setUserPassword(newPassword);
                // Saves the updated user info to SharedPreferences, so later checks here compare
                // against the new hash.
                UserManager.getInstance().getUserInfo(ChangePasswordActivity.this.getContext()).updateUserinfoToSharedPreferences(ChangePasswordActivity.this);
                CommonUtil.showSimpleInfo(ChangePasswordActivity.this, "密码修改成功");
                // RESULT_OK tells the activity that started this one for a result that the change
                // succeeded.
                ChangePasswordActivity.this.setResult(RESULT_OK);
                ChangePasswordActivity.this.finish();
            }
        });
    }
}
