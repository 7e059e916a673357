/*
 * Shows the signed-in user's own street-photo page: a header with avatar, background, name, level,
 * area, signature and follower counts sits above a paged list of the user's posts, and dialogs let
 * the user change the avatar or background or share the page. onResume drives both halves.
 * getUserInfo refreshes the cached UserInfo, and setPageData then fills the header.
 * getStreetsnapList fetches posts, and setStatus merges them into the list the adapter reads. A
 * picture change runs as a chain of activity results: camera or album, then the system crop
 * activity writing into headPhotoUri or backPhotoUri, then rotation and an upload that ends in
 * another getUserInfo. isHeadPhoto, set by the click handlers, decides which chain the picker
 * dialog and the permission results start.
 */
package com.garteno.yarnstreet.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.UserInfo;
import com.garteno.yarnstreet.util.ActionManager;
import com.garteno.yarnstreet.util.AsyncImageLoader;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.CropUtil;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.MeMultiColumnXListView;

/**
 * Serves as the list's pull listener through onRefresh and onLoadMore, and as the Weibo share
 * response handler through onResponse, which onNewIntent feeds.
 */
public class MyStreetPhotoActivity extends BaseActivity implements MeMultiColumnXListView.IXListViewListener, IWeiboHandler.Response {
    /**
     * Inflated once in onCreate. setPageData, setStatus and getHeaderHolder all look up views
     * inside it, so it must exist before the first server response arrives.
     */
    private View headerView;

    /**
     * Crop output size in pixels, passed to the crop activity as outputX and outputY. With the 1:1
     * aspect the crop intent asks for, equal values keep the output square.
     */
    private int headPhotoWidth = 512;//头像裁剪宽度
    private int headPhotoHeight = 512;//头像裁剪高度
    private int backPhotoWidth = 512;//背景裁剪宽度
    private int backPhotoHeight = 512;//背景裁剪高度
    /**
     * Target file Uri for the current change, created anew by chgPhotoWithCamera or
     * chgPhotoWithAlbum. The camera writes the raw photo here, the crop activity writes its result
     * here, and the crop branch of doResultOk reads, rotates, rewrites and uploads the same file.
     * It stays null until a source is first picked.
     */
    private Uri headPhotoUri = null;//头像Uri
    private Uri backPhotoUri = null;//背景Uri
    /**
     * Request codes for startActivityForResult. doResultOk tells the avatar chain (100, 200, 300)
     * from the background chain (400, 500, 600) only by these values, so they must stay distinct
     * from each other and from 0, 10103 and 10104.
     */
    private static int REQ_ALBUM = 100;//头像从相册选取
    private static int REQ_CAMERA = 200;//头像从相机选取
    private static int REQ_CROP = 300;//头像裁剪
    private static int REQ_BACKIMG_ALBUM = 400;//背景从相册选取
    private static int REQ_BACKIMG_CAMERA = 500;//背景从相机选取
    private static int REQ_BACKIMG_CROP = 600;//背景裁剪

    /**
     * Set by the avatar or background click handler before the picker dialog opens. It is read
     * again by chgPhotoWithCamera and chgPhotoWithAlbum, which may run later from
     * onRequestPermissionsResult, and it picks which Uri field and request code they use.
     */
    private boolean isHeadPhoto;//是否是头像

    private MeMultiColumnXListView lvP91ListContainer;

    /**
     * Backing list for the adapter. The same object is handed to MyStreetPhotoListAdapter, so
     * setStatus edits it in place and then calls notifyDataSetChanged instead of replacing it.
     */
    private List<Map<String, Object>> myStreetPhotoList;
    private MyStreetPhotoListAdapter adapter;

    private static final int PAGE_SIZE = 10;//分页加载的页面大小
    /**
     * Number of pages merged into the list so far. setStatus raises it after a non-empty page,
     * while onRefresh and handleIntent reset it to 0. onResume uses it to choose between a first
     * load and a reload of everything already shown.
     */
    private int currentPageNo = 0;//分页加载的当前页面页码

    /**
     * Load modes passed to getStreetsnapList and on to setStatus. They decide the paging
     * parameters, whether the response is cached, whether the list is cleared first, and which
     * list indicator is stopped.
     */
    private static final int STATUS_FIRST = 1;//首次加载
    private static final int STATUS_REFRESH = 2;//刷新
    private static final int STATUS_MORE = 3;//加载更多
    private static final int STATUS_RELOAD = 4;//onResume触发加载

    /**
     * Street-photo height in pixels. It is computed on the first bind in onXListBindViewHolder and
     * reused for every later row; 0 means it has not been computed yet.
     */
    private int photoHeight = 0;//照片显示高度

