package com.garteno.yarnstreet.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.fragment.StreetPhotoDetailFragment;
import com.garteno.yarnstreet.fragment.ViewChangeBaseFragment;
import com.garteno.yarnstreet.model.TagInfo;
import com.garteno.yarnstreet.model.UserInfo;
import com.garteno.yarnstreet.model.ViewInfo;
import com.garteno.yarnstreet.util.ActionManager;
import com.garteno.yarnstreet.util.AsyncImageLoader;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.TagImageViewHelper;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.garteno.yarnstreet.view.KeyboardListenRelativeLayout;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 街拍详情
 *
 */
public class StreetPhotoDetailActivity extends BaseActivity implements IWeiboHandler.Response{
    /**
     * Snap id taken from the "streetsnapId" extra; it is sent with every request about this snap
     * and handed to PhotoDetailActivity. It stays null if the activity was started without extras.
     */
    private String streetsnapId;
    /**
     * Owner of the snap, set from each detail response in setStreetPhotoData. It is null until the
     * first response arrives, and the praise, collection, share and head-photo handlers treat a
     * null or empty value as "not loaded yet" and skip their action.
     */
    private String streetsnapUserId;
    /**
     * User id of the commenter being replied to, sent as "replyId" by publishComment. Tapping a
     * comment sets it; touching the comment area while the input is blank resets it to "", and
     * before any tap it is null.
     */
    private String replyToUserId;
    /**
     * One ViewInfo per photo, in pager order; setStreetPhotos clears and refills it before handing
     * it to the pager fragment.
     */
    private List<ViewInfo> infos = new ArrayList<>();
    /**
     * Tag image helpers, added one by one as each photo's bitmap arrives, so their order follows
     * download completion rather than photo order.
     */
    private List<TagImageViewHelper> tagImageViewHelperList = new ArrayList<>();
    /**
     * Root layout that reports whether the soft keyboard is showing. Most handlers check it first
     * and, when the keyboard is up, only hide it, so the first tap closes the keyboard and a
     * second tap performs the action.
     */
    private KeyboardListenRelativeLayout rlP74BaseContainer;
    /**
     * Width and height of the photo area; init sets both to the display width, so each photo cell
     * is a square.
     */
    private int streetPhotoAreaWidth;
    private int streetPhotoAreaHeight;
    /**
     * Sample size read from resources and passed both to the image loader and to each
     * TagImageViewHelper, so downloads and tag placement use the same scaling.
     */
    private int imgSampleSize;
    /**
     * QQ SDK handle created in onCreate; shareToQQ and shareToQZone both go through it.
     */
    private Tencent mTencent;
    /**
     * Single listener instance used both when starting a QQ share and when onActivityResult
     * forwards the result back to the SDK.
     */
    private QQShareListener qqShareListener;
    /**
     * Weibo share handle; used to check whether the Weibo app is installed, to send share
     * requests, and in onNewIntent to route the Weibo app's reply to onResponse.
     */
    private IWeiboShareAPI mWeiboShareAPI;

    /**
     * Each flag is reset to false by executeInitShare right after its share runs, so later image
     * loads do not repeat it.
     */
    private boolean kongjianFlg;
    private boolean pengyqFlg;
    private boolean weiboFlg;
    /**
     * Absolute URL of photo1, used as the image for QQ and QZone shares; it is set on every detail
     * response.
     */
    private String shareImgUrl;
    /**
     * Share text, chosen in setStreetPhotoData according to whether the viewer owns the snap.
     */
    private String shareContent;
    /**
     * Non-empty photo URLs in slot order, built only on the first (non-reload) detail response.
     */
    private List<String> photoUrlList;
    /**
     * Thumbnail of the first photo, at most 300 px per side, used by WeChat and Weibo shares. It
     * is null until the first photo's bitmap has loaded.
     */
    private Bitmap shareBitmap;


