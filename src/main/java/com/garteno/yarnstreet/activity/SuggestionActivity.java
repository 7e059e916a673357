/*
 * Collects a feedback text and an optional contact, checks them, and posts them with the current
 * user's id and name to the saveFeedback endpoint. After a successful post the screen closes with
 * RESULT_OK.
 */
package com.garteno.yarnstreet.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 意见或建议界面
 */
public class SuggestionActivity extends BaseActivity {
    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_suggestion;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_suggestion;
    }

    /**
     * The suggestion is required, while the contact is checked only when it is non-empty after
     * trimming.
     */
    public void btnP124SubmitOnClick(View v) {
        hideSoftInputWithFocus();

        EditText etP124Suggestion = (EditText) findViewById(R.id.etP124Suggestion);
        EditText etP124Contact = (EditText) findViewById(R.id.etP124Contact);
        String suggestion = etP124Suggestion.getText().toString().trim();
        String contact = etP124Contact.getText().toString().trim();
        if (TextUtils.isEmpty(suggestion)) {
            CommonUtil.showSimpleInfo(this, "请输入意见或建议");
        } else if (contact.length() > 0 && !validateContact(contact)) {
            CommonUtil.showSimpleInfo(this, "请正确输入联系方式");
        } else {
            saveFeedback(suggestion, contact);
        }
    }

    private void saveFeedback(final String suggestion, final String contact) {
        String url = UrlTools.getUrl(this, R.string.saveFeedback);

        // The contact is sent as phoneNumber even when it is empty.
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("userId", UserManager.getInstance().getUserInfo(SuggestionActivity.this.getContext()).getUserId());
            put("userName", UserManager.getInstance().getUserInfo(SuggestionActivity.this.getContext()).getUserName());
            put("phoneNumber", contact);
            put("feedbackDetail", suggestion);
        }};

        // Only success is overridden; failures get ResponseCallback's default handling and the
        // screen stays open.
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                CommonUtil.showSimpleInfo(SuggestionActivity.this, "意见或建议成功提交");
                SuggestionActivity.this.setResult(RESULT_OK);
                SuggestionActivity.this.finish();
            }
        });

    }

    /**
     * 联系方式校验
     *
     * @param contactStr
     * @return
     */
    public static boolean validateContact(String contactStr) {
        String validateStr = "^[\\.@_a-zA-Z0-9]+$"; //允许点、@、下划线、英文和数字
        return matcher(validateStr, contactStr);
    }

    private static boolean matcher(String reg, String string) {

        // The pattern is compiled anew on each call.
        Pattern pattern = Pattern.compile(reg);

        Matcher matcher = pattern.matcher(string);

        return matcher.matches();
    }
}
