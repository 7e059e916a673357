/*
 * Settings screen that opens the account sub-screens, shows and clears the app's cached data,
 * switches push messages on the server, offers a hotline call and logs out. The cache size is
 * computed on worker threads. They store the formatted text in cacheSize and post message 1, and
 * the handler turns that into the button label on the main thread. The push-message box mirrors
 * the stored user info: a tap sends the new flag first, and the box only changes after the server
 * accepts it and setMsgSendCheck rereads the value. Logout sends the server request before local
 * data is cleared and hands back a target screen as this activity's result.
 */
package com.garteno.yarnstreet.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.update.UpdateChecker;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.DataCleanManager;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.LogoutManager;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends BaseActivity {
    /**
     * Formatted size text written by the worker threads and read by the handler when message 1
     * arrives; it is null until the first calculation finishes.
     */
    private String cacheSize; // 缓存尺寸
    /**
     * The handler writes to this button, so it is looked up in onCreate before the worker thread
     * that can post message 1 is started.
     */
    private Button btnP12DelCacheVal; // 清除缓存尺寸
    /**
     * Created on the main thread with no looper argument, so handleMessage runs on the main
     * thread. The cache work runs on its own thread; message 1 means cacheSize has been set and
     * can be shown.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message code other than 1 is ignored.
            switch (msg.what) {
                case 1:
                    // 更新UI线程
                    btnP12DelCacheVal.setText(cacheSize);
                    break;
            }
        }
    };

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_settings;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 选中或取消发送消息
        setMsgSendCheck();

        // 清除缓存
        btnP12DelCacheVal = (Button) findViewById(R.id.btnP12DelCacheVal);
        btnP12DelCacheVal.setText("正在计算...");
        // The size is calculated on its own thread, so the placeholder text set above is drawn
        // and the screen does not wait for it. The result reaches the button only through message 1.
        new Thread(new Runnable() {
            public void run() {
                // 计算缓存大小
                long byteSize = DataCleanManager.getFolderSize(CommonUtil
                        .getCacheDir(SettingsActivity.this));
                // Only the directory returned by CommonUtil.getCacheDir is measured here.
                cacheSize = DataCleanManager.getFormatSize(byteSize);
                // 给Handler发消息,告诉UI线程缓存计算完成
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * 个人信息单击处理
     *
     * @param v
     */
    public void btnP12UserInfoOnClick(View v) {
        // Every sub-screen is started with request code 0, so their results cannot be told apart
        // by code.
        Intent intent = new Intent(this, SettingUserinfoActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * 我的等级单击处理
     *
     * @param v
     */
    public void btnP12MyLevelOnClick(View v) {
        Intent intent = new Intent(this, MyLevelActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * 修改密码单击处理
     *
     * @param v
     */
    public void btnP12ChgPasswordOnClick(View v) {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * 黑名单管理单击处理
     *
     * @param v
     */
    public void btnP12BlackListOnClick(View v) {
        Intent intent = new Intent(this, BlackListActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * 接受推送消息的状态All:ok None:ng
     *
     * @param v
     */
    public void cbP12MsgSendOnClick(View v) {
        // A click handler on a CheckBox runs after the box has already toggled, so isChecked
        // reports the state the user asked for, not the old one.
        CheckBox cbP12MsgSend = (CheckBox) findViewById(R.id.cbP12MsgSend);

        // 原有状态
        boolean srcStatusPush = false;
        // The flag sent is the opposite of srcStatusPush. Example: the box was unchecked and the
        // tap makes isChecked true, so srcStatusPush becomes false, pushMsgFlg becomes "1" and the
        // box is set back to unchecked.
        if (cbP12MsgSend.isChecked() == true) {
            srcStatusPush = false;
        } else {
            srcStatusPush = true;
        }

        // 现有状态
        String pushMsgFlg = srcStatusPush == true ? "0" : "1";

        // 设定状态
        cbP12MsgSend.setChecked(srcStatusPush);

        // 推送消息的状态修改
        modifyPushMsg(pushMsgFlg);
    }

    /**
     * 意见反馈单击处理
     *
     * @param v
     */
    public void btnP12SuggestionOnClick(View v) {
        Intent intent = new Intent(this, SuggestionActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * 帮助中心单击处理
     *
     * @param v
     */
    public void btnP12HelpCenterOnClick(View v) {
        Intent intent = new Intent(this, HelpCenterActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * 关于纱线街单击处理
     *
     * @param v
     */
    public void btnP12AboutUsOnClick(View v) {
        Intent intent = new Intent(this, AboutUsActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * 清除缓存单击处理
     *
     * @param v
     */
    public void btnP12DelCacheOnClick(View v) {
        openDeleteCacheDialog();
    }

    /**
     * 清除缓存确认对话框
     */
    private void openDeleteCacheDialog() {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                SettingsActivity.this);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // 注意此处要放在show之后
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        // AlertDialog builds its own content when it is first shown, so the layout set here after
        // show replaces it. The findViewById calls below then search this layout, so its button
        // ids must exist in dialog_delete_cache.
        dialog.getWindow().setContentView(R.layout.dialog_delete_cache);

        // 取消
        Button btnP12DelCacheCancel = (Button) dialog
                .findViewById(R.id.btnP12DelCacheCancel);
        btnP12DelCacheCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 确定
        Button btnP12DelCacheOk = (Button) dialog
                .findViewById(R.id.btnP12DelCacheOk);
        btnP12DelCacheOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 更新计算缓存标记
                btnP12DelCacheVal.setText("正在清除...");

                // 刷新缓存
                new Thread(new Runnable() {
                    public void run() {
                        // 清除缓存
                        DataCleanManager.cleanInternalCache(SettingsActivity.this);
                        DataCleanManager.cleanDatabases(SettingsActivity.this);
                        DataCleanManager.cleanFiles(SettingsActivity.this);
                        DataCleanManager.cleanExternalCache(SettingsActivity.this);
                        // 重新计算缓存大小
                        long byteSize = DataCleanManager.getFolderSize(CommonUtil
                                .getCacheDir(SettingsActivity.this));
                        cacheSize = DataCleanManager.getFormatSize(byteSize);
                        // 给Handler发消息,告诉UI线程缓存计算完成
                        handler.sendEmptyMessage(1);
                    }
                }).start();

                // The dialog is dismissed right away. The clearing thread updates the label through
                // message 1 when it is done.
                dialog.dismiss();
            }
        });

    }

    /**
     * 检查新版本单击处理
     *
     * @param v
     */
    public void btnP12UpdVerOnClick(View v) {
        UpdateChecker.checkForDialog(this);
    }


    /**
     * 联系我们
     */
    public void btnP12ContactUsOnClick(View v) {
        openContactUsDialog();
    }

    /**
     * 客服热线对话框
     */
    private void openContactUsDialog() {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                SettingsActivity.this);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // 注意此处要放在show之后
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        // As in the cache dialog, the layout is swapped in after show, and only then are its
        // title, text and buttons found and filled.
        dialog.getWindow().setContentView(R.layout.dialog_ok_cancel);

        // 标题
        TextView dialogOcTitle = (TextView) dialog
                .findViewById(R.id.tvDialogOcTitle);
        dialogOcTitle.setText("客服热线");

        // 内容
        TextView dialogOcContant = (TextView) dialog
                .findViewById(R.id.tvDialogOcContant);
        dialogOcContant.setText("0000-1234567");

        // 呼叫
        Button btnDialogOcOk = (Button) dialog.findViewById(R.id.btnDialogOcOk);
        btnDialogOcOk.setText("呼叫");
        btnDialogOcOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before Android 6.0, CALL_PHONE is granted at install time, so only M and later
                // need the runtime check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int callPhonePermission = ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.CALL_PHONE);
                    if (callPhonePermission != PackageManager.PERMISSION_GRANTED) {
                        // The request is asynchronous. The answer arrives in
                        // onRequestPermissionsResult under request code 10, which places the call
                        // only if the permission was granted.
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 10);
                    } else {
                        callPhone();
                    }
                } else {
                    callPhone();
                }
                // The dialog closes at once in every branch, even while the permission prompt is
                // still open.
                dialog.dismiss();
            }
        });

        // 取消
        Button btnDialogOcCancel = (Button) dialog
                .findViewById(R.id.btnDialogOcCancel);
        btnDialogOcCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone();
                } else {
                    CommonUtil.showSimpleInfo(this, "权限被拒绝，无法呼叫");
                }
                break;
            default:
                // Other request codes go to the superclass, so its own permission requests still
                // get their answers.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // 拨打电话
    private void callPhone() {
        // The dialed URI uses the digits alone, without the hyphen shown in the dialog text.
        Uri uri = Uri.parse("tel:" + "00001234567");
        // ACTION_CALL places the call at once, without the dialer's confirmation step, which is
        // why CALL_PHONE is needed. If starting it fails, the user is told so.
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            CommonUtil.showSimpleInfo(this, "无法呼叫");
        }
    }

    /**
     * 接受推送消息的状态
     *
     * @param pushMsgFlg 1:接受 0:不接受
     */
    private void modifyPushMsg(final String pushMsgFlg) {
        // Builds the update request for the current user. Only the success callback touches local
        // state, so on any other outcome the box keeps the value it was reset to in
        // cbP12MsgSendOnClick.
        String url = UrlTools.getUrl(this, R.string.modifyUserData);

        // Double-brace initialisation creates an anonymous HashMap subclass; userId is read when
        // the map is built, before the request is sent.
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
            put("pushMessage", pushMsgFlg);
        }};

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // 修改SharedPreferences中数据
                UserManager.getInstance().getUserInfo(SettingsActivity.this.getContext())
                        .setPushMessage(pushMsgFlg);
                // The in-memory user info gets the new flag first and is then persisted, and
                // setMsgSendCheck reads the in-memory value to move the box.
                UserManager.getInstance().getUserInfo(SettingsActivity.this.getContext())
                        .updateUserinfoToSharedPreferences(SettingsActivity.this);

                // 选中或取消发送消息
                setMsgSendCheck();
            }
        });
    }

    /**
     * 注销
     */
    @SuppressWarnings("serial")
    private void logout() {
        // Posts the logout for the current user. The success handler is empty, so nothing waits
        // for or reacts to the reply.
        String url = UrlTools.getUrl(this, R.string.logout);

        Map<String, Object> params = new HashMap<String, Object>() {{
            put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
        }};

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
            }
        });

    }

    /**
     * 选中或取消发送消息
     */
    private void setMsgSendCheck() {
        // 接受推送消息的状态确认All:ok None:ng
        CheckBox cbP12MsgSend = (CheckBox) findViewById(R.id.cbP12MsgSend);
        // Only the exact string "1" checks the box; "0", null or any other value leaves it
        // unchecked.
        if ("1".equals(UserManager.getInstance().getUserInfo(getContext()).getPushMessage())) {
            cbP12MsgSend.setChecked(true);
        } else {
            cbP12MsgSend.setChecked(false);
        }
    }

    /**
     * 注销
     *
     * @param v
     */
    public void btnP12LogoutOnClick(View v) {
        // 注销
        logout();

        // 数据清除
        LogoutManager.logout(this);

        // 跳转画面
        Intent data = new Intent();
        // logout() runs before LogoutManager.logout, so its request reads userId while the user
        // info still exists. The WelcomeActivity class name is then handed back as this activity's
        // result under the toPage key.
        data.putExtra(getString(R.string.toPage), WelcomeActivity.class.getName());
        this.setResult(RESULT_OK, data);
        this.finish();
    }

}
