/*
 * Shows the current user's contacts, taken either from the phone's address book or from mutual
 * Weibo follows, and sorts them into those who already have an account with the app's server and
 * those who do not. onCreate reads contactType, and init picks the source. The phone path may
 * first wait for the READ_CONTACTS grant and resumes in onRequestPermissionsResult. Either source
 * fills the shared contactMap (id to display name), which checkMaoxjStatus posts to the server.
 * setStatus then builds one row per result, and invite taps fetch the invite text once, cache it
 * in inviteContent, and send it by SMS or Weibo according to contactType.
 */
package com.garteno.yarnstreet.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.AsyncImageLoader;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.InviteAPI;
import com.sina.weibo.sdk.openapi.legacy.FriendshipsAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机通讯录好友画面
 */
public class PhoneContactsActivity extends BaseActivity {

    // 联系人Map
    private Map<String, String> contactMap;
    // 联系人类型：0：微信 1：QQ 2：手机通讯录 3：微博
    private int contactType;
    // 邀请操作用的邀请文字
    private String inviteContent;

    /**
     * Layout and menu resource ids are handed to BaseActivity through these two overrides.
     */
    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_phone_contacts;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_phone_contacts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取上画面的传值
        Bundle bundle = getIntent().getExtras();

        // Without extras, or without the key, contactType keeps the int default 0, which init's
        // switch does not handle, so nothing is loaded and the title is not set.
        if (bundle != null) {
            this.contactType = bundle.getInt("contactType");
        }

