/*
 * Shows the detail page of one street snap: the snap id, publisher id and start page come from the
 * intent extras, and the detail request is sent only after the photo area has been measured. The
 * response fills a paging fragment with up to four photos, each overlaid with the tags whose
 * photoNo matches its 1-based page number and sized to the measured area. The page listener keeps
 * currentImg set to the URL of the shown photo. The download button reads currentImg and saves
 * that image with OkHttp on a background thread, reporting back through a Handler. The praise
 * checkbox sends a like or unlike request that follows its state after the tap.
 */
package com.garteno.yarnstreet.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.fragment.PhotoDetailFragment;
import com.garteno.yarnstreet.fragment.ViewChangeBaseFragment;
import com.garteno.yarnstreet.model.TagInfo;
import com.garteno.yarnstreet.model.UserInfo;
import com.garteno.yarnstreet.model.ViewInfo;
import com.garteno.yarnstreet.util.AsyncImageLoader;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.TagImageViewHelper;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Function : 街拍详情
 */
public class PhotoDetailActivity extends BaseActivity {

    /** 街拍ID */
    private String streetsnapId;

    /** 街拍发布用户ID */
    private String streetsnapUserId;

    /** 区域的Index */
    private int startPosition;

    /** 街拍大图区域的高度 */
    private int streetPhotoAreaHeight;

    /** 街拍大图区域的宽度 */
    private int streetPhotoAreaWidth;

    /** 当前大图路径 */
    private String currentImg;

    /** 细节图片放大因子 */
    private int imgSampleSize = 3;

    /** {@inheritDoc} */
    @Override
    protected int getLayoutXmlRes() { return R.layout.activity_photo_detail; }

    /** {@inheritDoc} */
    @Override
    protected int getMenuXmlRes() { return R.layout.menu_photo_detail; }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The sample size read from resources replaces the default of 3 before any image is
        // loaded, because getView and generateTagImgView both read it.
        super.onCreate(savedInstanceState);

        // 取得图片放大因子
        imgSampleSize = getResources().getInteger(R.integer.img_sample_size);