    private Tencent mTencent;
    private IWeiboShareAPI mWeiboShareAPI;
    private QQShareListener qqShareListener;

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_my_street_photo;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_my_street_photo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTencent = Tencent.createInstance(getString(R.string.qq_app_id), this); // Tencent类是SDK的主要实现类，开发者可通过Tencent类访问腾讯开放的OpenAPI。
        qqShareListener = new QQShareListener();
        // mTencent and qqShareListener are reused by every QQ and QZone share and by
        // onActivityResult. mWeiboShareAPI is reused by shareToWeibo and by onNewIntent to deliver
        // share results.
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, getString(R.string.weibo_app_key));

        myStreetPhotoList = new ArrayList<Map<String, Object>>();

        lvP91ListContainer = (MeMultiColumnXListView) findViewById(R.id.lvP91ListContainer);
        adapter = new MyStreetPhotoListAdapter(this, myStreetPhotoList);
        lvP91ListContainer.setAdapter(adapter);
        // Pull-to-load starts enabled. setStatus later turns both pull actions off while the list
        // is empty and back on once it has items.
        lvP91ListContainer.setPullLoadEnable(true);
        lvP91ListContainer.setXListViewListener(this);
        lvP91ListContainer.setHasVisiableHeader(true);

        headerView = LayoutInflater.from(this).inflate(R.layout.my_streetphoto_header, null);

        // handleIntent resets paging, so the onResume that follows onCreate starts with
        // STATUS_FIRST.
        handleIntent(getIntent());
    }

    /**
     * Hands an incoming intent to the Weibo SDK, which reports a client share result through
     * onResponse. It then resets paging so the next onResume performs a first load instead of a
     * reload.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWeiboShareAPI.handleWeiboResponse(intent, this);
        handleIntent(intent);
    }

    /**
     * Only resets currentPageNo; nothing in the intent is read.
     */
    private void handleIntent(Intent intent) {
        currentPageNo = 0;
    }

    /**
     * Runs on every return to this page, so both the header and the list are fetched again after a
     * share, a detail screen or a settings screen. With currentPageNo 3, STATUS_RELOAD asks for
     * the first 30 posts in one request, so the list keeps the same number of loaded posts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getUserInfo();

        if (currentPageNo != 0) {
            getStreetsnapList(STATUS_RELOAD);
        } else {
            getStreetsnapList(STATUS_FIRST);
        }
    }

    /**
     * Only the QQ and QZone share request codes are forwarded to the Tencent SDK, so that
     * qqShareListener receives the outcome. Other results are left to super.onActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //QQ分享、QQ空间分享的请求码
        if (requestCode == 10103 || requestCode == 10104)
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
    }

    /**
     * Advances a picture-change chain one step per result. A camera or album result opens the crop
     * activity. A crop result decodes the cropped file, rotates it, saves it back to the same Uri
     * and uploads it. The avatar and background branches differ only in the Uri field, the crop
     * size fields, the request code and the upload method.
     */
    @Override
    protected void doResultOk(int requestCode, Intent data) {
        super.doResultOk(requestCode, data);

        if (requestCode == REQ_CAMERA || requestCode == REQ_ALBUM) {
            // When the result carries a data Uri, as a picked album image does, CropUtil.getPath
            // resolves it to a file path for the crop source. Otherwise the source is
            // headPhotoUri, where chgPhotoWithCamera told the camera to write.
            Intent intent = new Intent("com.android.camera.action.CROP");
            if (data != null && data.getData() != null) {
                String photoPath = CropUtil.getPath(this, data.getData());
                intent.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
            } else {
                intent.setDataAndType(headPhotoUri, "image/*");
            }
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);// 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", headPhotoWidth);// 输出图片大小
            intent.putExtra("outputY", headPhotoHeight);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            // With "return-data" false, the crop result is not returned in the intent. The
            // REQ_CROP branch depends on the file written to headPhotoUri instead.
            intent.putExtra("output", headPhotoUri);//裁剪结果保存到headPhotoUri
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            startActivityForResult(intent, REQ_CROP);
        } else if (requestCode == REQ_CROP) {
            // The bitmap is rotated by the angle getBitmapDegree reports for the file and written
            // back over it, so the upload sends the rotated pixels. On IOException a message is
            // shown, the method returns, and nothing is uploaded.
            Bitmap decodeUriAsBitmap = null;
            try {
                decodeUriAsBitmap = CommonUtil.decodeUriAsBitmap(this, headPhotoUri);
                int rotateDegree = CommonUtil.getBitmapDegree(headPhotoUri.getPath());
                decodeUriAsBitmap = CommonUtil.rotateBitmapByDegree(decodeUriAsBitmap, rotateDegree);
                CommonUtil.saveTmpImgToDisk(headPhotoUri, decodeUriAsBitmap);
            } catch (IOException e) {
                CommonUtil.showSimpleInfo(this, "发生未知错误，设置失败");
                return;
            }
            modifyHeadPhoto(headPhotoUri);
        } else if (requestCode == REQ_BACKIMG_CAMERA || requestCode == REQ_BACKIMG_ALBUM) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            if (data != null && data.getData() != null) {
                String photoPath = CropUtil.getPath(this, data.getData());
                intent.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
            } else {
                intent.setDataAndType(backPhotoUri, "image/*");
            }
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);// 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", backPhotoWidth);// 输出图片大小
            intent.putExtra("outputY", backPhotoHeight);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("output", backPhotoUri);//裁剪结果保存到backPhotoUri
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            startActivityForResult(intent, REQ_BACKIMG_CROP);
        } else if (requestCode == REQ_BACKIMG_CROP) {
            Bitmap decodeUriAsBitmap = null;
            try {
                decodeUriAsBitmap = CommonUtil.decodeUriAsBitmap(this, backPhotoUri);
                int rotateDegree = CommonUtil.getBitmapDegree(backPhotoUri.getPath());
                decodeUriAsBitmap = CommonUtil.rotateBitmapByDegree(decodeUriAsBitmap, rotateDegree);
                CommonUtil.saveTmpImgToDisk(backPhotoUri, decodeUriAsBitmap);
            } catch (IOException e) {
                CommonUtil.showSimpleInfo(this, "发生未知错误，设置失败");
                return;
            }
            modifyBackPhoto(backPhotoUri);
        }
    }

    /**
     * Reads the target page name stored under the toPage string resource as the extras key. Only
     * StreetPhotoDetailActivity is handled: the post id and the three share flags are copied into
     * a new intent. Any other name is ignored. The result intent must carry extras, because
     * getExtras is dereferenced directly.
     */
    @Override
    protected void doResultForToPageOther(int requestCode, Intent data) {
        Bundle bundle = data.getExtras();
        String toPageName = bundle.getString(getString(R.string.toPage));

        if (StreetPhotoDetailActivity.class.getName().equals(toPageName)) {
            Intent intent = new Intent(this, StreetPhotoDetailActivity.class);
            intent.putExtra("streetsnapId", bundle.getString("streetsnapId"));
            intent.putExtra("kongjianFlg", bundle.getBoolean("kongjianFlg"));
            intent.putExtra("pengyqFlg", bundle.getBoolean("pengyqFlg"));
            intent.putExtra("weiboFlg", bundle.getBoolean("weiboFlg"));
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Posts the user id and the rotated crop file, under "image", to modifyUserData. On success
     * getUserInfo runs again, so the header reloads the avatar from the server's new profile. The
     * parameter shadows the field, but the only call passes that field.
     */
    private void modifyHeadPhoto(Uri headPhotoUri) {
        String url = UrlTools.getUrl(this, R.string.modifyUserData);

        final Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                put("image", new File(headPhotoUri.getPath()));
            }
        };

        ResponseCallback callback = new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {//修改成功后重新获取用户信息
                MyStreetPhotoActivity.this.getUserInfo();
            }
        };
        HttpHelper.post(url, params, callback);
    }

    /**
     * Works like modifyHeadPhoto, except that the file is sent under "backgroundImage".
     */
    private void modifyBackPhoto(Uri backPhotoUri) {
        String url = UrlTools.getUrl(this, R.string.modifyUserData);

        final Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                put("backgroundImage", new File(backPhotoUri.getPath()));
            }
        };

        ResponseCallback callback = new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {//修改成功后重新获取用户信息
                MyStreetPhotoActivity.this.getUserInfo();
            }
        };
        HttpHelper.post(url, params, callback);
    }

    /**
     * Requests the signed-in user's profile, with that user id as both the viewed user and the
     * viewer. On success, UserManager's cache is updated before setPageData reads it. A business
     * error shows the server's message. Both business and transport errors still call setPageData,
     * so the header shows whatever is cached.
     */
    private void getUserInfo() {
        String url = UrlTools.getUrl(this, R.string.getUserInfo);
        final Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                put("currentUserId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
            }
        };

        ResponseCallback callback = new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                UserManager.getInstance().updateUserInfoFromMap(MyStreetPhotoActivity.this, resMap);//更新个人信息缓存
                MyStreetPhotoActivity.this.setPageData();
            }

            @Override
            protected void onResponseBizNg(Map<String, Object> resMap) {
                CommonUtil.showSimpleInfo(MyStreetPhotoActivity.this, (String) resMap.get(Constant.PARAM_NAME_MSG));
                MyStreetPhotoActivity.this.setPageData();
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                MyStreetPhotoActivity.this.setPageData();
            }
        };

        HttpHelper.post(url, params, callback);
    }

    /**
     * Selects the avatar chain before the picker opens. Its public one-View signature matches the
     * form used by layout onClick handlers, as do the other OnClick methods below.
     */
    public void ibP91UserPhotoOnClick(View v) {
        isHeadPhoto = true;
        openPhotoPickerDialog();
    }

    public void ivP91BackPhotoOnClick(View v) {
        isHeadPhoto = false;
        openPhotoPickerDialog();
    }

    /**
     * The screens opened from here use request code 0, for which doResultOk has no branch. On
     * return, onResume refreshes the header and the list.
     */
    public void btnP91ModifyInfoOnClick(View v) {
        Intent intent = new Intent(this, SettingUserinfoActivity.class);
        startActivityForResult(intent, 0);
    }

    public void btnP91InterestingOnClick(View v) {
        Intent intent = new Intent(this, MyInterestingActivity.class);
        startActivityForResult(intent, 0);
    }

    public void btnP91FunsOnClick(View v) {
        Intent intent = new Intent(this, MyFunsActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Opens the share sheet; each platform choice inside it also reports the share to the server.
     */
    public void ibP91MoreOnClick(View v) {
        openShareDialog();
    }

    public void btnP91PublishOnClick(View v) {
        Intent intent = new Intent(this, PhoneAlbumActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Fills the header only from the cached UserInfo and sends no request of its own. Images load
     * asynchronously, and the avatar is made circular before display. Each image callback looks
     * its view up again and does nothing on a null bitmap or a missing view.
     */
    private void setPageData() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());

        AsyncImageLoader.ImageCallback callback;
        AsyncImageLoader loader = CommonUtil.getNewImageLoader(this);

        //头像
        callback = new AsyncImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                if (bitmap != null) {
                    bitmap = CommonUtil.createCircleImage(bitmap);
                    ImageView ibP91UserPhoto = (ImageView) headerView.findViewById(R.id.ibP91UserPhoto);//头像
                    if (ibP91UserPhoto != null) {
                        ibP91UserPhoto.setImageBitmap(bitmap);
                    }
                }
            }
        };
        loader.downloadImage(userInfo.getImage(), true, callback);

        //背景
        callback = new AsyncImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                if (bitmap != null) {
                    ImageView ivP91BackPhoto = (ImageView) headerView.findViewById(R.id.ivP91BackPhoto);//背景
                    if (ivP91BackPhoto != null) {
                        ivP91BackPhoto.setImageBitmap(bitmap);
                    }
                }
            }
        };
        loader.downloadImage(userInfo.getBackgroundImage(), true, callback);

        TextView tvP91NickName = (TextView) headerView.findViewById(R.id.tvP91NickName);//用户昵称
        tvP91NickName.setText(userInfo.getUserName());

        TextView tvP91Level = (TextView) headerView.findViewById(R.id.tvP91Level);//会员等级
        TextView tvP91Daren = (TextView) headerView.findViewById(R.id.tvP91Daren);//达人
        // A level string of "6" hides the LV text and shows the tvP91Daren label instead. Any
        // other value is shown as "LV" followed by the value, for example "3" becomes "LV3".
        if ("6".equals(userInfo.getUserLevel())) {
            tvP91Level.setVisibility(View.GONE);
            tvP91Daren.setVisibility(View.VISIBLE);
        } else {
            tvP91Level.setText("LV" + userInfo.getUserLevel());
            tvP91Level.setVisibility(View.VISIBLE);
            tvP91Daren.setVisibility(View.GONE);
        }

        TextView tvP91Area = (TextView) headerView.findViewById(R.id.tvP91Area);//用户地点
        tvP91Area.setText(getAreaString(userInfo.getCountry(), userInfo.getProvince(), userInfo.getCity()));

        TextView tvP91UserSign = (TextView) headerView.findViewById(R.id.tvP91UserSign);//用户签名
        // A signature made only of whitespace is shown as empty text.
        if (userInfo.getUserSign() != null && userInfo.getUserSign().trim().length() > 0)
            tvP91UserSign.setText(userInfo.getUserSign());
        else
            tvP91UserSign.setText("");

        Button btnP91Funs = (Button) headerView.findViewById(R.id.btnP91Funs);//粉丝
        btnP91Funs.setText(userInfo.getFansNum() + " 粉丝");

        Button btnP91Interesting = (Button) headerView.findViewById(R.id.btnP91Interesting);//关注
        btnP91Interesting.setText(userInfo.getFollowNum() + " 关注");
    }

    /**
     * Builds a bottom sheet from dialog_share. The dialog is shown first and its window content
     * set afterwards, so the buttons are looked up on the dialog only after show(), and the window
     * width is then set to the display width. Each platform button starts that platform's share,
     * calls share() and closes the sheet. Copy-link only fills the clipboard and does not call
     * share().
     */
    private void openShareDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setContentView(R.layout.dialog_share);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        lp.width = display.getWidth();  //宽度填满屏幕
        dialog.getWindow().setAttributes(lp);

        Button btnP91ShareWeixin = (Button) dialog.findViewById(R.id.btnP91ShareWeixin);
        btnP91ShareWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flag 0 sends to a WeChat chat (WXSceneSession); any other value sends to the
                // timeline scene.
                shareToWeixin(0);

                // share() runs as soon as the platform call has been started, without waiting for
                // the platform's result.
                share();
                dialog.dismiss();
            }
        });

        Button btnP91SharePengyq = (Button) dialog.findViewById(R.id.btnP91SharePengyq);
        btnP91SharePengyq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeixin(1);

                share();
                dialog.dismiss();
            }
        });

        Button btnP91ShareQQ = (Button) dialog.findViewById(R.id.btnP91ShareQQ);
        btnP91ShareQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQQ();

                share();
                dialog.dismiss();
            }
        });

        Button btnP91ShareQQZone = (Button) dialog.findViewById(R.id.btnP91ShareQQZone);
        btnP91ShareQQZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQQZone();

                share();
                dialog.dismiss();
            }
        });

        Button btnP91ShareWeibo = (Button) dialog.findViewById(R.id.btnP91ShareWeibo);
        btnP91ShareWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeibo();

                share();
                dialog.dismiss();
            }
        });

        Button btnP91ShareSms = (Button) dialog.findViewById(R.id.btnP91ShareSms);
        btnP91ShareSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "smsto:" carries no number, so the SMS app opens with only the body filled in
                // and the user picks the recipient.
                Uri smsToUri = Uri.parse("smsto:");
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                smsIntent.putExtra("sms_body", getString(R.string.shareContent));
                startActivity(smsIntent);

                share();
                dialog.dismiss();
            }
        });

        Button btnDiaShareCopyLink = (Button) dialog.findViewById(R.id.btnDiaShareCopyLink);
        btnDiaShareCopyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the share page URL as plain text with a null clip label, then confirms
                // with a short message.
                ClipboardManager cmb = (ClipboardManager) MyStreetPhotoActivity.this.getSystemService(CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText(null, getString(R.string.sharePageUrl)));
                CommonUtil.showSimpleInfo(MyStreetPhotoActivity.this, "链接已复制");
                dialog.dismiss();
            }
        });

        Button btnP91ShareCancel = (Button) dialog.findViewById(R.id.btnP91ShareCancel);
        btnP91ShareCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Registers an ActionManager share listener whose three callbacks do nothing. It then
     * downloads the share image and, once it arrives, builds a webpage message with that bitmap as
     * thumbnail and sends it through a newly created IWXAPI. If the image does not load, nothing
     * is sent and no message is shown.
     */
    private void shareToWeixin(final int flag) {
        ActionManager.getInstance().setOnShareCompleteListener(new ActionManager.OnShareCompleteListener() {
            @Override
            public void onShareSuccess() {
            }

            @Override
            public void onShareFailure() {
            }

            @Override
            public void onShareCancel() {
            }
        });

        String shareImageUrl = UrlTools.getImgAbsPath(this, getString(R.string.shareImageUrl));

        AsyncImageLoader.ImageCallback callback;
        AsyncImageLoader loader = CommonUtil.getNewImageLoader(this);

        callback = new AsyncImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                if (bitmap != null) {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = getString(R.string.sharePageUrl);
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    // Chat messages carry both the title and the description. For the timeline,
                    // the share text alone is used as the title.
                    if (flag == 0) {
                        msg.title = getString(R.string.shareTitle);
                        msg.description = getString(R.string.shareContent);
                    } else {
                        msg.title = getString(R.string.shareContent);
                    }
                    msg.setThumbImage(bitmap);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds serves as the request's transaction id.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

                    IWXAPI api = WXAPIFactory.createWXAPI(MyStreetPhotoActivity.this, getString(R.string.weixin_app_id));
                    api.sendReq(req);
                }
            }
        };
        loader.downloadImage(shareImageUrl, true, callback);
    }

    /**
     * Receives QQ and QZone outcomes, both from the share calls and from
     * Tencent.onActivityResultData in onActivityResult. All three callbacks are empty, so the user
     * sees no result message for these shares.
     */
    private class QQShareListener implements IUiListener {
        @Override
        public void onComplete(Object o) {

        }

        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Sends the title, summary, page link and absolute share image URL. The image is passed as a
     * URL string, so unlike the WeChat and Weibo paths, no bitmap is downloaded here first.
     */
    private void shareToQQ() {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getString(R.string.shareTitle));
        params.putString("summary", getString(R.string.shareContent));
        params.putString("targetUrl", getString(R.string.sharePageUrl));
        params.putString("imageUrl", UrlTools.getImgAbsPath(this, getString(R.string.shareImageUrl)));
        mTencent.shareToQQ(this, params, qqShareListener);
    }

    /**
     * QZone takes the image as a list of URLs under the same "imageUrl" key; here that list holds
     * the single share image.
     */
    private void shareToQQZone() {
        ArrayList<String> imgUrlList = new ArrayList<>();
        imgUrlList.add(UrlTools.getImgAbsPath(this, getString(R.string.shareImageUrl)));

        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getString(R.string.shareTitle));
        params.putString("summary", getString(R.string.shareContent));
        params.putString("targetUrl", getString(R.string.sharePageUrl));
        params.putStringArrayList("imageUrl", imgUrlList);
        mTencent.shareToQzone(this, params, qqShareListener);
    }

    /**
     * Downloads the share image first and does nothing if it fails. With a bitmap, an installed
     * Weibo client gets an image-plus-text message through mWeiboShareAPI, and its result comes
     * back through onNewIntent and onResponse. Without the client, the upload goes through the
     * open API, with authorization first when no Weibo auth info is stored.
     */
    private void shareToWeibo() {
        String shareImageUrl = UrlTools.getImgAbsPath(this, getString(R.string.shareImageUrl));

        AsyncImageLoader.ImageCallback callback;
        AsyncImageLoader loader = CommonUtil.getNewImageLoader(this);

        callback = new AsyncImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(final Bitmap bitmap, String imageUrl) {
                if (bitmap != null) {
                    final String content = getString(R.string.shareContent);//分享的文本内容
                    // Whether the client is installed is checked only when the image arrives, not
                    // when the button is pressed.
                    boolean isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();//判断微博客户端是否已安装

                    if (isInstalledWeibo) {
                        {//分享图像
                            ImageObject imageobj = new ImageObject();
                            imageobj.setImageObject(bitmap);

                            TextObject textobj = new TextObject();
                            textobj.text = content;

                            WeiboMultiMessage multmess = new WeiboMultiMessage();
                            multmess.imageObject = imageobj;
                            multmess.textObject = textobj;

                            SendMultiMessageToWeiboRequest multRequest = new SendMultiMessageToWeiboRequest();
                            multRequest.multiMessage = multmess;
                            multRequest.transaction = String.valueOf(System.currentTimeMillis());

                            mWeiboShareAPI.sendRequest(MyStreetPhotoActivity.this, multRequest);
                        }
                    } else {
                        // The auth listener is registered before AuthorizeActivity starts. Its
                        // success callback stores the returned bundle in the cached UserInfo,
                        // closes the auth page when a closer is given, and then runs the upload
                        // that was waiting.
                        if (UserManager.getInstance().getUserInfo(getContext()).getWeiboAuthInfo() == null) {
                            ActionManager.getInstance().setOnAuthCompleteListener(new ActionManager.OnAuthCompleteListener() {
                                @Override
                                public void onAuthSuccess(Bundle bundle, ActionManager.OnCloseAuthPageListener onCloseAuthPageListener) {
                                    UserManager.getInstance().getUserInfo(getContext()).setWeiboAuthInfo(bundle);
                                    if (onCloseAuthPageListener != null)
                                        onCloseAuthPageListener.onCloseAuthPage();

                                    shareToWeiboWithOpenApi(content, bitmap);
                                }
                            });

                            Intent intent = new Intent(MyStreetPhotoActivity.this, AuthorizeActivity.class);
                            // Request code 0 means doResultOk does not act on the return; the
                            // share continues only through onAuthSuccess.
                            intent.putExtra("authorizeType", 3);
                            startActivityForResult(intent, 0);
                        } else {
                            shareToWeiboWithOpenApi(content, bitmap);
                        }
                    }
                }
            }
        };
        loader.downloadImage(shareImageUrl, true, callback);
    }

    /**
     * Builds an access token from the stored auth bundle and uploads the text and bitmap through
     * StatusesAPI, passing "0.0" for both position strings. A non-empty response body counts as
     * success. An empty body shows a failure message, and a WeiboException shows the exception's
     * own message.
     */
    private void shareToWeiboWithOpenApi(final String content, final Bitmap bitmap) {
        Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(UserManager.getInstance().getUserInfo(getContext()).getWeiboAuthInfo());
        StatusesAPI statusesAPI = new StatusesAPI(this, getString(R.string.weibo_app_key), accessToken);
        statusesAPI.upload(content, bitmap, "0.0", "0.0", new RequestListener() {
            @Override
            public void onComplete(String s) {
                if (!TextUtils.isEmpty(s)) {
                    CommonUtil.showSimpleInfo(MyStreetPhotoActivity.this, "微博分享完成");
                } else {
                    CommonUtil.showSimpleInfo(MyStreetPhotoActivity.this, "微博分享失败");
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                CommonUtil.showSimpleInfo(MyStreetPhotoActivity.this, e.getMessage());
            }
        });
    }

    /**
     * Called by the Weibo SDK from handleWeiboResponse in onNewIntent. Only error code 2 shows the
     * SDK's message; every other code is silent.
     */
    @Override
    public void onResponse(BaseResponse baseResp) {
        switch (baseResp.errCode) {
            case 2://分享失败
                CommonUtil.showSimpleInfo(this, baseResp.errMsg);
                break;
            default:
                break;
        }
    }

    /**
     * Reports a share to the server with only the user id. The success callback is empty and no
     * failure handler is overridden, so the page does not react to the result.
     */
    private void share() {
        String url = UrlTools.getUrl(this, R.string.share);
        final Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
            }
        };

        ResponseCallback callback = new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
            }
        };
        HttpHelper.post(url, params, callback);
    }

    /**
     * Sets up the same bottom sheet as openShareDialog, using dialog_select_big_photo. isHeadPhoto
     * decides the caption, which preview view is visible and which current image is loaded into
     * it. The album and camera buttons check permissions and then dismiss the dialog at once, even
     * while a permission request is pending; onRequestPermissionsResult later resumes the chosen
     * action.
     */
    private void openPhotoPickerDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setContentView(R.layout.dialog_select_big_photo);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        lp.width = display.getWidth();  //宽度填满屏幕
        dialog.getWindow().setAttributes(lp);

        final ImageView ivSbpBigPhoto = (ImageView) dialog.findViewById(R.id.ivSbpBigPhoto);
        final ImageView ivSbpBigBackground = (ImageView) dialog.findViewById(R.id.ivSbpBigBackground);
        TextView btnSbpMainOption = (TextView) dialog.findViewById(R.id.btnSbpMainOption);
        Button btnSbpOpenAlbum = (Button) dialog.findViewById(R.id.btnSbpOpenAlbum);
        Button btnSbpPhotograph = (Button) dialog.findViewById(R.id.btnSbpPhotograph);
        Button btnSbpDialogCancel = (Button) dialog.findViewById(R.id.btnSbpDialogCancel);

        if (isHeadPhoto) {
            btnSbpMainOption.setText("更换头像");

            ivSbpBigPhoto.setVisibility(View.VISIBLE);
            ivSbpBigBackground.setVisibility(View.GONE);

            AsyncImageLoader.ImageCallback callback;
            AsyncImageLoader loader = CommonUtil.getNewImageLoader(this);

            //头像
            callback = new AsyncImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null) {
                        bitmap = CommonUtil.createCircleImage(bitmap);
                        ivSbpBigPhoto.setImageBitmap(bitmap);
                    }
                }
            };
            loader.downloadImage(UserManager.getInstance().getUserInfo(getContext()).getImage(), true, callback);
        } else {
            btnSbpMainOption.setText("更换背景");

            ivSbpBigPhoto.setVisibility(View.GONE);
            ivSbpBigBackground.setVisibility(View.VISIBLE);

            //动态设置图像控件的高度
            ViewGroup.LayoutParams params = ivSbpBigBackground.getLayoutParams();
            // Setting the background preview's height to the display width gives it a fixed size
            // before the image arrives.
            params.height = getWindowManager().getDefaultDisplay().getWidth();
            ivSbpBigBackground.setLayoutParams(params);

            AsyncImageLoader.ImageCallback callback;
            AsyncImageLoader loader = CommonUtil.getNewImageLoader(this);

            //背景
            callback = new AsyncImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null) {
                        ivSbpBigBackground.setImageBitmap(bitmap);
                    }
                }
            };
            loader.downloadImage(UserManager.getInstance().getUserInfo(getContext()).getBackgroundImage(), true, callback);
        }

        btnSbpOpenAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and above, READ_EXTERNAL_STORAGE is checked at runtime. If it is
                // missing, it is requested with code 20, and chgPhotoWithAlbum runs later from
                // onRequestPermissionsResult. Below API 23 the install-time grant applies, and the
                // album opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int readStoragePermission = ContextCompat.checkSelfPermission(MyStreetPhotoActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {//还没有获取权限
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
                    } else {//已经获取权限，直接执行代码
                        chgPhotoWithAlbum();
                    }
                } else {//直接执行代码
                    chgPhotoWithAlbum();
                }

                dialog.dismiss();
            }
        });

        btnSbpPhotograph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera button follows the same flow for CAMERA, with request code 10.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int cameraPermission = ContextCompat.checkSelfPermission(MyStreetPhotoActivity.this, Manifest.permission.CAMERA);
                    if (cameraPermission != PackageManager.PERMISSION_GRANTED) {//还没有获取权限
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
                    } else {//已经获取权限，直接执行代码
                        chgPhotoWithCamera();
                    }
                } else {//直接执行代码
                    chgPhotoWithCamera();
                }

                dialog.dismiss();
            }
        });

        btnSbpDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Codes 10 and 20 match the requests made in openPhotoPickerDialog. Only the first grant
     * result is checked, because each request asks for a single permission. An empty result array
     * counts as denied, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//申请成功
                    chgPhotoWithCamera();
                } else {//申请失败，可以关闭应用程序或者禁用相关功能
                    CommonUtil.showSimpleInfo(this, "权限被拒绝，无法访问相机");
                }
                break;
            case 20:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//申请成功
                    chgPhotoWithAlbum();
                } else {//申请失败，可以关闭应用程序或者禁用相关功能
                    CommonUtil.showSimpleInfo(this, "权限被拒绝，无法访问相册");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Creates a fresh Uri through generateHeadPhotoUri, for the background too, and asks the
     * camera to write the full photo there. The camera result may carry no data Uri, which is why
     * doResultOk falls back to the stored field.
     */
    private void chgPhotoWithCamera() {
        if (isHeadPhoto) {
            headPhotoUri = CommonUtil.generateHeadPhotoUri(this);//生成裁剪后的Uri
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, headPhotoUri);//指定拍照output路径
            startActivityForResult(intent, REQ_CAMERA);
        } else {
            backPhotoUri = CommonUtil.generateHeadPhotoUri(this);//生成裁剪后的Uri
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, backPhotoUri);//指定拍照output路径
            startActivityForResult(intent, REQ_BACKIMG_CAMERA);
        }
    }

    /**
     * Opens a content picker for openable images. The fresh Uri is stored for the crop step, while
     * the picked image itself comes back as the result's data Uri.
     */
    private void chgPhotoWithAlbum() {
        if (isHeadPhoto) {
            headPhotoUri = CommonUtil.generateHeadPhotoUri(this);//生成裁剪后的Uri
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra("return-data", false);
            intent.putExtra("output", headPhotoUri);// 输出图片
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            startActivityForResult(intent, REQ_ALBUM);
        } else {
            backPhotoUri = CommonUtil.generateHeadPhotoUri(this);//生成裁剪后的Uri
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra("return-data", false);
            intent.putExtra("output", backPhotoUri);// 输出图片
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            startActivityForResult(intent, REQ_BACKIMG_ALBUM);
        }
    }

    /**
     * Fetches the user's posts, with "type" "0", from getStreetsnapList. FIRST, REFRESH and MORE
     * ask for the next page: PAGE_SIZE items of page currentPageNo + 1. RELOAD asks for page 1
     * sized to everything already loaded; for example, currentPageNo 2 gives pagesize 20.
     * Successful responses go to setStatus with the same mode.
     */
    private void getStreetsnapList(final int status) {
        String url = UrlTools.getUrl(this, R.string.getStreetsnapList);

        final Map<String, Object> params = new HashMap<String, Object>() {
            {
                if (status != STATUS_RELOAD) {
                    put("pagesize", PAGE_SIZE);//分页大小
                    put("current", currentPageNo + 1);//请求页面页码
                } else {
                    put("pagesize", currentPageNo * PAGE_SIZE);//分页大小
                    put("current", 1);//请求页面页码
                }
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                put("type", "0");
            }
        };

        ResponseCallback callback = new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                MyStreetPhotoActivity.this.setStatus(status, resMap);
            }

            @Override
            protected void onCacheResponse(String resStr) {
                // FIRST and REFRESH both request page 1, because currentPageNo is 0 for each.
                // Caching only these keeps a first page stored under the key that onResponseError
                // reads back.
                if (status == STATUS_FIRST || status == STATUS_REFRESH)
                    CommonUtil.cacheHttpResponse(MyStreetPhotoActivity.this, "MyStreetPhotoActivity_getStreetsnapList", resStr);
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                // On network failure, FIRST and REFRESH fall back to the cached first page. MORE
                // and RELOAD failures leave the list as it is. An empty cache string means no
                // fallback. A refresh or load-more indicator is stopped either way.
                if (status == STATUS_FIRST || status == STATUS_REFRESH) {
                    String resStr = CommonUtil.getCachedHttpResponse(MyStreetPhotoActivity.this, "MyStreetPhotoActivity_getStreetsnapList");
                    if (resStr.length() > 0) {
                        Map<String, Object> map = HttpHelper.jsonToMap(resStr);
                        MyStreetPhotoActivity.this.setStatus(status, map);
                    }
                }
                if (status == STATUS_REFRESH) {
                    lvP91ListContainer.stopRefresh();
                } else if (status == STATUS_MORE) {
                    lvP91ListContainer.stopLoadMore();
                }
            }
        };
        HttpHelper.post(url, params, callback);
    }

    /**
     * Expects the response to hold a "data" map with an "info" list of item maps. Except for
     * RELOAD, a non-empty page moves currentPageNo forward by one, and an empty page leaves it, so
     * the next load-more asks for the same page again. MORE appends; every other mode replaces the
     * list. For example, with currentPageNo 1, a MORE response of 10 items makes it 2 and grows
     * the list from 10 to 20 items.
     */
    private void setStatus(int status, Map<String, Object> resMap) {
        List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map<String, Object>) resMap.get("data")).get("info");

        if (status != STATUS_RELOAD)//重新加载时不改变当前页码
            if (infoList.size() > 0)
                currentPageNo++;

        if (status != STATUS_MORE)
            myStreetPhotoList.clear();
        for (Map<String, Object> item : infoList)
            myStreetPhotoList.add(item);

        // When the merged list is empty, the placeholder inside the header is shown and both pull
        // gestures are turned off. They stay off until a later load, such as the one in onResume,
        // returns items.
        RelativeLayout rlP91NoStreetPhoto = (RelativeLayout) headerView.findViewById(R.id.rlP91NoStreetPhoto);
        if (myStreetPhotoList.size() <= 0) {
            rlP91NoStreetPhoto.setVisibility(View.VISIBLE);
            lvP91ListContainer.setPullRefreshEnable(false);
            lvP91ListContainer.setPullLoadEnable(false);
        } else {
            rlP91NoStreetPhoto.setVisibility(View.GONE);
            lvP91ListContainer.setPullRefreshEnable(true);
            lvP91ListContainer.setPullLoadEnable(true);
        }

        // Every mode notifies the adapter. REFRESH and MORE also stop the indicator that their
        // gesture started.
        if (status == STATUS_FIRST || status == STATUS_RELOAD) {
            adapter.notifyDataSetChanged();
        } else if (status == STATUS_REFRESH) {
            adapter.notifyDataSetChanged();
            lvP91ListContainer.stopRefresh();
        } else if (status == STATUS_MORE) {
            adapter.notifyDataSetChanged();
            lvP91ListContainer.stopLoadMore();
        }
    }

    /**
     * Resets the page count before requesting, so the request asks for page 1 and setStatus counts
     * the response as page 1.
     */
    @Override
    public void onRefresh() {
        currentPageNo = 0;
        getStreetsnapList(STATUS_REFRESH);
    }

    /**
     * Asks for page currentPageNo + 1; setStatus appends it without clearing.
     */
    @Override
    public void onLoadMore() {
        getStreetsnapList(STATUS_MORE);
    }

    /**
     * Returns the country when it is set. When the country is null or empty, a city of "香港", "澳门"
     * or "台湾" is returned alone, and any other city is joined to the province with a space; for
     * example, province "广东" and city "深圳" give "广东 深圳".
     */
    private String getAreaString(String country, String province, String city) {
        //用户的国家
        if (country == null || country.length() <= 0) {
            if ("香港".equals(city) || "澳门".equals(city) || "台湾".equals(city))
                country = city;
            else
                country = province + " " + city;
        }
        return country;
    }

    /**
     * Binds the item maps in the shared myStreetPhotoList to reused holders. It supplies
     * headerView as the header holder and the list's footer view as the footer holder.
     */
    private class MyStreetPhotoListAdapter extends MeMultiColumnXListView.XListAdapter<MyStreetPhotoItemViewHolder, Map<String, Object>> {
        private LayoutInflater mInflater;
        private List<Map<String, Object>> mData;

        public MyStreetPhotoListAdapter(Context context, List<Map<String, Object>> data) {
            super(context, data);
            mInflater = LayoutInflater.from(context);
            this.mData = data;
        }

        /**
         * Inflates each row without a parent and caches its view lookups in the holder, so binding
         * does not search the layout again.
         */
        @Override
        public MyStreetPhotoItemViewHolder onXListCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.item_street_photo, null);
            MyStreetPhotoItemViewHolder holder = new MyStreetPhotoItemViewHolder(v);
            holder.rlItemSpStreetPhotoContainer = (RelativeLayout) v.findViewById(R.id.rlItemSpStreetPhotoContainer);//照片容器
            holder.ivItemSpStreetPhoto = (ImageView) v.findViewById(R.id.ivItemSpStreetPhoto);//照片
            holder.ivItemSpUserPhoto = (ImageView) v.findViewById(R.id.ivItemSpUserPhoto);//头像
            holder.tvItemSpUserName = (TextView) v.findViewById(R.id.tvItemSpUserName);//用户昵称
            holder.tvItemSpSpecContent = (TextView) v.findViewById(R.id.tvItemSpSpecContent);//照片特写
            holder.tvItemSpPraiseSum = (TextView) v.findViewById(R.id.tvItemSpPraiseSum);//赞数量
            holder.tvItemSpCommentSum = (TextView) v.findViewById(R.id.tvItemSpCommentSum);//评论数量
            holder.tvItemSPArea = (TextView) v.findViewById(R.id.tvItemSPArea);//发布地点
            return holder;
        }

        /**
         * Reads the row's fields from its map and turns the relative image paths into absolute
         * ones through UrlTools before starting two image loads. The holder records the URLs it is
         * currently showing in photo1 and image. The load callbacks set a bitmap only while the
         * holder still shows that URL, and the cancel callbacks report a load as cancelled once
         * the holder has been rebound to another URL.
         */
        @Override
        public void onXListBindViewHolder(final MyStreetPhotoItemViewHolder holder, int position) {
            AsyncImageLoader.ImageCallback photoCallback, userPhotoCallback;
            AsyncImageLoader.ImageCancelCallback photoCancelCallback, userPhotoCancelCallback;
            AsyncImageLoader photoLoader = CommonUtil.getNewImageLoader(MyStreetPhotoActivity.this);
            AsyncImageLoader userPhotoLoader = CommonUtil.getNewImageLoader(MyStreetPhotoActivity.this);

            final String streetsnapId = (String) mData.get(position).get("streetsnapId");
            final String streetsnapContent = (String) mData.get(position).get("streetsnapContent");
            final String publishTime = (String) mData.get(position).get("publishTime");
            final String userName = (String) mData.get(position).get("userName");
            final String image = UrlTools.getImgAbsPath(MyStreetPhotoActivity.this, (String) mData.get(position).get("image"));
            final String publishPlace = (String) mData.get(position).get("publishPlace");
            final String photo1 = UrlTools.getImgAbsPath(MyStreetPhotoActivity.this, (String) mData.get(position).get("photo1"));
            final String praiseNum = (String) mData.get(position).get("praiseNum");
            final String commentNum = (String) mData.get(position).get("commentNum");

            // When the row's photo URL differs from what the holder last showed, both images are
            // cleared, so a reused holder does not show the previous row's pictures while the new
            // ones load. When the URL is the same, the existing bitmaps stay in place.
            if (photo1 == null || !photo1.equals(holder.photo1)) {
                holder.ivItemSpStreetPhoto.setImageDrawable(null);
                holder.ivItemSpUserPhoto.setImageDrawable(null);
            }
            holder.image = image;
            holder.photo1 = photo1;
            // photo1 and image are captured as finals, so comparing them with the holder fields at
            // callback time detects whether the holder has been rebound.
            photoCallback = new AsyncImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null && photo1.equals(holder.photo1)) {
                        holder.ivItemSpStreetPhoto.setImageBitmap(bitmap);
                    }
                }
            };
            photoCancelCallback = new AsyncImageLoader.ImageCancelCallback() {
                @Override
                public boolean isImageCancel(String imageUrl) {
                    return !imageUrl.equals(holder.photo1);
                }
            };
            photoLoader.downloadImage(photo1, true, photoCallback, photoCancelCallback);

            userPhotoCallback = new AsyncImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null && image.equals(holder.image)) {
                        bitmap = CommonUtil.createCircleImage(bitmap);
                        if (image.equals(holder.image))
                            holder.ivItemSpUserPhoto.setImageBitmap(bitmap);
                    }
                }
            };
            userPhotoCancelCallback = new AsyncImageLoader.ImageCancelCallback() {
                @Override
                public boolean isImageCancel(String imageUrl) {
                    return !imageUrl.equals(holder.image);
                }
            };
            userPhotoLoader.downloadImage(image, true, userPhotoCallback, userPhotoCancelCallback);

            // The text fields are set straight from the map. publishPlace must be non-null: it is
            // shown shortened by getPreString with length 3, and hidden when empty.
            holder.tvItemSpUserName.setText(userName);
            holder.tvItemSpSpecContent.setText(streetsnapContent);
            holder.tvItemSpPraiseSum.setText(praiseNum);
            holder.tvItemSpCommentSum.setText(commentNum);

            //发布地点
            if (publishPlace.length() > 0) {
                holder.tvItemSPArea.setVisibility(View.VISIBLE);
                holder.tvItemSPArea.setText(CommonUtil.getPreString(publishPlace, 3));
            } else {
                holder.tvItemSPArea.setVisibility(View.GONE);
            }

            //动态设置图像控件的高度
            if (photoHeight <= 0) {
                // For example, on a 1080-pixel-wide display where dip2px(5) returns 15,
                // photoHeight is 1080 / 2 - 15 * 2 = 510: half the screen width minus twice the
                // margin.
                int marginpx = CommonUtil.dip2px(MyStreetPhotoActivity.this, 5);

                photoHeight = getWindowManager().getDefaultDisplay().getWidth() / 2 - marginpx * 2;
            }
            ViewGroup.LayoutParams params = holder.ivItemSpStreetPhoto.getLayoutParams();
            params.height = photoHeight;
            holder.ivItemSpStreetPhoto.setLayoutParams(params);

            // A tap opens the detail page with only this post's id. The share flags that
            // doResultForToPageOther forwards are not passed on this path.
            holder.rlItemSpStreetPhotoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyStreetPhotoActivity.this, StreetPhotoDetailActivity.class);
                    intent.putExtra("streetsnapId", streetsnapId);
                    startActivityForResult(intent, 0);
                }
            });
        }

        /**
         * Moves the list's own pull-to-refresh header view into headerView's container, so the
         * refresh indicator appears inside the profile header, and returns headerView as the
         * header row. A second call with the same views would throw, because the moved view would
         * already have a parent.
         */
        @Override
        public MyStreetPhotoItemViewHolder getHeaderHolder() {
            LinearLayout llP91PullDownRefreshContainer = (LinearLayout) headerView.findViewById(R.id.llP91PullDownRefreshContainer);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llP91PullDownRefreshContainer.addView(lvP91ListContainer.getmHeaderView(), params);
            return new MyStreetPhotoItemViewHolder(headerView);
        }

        /**
         * Wraps the list's own load-more footer view so the list can show it after the rows.
         */
        @Override
        public MyStreetPhotoItemViewHolder getFooterHolder() {
            return new MyStreetPhotoItemViewHolder(lvP91ListContainer.getmFooterView());
        }
    }

    /**
     * Holds the row views found in onXListCreateViewHolder. For the header and footer holders,
     * those fields stay null.
     */
    public final class MyStreetPhotoItemViewHolder extends MeMultiColumnXListView.XListItemViewHolder {
        public RelativeLayout rlItemSpStreetPhotoContainer;
        public ImageView ivItemSpStreetPhoto;
        public ImageView ivItemSpUserPhoto;
        public TextView tvItemSpUserName;
        public TextView tvItemSpSpecContent;
        public TextView tvItemSpPraiseSum;
        public TextView tvItemSpCommentSum;
        public TextView tvItemSPArea;

        /**
         * The URLs last bound to this holder. The async image callbacks compare against them to
         * drop results meant for a row the holder no longer shows.
         */
        public String photo1;
        public String image;

        public MyStreetPhotoItemViewHolder(View view) {
            super(view);
        }
    }
}