    /*赞的用户头像是否已展开*/
    private boolean isPraiseUserExtended;
    /**
     * Extra avatar rows added below the first row when the liker list is expanded; each call to
     * setPraiseUserPhotos removes them before building again so rows are not duplicated.
     */
    private List<View> extendedViewList;
    
    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_street_photo_detail;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_street_photo_detail;
    }

    /**
     * Extras are read before init() because init sends the detail request, which needs
     * streetsnapId. The long-press copy listener is attached once here since the content TextView
     * survives every reload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here so every image load and tag helper created later uses the same value.
        imgSampleSize = getResources().getInteger(R.integer.img_sample_size);

        mTencent = Tencent.createInstance(getString(R.string.qq_app_id), this);
        qqShareListener = new QQShareListener();

        //创建微博分享接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, getString(R.string.weibo_app_key));

        // Without extras the id stays null and all three share flags stay false, so no automatic
        // share is made.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            streetsnapId = bundle.getString("streetsnapId");
            // These extras request one automatic share per channel once the first photo has
            // loaded; see executeInitShare.
            kongjianFlg = bundle.getBoolean("kongjianFlg");
            pengyqFlg = bundle.getBoolean("pengyqFlg");
            weiboFlg = bundle.getBoolean("weiboFlg");
        }

        rlP74BaseContainer = (KeyboardListenRelativeLayout) findViewById(R.id.rlP74BaseContainer);

        isPraiseUserExtended = false;
        extendedViewList = new ArrayList<>();
        /*长按街拍内容可复制*/
        final TextView tvP74StreetPhotoContent = (TextView) findViewById(R.id.tvP74StreetPhotoContent);
        // Returning false when the trimmed text is empty leaves the long press unconsumed, so
        // nothing is copied and no message is shown.
        tvP74StreetPhotoContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String content = tvP74StreetPhotoContent.getText().toString().trim();
                if (content.length() > 0) {
                    ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData myClip = ClipData.newPlainText("text", content);//建立一个ClipData，并包含了纯文本（ClipDescription.MIME_TYPE_TEXT_PLAIN）的ClipData.Item
                    myClipboard.setPrimaryClip(myClip);//把ClipData保存在设备的剪切板中
                    CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, "已复制");
                    return true;
                }
                return false;
            }
        });
        init();
    }

    /**
     * Coming back from any screen this activity opened (profile, photo detail, tag list,
     * authorization) requests the detail again, so likes and comments made elsewhere show up; the
     * reload flag keeps the existing photo pager.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        reloadPage();
    }

    /**
     * When the Weibo app returns to this activity it arrives as a new intent; handleWeiboResponse
     * reads the result from it and calls onResponse on this activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWeiboShareAPI.handleWeiboResponse(intent, this);//当前应用唤醒微博分享后，返回当前应用
    }

    /**
     * Only the two request codes listed are passed to the QQ SDK together with qqShareListener;
     * the code 0 used by this activity's own startActivityForResult calls gets only the super
     * handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ、QQ空间分享的返回
        if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
    }


    /**
     * 重新加载页面数据
     */
    private void reloadPage() {
        getStreetsnapDetail(true);
    }

    /**
     * 回复／评论按钮点击时
     *
     * @param v
     */
    public void btnP74SendCommentOnClick(View v) {

        if (rlP74BaseContainer.isHasKeyboard()) {
            hideSoftInputWithFocus();
        }

        UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());
        if (userInfo != null) {
            TextView etP74CommentText = (TextView) findViewById(R.id.etP74CommentText);
            String comment = etP74CommentText.getText().toString().trim();
            if (comment.length() > 140) {
                CommonUtil.showSimpleInfo(this, "最多只能输入140个字");
                return;
            }

            if(!TextUtils.isEmpty(comment)){
                publishComment(comment);
            }
        }
    }

    /**
     * 删除街拍点击时
     *
     * @param v
     */
    public void btnP74DeleteStreetPhotoOnClick(View v) {
        if (rlP74BaseContainer.isHasKeyboard()) {
            hideSoftInputWithFocus();
        } else {
            UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());
            if (userInfo != null) {
                if (streetsnapUserId.equals(UserManager.getInstance().getUserInfo(getContext()).getUserId())) {
                    openDeleteStreetsnapDialog();
                }
            }
        }
    }

    /**
     * 头像点击时
     *
     * @param v
     */
    public void ibP74HeadPhotoOnClick(View v) {
        if (rlP74BaseContainer.isHasKeyboard()) {
            hideSoftInputWithFocus();
        } else {
            if (streetsnapUserId != null && streetsnapUserId.length() > 0) {
                UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());
                if (userInfo != null && streetsnapUserId.equals(userInfo.getUserId())) {
                    Intent intent = new Intent(this, MyStreetPhotoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(this, PersonalHomepageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("userId", streetsnapUserId);
                    startActivityForResult(intent, 0);
                }
            }
        }
    }

    /**
     * show() is called before the window content is replaced because an AlertDialog installs its
     * own content when first shown and would otherwise overwrite the custom layout. OK starts the
     * asynchronous delete and closes the dialog at once; the result arrives later in
     * deleteStreetsnap's callback.
     */
    private void openDeleteStreetsnapDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setContentView(R.layout.dialog_ok_cancel);
        TextView tvDialogOcTitle = (TextView) dialog.findViewById(R.id.tvDialogOcTitle);
        tvDialogOcTitle.setText("删除街拍");
        TextView tvDialogOcContant = (TextView) dialog.findViewById(R.id.tvDialogOcContant);
        tvDialogOcContant.setText("确定要删除这条街拍吗？");
        Button btnDialogOcOk = (Button) dialog.findViewById(R.id.btnDialogOcOk);
        btnDialogOcOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteStreetsnap();
                dialog.dismiss();
            }
        });
        Button btnDialogOcCancel = (Button) dialog.findViewById(R.id.btnDialogOcCancel);
        btnDialogOcCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 初始化
     */
    private void init() {
        int areaWidth = getWindowManager().getDefaultDisplay().getWidth();
        RelativeLayout rlP74BigPhotoContainer = (RelativeLayout) findViewById(R.id.rlP74BigPhotoContainer);
        ViewGroup.LayoutParams params = rlP74BigPhotoContainer.getLayoutParams();
        params.height = areaWidth;
        rlP74BigPhotoContainer.setLayoutParams(params);

        streetPhotoAreaWidth = areaWidth;
        streetPhotoAreaHeight = areaWidth;

        // The login state is checked only once here. When nobody is logged in, no praise,
        // collection or share listeners are attached and the reply box and action row are hidden.
        UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());
        if (userInfo != null) {
            // A CheckBox has already toggled itself when onClick runs. So isChecked is the new
            // state, and the branches that do nothing toggle it back to undo the user's tap.
            final CheckBox rbP74Praise = (CheckBox) findViewById(R.id.rbP74Praise);
            rbP74Praise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rlP74BaseContainer.isHasKeyboard()) {
                        hideSoftInputWithFocus();
                        rbP74Praise.setChecked(rbP74Praise.isChecked() ? false : true);
                    } else {
                        if (streetsnapUserId != null && streetsnapUserId.length() > 0) {
                            //点赞
                            boolean isSelected = rbP74Praise.isChecked();
                            // A box that just became checked sends "0" (like) and one that became
                            // unchecked sends "1" (cancel), matching the messages shown in
                            // publishPraise.
                            String chkFlg = isSelected ? "0" : "1";
                            publishPraise(chkFlg);
                        } else {
                            rbP74Praise.setChecked(rbP74Praise.isChecked() ? false : true);
                        }
                    }
                }
            });

            final CheckBox rbP74Collection = (CheckBox) findViewById(R.id.rbP74Collection);
            rbP74Collection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rlP74BaseContainer.isHasKeyboard()) {
                        hideSoftInputWithFocus();
                        rbP74Collection.setChecked(rbP74Collection.isChecked() ? false : true);
                    } else {
                        if (streetsnapUserId != null && streetsnapUserId.length() > 0) {
                            //收藏
                            boolean isSelected = rbP74Collection.isChecked();
                            // Same flag mapping as praise: "0" collects and "1" cancels, matching
                            // the messages in collection().
                            String chkFlg = isSelected ? "0" : "1";
                            collection(chkFlg);
                        } else {
                            rbP74Collection.setChecked(rbP74Collection.isChecked() ? false : true);
                        }
                    }
                }
            });

            // The share box is never reverted here; it only opens the dialog once the snap has
            // loaded.
            final CheckBox rbP74Share = (CheckBox) findViewById(R.id.rbP74Share);
            rbP74Share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rlP74BaseContainer.isHasKeyboard()) {
                        hideSoftInputWithFocus();
                    } else {
                        if (streetsnapUserId != null && streetsnapUserId.length() > 0) {
                            //分享
                            openShareDialog();
                        }
                    }
                }
            });

            RelativeLayout rlP74ReplyContainer = (RelativeLayout) findViewById(R.id.rlP74ReplyContainer);
            rlP74ReplyContainer.setVisibility(View.VISIBLE);

            TableRow trInterActiveContainer = (TableRow) findViewById(R.id.trInterActiveContainer);
            trInterActiveContainer.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout rlP74ReplyContainer = (RelativeLayout) findViewById(R.id.rlP74ReplyContainer);
            rlP74ReplyContainer.setVisibility(View.GONE);

            TableRow trInterActiveContainer = (TableRow) findViewById(R.id.trInterActiveContainer);
            trInterActiveContainer.setVisibility(View.GONE);
        }

        // Returning false lets the ScrollView still scroll; the listener only closes the keyboard
        // on touch.
        ScrollView svP74ScrollContainer = (ScrollView) findViewById(R.id.svP74ScrollContainer);
        svP74ScrollContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rlP74BaseContainer.isHasKeyboard()) {
                    hideSoftInputWithFocus();
                }
                return false;
            }
        });
        // First load: builds the photo pager and sets the delete button, which reloads skip.
        getStreetsnapDetail(false);

    }

    /**
     * 点赞
     *
     * @param chkFlg
     */
    private void publishPraise(final String chkFlg) {
        String url = UrlTools.getUrl(this, R.string.publishPraise);

        // The params are built as an anonymous HashMap subclass whose initializer reads the fields
        // at the moment the map is created, not when the request runs.
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("streetsnapId", streetsnapId);
                put("streetsnapUserId", streetsnapUserId);
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                put("flag", chkFlg);
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                if ("0".equals(chkFlg)) {
                    CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, "点赞成功");
                } else if ("1".equals(chkFlg)) {
                    CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, "取消成功");
                }
                reloadPage();
            }
        });
    }

    /**
     * 收藏
     *
     * @param chkFlg
     */
    private void collection(final String chkFlg) {
        String url = UrlTools.getUrl(this, R.string.collection);

        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("streetsnapId", streetsnapId);
                put("streetsnapUserId", streetsnapUserId);
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                put("flag", chkFlg);
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                if ("0".equals(chkFlg)) {
                    CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, "收藏成功");
                } else if ("1".equals(chkFlg)) {
                    CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, "取消成功");
                }
            }
        });
    }

    /**
     * 发表评论
     *
     * @param commentContent
     */
    private void publishComment(final String commentContent) {
        String url = UrlTools.getUrl(this, R.string.publishComment);

        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("streetsnapId", streetsnapId);
                put("commentContent", commentContent);
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                put("replyId", replyToUserId);
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, "评论成功");
                reloadPage();
            }
        });
    }

    /**
     * 删除街拍
     */
    private void deleteStreetsnap() {
        String url = UrlTools.getUrl(this, R.string.deleteStreetsnap);

        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("streetsnapId", streetsnapId);
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, "删除成功");
                // RESULT_OK tells the caller the snap was deleted.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * 取得街拍详情
     */
    private void getStreetsnapDetail(final boolean isReload) {
        final UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());
        String url = UrlTools.getUrl(this, R.string.getStreetsnapDetail);

        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("streetsnapId", streetsnapId);
                put("userId", userInfo == null ? null : userInfo.getUserId());
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                setPageData(resMap, isReload);
            }

            @Override
            protected void onResponseBizNg(Map<String, Object> resMap) {
                CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, (String) resMap.get(Constant.PARAM_NAME_MSG));
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * 设值
     */
    private void setPageData(final Map<String, Object> resMap, boolean isReload) {
        Map<String, Object> dataMap = (Map<String, Object>) resMap.get("data");

        if (dataMap.get("streetsnapInfo") instanceof String) {
            CommonUtil.showSimpleInfo(this, "街拍不存在或已经被删除");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Map<String, Object> streetsnapInfo = (Map<String, Object>) dataMap.get("streetsnapInfo");
        List<Map<String, Object>> tagInfo = (List<Map<String, Object>>) dataMap.get("tagInfo");
        // Runs before setCommentInfo because it sets streetsnapUserId, which the comment list
        // reads to decide who may delete each comment.
        setStreetPhotoData(streetsnapInfo, tagInfo, isReload);

        List<Map<String, Object>> praiseInfo = (List<Map<String, Object>>) dataMap.get("praiseInfo");
        setPraiseUserPhotos(praiseInfo);

        List<Map<String, Object>> commentInfo = (List<Map<String, Object>>) dataMap.get("commentInfo");
        setCommentInfo(commentInfo);

        TextView etP74CommentText = (TextView) findViewById(R.id.etP74CommentText);
        etP74CommentText.setText("");//发表评论以后，comment框显示空

        // The delete button lives in the action bar's custom view and is set only on the first
        // load, since ownership of the snap does not change on reload.
        if (!isReload) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                View abView = actionBar.getCustomView();
                Button btnP74DeleteStreetPhoto = (Button) abView.findViewById(R.id.btnP74DeleteStreetPhoto);
                UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());
                if (userInfo != null && streetsnapUserId.equals(UserManager.getInstance().getUserInfo(getContext()).getUserId())) {
                    btnP74DeleteStreetPhoto.setVisibility(View.VISIBLE);
                } else {
                    btnP74DeleteStreetPhoto.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 设值街拍部分数据
     */
    private void setStreetPhotoData(final Map<String, Object> streetsnapInfo, List<Map<String, Object>> tagInfo, boolean isReload) {
        String streetsnapId = (String) streetsnapInfo.get("streetsnapId");
        String streetsnapContent = (String) streetsnapInfo.get("streetsnapContent");
        String photo1 = UrlTools.getImgAbsPath(StreetPhotoDetailActivity.this, (String) streetsnapInfo.get("photo1"));
        String photo2 = UrlTools.getImgAbsPath(StreetPhotoDetailActivity.this, (String) streetsnapInfo.get("photo2"));
        String photo3 = UrlTools.getImgAbsPath(StreetPhotoDetailActivity.this, (String) streetsnapInfo.get("photo3"));
        String photo4 = UrlTools.getImgAbsPath(StreetPhotoDetailActivity.this, (String) streetsnapInfo.get("photo4"));
        String userId = (String) streetsnapInfo.get("userId");
        String userName = (String) streetsnapInfo.get("userName");
        String image = UrlTools.getImgAbsPath(StreetPhotoDetailActivity.this, (String) streetsnapInfo.get("image"));
        String publishPlace = (String) streetsnapInfo.get("publishPlace");
        String city = (String) streetsnapInfo.get("city");
        String publishTime = (String) streetsnapInfo.get("publishTime");
        final String praiseFlag = (String) streetsnapInfo.get("praiseFlag");
        final String collectionFlag = (String) streetsnapInfo.get("collectionFlag");

        streetsnapUserId = userId;

        // The owner and other viewers get different share text; the choice is made again on every
        // response.
        if (UserManager.getInstance().getUserInfo(this) != null && streetsnapUserId.equals(UserManager.getInstance().getUserInfo(this).getUserId())) {
            shareContent = "我发布了一个街拍http://a.app.qq.com/o/simple.jsp?pkgname=com.garteno.yarnstreet（分享自@毛线街 -不仅仅是毛线）";
        } else {
            shareContent = "我发现了一个街拍http://a.app.qq.com/o/simple.jsp?pkgname=com.garteno.yarnstreet（分享自@毛线街 -不仅仅是毛线）";
        }
        shareImgUrl = photo1;

        // 设置头像图片
        AsyncImageLoader asyncImageLoader = CommonUtil.getNewImageLoader(this);
        // The avatar is cut into a circle before display; a failed download leaves the button's
        // current image.
        asyncImageLoader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                if (bitmap != null) {
                    ImageButton ibP74HeadPhoto = (ImageButton) findViewById(R.id.ibP74HeadPhoto);
                    Bitmap circleBitmap = CommonUtil.createCircleImage(bitmap);
                    ibP74HeadPhoto.setImageBitmap(circleBitmap);
                }
            }
        });

        TextView tvP74UserName = (TextView) findViewById(R.id.tvP74UserName);
        tvP74UserName.setText(userName);

        TextView tvP74PublishTime = (TextView) findViewById(R.id.tvP74PublishTime);
        tvP74PublishTime.setText(publishTime);

        /**
         * 有城市，就显示。没有就不显示
         */
        TextView tvP74PublishPlace = (TextView) findViewById(R.id.tvP74PublishPlace);
        if (city.length() > 0) {
            tvP74PublishPlace.setVisibility(View.VISIBLE);
            tvP74PublishPlace.setText(city);
        } else {
            tvP74PublishPlace.setVisibility(View.GONE);
        }

        // Photos and tags are built only once, so a reload never rebuilds the pager and the
        // bitmaps already loaded stay in place.
        if (!isReload) {
            photoUrlList = new ArrayList<>();
            // Empty slots are skipped, so the list is compacted: if only photo1 and photo3 are
            // non-empty the list has two entries, which setStreetPhotos numbers "1" and "2".
            if (photo1 != null && photo1.length() > 0) {
                photoUrlList.add(photo1);
            }
            if (photo2 != null && photo2.length() > 0) {
                photoUrlList.add(photo2);
            }
            if (photo3 != null && photo3.length() > 0) {
                photoUrlList.add(photo3);
            }
            if (photo4 != null && photo4.length() > 0) {
                photoUrlList.add(photo4);
            }
            setStreetPhotos(photoUrlList, tagInfo);
        }

        TextView tvP74Position = (TextView) findViewById(R.id.tvP74Position);
        if (publishPlace.length() > 0) {
            tvP74Position.setVisibility(View.VISIBLE);
            tvP74Position.setText(publishPlace);
        } else {
            tvP74Position.setVisibility(View.GONE);
        }

        TextView tvP74StreetPhotoContent = (TextView) findViewById(R.id.tvP74StreetPhotoContent);
        if (streetsnapContent.length() > 0) {
            tvP74StreetPhotoContent.setVisibility(View.VISIBLE);
            tvP74StreetPhotoContent.setText(streetsnapContent);
        } else {
            tvP74StreetPhotoContent.setVisibility(View.GONE);
        }

        LinearLayout llP74PositionAndContent = (LinearLayout) findViewById(R.id.llP74PositionAndContent);
        // The wrapper shows when either line is visible. When both are visible the content gets a
        // 10 dp top padding to separate it from the position line.
        if (tvP74Position.getVisibility() == View.VISIBLE || tvP74StreetPhotoContent.getVisibility() == View.VISIBLE) {
            llP74PositionAndContent.setVisibility(View.VISIBLE);
            if (tvP74Position.getVisibility() == View.VISIBLE && tvP74StreetPhotoContent.getVisibility() == View.VISIBLE) {
                tvP74StreetPhotoContent.setPadding(0, CommonUtil.dip2px(this, 10), 0, 0);
            }
        } else {
            llP74PositionAndContent.setVisibility(View.GONE);
        }

        CheckBox rbP74Praise = (CheckBox) findViewById(R.id.rbP74Praise);
        // A flag that matches neither constant leaves the checkbox as it was.
        if (Constant.FLAG_NOT_PRAISE.equals(praiseFlag)) {
            rbP74Praise.setChecked(false);
        } else if (Constant.FLAG_PRAISE.equals(praiseFlag)) {
            rbP74Praise.setChecked(true);
        }

        CheckBox rbP74Collection = (CheckBox) findViewById(R.id.rbP74Collection);
        if (Constant.FLAG_NOT_COLLECTION.equals(collectionFlag)) {
            rbP74Collection.setChecked(false);
        } else if (Constant.FLAG_COLLECTION.equals(collectionFlag)) {
            rbP74Collection.setChecked(true);
        }
    }

    /**
     * 设值街拍图片
     *
     * @param photoList
     */
    private void setStreetPhotos(List<String> photoList, List<Map<String, Object>> tagInfo) {
        StreetPhotoDetailFragment viewPager = (StreetPhotoDetailFragment) getSupportFragmentManager().findFragmentById(R.id.frgP74PhotoDetail);
        infos.clear();
        tagImageViewHelperList.clear();
        for (int i = 0; i < photoList.size(); i++) {
            ViewInfo viewInfo = getView(photoList.get(i), tagInfo, String.valueOf(i + 1), streetPhotoAreaWidth, streetPhotoAreaHeight);
            infos.add(viewInfo);
        }
        viewPager.setCycle(false);
        viewPager.setData(infos, new ViewChangeBaseFragment.ImageCycleViewListener() {
            @Override
            public void onImageClick(ViewInfo info, int position, View view) {
                if (rlP74BaseContainer.isHasKeyboard()) {
                    hideSoftInputWithFocus();
                } else {
                    Intent intent = new Intent(StreetPhotoDetailActivity.this, PhotoDetailActivity.class);
                    intent.putExtra("streetsnapId", streetsnapId);
                    intent.putExtra("streetsnapUserId", streetsnapUserId);
                    // The position is passed under the key "postion", so the receiving activity
                    // must read that exact key.
                    intent.putExtra("postion", position);
                    startActivityForResult(intent, 0);
                }
            }

            @Override
            public void onViewSelected(ViewInfo info, int position, View view) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (rlP74BaseContainer.isHasKeyboard()) {
                    hideSoftInputWithFocus();
                }
            }
        });
        viewPager.setWheel(false);
        viewPager.setIndicatorCenter();
    }

    /**
     * 装载一幅图片
     *
     * @param photoUri
     * @return ViewInfo
     */
    private ViewInfo getView(final String photoUri, final List<Map<String,Object>> tagInfo,
                             final String photoNo, final int width, final int height) {
        final ViewInfo info = new ViewInfo();
        info.setId(photoUri);
        info.setView(new RelativeLayout(this));


        AsyncImageLoader asyncImageLoader = CommonUtil.getNewImageLoader(this);
        asyncImageLoader.downloadImage(photoUri, true, imgSampleSize, new AsyncImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                if (bitmap != null) {
                    View view = generateTagImgView(bitmap, tagInfo, photoNo, width, height);
                    ((RelativeLayout) info.getView()).addView(view);
                }
            }
        });

        return info;
    }

    /**
     * 设置点击处理等事件，生成标签图片view
     *
     * @param bitmap
     * @param photoNo
     * @param width
     * @param height
     * @return
     */
    private View generateTagImgView(final Bitmap bitmap, List<Map<String,Object>> tagInfos, final String photoNo,
                                    int width, int height) {
        TagImageViewHelper tagImageViewHelper = new TagImageViewHelper(this);
        tagImageViewHelper.setImageBitmap(bitmap);

        List<TagInfo> tagInfoList = new ArrayList<>();
        for(Map<String,Object> itemMap : tagInfos){
            String infoPhotoNo = (String)itemMap.get("photoNo");
            if(photoNo.equals(infoPhotoNo)){
                TagInfo tagInfo = new TagInfo();
                tagInfo.setTagId((String) itemMap.get("tagId"));
                tagInfo.setTagName((String)itemMap.get("tagName"));
                tagInfo.setLocX(Integer.parseInt((String)itemMap.get("horizontal")));
                tagInfo.setLocY(Integer.parseInt((String) itemMap.get("vertical")));
                tagInfo.setLink((String) itemMap.get("link"));
                tagInfoList.add(tagInfo);
            }
        }

        tagImageViewHelper.setTagList(tagInfoList);
        tagImageViewHelper.setScaleType(TagImageViewHelper.CENTER_CROP);
        tagImageViewHelper.setSize(width, height);
        tagImageViewHelper.setImgSampleSize(imgSampleSize);

        tagImageViewHelper.setOnTagListener(new TagImageViewHelper.OnTagListener() {
            @Override
            public void OnTagClick(TagInfo tagInfo) {
                if (rlP74BaseContainer.isHasKeyboard()) {
                    hideSoftInputWithFocus();
                } else {
                    // A tag with a non-empty link opens that link in a viewer via ACTION_VIEW; a
                    // tag without one opens the tag list for its id.
                    if (tagInfo.getLink() != null && tagInfo.getLink().length() > 0) {
                        Uri uri = Uri.parse(tagInfo.getPreHttpAttachedLink());
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    } else {
                        Intent intent = new Intent(StreetPhotoDetailActivity.this, TagListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("tagId", tagInfo.getTagId());
                        startActivityForResult(intent, 0);
                    }
                }
            }

            @Override
            public boolean OnTagLongClick(TagInfo tagInfo) {
                return false;
            }
        });

        tagImageViewHelperList.add(tagImageViewHelper);

        View view = tagImageViewHelper.getTagImageView();

        // 第一张图片生成分享用缩略图（最大300x300）
        if (photoNo.equals("1")) {
            int thumbWidth = Math.min(tagImageViewHelper.getSrcImage().getWidth(), 300);
            int thumbHeight = Math.min(tagImageViewHelper.getSrcImage().getHeight(), 300);
            shareBitmap = CommonUtil.extractMiniThumb(tagImageViewHelper.getSrcImage(), thumbWidth, thumbHeight, false);
            executeInitShare();
        }
        return view;
    }

    /**
     * 赞的用户头像一栏，设置头像图片，每行可显示的个数=streetPhotoAreaWidth/(头像border长度+左右margins距离)
     * 未展开时只显示一行，多出来的用...表示。
     * 点击头像跳转到用户首页。
     * 点击...,展开剩余的
     *
     * @param praiseInfoList
     */
    private void setPraiseUserPhotos(final List<Map<String, Object>> praiseInfoList) {
        final int headBorderLen = CommonUtil.dip2px(this, 30);
        final int headMargins = CommonUtil.dip2px(this, 10);
        int unitLen = headBorderLen + headMargins;
        final int imgNum = streetPhotoAreaWidth / unitLen;

        LinearLayout llP74PraiseUserContainer = (LinearLayout) findViewById(R.id.llP74PraiseUserContainer);
        // Clears the first row from the layout and removes every extra row added by an earlier
        // expanded build, so a rebuild starts from one empty row.
        llP74PraiseUserContainer.removeAllViews();
                
        /*获取 滚动的父布局容器*/
        LinearLayout llP74AllPraiseUserContainer = (LinearLayout)findViewById(R.id.llP74AllPraiseUserContainer);
        for(View  view:extendedViewList){
            llP74AllPraiseUserContainer.removeView(view);
        }
        extendedViewList.clear();
        boolean hasEllipsis = false;
        boolean isFirstLine = true;//首行点击了...后，插入下拉布局时 标志位
        /*显示点赞item*/

        for (int i = 0;i<praiseInfoList.size(); i++ ) {
            Map<String, Object> praiseInfoItem = praiseInfoList.get(i);
            final String userId = (String) praiseInfoItem.get("userId");
            String image = UrlTools.getImgAbsPath(StreetPhotoDetailActivity.this, (String) praiseInfoItem.get("image"));

            final ImageView imageView = new ImageView(this);

            // 设置头像图片
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(headBorderLen, headBorderLen);//w,h
            //setMargins内四个参数顺序为左上右下
            if(isFirstLine) {
                params.setMargins(headMargins, headMargins, 0, headMargins);
            }else{
                params.setMargins(headMargins, 0, 0, headMargins);
            }

            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            AsyncImageLoader asyncImageLoader = CommonUtil.getNewImageLoader(this);
            asyncImageLoader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null) {
                        Bitmap circleBitmap = CommonUtil.createCircleImage(bitmap);
                        imageView.setImageBitmap(circleBitmap);
                    }
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rlP74BaseContainer.isHasKeyboard()) {
                        hideSoftInputWithFocus();
                    } else {
                        UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());
                        if (userInfo != null && userId.equals(userInfo.getUserId())) {
                            Intent intent = new Intent(StreetPhotoDetailActivity.this, MyStreetPhotoActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, 0);
                        } else {
                            Intent intent = new Intent(StreetPhotoDetailActivity.this, PersonalHomepageActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("userId", userId);
                            startActivityForResult(intent, 0);
                        }
                    }
                }
            });
            
            // Appends to whichever row the variable currently points at, which becomes a newly
            // created row once the first row is full in expanded mode.
            llP74PraiseUserContainer.addView(imageView);

            if(!isPraiseUserExtended) {/*如果是未展开*/
                // Collapsed with 9 per row and more than 9 likers: the loop stops after index 7,
                // so 8 avatars are shown and the ellipsis takes the last place. With 9 or fewer
                // likers all of them fit and no ellipsis appears.
                if (praiseInfoList.size() - imgNum > 0 && i == imgNum - 2) {
                    hasEllipsis = true;
                    break;
                }
            }else {/*若已展开  则每行填满*/
                if(isPraiseUserExtended){
                    // Expanded: after every full row (indices 8, 17, ... with 9 per row) a new
                    // horizontal row is added, but only if more likers follow, so no empty
                    // trailing row is created.
                    if((i+1)%imgNum==0){/*满一行 水平向 则开始填充下一行，若后无元素 则不创建空布局*/
                        if(i+1<praiseInfoList.size()){
                            /*设置水平父布局*/
                            llP74PraiseUserContainer = new LinearLayout(this);
                            llP74PraiseUserContainer.setOrientation(LinearLayout.HORIZONTAL);//设置为水平布局
                            ViewGroup.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            llP74PraiseUserContainer.setLayoutParams(rowParams);
                            llP74AllPraiseUserContainer.addView(llP74PraiseUserContainer);
                            extendedViewList.add(llP74PraiseUserContainer);
                            isFirstLine = false;
                        }
                    }
                }
            }
        }

        TextView tvP74HeadImgMore = (TextView) findViewById(R.id.tvP74HeadImgMore);
        // Tapping the ellipsis switches to expanded mode and rebuilds with the same list. The flag
        // is never reset, so later reloads also show the full list.
        if (hasEllipsis) {
            tvP74HeadImgMore.setVisibility(View.VISIBLE);
            tvP74HeadImgMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isPraiseUserExtended = true;
                    setPraiseUserPhotos(praiseInfoList);
                }
            });
        } else {
            tvP74HeadImgMore.setVisibility(View.GONE);
        }
    }

    /**
     * 设值评论一栏
     *
     * @param commentInfoList
     */
    private void setCommentInfo(List<Map<String, Object>> commentInfoList) {
        LinearLayout llP74CommentContainer = (LinearLayout) findViewById(R.id.llP74CommentContainer);
        llP74CommentContainer.removeAllViews();

        for (Map<String, Object> commentItemMap : commentInfoList) {
            final String commentId = (String) commentItemMap.get("commentId");
            final String commentContent = (String) commentItemMap.get("commentContent");
            final String commentTime = (String) commentItemMap.get("commentTime");
            final String userId = (String) commentItemMap.get("userId");
            final String userName = (String) commentItemMap.get("userName");
            final String image = UrlTools.getImgAbsPath(StreetPhotoDetailActivity.this, (String) commentItemMap.get("image"));
            final String replyName = (String) commentItemMap.get("replyName");
            
            // 设置头像图片
            View view = LayoutInflater.from(this).inflate(R.layout.item_street_photo_detail_comment, null);

            final ImageButton ibP74ItemSpdcHeadPhoto = (ImageButton) view.findViewById(R.id.ibP74ItemSpdcHeadPhoto);
            ibP74ItemSpdcHeadPhoto.setBackgroundResource(R.mipmap.photo_bg02);

            AsyncImageLoader asyncImageLoader = CommonUtil.getNewImageLoader(this);
            asyncImageLoader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null) {
                        Bitmap circleBitmap = CommonUtil.createCircleImage(bitmap);
                        ibP74ItemSpdcHeadPhoto.setImageBitmap(circleBitmap);
                    }
                }
            });

            ibP74ItemSpdcHeadPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rlP74BaseContainer.isHasKeyboard()) {
                        hideSoftInputWithFocus();
                    } else {
                        final UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());
                        if (userInfo != null && userId.equals(userInfo.getUserId())) {
                            Intent intent = new Intent(StreetPhotoDetailActivity.this, MyStreetPhotoActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, 0);
                        } else {
                            Intent intent = new Intent(StreetPhotoDetailActivity.this, PersonalHomepageActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("userId", userId);
                            startActivityForResult(intent, 0);
                        }
                    }
                }
            });

            TextView tvP74ItemSpdcUserName = (TextView) view.findViewById(R.id.tvP74ItemSpdcUserName);
            tvP74ItemSpdcUserName.setText(userName);

            final TextView tvP74ItemSpdcComment = (TextView) view.findViewById(R.id.tvP74ItemSpdcComment);
            tvP74ItemSpdcComment.setText(commentContent);

            TextView tvP74ItemSpdcTime = (TextView) view.findViewById(R.id.tvP74ItemSpdcTime);
            tvP74ItemSpdcTime.setText(commentTime);

            TextView ivP74ItemSpdcReplyLebel = (TextView) view.findViewById(R.id.ivP74ItemSpdcReplyLebel);
            if (replyName != null && replyName.length() > 0) {
                ivP74ItemSpdcReplyLebel.setVisibility(View.VISIBLE);
                ivP74ItemSpdcReplyLebel.setText(" 回复 " + replyName);
            } else {
                ivP74ItemSpdcReplyLebel.setVisibility(View.GONE);
            }
            TextView tvP74ItemSpdcDel = (TextView) view.findViewById(R.id.tvP74ItemSpdcDel);
            /*即登陆的话 评论框可点击*/
            if (UserManager.getInstance().getUserInfo(getContext()) != null) {
                // Tapping a comment row, when logged in, turns the input into a reply to that
                // commenter: the hint names them, the text is cleared and replyToUserId holds
                // their id until the next send or reset.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText etP74CommentText = (EditText) findViewById(R.id.etP74CommentText);
                        etP74CommentText.setHint("回复" + userName);
                        etP74CommentText.setText("");
                        replyToUserId = userId;
                    }
                });
                if (UserManager.getInstance().getUserInfo(getContext()).getUserId().equals(streetsnapUserId) ||
                        UserManager.getInstance().getUserInfo(getContext()).getUserId().equals(userId)) {
                    tvP74ItemSpdcDel.setVisibility(View.VISIBLE);
                    tvP74ItemSpdcDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (rlP74BaseContainer.isHasKeyboard()) {
                                hideSoftInputWithFocus();
                            } else {
                                openDeleteCommentDialog(commentId);
                            }
                        }
                    });
                } else {
                    tvP74ItemSpdcDel.setVisibility(View.GONE);
                }
            } else {
                tvP74ItemSpdcDel.setVisibility(View.GONE);
            }

            /*设置单独的评论可点击*/
            tvP74ItemSpdcComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText etP74CommentText = (EditText) findViewById(R.id.etP74CommentText);
                    etP74CommentText.setHint("回复" + userName);
                    etP74CommentText.setText("");
                    replyToUserId = userId;
                }
            });

            /*长按评论可复制*/
            tvP74ItemSpdcComment.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String content = tvP74ItemSpdcComment.getText().toString().trim();
                    if (content.length() > 0) {
                        ClipboardManager myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        ClipData myClip = ClipData.newPlainText("text", content);//建立一个ClipData，并包含了纯文本（ClipDescription.MIME_TYPE_TEXT_PLAIN）的ClipData.Item
                        myClipboard.setPrimaryClip(myClip);//把ClipData保存在设备的剪切板中
                        CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this,"已复制");
                        return true;
                    }
                    return false;
                }
            });

            llP74CommentContainer.addView(view);
        }

        /*点击评论区空白处时，输入框为空则恢复为评论（取消回复）*/
        if (UserManager.getInstance().getUserInfo(getContext()) != null) {
            RelativeLayout rlP74CommentBasicContainer = (RelativeLayout) findViewById(R.id.rlP74CommentBasicContainer);
            rlP74CommentBasicContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        EditText etP74CommentText = (EditText) findViewById(R.id.etP74CommentText);
                        if (etP74CommentText.getText().toString().trim().length() <= 0) {
                            etP74CommentText.setHint("输入评论");
                            replyToUserId = "";
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Same dialog pattern as the snap deletion: show first, then replace the content. OK starts
     * the delete for this comment id and closes the dialog.
     */
    private void openDeleteCommentDialog(final String commentId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setContentView(R.layout.dialog_ok_cancel);
        TextView tvDialogOcTitle = (TextView) dialog.findViewById(R.id.tvDialogOcTitle);
        tvDialogOcTitle.setText("删除评论");
        TextView tvDialogOcContant = (TextView) dialog.findViewById(R.id.tvDialogOcContant);
        tvDialogOcContant.setText("确定要删除这条评论吗？");
        Button btnDialogOcOk = (Button) dialog.findViewById(R.id.btnDialogOcOk);
        btnDialogOcOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteComment(commentId);
                dialog.dismiss();
            }
        });
        Button btnDialogOcCancel = (Button) dialog.findViewById(R.id.btnDialogOcCancel);
        btnDialogOcCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 删除评论
     *
     * @param commentId
     */
    private void deleteComment(final String commentId) {
        String url = UrlTools.getUrl(this, R.string.deleteComment);

        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("commentId", commentId);
                put("streetsnapUserId", streetsnapUserId);
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, "删除评论成功");
                reloadPage();
            }
        });
    }

    /**
     * The dialog sits at the bottom and its width is set to the full display width. Every channel
     * button also calls share(), which reports the share to the server as soon as the SDK call has
     * been started, whatever the SDK later reports. SMS and copy-link are INVISIBLE, not GONE, so
     * they still keep their place in the layout.
     */
    private void openShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setContentView(R.layout.dialog_share);
        window.setGravity(Gravity.BOTTOM);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = display.getWidth();
        dialog.getWindow().setAttributes(attributes);

        Button btnP91ShareWeixin = (Button) dialog.findViewById(R.id.btnP91ShareWeixin);
        btnP91ShareWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeixin(0);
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
        btnP91ShareSms.setVisibility(View.INVISIBLE);
        Button btnDiaShareCopyLink = (Button) dialog.findViewById(R.id.btnDiaShareCopyLink);
        btnDiaShareCopyLink.setVisibility(View.INVISIBLE);
        Button btnP91ShareCancel = (Button) dialog.findViewById(R.id.btnP91ShareCancel);
        btnP91ShareCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 分享到微信
     *
     * @param flag 0：微信好友，其他：朋友圈
     */
    private void shareToWeixin(int flag) {
        // Registers a completion listener whose callbacks are all empty, so no result is shown to
        // the user.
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

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = getString(R.string.sharePageUrl);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (flag == 0) {
            msg.title = getString(R.string.shareTitle);
            msg.description = shareContent;
        } else {
            msg.title = shareContent;
        }
        msg.setThumbImage(shareBitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_app_id));
        api.sendReq(req);
    }

    /**
     * 分享到QQ
     */
    private void shareToQQ() {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getString(R.string.shareTitle));
        params.putString("summary", shareContent);
        params.putString("targetUrl", getString(R.string.sharePageUrl));
        params.putString("imageUrl", shareImgUrl);
        mTencent.shareToQQ(this, params, qqShareListener);
    }

    /**
     * 分享到QQ空间
     */
    private void shareToQQZone() {
        ArrayList<String> imgUrlList = new ArrayList<>();
        imgUrlList.add(shareImgUrl);

        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getString(R.string.shareTitle));
        params.putString("summary", shareContent);
        params.putString("targetUrl", getString(R.string.sharePageUrl));
        params.putStringArrayList("imageUrl", imgUrlList);
        mTencent.shareToQzone(this, params, qqShareListener);
    }

    /**
     * 分享到微博
     */
    private void shareToWeibo() {
        final String content = shareContent;
        boolean isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();
        if (isInstalledWeibo) {
            ImageObject imageobj = new ImageObject();
            imageobj.setImageObject(shareBitmap);

            TextObject textobj = new TextObject();
            textobj.text = content;

            WeiboMultiMessage multmess = new WeiboMultiMessage();
            multmess.imageObject = imageobj;
            multmess.textObject = textobj;

            SendMultiMessageToWeiboRequest multRequest = new SendMultiMessageToWeiboRequest();
            multRequest.multiMessage = multmess;
            multRequest.transaction = String.valueOf(System.currentTimeMillis());

            mWeiboShareAPI.sendRequest(this, multRequest);
        } else {
            // Reads the logged-in user without a null check, so this path relies on someone being
            // logged in, which the share button's setup in init ensures.
            if (UserManager.getInstance().getUserInfo(getContext()).getWeiboAuthInfo() == null) {
                ActionManager.getInstance().setOnAuthCompleteListener(new ActionManager.OnAuthCompleteListener() {
                    @Override
                    public void onAuthSuccess(Bundle bundle, ActionManager.OnCloseAuthPageListener listener) {
                        UserManager.getInstance().getUserInfo(getContext()).setWeiboAuthInfo(bundle);
                        if (listener != null) {
                            listener.onCloseAuthPage();
                        }
                        shareToWeiboWithOpenApi(content, shareBitmap);
                    }
                });
                Intent intent = new Intent(this, AuthorizeActivity.class);
                intent.putExtra("authorizeType", 3);
                startActivityForResult(intent, 0);
            } else {
                shareToWeiboWithOpenApi(content, shareBitmap);
            }
        }
    }

    /**
     * 使用OpenApi分享到微博
     *
     * @param content
     */
    private void shareToWeiboWithOpenApi(final String content, final Bitmap bitmap) {
        Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(UserManager.getInstance().getUserInfo(getContext()).getWeiboAuthInfo());
        StatusesAPI statusesAPI = new StatusesAPI(this, getString(R.string.weibo_app_key), accessToken);
        statusesAPI.upload(content, bitmap, "0.0", "0.0", new RequestListener() {

            @Override
            public void onComplete(String response) {
                if (!TextUtils.isEmpty(response)) {
                    CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, "微博分享完成");
                } else {
                    CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, "微博分享失败");
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                CommonUtil.showSimpleInfo(StreetPhotoDetailActivity.this, e.getMessage());
            }
        });
    }


    /**
     * Receives the Weibo app's result routed from onNewIntent; only the case shown produces a
     * message and every other code is ignored.
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        switch (baseResponse.errCode) {
            case 2:
                // 分享失败时提示错误信息
                CommonUtil.showSimpleInfo(this, baseResponse.errMsg);
                break;
            default:
                break;
        }
    }

    /**
     * QQ分享监听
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
     * 分享
     */
    private void share() {
        String url = UrlTools.getUrl(this, R.string.share);
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
            }
        });
    }


    /**
     * Runs the requested automatic shares in a fixed order: Weibo, then Moments, then QZone. Each
     * flag is cleared after use so the share happens once, and it is called only after shareBitmap
     * has been made from photo "1". These calls do not go through share(), so the server is not
     * told about them.
     */
    private void executeInitShare() {
        if (weiboFlg) {
            shareToWeibo();
            weiboFlg = false;
        }
        if (pengyqFlg) {
            shareToWeixin(1);
            pengyqFlg = false;
        }
        if (kongjianFlg) {
            shareToQQZone();
            kongjianFlg = false;
        }
    }
}
