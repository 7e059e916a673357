/*
 * Runs the screen that publishes a street photo draft, which is looked up in PublishDataManager by
 * the "uuid" extra. Square tiles show each chosen photo, plus an add tile while there are fewer
 * than four. Tapping a tile opens the album or photo-edit screen for the same draft, and the
 * delete icon removes the photo from the draft. Publishing first checks the text, photo count and
 * tag count, then posts the photos and text in one request. After that succeeds, it sends one
 * request per tag and finishes once the number of tag successes equals the draft's tag sum. The
 * isPublishing flag and the overlay block input while requests run, and any failure clears both.
 */
package com.garteno.yarnstreet.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.StreetPhotoPublishInfo;
import com.garteno.yarnstreet.model.TagInfo;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.PublishDataManager;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 街拍图片发布界面
 */
public class StreetPhotoPublishActivity extends BaseActivity {
    /**
     * Key of the draft in PublishDataManager, passed to the album and photo-edit screens so they
     * work on the same draft.
     */
    private String uuid;
    private StreetPhotoPublishInfo streetPhotoPublishInfo;
    /**
     * Photo Uris from the draft; the delete handler removes from both the draft and this list, and
     * this list's size decides when an add tile comes back.
     */
    private List<Uri> photoList;
    /**
     * Views built by generateSmallImgView, both photo tiles and add tiles.
     */
    private List<View> smallPhotoViewList;
    /**
     * Overlay shown during publishing; its empty click listener consumes taps so views beneath it
     * get none.
     */
    private RelativeLayout rlP73Zhezhao;
    /**
     * True from the start of a publish until an error arrives; while true, the publish button,
     * menu back and hardware back do nothing.
     */
    private boolean isPublishing;
    // 记录标签创建的个数
    private int relationPhotoTagCreatedNum = 0;
    // 发布地点相关
    private String poiId;
    /**
     * Filled together with poiId from the position picker in doResultOk; btnP73PublishOnClick maps
     * them onto the draft's place and city.
     */
    private String city;
    private String poiName;
    /**
     * Read from the result extras, defaulting to 0 when absent.
     */
    private double latitude;
    private double longitude;
    // 发布到选中记录
    private boolean kongjianFlg;
    private boolean pengyqFlg;
    private boolean weiboFlg;

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_street_photo_publish;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_street_photo_publish;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        hideSoftInputWithTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void menuBackOnClick(View v) {
        // Back is ignored mid-publish; otherwise leaving needs confirmation in the dialog.
        if (!this.isPublishing) {
            openDropDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so only the dialog's OK button closes the screen.
        if (!this.isPublishing) {
            openDropDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 得到Intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // With no extras, uuid stays null and the draft lookup below uses null.
            this.uuid = bundle.getString("uuid");
        }
        // 得到临时数据
        streetPhotoPublishInfo = PublishDataManager.getInstance().getStreetPhotoPublishInfo(this.uuid);
        this.photoList = streetPhotoPublishInfo.getPhotoList();
        this.smallPhotoViewList = new ArrayList<View>();
        this.rlP73Zhezhao = (RelativeLayout) findViewById(R.id.rlP73Zhezhao);
        this.rlP73Zhezhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        final EditText etP73StreetPhotoContent = (EditText) findViewById(R.id.etP73StreetPhotoContent);
        final ScrollView svP73ScrollContainer = (ScrollView) findViewById(R.id.svP73ScrollContainer);

        // The text field sits inside a scroll view; stopping the parent from intercepting lets the
        // field scroll its own text, and returning false keeps the field's normal touch handling.
        etP73StreetPhotoContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 声明父控件不拦截滑动
                svP73ScrollContainer.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Runs after photoList and smallPhotoViewList are set, since init reads both.
        init();
    }

    @Override
    protected void doResultOk(int requestCode, Intent data) {
        // 1001 is the request code from btnP73PositionOnClick; results with code 0 (album, photo
        // edit) are not handled here.
        if (requestCode == 1001) {
            this.poiId = data.getStringExtra("poiId");
            this.city = data.getStringExtra("city");
            this.poiName = data.getStringExtra("poiName");
            this.latitude = data.getDoubleExtra("latitude", 0);
            this.longitude = data.getDoubleExtra("longitude", 0);
            Button btnP73Position = (Button) findViewById(R.id.btnP73Position);
            // POI_ID_NOSHOW means the user chose to show no position, so the button reads "未设定"
            // (not set) instead of a place name.
            if (Constant.POI_ID_NOSHOW.equals(this.poiId)) {
                btnP73Position.setText("未设定");
            } else {
                btnP73Position.setText(this.poiName);
            }
        }
    }

    private void init() {
        // 1.将已选中的照片显示到界面
        for (Uri imgUri : this.photoList) {
            View view = generateSmallImgView(imgUri);
            // 将新产生的ImgView对象加入到列表中
            this.smallPhotoViewList.add(view);
            // 再在界面上将其增加
            LinearLayout llP73PhotoListContainer = (LinearLayout) findViewById(R.id.llP73PhotoListContainer);
            llP73PhotoListContainer.addView(view);
        }

        // 2.如果照片不足4张，在后面补满一个添加照片按钮
        if (this.photoList.size() < 4) {
            View view = generateSmallImgView(null);
            // 将新产生的ImgView对象加入到列表中
            this.smallPhotoViewList.add(view);
            // 再在界面上将其增加
            LinearLayout llP73PhotoListContainer = (LinearLayout) findViewById(R.id.llP73PhotoListContainer);
            llP73PhotoListContainer.addView(view);
        }

    }

    /**
     * 弹出离开确认对话框
     */
    private void openDropDialog() {
        // The dialog is shown before its window content is replaced, so the custom layout is set
        // on a window that already exists.
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        // 设置窗口背景为透明，这样圆角外就不会是白色的了
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setContentView(R.layout.dialog_drop_street_photo);

        Button btnP73DropCancel = (Button) dialog.findViewById(R.id.btnP73DropCancel);
        btnP73DropCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnP73DropOk = (Button) dialog.findViewById(R.id.btnP73DropOk);
        btnP73DropOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK returns RESULT_OK with toPage naming HomeActivity so the caller can move on
                // there; Cancel only dismisses.
                dialog.dismiss();
                Intent data = new Intent();
                data.putExtra(getString(R.string.toPage), HomeActivity.class.getName());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * 发布街拍图片按钮触发事件
     *
     * @param v
     */
    public void btnP73PublishOnClick(View v) {
        // Ignores repeat taps while a publish is in flight.
        if (this.isPublishing) {
            return;
        }

        // 得到街拍说明，并设置到model
        EditText etP73StreetPhotoContent = (EditText) findViewById(R.id.etP73StreetPhotoContent);
        final String content = etP73StreetPhotoContent.getText().toString().trim();
        this.streetPhotoPublishInfo.setStreetPhotoContent(content);

        // 位置设置
        if (this.poiId == null || Constant.POI_ID_NOSHOW.equals(this.poiId)) {
            streetPhotoPublishInfo.setPublishPlace(null);
            streetPhotoPublishInfo.setCity(null);
        } else {
            if (Constant.POI_ID_CITY.equals(this.poiId)) {
                streetPhotoPublishInfo.setPublishPlace(null);
                streetPhotoPublishInfo.setCity(this.city);
            } else {
                streetPhotoPublishInfo.setPublishPlace(this.poiName);
                streetPhotoPublishInfo.setCity(this.city);
            }
        }

        // 检查
        if (content.length() > 140) {
            CommonUtil.showSimpleInfo(this, "最多只能输入140个字");
        } else if (streetPhotoPublishInfo.getPhotoSum() <= 0) {
            CommonUtil.showSimpleInfo(this, "请添加街拍图片");
        } else if (streetPhotoPublishInfo.getTagSum() <= 0) {
            CommonUtil.showSimpleInfo(this, "未添加街拍标签");
        } else {
            this.rlP73Zhezhao.setVisibility(View.VISIBLE);
            this.isPublishing = true;
            // Reset so that a retry after a failure counts tag successes from zero.
            this.relationPhotoTagCreatedNum = 0;

            final List<Uri> publishPhotoList = streetPhotoPublishInfo.getPhotoList();
            // Four fixed slots: photo i goes to key photo(i+1), and empty slots map to null, so
            // every key exists. With 2 photos, photo1 and photo2 get files and photo3 and photo4
            // get null.
            final List<String> keyList = new ArrayList<String>() {{
                add("photo1");
                add("photo2");
                add("photo3");
                add("photo4");
            }};
            final Map<String, File> photoMap = new HashMap<String, File>();
            final Map<String, List<TagInfo>> tagInfoListMap = new HashMap<String, List<TagInfo>>();

            // 准备上传图片
            for (int i = 0; i < keyList.size(); i++) {
                if (publishPhotoList.size() > i) {
                    Uri imgSrcUri = publishPhotoList.get(i);
                    // The File is built from the Uri's path, and its tag list is looked up with
                    // the same Uri.
                    photoMap.put(keyList.get(i), new File(imgSrcUri.getPath()));
                    tagInfoListMap.put(keyList.get(i), streetPhotoPublishInfo.getPhotoTagList(imgSrcUri));
                } else {
                    photoMap.put(keyList.get(i), null);
                    tagInfoListMap.put(keyList.get(i), null);
                }
            }

            // 发布
            publishAll(photoMap, tagInfoListMap);
        }
    }

    private void publishAll(final Map<String, File> photoMap, final Map<String, List<TagInfo>> tagInfoListMap) {
        CheckBox chkP73Kongj = (CheckBox) findViewById(R.id.chkP73Kongj);
        CheckBox chkP73Pengyq = (CheckBox) findViewById(R.id.chkP73Pengyq);
        CheckBox chkP73Weibo = (CheckBox) findViewById(R.id.chkP73Weibo);
        // Checkbox state is read once, at publish time; later changes don't reach the result.
        this.kongjianFlg = chkP73Kongj.isChecked();
        this.pengyqFlg = chkP73Pengyq.isChecked();
        this.weiboFlg = chkP73Weibo.isChecked();
        publishStreetsnap(photoMap, tagInfoListMap, streetPhotoPublishInfo.getStreetPhotoContent(), UserManager.getInstance().getUserInfo(getContext()).getUserId(), streetPhotoPublishInfo.getPublishPlace(), streetPhotoPublishInfo.getCity());
    }

    /**
     * 发布位置按钮触发动作
     *
     * @param v
     */
    public void btnP73PositionOnClick(View v) {
        Intent intent = new Intent(this, PositionInfoActivity.class);
        startActivityForResult(intent, 1001);
    }

    /**
     * 产生添加图片按钮
     *
     * @param imgUri
     */
    private View generateSmallImgView(final Uri imgUri) {
        // 加载布局
        final View view = LayoutInflater.from(this).inflate(R.layout.item_publish_photo, null);
        // 图片宽高设置
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();

        // Each tile is a square a quarter of the display width, so four fill a row; a 1080-pixel
        // width gives 270×270.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(displayWidth / 4, displayWidth / 4);
        view.setLayoutParams(params);

        final ImageView ivP73ItemPpPhoto = (ImageView) view.findViewById(R.id.ivP73ItemPpPhoto);
        final ImageView ivP73ItemPpDelete = (ImageView) view.findViewById(R.id.ivP73ItemPpDelete);

        // A null Uri produces the add tile, which has no delete icon.
        if (imgUri == null) {
            // imgUri为空，则产生的是添加图片按钮
            ivP73ItemPpPhoto.setBackgroundResource(R.mipmap.pic_bg07);
            ivP73ItemPpPhoto.setImageResource(R.mipmap.plus);
            ivP73ItemPpDelete.setVisibility(View.GONE);
            ivP73ItemPpPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(StreetPhotoPublishActivity.this, PhoneAlbumActivity.class);
                    intent.putExtra("uuid", StreetPhotoPublishActivity.this.uuid);
                    // Opens the album with request code 0 for the same draft.
                    startActivityForResult(intent, 0);
                }
            });
        } else {
            // 默认显示略缩图
            Bitmap bitmap = CommonUtil.getImageThumbnail(this, this.streetPhotoPublishInfo.getSrcPhotoUri(imgUri).getPath());
            ivP73ItemPpPhoto.setImageBitmap(bitmap);
            ivP73ItemPpDelete.setVisibility(View.VISIBLE);
            ivP73ItemPpPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(StreetPhotoPublishActivity.this, ModifyPhotoActivity.class);
                    intent.putExtra("uuid", StreetPhotoPublishActivity.this.uuid);
                    intent.putExtra("defaultSelectedPhoto", imgUri);
                    startActivityForResult(intent, 0);
                }
            });
            ivP73ItemPpDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 照片数据清除
                    streetPhotoPublishInfo.removePhoto(imgUri);
                    photoList.remove(imgUri);

                    // 页面上的照片移除
                    view.setVisibility(View.GONE);
                    smallPhotoViewList.remove(view);

                    // 如果只有3个，就在后面补加一个添加按钮
                    if (photoList.size() == 3) {
                        View addButtonView = StreetPhotoPublishActivity.this.generateSmallImgView(null);
                        // 将新产生的ImgView对象加入到列表中
                        smallPhotoViewList.add(addButtonView);
                        // 再在界面上将其增加
                        LinearLayout llP73PhotoListContainer = (LinearLayout) StreetPhotoPublishActivity.this.findViewById(R.id.llP73PhotoListContainer);
                        llP73PhotoListContainer.addView(addButtonView);
                    }
                }
            });

            this.smallPhotoViewList.add(view);
        }
        return view;
    }

    /**
     * 发布街拍图片
     *
     * @param photoMap
     * @param tagInfoListMap
     * @param streetsnapContent
     * @param userId
     */
    private void publishStreetsnap(final Map<String, File> photoMap, final Map<String, List<TagInfo>> tagInfoListMap, final String streetsnapContent, final String userId,
                                   final String publishPlace, final String city) {
        // 触发发布动作
        String url = UrlTools.getUrl(this, R.string.publishStreetsnap);

        // All four photo keys are always sent, and unused slots carry null.
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("photo1", photoMap.get("photo1"));
            put("photo2", photoMap.get("photo2"));
            put("photo3", photoMap.get("photo3"));
            put("photo4", photoMap.get("photo4"));
            put("streetsnapContent", streetsnapContent);
            put("userId", userId);
            put("publishPlace", publishPlace);
            put("city", city);

        }};
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // The tags are posted only after this succeeds, because each one needs the
                // streetsnapId returned here.
                Map<String, Object> data = (Map<String, Object>) resMap.get("data");
                final String streetsnapId = (String) data.get("streetsnapId");

                // 第１张图片的标签设置
                List<TagInfo> tagInfoList = tagInfoListMap.get("photo1");
                if (tagInfoList != null) {
                    for (TagInfo tagInfoItem : tagInfoList) {
                        StreetPhotoPublishActivity.this.addStreetsnapTag(streetsnapId, tagInfoItem.getTagId(), 1, tagInfoItem.getLocX(), tagInfoItem.getLocY(), tagInfoItem.getLink());
                    }
                }

                // 第２张图片的标签设置
                tagInfoList = tagInfoListMap.get("photo2");
                if (tagInfoList != null) {
                    for (TagInfo tagInfoItem : tagInfoList) {
                        StreetPhotoPublishActivity.this.addStreetsnapTag(streetsnapId, tagInfoItem.getTagId(), 2, tagInfoItem.getLocX(), tagInfoItem.getLocY(), tagInfoItem.getLink());
                    }
                }

                // 第３张图片的标签设置
                tagInfoList = tagInfoListMap.get("photo3");
                if (tagInfoList != null) {
                    for (TagInfo tagInfoItem : tagInfoList) {
                        StreetPhotoPublishActivity.this.addStreetsnapTag(streetsnapId, tagInfoItem.getTagId(), 3, tagInfoItem.getLocX(), tagInfoItem.getLocY(), tagInfoItem.getLink());
                    }
                }

                // 第４张图片的标签设置
                tagInfoList = tagInfoListMap.get("photo4");
                if (tagInfoList != null) {
                    for (TagInfo tagInfoItem : tagInfoList) {
                        StreetPhotoPublishActivity.this.addStreetsnapTag(streetsnapId, tagInfoItem.getTagId(), 4, tagInfoItem.getLocX(), tagInfoItem.getLocY(), tagInfoItem.getLink());
                    }
                }

            }

            // A failed main post hides the overlay and clears isPublishing so the user can tap
            // publish again.
            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                super.onResponseError(resMap);
                StreetPhotoPublishActivity.this.rlP73Zhezhao.setVisibility(View.GONE);
                StreetPhotoPublishActivity.this.isPublishing = false;
            }

            @Override
            protected void onResponseBizNg(Map<String, Object> resMap) {
                super.onResponseBizNg(resMap);
                StreetPhotoPublishActivity.this.rlP73Zhezhao.setVisibility(View.GONE);
                StreetPhotoPublishActivity.this.isPublishing = false;
            }
        });
    }

    /**
     * 给某图片添加标签
     *
     * @param streetsnapId
     * @param tagId
     * @param photoNo
     * @param horizontal
     * @param vertical
     * @param link
     */
    private void addStreetsnapTag(final String streetsnapId, final String tagId, final int photoNo, final int horizontal, final int vertical, final String link) {
        String url = UrlTools.getUrl(this, R.string.addStreetsnapTag);

        Map<String, Object> params = new HashMap<String, Object>() {{
            put("streetsnapId", streetsnapId);
            put("tagId", tagId);
            put("photoNo", photoNo);
            put("horizontal", horizontal);
            put("vertical", vertical);
            put("link", link);

        }};

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // Each tag success adds one, and publishing completes only when the count equals
                // getTagSum(). With 3 tags, the third success finishes the screen; a failed tag
                // request takes the error path instead.
                StreetPhotoPublishActivity.this.relationPhotoTagCreatedNum++;
                if (StreetPhotoPublishActivity.this.relationPhotoTagCreatedNum == StreetPhotoPublishActivity.this.streetPhotoPublishInfo.getTagSum()) {
                    // 显示发布完成信息
                    CommonUtil.showSimpleInfo(StreetPhotoPublishActivity.this, "发布成功");
                    StreetPhotoPublishActivity.this.rlP73Zhezhao.setVisibility(View.GONE);

                    Intent data = new Intent();
                    // The result tells the caller to open StreetPhotoDetailActivity for the new
                    // streetsnapId, and passes along the three share flags.
                    data.putExtra(getString(R.string.toPage), StreetPhotoDetailActivity.class.getName());
                    data.putExtra("streetsnapId", streetsnapId);
                    data.putExtra("kongjianFlg", kongjianFlg);
                    data.putExtra("pengyqFlg", pengyqFlg);
                    data.putExtra("weiboFlg", weiboFlg);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                super.onResponseError(resMap);
                // A failed tag request hides the overlay and clears isPublishing; the tag count
                // stays where it was.
                StreetPhotoPublishActivity.this.rlP73Zhezhao.setVisibility(View.GONE);
                StreetPhotoPublishActivity.this.isPublishing = false;
            }

            @Override
            protected void onResponseBizNg(Map<String, Object> resMap) {
                super.onResponseBizNg(resMap);
                StreetPhotoPublishActivity.this.rlP73Zhezhao.setVisibility(View.GONE);
                StreetPhotoPublishActivity.this.isPublishing = false;
            }
        });
    }
}