        // 初始化
        init();
    }

    /**
     * 初始化
     */
    private void init() {

        // The title view is looked up inside the action bar's custom view, so a custom view
        // containing tvTitle must already be installed when init runs.
        TextView tvTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);

        // 根据要显示的联系人类型显示不同的
        switch (contactType) {
            // 手机通讯录
            case 2:
                tvTitle.setText("手机通讯录");
                // Runtime permission checks exist only from API 23 (M); on older systems the
                // install-time grant applies, so contacts are read directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int readContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                    if (readContactsPermission != PackageManager.PERMISSION_GRANTED) {
                        // Request code 10 must match the case in onRequestPermissionsResult, which
                        // restarts loading after a grant. Returning here leaves the screen empty
                        // until that callback arrives.
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 10);
                        return;
                    } else {
                        getPhoneContacts();
                    }
                } else {
                    getPhoneContacts();
                }
                break;
            // 微博
            case 3:
                tvTitle.setText("微博好友");
                // 微博好友获取处理
                getWeiboContacts();

                break;

            default:
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                // An empty grantResults array (an interrupted request) is treated like a denial: a
                // message is shown and the screen closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPhoneContacts();
                } else {
                    CommonUtil.showSimpleInfo(PhoneContactsActivity.this, "权限被拒绝，无法获取联系人");
                    finish();
                }
                break;
            default:
                // Other request codes are passed on to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 获取电话号码
     */
    private void getPhoneContacts() {
        // contactMap is replaced on every load, and setStatus later reads it to attach local
        // names, so it must keep its contents until the server reply has been handled.
        contactMap = new HashMap<String, String>();
        ContentResolver cr = getContentResolver();
        // Every contact is read first; then, for each one, a second query fetches that contact's
        // phone rows.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // The selection keeps only phone rows whose CONTACT_ID equals the current
                // contact's _ID.
                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);

                while (phones.moveToNext()) {
                    String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    // The phone number is the key, so if two contacts list the same number, the
                    // first contact read keeps it. Numbers are stored exactly as returned, so one
                    // number written two ways produces two keys.
                    if (!contactMap.containsKey(phoneNumber)) {
                        contactMap.put(phoneNumber, name);
                    }
                }
                phones.close();
            } while (cursor.moveToNext());

        }
        cursor.close();

        // This is also called when the map is empty; checkMaoxjStatus then sends nothing and the
        // layout stays as inflated.
        checkMaoxjStatus(contactMap);
    }

    /**
     * 微博好友获取处理
     */
    private void getWeiboContacts() {
        // 微博好友Map
        contactMap = new HashMap<>();

        // 访问微博API用
        Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(UserManager.getInstance().getUserInfo(getContext()).getWeiboAuthInfo());
        // The token is rebuilt from the user's stored Weibo auth info, and the uid used for the
        // query is read from that same token.
        FriendshipsAPI friendshipsAPI = new FriendshipsAPI(this, getString(R.string.weibo_app_key), accessToken);// 访问API接口
        // Token中获取的用户UID
        long uid = Long.parseLong(accessToken.getUid());
        // 获取双向关注列表
        friendshipsAPI.bilateral(uid, 200, 1, new RequestListener() {
            // Only one bilateral request is made, so the list holds whatever that single call
            // returns.
            @Override
            public void onComplete(String s) {
                // An empty response body leaves the screen unchanged.
                if (!TextUtils.isEmpty(s)) {
                    Map<String, Object> resultMap = HttpHelper.jsonToMap(s);
                    List<Map<String, Object>> userList = (List<Map<String, Object>>) resultMap.get("users");
                    if (userList != null && userList.size() > 0) {
                        for (Map<String, Object> userMapItem : userList) {
                            // 微博ID
                            String weiboId = (String) userMapItem.get("id");
                            // 微博名
                            String name = (String) userMapItem.get("screen_name");
                            // The Weibo user id is the key and the screen name the value; these
                            // ids become the search ids sent to the server and the target of
                            // inviteForWeibo.
                            contactMap.put(weiboId, name);
                        }
                        checkMaoxjStatus(contactMap);
                    } else {
                        // With no mutual follows, both result groups are hidden and the
                        // no-contacts notice is shown, and no server request is made.
                        LinearLayout llP7511UserContainer = (LinearLayout) findViewById(R.id.llP7511UserContainer);
                        LinearLayout llP7511NoneUserContainer = (LinearLayout) findViewById(R.id.llP7511NoneUserContainer);
                        // 已成为毛线街成员为空,未成为毛线街成员为空
                        llP7511UserContainer.setVisibility(View.GONE);
                        llP7511NoneUserContainer.setVisibility(View.GONE);
                        // 无通讯录信息文字显示
                        LinearLayout llp7511NoneContact = (LinearLayout) findViewById(R.id.llp7511NoneContact);
                        llp7511NoneContact.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                // On failure only a message is shown; the list area stays as inflated.
                CommonUtil.showSimpleInfo(PhoneContactsActivity.this, "好友列表获取失败，请稍后再试");
            }
        });
    }

    /**
     * 取得联系人在毛线街的状态
     */
    private void checkMaoxjStatus(Map<String, String> contactMap) {
        // 联系人String
        if (contactMap.entrySet().size() > 0) {
            // An empty map skips the request entirely, so, unlike the Weibo path, no no-contacts
            // notice is shown.
            final StringBuilder contactsStr = new StringBuilder();
            // Keys are joined with commas, e.g. keys A, B, C give "A,B,C". The order follows
            // HashMap iteration and is therefore unspecified.
            for (Map.Entry<String, String> item : contactMap.entrySet()) {
                if (contactsStr.length() > 0) {
                    contactsStr.append(",");
                }
                // The joined string is sent as searchParams, and contactType (2 for phone, 3 for
                // Weibo) is sent as type in the params built below.
                contactsStr.append(item.getKey());
            }

            // 取得联系人状态的url
            final String url = UrlTools.getUrl(this, R.string.checkMaoxjStatus);

            // 参数准备
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    // 联系人类型
                    put("type", contactType);
                    // 搜索参数
                    put("searchParams", contactsStr.toString());
                }
            };

            // 跟服务器信息交互
            HttpHelper.post(url, params, new ResponseCallback(this) {
                // Only replies that ResponseCallback accepts as business-OK reach this method;
                // rendering happens in setStatus.
                @Override
                protected void onResponseBizOk(Map<String, Object> resMap) {
                    // 显示数据
                    setStatus(resMap);
                }
            });
        }
    }

    /**
     * 设置状态
     *
     * @param resMap 返回的输出类
     */
    private void setStatus(Map<String, Object> resMap) {
        // 取得返回的联系人信息
        List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map<String, Object>) resMap.get("data")).get("info");
        // 已成为毛线街成员
        List<Map<String, Object>> userList = new ArrayList<>();
        // 未成为毛线街成员
        List<Map<String, Object>> noneUserList = new ArrayList<>();

        // 手机联系人在毛线街成员
        for (Map<String, Object> itemMap : infoList) {
            // 取得搜索项ID
            String searchId = (String) itemMap.get("searchId");
            // 取得状态
            String status = (String) itemMap.get("status");
            // The local name is found by looking up searchId in contactMap, so each returned
            // searchId has to equal a key that was sent. An unknown id gives null, which later
            // shows as "null" after the label.
            itemMap.put("contactName", contactMap.get(searchId));
            // Entries whose status matches neither constant go into neither list and are not
            // shown.
            if (Constant.USER_STATUS_YES.equals(status)) {
                userList.add(itemMap);
            } else if (Constant.USER_STATUS_NO.equals(status)) {
                noneUserList.add(itemMap);
            }
        }

        // 已成为毛线街成员容器
        LinearLayout llP7511UserContainer = (LinearLayout) findViewById(R.id.llP7511UserContainer);

        // 已成为毛线街成员不为空判定
        if (userList.size() <= 0) {
            // An empty group is hidden entirely rather than shown without rows.
            llP7511UserContainer.setVisibility(View.GONE);
        } else {
            // Rows are appended to whatever the container already holds; nothing removes earlier
            // rows first.
            llP7511UserContainer.setVisibility(View.VISIBLE);

            // 已成为毛线街成员不为空
            for (Map<String, Object> userItemMap : userList) {
                // 取得一个用户的view
                View view = getUserItemView(userItemMap);
                // 毛线街成员中加入一个项目
                llP7511UserContainer.addView(view);
            }
        }

        // 未成为毛线街成员容器
        LinearLayout llP7511NoneUserContainer = (LinearLayout) findViewById(R.id.llP7511NoneUserContainer);

        // 未成为毛线街成员不为空判定
        if (noneUserList.size() <= 0) {
            // The non-member group follows the same hide-or-fill rule as the member group above.
            llP7511NoneUserContainer.setVisibility(View.GONE);
        } else {
            llP7511NoneUserContainer.setVisibility(View.VISIBLE);

            // 未成为毛线街成员不为空
            for (Map<String, Object> noneUserItemMap : noneUserList) {
                // 取得一个用户的view
                View view = getNoneUserItemView(noneUserItemMap);
                // 毛线街成员中加入一个项目
                llP7511NoneUserContainer.addView(view);
            }
        }
    }

    /**
     * 已成为毛线街成员
     *
     * @param itemMap 信息集合
     */
    private View getUserItemView(Map<String, Object> itemMap) {
        // 取得搜索项ID
        String searchId = (String) itemMap.get("searchId");
        // 取得状态
        String status = (String) itemMap.get("status");
        // 取得用户ID
        final String userId = (String) itemMap.get("userId");
        // 取得用户名称
        String userName = (String) itemMap.get("userName");
        // 取得头像图片的URL
        String image = UrlTools.getImgAbsPath(this, (String) itemMap.get("image"));
        // 联系人名称
        String contactName = (String) itemMap.get("contactName");

        // 取得一个Item的view
        View view = LayoutInflater.from(this).inflate(R.layout.item_phone_contact, null);
        // 整个View
        RelativeLayout rlP7511ItemContactContainer = (RelativeLayout) view.findViewById(R.id.rlP7511ItemContactContainer);
        // 头像图片
        final ImageView ivP7511ItemUserPhoto = (ImageView) view.findViewById(R.id.ivP7511ItemUserPhoto);
        // 用户名称
        TextView tvP7511ItemUserName = (TextView) view.findViewById(R.id.tvP7511ItemUserName);
        // 联系人名称
        TextView tvP7511ItemContactName = (TextView) view.findViewById(R.id.tvP7511ItemContactName);
        // 邀请按钮
        Button btnP7511ItemInvite = (Button) view.findViewById(R.id.btnP7511ItemInvite);

        // Each row creates its own loader. The download finishes asynchronously, and the callback
        // writes a circular crop into the captured ImageView; a null bitmap leaves the layout's
        // default image.
        AsyncImageLoader loader = CommonUtil.getNewImageLoader(this);
        loader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                if (bitmap != null) {
                    Bitmap circleBitmap = CommonUtil.createCircleImage(bitmap);
                    ivP7511ItemUserPhoto.setImageBitmap(circleBitmap);
                }
            }
        });

        // Member rows show the account's user name on the first line and the local label plus
        // contact name on the second, e.g. phone type and contact "X" give "手机联系人：X".
        ivP7511ItemUserPhoto.setVisibility(View.VISIBLE);
        tvP7511ItemUserName.setVisibility(View.VISIBLE);
        tvP7511ItemUserName.setText(userName);
        tvP7511ItemContactName.setText(getContactLabel() + contactName);
        // The button gets the joined style and text but no click listener; in member rows only the
        // whole-row listener below reacts to taps.
        btnP7511ItemInvite.setBackgroundResource(R.mipmap.btn06);
        btnP7511ItemInvite.setText("已加入");

        // 整个布局
        rlP7511ItemContactContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the row's userId is the current user's own id, the user's own page opens; any
                // other id opens PersonalHomepageActivity with that userId as an extra.
                if (UserManager.getInstance().getUserInfo(getContext()).getUserId().equals(userId)) {
                    Intent intent = new Intent(PhoneContactsActivity.this, MyStreetPhotoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(PhoneContactsActivity.this, PersonalHomepageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // 用户id
                    intent.putExtra("userId", userId);
                    startActivityForResult(intent, 0);
                }
            }
        });

        return view;
    }

    /**
     * 未成为毛线街成员
     *
     * @param itemMap 信息集合
     */
    private View getNoneUserItemView(Map<String, Object> itemMap) {
        // 对象的项ID
        final String searchId = (String) itemMap.get("searchId");
        // 取得状态
        String status = (String) itemMap.get("status");
        // 取得用户ID
        String userId = (String) itemMap.get("userId");
        // 取得用户名称
        String userName = (String) itemMap.get("userName");
        // 取得头像图片的URL
        String image = UrlTools.getImgAbsPath(this, (String) itemMap.get("image"));
        // 联系人名称
        String contactName = (String) itemMap.get("contactName");

        // 取得一个Item的view
        View view = LayoutInflater.from(this).inflate(R.layout.item_phone_contact, null);
        // 整个View
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rlP7511ItemContactContainer);
        // 头像图片
        ImageView ivP7511ItemUserPhoto = (ImageView) view.findViewById(R.id.ivP7511ItemUserPhoto);
        // 用户名称
        TextView tvP7511ItemUserName = (TextView) view.findViewById(R.id.tvP7511ItemUserName);
        // 联系人名称
        TextView tvP7511ItemContactName = (TextView) view.findViewById(R.id.tvP7511ItemContactName);
        // 邀请按钮
        Button btnP7511ItemInvite = (Button) view.findViewById(R.id.btnP7511ItemInvite);

        // Non-member rows hide the avatar and the second line and put the label plus contact name
        // on the first line.
        ivP7511ItemUserPhoto.setVisibility(View.GONE);
        tvP7511ItemUserName.setText(getContactLabel() + contactName);
        tvP7511ItemContactName.setVisibility(View.GONE);
        btnP7511ItemInvite.setBackgroundResource(R.mipmap.btn05);
        btnP7511ItemInvite.setText("邀请");

        // 不是毛线街成员，点击执行邀请处理
        btnP7511ItemInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap fetches the invite text, and that request's callback then performs
                // the invite; later taps reuse the cached inviteContent. Taps made before the
                // first reply arrives each start their own fetch.
                if (inviteContent == null) {
                    getInviteContent(searchId);
                } else {
                    inviteContact(searchId);
                }
            }
        });

        return view;
    }

    /**
     * 取得邀请好友时的内容
     */
    private void getInviteContent(final String contactId) {
        // url
        String url = UrlTools.getUrl(this, R.string.inviteUser);
        // 参数
        final Map<String, Object> params = new HashMap<String, Object>() {
            {
                // The only parameter sent is the current user's id.
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
            }
        };
        // 发送请求
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                Map<String, Object> dataMap = (Map<String, Object>) resMap.get("data");
                // The inviteLink value is cached as the complete invite text; it becomes the SMS
                // body or the Weibo invite text.
                inviteContent = (String) dataMap.get("inviteLink");
                // 执行邀请处理
                inviteContact(contactId);
            }
        });
    }

    /**
     * 邀请联系人
     *
     * @param contactId 联系人ID
     */
    private void inviteContact(String contactId) {
        // 联系人类型
        switch (contactType) {
            // 手机通讯录
            case 2:
                // 短信邀请处理
                inviteForSms(contactId);
                // Phone rows use the phone number as the contact id, and Weibo rows use the Weibo
                // user id.
                break;
            // 微博
            case 3:
                // 微博邀请处理
                inviteForWeibo(contactId);
                break;

            // Types 0 and 1 have no invite path, so a tap can fetch the invite text but sends
            // nothing.
            default:
        }
    }

    /**
     * 短信邀请处理
     *
     * @param contactId 电话号码
     */
    private void inviteForSms(String contactId) {
        // The smsto URI addresses the phone number, and the sms_body extra pre-fills the draft.
        // The user still sends the message in the SMS app.
        Uri smsToUri = Uri.parse("smsto:" + contactId);
        Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        smsIntent.putExtra("sms_body", inviteContent);
        startActivity(smsIntent);
    }

    /**
     * 微博邀请处理
     *
     * @param contactId 微博ID
     */
    private void inviteForWeibo(String contactId) {
        // 访问微博API用
        Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(UserManager.getInstance().getUserInfo(getContext()).getWeiboAuthInfo());
        // A fresh token is parsed from the stored auth info, the same way getWeiboContacts does
        // it.
        InviteAPI inviteAPI = new InviteAPI(this, getString(R.string.weibo_app_key), accessToken);
        JSONObject jsonObject = new JSONObject();
        try {
            // A JSONException here is only logged; the invite is still sent with whatever the
            // object holds.
            jsonObject.put("text", inviteContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The result is reported only by a short message; the response body is not read.
        inviteAPI.sendInvite(contactId, jsonObject, new RequestListener() {
            @Override
            public void onComplete(String s) {
                CommonUtil.showSimpleInfo(PhoneContactsActivity.this, "邀请已发送");
            }

            @Override
            public void onWeiboException(WeiboException e) {
                CommonUtil.showSimpleInfo(PhoneContactsActivity.this, "邀请发送失败，请稍后再试");
            }
        });
    }

    /**
     * 根据要显示的联系人类型显示不同的联系人标签字符串
     */
    private String getContactLabel() {
        // 联系人标签字符串
        String retStr = null;
        // 根据要显示的联系人类型显示不同的联系人
        switch (contactType) {
            // 微信
            case 0:
                // The returned label is prefixed directly to contact names in both kinds of row.
                retStr = "微信好友：";
                break;
            // QQ
            case 1:
                retStr = "QQ好友：";
                break;
            // 手机通讯录
            case 2:
                retStr = "手机联系人：";
                break;
            // 微博
            case 3:
                retStr = "微博好友：";
                break;
            // Any other type leaves retStr null, which string concatenation turns into the text
            // "null".
            default:
        }

        return retStr;
    }
}