        // Without extras the ids stay null and the first page is 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            streetsnapId = bundle.getString("streetsnapId");
            streetsnapUserId = bundle.getString("streetsnapUserId");
            // The start page is read under the key "postion" exactly as spelled; a missing key
            // gives 0.
            startPosition = bundle.getInt("postion", 0);
        }
        // init only registers a listener, so the detail request is not sent from here.
        init();
    }


    /**
     * 大图下载按钮监听
     *
     * @param v view
     */
    public void ibP741DownloadOnClick(View v){
        // No photo is shown yet (the detail has not arrived, or the snap has none): nothing to save.
        if (currentImg == null) {
            return;
        }
        // 保存的图片名
        File downloadDir = CommonUtil.getDownloadDir(this);
        // The file name is the text after the last slash, e.g. ".../img/a1.jpg" gives "a1.jpg";
        // with no slash lastIndexOf returns -1, so the whole string is used.
        String imageName = currentImg.substring(currentImg.lastIndexOf("/") + 1);
        File file = new File(downloadDir.getPath() + "/" + imageName);
        // A file with the same name in the download directory skips the request entirely.
        if(file.exists()){
            CommonUtil.showSimpleInfo(this, "图片已经存在，无需下载");
        }else{
            final Uri imageUri = CommonUtil.generatePhotoUri(this, downloadDir, imageName);
            // The Handler is created in a click handler, so it belongs to the UI thread; the
            // OkHttp callbacks run on a background thread and post code 1 (saved) or 2 (failed)
            // here to show the message.
            final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            CommonUtil.showSimpleInfo(PhotoDetailActivity.this, "图片已保存到"+imageUri.getPath());
                            break;
                        case 2:
                            CommonUtil.showSimpleInfo(PhotoDetailActivity.this, "图片保存失败");
                            break;
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            Request request = new Request.Builder().url(currentImg).build();
            // 发送异步请求, 立即返回准备下载图片
            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    // A connection or I/O failure before any response arrives reports the save as
                    // failed.
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(Response response) {
                    InputStream is = null;
                    // The copy reads at most 2048 bytes at a time, e.g. a 5000-byte body is
                    // written in reads of 2048, 2048 and 904 bytes.
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;

                    File file = new File(imageUri.getPath());

                    // The result starts as success and is downgraded to 2 by any failure below.
                    Message message = new Message();
                    message.what = 1;
                    try {
                        is = response.body().byteStream();
                        // An error status (such as 404) carries no picture, so nothing is written.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        // The output file is opened only after the status check, so an error
                        // response creates no file.
                        fos = new FileOutputStream(file);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();
                    } catch (Exception e) {
                        // An error status, or a failure during the copy or while closing either
                        // stream, reports the save as failed.
                        message.what = 2;
                    } finally {
                        // 进行文件流关闭
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                message.what = 2;
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                message.what = 2;
                            }
                        }
                    }
                    // A partly written file is removed, so that a later tap downloads it again.
                    if (message.what == 2) {
                        file.delete();
                    }

                    // This runs on the background thread, after the file has been written or
                    // removed and before the result is posted.
                    CommonUtil.afterSaveImg(PhotoDetailActivity.this, file);
                    // The message is delivered on the UI thread, where the toast is shown.
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * 点赞按钮监听
     *
     * @param v view
     */
    public void cbP741PraiseOnClick(View v) {
        // When no user is logged in the tap sends nothing.
        final UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());
        if (userInfo == null) {
            return;
        }
        CheckBox cbP741Praise = (CheckBox) findViewById(R.id.cbP741Praise);
        // The state is read after the click has toggled it, so checked means a new like ("0") and
        // unchecked means a cancel ("1").
        boolean isChecked = cbP741Praise.isChecked();

        String chkFlg = "";
        if (isChecked){
            chkFlg = "0";
        }else{
            chkFlg = "1";
        }
        publishPraise(chkFlg);
    }

    /**
     * The width and height are zero until layout, so measuring the photo area has to wait for the
     * first pre-draw pass.
     */
    private void init() {

        final RelativeLayout rlP741PhotoArea = (RelativeLayout) findViewById(R.id.rlP741PhotoArea);
        final ViewTreeObserver vto = rlP741PhotoArea.getViewTreeObserver();
        // The listener fires once the area has been measured, and the detail request goes out from
        // there, so every photo view receives the real size.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                streetPhotoAreaWidth = rlP741PhotoArea.getMeasuredWidth();
                streetPhotoAreaHeight = rlP741PhotoArea.getMeasuredHeight();
                // The listener removes itself so the detail is fetched only once; the observer is
                // fetched again because the one captured earlier may no longer be alive.
                rlP741PhotoArea.getViewTreeObserver().removeOnPreDrawListener(this);
                getStreetsnapDetail();
                // Returning true lets the current draw pass go ahead.
                return true;
            }
        });
    }


    /** 图片资源 */
    private List<ViewInfo> infos = new ArrayList<>();

    // tag标签对像list
    private List<TagImageViewHelper> tagImageViewHelperList = new ArrayList<TagImageViewHelper>();

    private void getStreetsnapDetail() {
        // A logged-out viewer still sends the userId key, with a null value.
        final UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());
        String url = UrlTools.getUrl(this, R.string.getStreetsnapDetail);
        // 送信信息
        Map<String, Object> params = new HashMap<String, Object>(){
            {
                put("streetsnapId", streetsnapId);
                put("userId", (userInfo == null) ? null : userInfo.getUserId());
            }
        };
        // Only a business success reaches setPageData.
        HttpHelper.post(url, params, new ResponseCallback(this){
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                setPageData(resMap);
            }
        });

    }

    private void setPageData(Map<String, Object> resMap) {
        // The response nests the payload under "data", with the snap under "streetsnapInfo" and
        // its tags under "tagInfo".
        Map<String, Object> dataMap = (Map<String, Object>) resMap.get("data");
        // A string instead of a map for streetsnapInfo means the snap does not exist any more.
        if (dataMap.get("streetsnapInfo") instanceof String) {
            CommonUtil.showSimpleInfo(this, "街拍不存在或已经被删除");
            finish();
            return;
        }
        Map<String, Object> streetsnapInfo = (Map<String, Object>) dataMap.get("streetsnapInfo");
        List<Map<String, Object>> tagInfo = (List<Map<String, Object>>) dataMap.get("tagInfo");
        setStreetPhotoData(streetsnapInfo, tagInfo);
    }

    private void setStreetPhotoData(Map<String, Object> streetsnapInfo, List<Map<String, Object>> tagInfo) {
        String streetsnapId = (String) streetsnapInfo.get("streetsnapId"); // 街拍id
        String streetsnapContent = (String) streetsnapInfo.get("streetsnapContent"); // 街拍内容

        // Each of the four photo fields is turned into an absolute path; a null or empty result is
        // skipped below.
        String photo1 = UrlTools.getImgAbsPath(this, (String) streetsnapInfo.get("photo1"));
        String photo2 = UrlTools.getImgAbsPath(this, (String) streetsnapInfo.get("photo2"));
        String photo3 = UrlTools.getImgAbsPath(this, (String) streetsnapInfo.get("photo3"));
        String photo4 = UrlTools.getImgAbsPath(this, (String) streetsnapInfo.get("photo4"));

        String userId = (String) streetsnapInfo.get("userId"); // 用户id
        String userName = (String) streetsnapInfo.get("userName"); // 用户名
        String userImg = UrlTools.getImgAbsPath(this, (String) streetsnapInfo.get("image")); // 用户沙龙照
        String publishPlace = (String) streetsnapInfo.get("publishPlace"); // 发布地点
        String publishTime = (String) streetsnapInfo.get("publishTime"); // 发布时间
        String praiseFlag = (String) streetsnapInfo.get("praiseFlag"); // 点赞标识
        String collectionFlag = (String) streetsnapInfo.get("collectionFlag"); // 收藏标识

        // The photos keep the order photo1 to photo4, leaving out the empty ones.
        List<String> photoList = new ArrayList<>();
        if (photo1 != null && photo1.length() > 0){
            photoList.add(photo1);
        }
        if (photo2 != null && photo2.length() > 0){
            photoList.add(photo2);
        }
        if (photo3 != null && photo3.length() > 0){
            photoList.add(photo3);
        }
        if (photo4 != null && photo4.length() > 0){
            photoList.add(photo4);
        }
        setStreetPhotos(photoList, tagInfo);

        // 点赞状态
        CheckBox cbP741Praise = (CheckBox) findViewById(R.id.cbP741Praise);
        // A flag equal to neither constant leaves the checkbox as it is.
        if (Constant.FLAG_NOT_PRAISE.equals(praiseFlag)){
            cbP741Praise.setChecked(false);
        }else if (Constant.FLAG_PRAISE.equals(praiseFlag)){
            cbP741Praise.setChecked(true);
        }
    }

    private void setStreetPhotos(final List<String> photoList, final List<Map<String, Object>> tagInfo) {

        // The paging fragment is the one declared in the layout under frgP741PhotoDetail.
        final PhotoDetailFragment viewPager = (PhotoDetailFragment) getSupportFragmentManager().findFragmentById(R.id.frgP741PhotoDetail);
        // Clearing keeps a second load from appending to the pages of an earlier one.
        infos.clear();
        for (int i = 0; i < photoList.size(); i++) {
            // photoNo is the page's 1-based position in photoList, e.g. the third page gets "3",
            // and is matched against each tag's photoNo.
            final ViewInfo viewInfo = getView(photoList.get(i), tagInfo, String.valueOf(i+1),streetPhotoAreaWidth, streetPhotoAreaHeight, viewPager);
            infos.add(viewInfo);
        }
        // Paging does not wrap around, and no indicator is shown.
        viewPager.setCycle(false);
        viewPager.setIndicatorShow(false);
        // startPosition comes from the intent extras and selects the first page shown. It defaults to 0.
        viewPager.setData(infos, startPosition, new ViewChangeBaseFragment.ImageCycleViewListener() {
            @Override
            public void onImageClick(ViewInfo info, int position, View view) {
            }

            @Override
            public void onViewSelected(ViewInfo info, int position, View view) {
                // 当前View
                TextView tvP741ViewNo = (TextView) findViewById(R.id.tvP741ViewNo);
                // The counter is 1-based, e.g. position 0 of three photos shows "1/3".
                tvP741ViewNo.setText((position + 1) + "/" + photoList.size());
                // 当前大图路径
                currentImg = photoList.get(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        // 禁止轮播
        viewPager.setWheel(false);
        // 设置指示器居中
        viewPager.setIndicatorCenter();
    }

    /**
     * 创建ImageView
     *
     *
     * @param photoUri 图片路径
     * @return ViewInfo
     */
    private ViewInfo getView(String photoUri,
                             final List<Map<String, Object>> tagInfo,
                             final String photoNo,
                             final int width,
                             final int height,
                             final ViewChangeBaseFragment viewChangeBaseFragment) {

        // The id is the photo URL, and the view starts as an empty RelativeLayout that is returned
        // at once.
        final ViewInfo info = new ViewInfo();
        info.setId(photoUri);
        // 使用RelativeLayout
        info.setView(new RelativeLayout(this));

        // Each photo gets its own loader, and the bitmap is added to the page when its download
        // completes.
        AsyncImageLoader loader = CommonUtil.getNewImageLoader(this);
        // 异步加载图片
        loader.downloadImage(photoUri, true, imgSampleSize,
                new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                        // A null bitmap leaves the page empty.
                        if (bitmap != null) {
                            // The size passed here is the photo area measured in init.
                            View view = generateTagImgView(bitmap, tagInfo, photoNo, width, height, viewChangeBaseFragment);
                            ((RelativeLayout) info.getView()).addView(view);
                        }
                    }
                });
        return info;
    }

    /**
     * 根据指定的图像和宽度生成可以显示图像的View
     *
     * @param bitmap
     * @param width
     * @param height
     * @return View
     */
    private View generateTagImgView(Bitmap bitmap, List<Map<String, Object>> tagInfos,  String photoNo, int width, int height, ViewChangeBaseFragment viewChangeBaseFragment) {

        // One helper is built for each loaded photo and draws the bitmap with its tags.
        TagImageViewHelper tagImageViewHelper = new TagImageViewHelper(PhotoDetailActivity.this, true, viewChangeBaseFragment);
        tagImageViewHelper.setImageBitmap(bitmap);

        List<TagInfo> tagInfoList = new ArrayList<TagInfo>();
        // Only tags whose photoNo string equals this page's number are placed on this image.
        for (Map<String, Object> itemMap : tagInfos){
            if (photoNo.equals(itemMap.get("photoNo"))){
                TagInfo tagInfo = new TagInfo();
                tagInfo.setTagId((String) itemMap.get("tagId"));
                tagInfo.setTagName((String) itemMap.get("tagName"));
                // Positions arrive as strings and are parsed as int; a value that is not a decimal
                // integer throws NumberFormatException.
                tagInfo.setLocX(Integer.parseInt((String) itemMap.get("horizontal")));
                tagInfo.setLocY(Integer.parseInt((String) itemMap.get("vertical")));
                tagInfo.setLink((String) itemMap.get("link"));
                tagInfoList.add(tagInfo);
            }
        }
        tagImageViewHelper.setTagList(tagInfoList);
        // The image is fitted and centred inside the measured area.
        tagImageViewHelper.setScaleType(TagImageViewHelper.FIT_CENTER);

        tagImageViewHelper.setSize(width, height);
        // The helper gets the same sample size that the loader used for this image.
        tagImageViewHelper.setImgSampleSize(imgSampleSize);
        tagImageViewHelper.setOnTagListener(new TagImageViewHelper.OnTagListener() {
            @Override
            public void OnTagClick(TagInfo tagInfo) {
                // A tag with a null or empty link opens TagListActivity for that tagId; any other
                // link opens in an external viewer through ACTION_VIEW.
                if (tagInfo.getLink() == null || tagInfo.getLink().length() <= 0) {
                    // 没有设定连接，启动标签列表
                    Intent intent = new Intent(PhotoDetailActivity.this, TagListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("tagId", tagInfo.getTagId());
                    startActivityForResult(intent, 0);

                } else {
                    // 启动web，连接地址
                    Uri uri = Uri.parse(tagInfo.getPreHttpAttachedLink());
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
            }

            @Override
            public boolean OnTagLongClick(TagInfo tagInfo) {
                // 不处理长按事件

                return false;
            }
        });
        // 保存TagImageViewHelper
        tagImageViewHelperList.add(tagImageViewHelper);
        // The returned view is what getView adds to the page's RelativeLayout.
        return tagImageViewHelper.getTagImageView();
    }

    /**
     * 点赞、取消点赞
     *
     * @param chkFlg 点赞标识 （0：点赞，1：取消点赞）
     */
    private void publishPraise(final String chkFlg) {
        // The caller has already checked that a user is logged in, which the userId lookup below
        // depends on.
        String url = UrlTools.getUrl(PhotoDetailActivity.this, R.string.publishPraise);
        // 送信信息
        Map<String, Object> neededParams = new HashMap<String, Object>(){
            {
                put("streetsnapId", streetsnapId);
                put("streetsnapUserId", streetsnapUserId);
                // getUserInfo is called again here rather than passed in, so it must still return
                // a user at this point.
                put("userId", UserManager.getInstance().getUserInfo(PhotoDetailActivity.this.getContext()).getUserId());
                put("flag", chkFlg);
            }
        };
        HttpHelper.post(url, neededParams, new ResponseCallback(this){

            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // The toast follows the flag that was sent, not the content of the response.
                if ("0".equals(chkFlg)){
                    CommonUtil.showSimpleInfo(PhotoDetailActivity.this, "点赞成功");
                }else if("1".equals(chkFlg)){
                    CommonUtil.showSimpleInfo(PhotoDetailActivity.this, "点赞已取消");
                }
            }
        });
    }
}
