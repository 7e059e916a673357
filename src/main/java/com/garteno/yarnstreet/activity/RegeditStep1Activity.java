/*
 * Collects the first page of registration data (name, sex, optional head photo, area and store)
 * and passes it to RegeditStep2Activity inside a serialized RegeditInfo. Choosing a photo goes
 * through a bottom dialog, then a runtime permission request where needed, then the camera or
 * album activity, then the system crop activity. Each of these steps comes back through
 * doResultOk, which branches on the request code. headPhotoUri links these steps: it is created
 * before the camera or album opens, the crop writes its output there, and that file is shown and
 * later sent on. The area comes back from SettingAreaActivity into country, province and city, and
 * btnP41NextOnClick needs country to be set before it moves on.
 */
package com.garteno.yarnstreet.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.RegeditInfo;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.CropUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 标题-注册页1
 * <p/>
 * 简述-注册页1
 * <p/>
 * 功能描述-注册页1
 */
public class RegeditStep1Activity extends BaseActivity {

    /**
     * Html.fromHtml turns the anchor into a URLSpan, and getClickableHtml then replaces that span
     * with a ClickableSpan, so the href value is never used for navigation.
     */
    private static final String AGREEMENT_LINK_HTML = "点击下一步表示同意  <a href=\"#\">用户协议</a>";
    /**
     * Request codes for the album, camera and crop activities. doResultOk branches on them, so
     * they must stay distinct from each other, from the 1001 area code and from the 0 used for
     * step 2 and the agreement page.
     */
    private static int REQ_ALBUM = 100;
    private static int REQ_CAMERA = 200;
    private static int REQ_CROP = 300;

    // 上传图片：输出宽度
    private int headPhotoWidth = 300;

    // 上传图片：输出高度
    private int headPhotoHeight = 300;

    // 基本容器最小高度-单位：dp
    private int minimumHeightDp = 500;

    // 头像在手机里面的存储地址
    private Uri headPhotoUri = null;

    // 地区
    private String country;
    /**
     * Along with country, these are filled from the area picker result. country stays null until
     * an area is chosen, which blocks the next step. province and city are assigned only for an
     * AREA_CHINA result; an overseas result updates country alone.
     */
    private String province;
    private String city;

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_regedit_step1;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_regedit_step1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before super.dispatchTouchEvent, so the keyboard check happens first and the touch
        // is still delivered to the views afterwards.
        hideSoftInputWithTouch(ev);// 点击空白位置隐藏键盘
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the URI saved in onSaveInstanceState. Without it, a recreated page would have a
        // null headPhotoUri when the camera or crop result arrives.
        if (savedInstanceState != null) {
            headPhotoUri = savedInstanceState.getParcelable("headPhotoUri");
        }
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 相机或截图程序在前台时本页面可能被重建，保留头像存储地址
        outState.putParcelable("headPhotoUri", headPhotoUri);
    }

    @Override
    protected void doResultOk(int requestCode, Intent data) {
        super.doResultOk(requestCode, data);
        // Camera and album results both lead to cropping. A returned data URI is resolved by
        // CropUtil.getPath to a file path and used as the crop input. With no data URI, the input
        // is headPhotoUri, the file that was given to the camera as EXTRA_OUTPUT.
        if(requestCode == REQ_CAMERA || requestCode == REQ_ALBUM) {
            // 拍照或相册选择后，截切图像
            Intent intent = new Intent("com.android.camera.action.CROP"); // 开启截图
            if (data != null && data.getData() != null) {
                String photoPath = CropUtil.getPath(this, data.getData());
                intent.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
            } else {
                // 输入文件
                intent.setDataAndType(headPhotoUri, "image/*");
            }
            // The crop is fixed at a 1:1 aspect ratio with an output of headPhotoWidth by
            // headPhotoHeight (300 by 300), and the image is scaled up when the source is smaller.
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", headPhotoWidth);
            intent.putExtra("outputY", headPhotoHeight);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            // 保存到原文件
            intent.putExtra(MediaStore.EXTRA_OUTPUT, headPhotoUri);
            // With return-data set to false, the result is the file at headPhotoUri rather than a
            // bitmap in the Intent, which is why the REQ_CROP branch decodes headPhotoUri instead
            // of reading data.
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
            // The result of the crop comes back into this method as REQ_CROP.
            startActivityForResult(intent, REQ_CROP); // 启动剪切程序
        } else if(requestCode == REQ_CROP) {
            // 显示修剪后的头像
            Bitmap bitmap = CommonUtil.decodeUriAsBitmap(RegeditStep1Activity.this, headPhotoUri);
            // The degree read from the file at headPhotoUri's path is used to rotate the decoded
            // bitmap before it is cut to a circle and shown.
            int degree = CommonUtil.getBitmapDegree(headPhotoUri.getPath());
            bitmap = CommonUtil.createCircleImage(CommonUtil.rotateBitmapByDegree(bitmap, degree));
            ImageView ivP41UserPhoto = (ImageView) findViewById(R.id.ivP41UserPhoto);
            ivP41UserPhoto.setImageBitmap(bitmap);
        } else if(requestCode == 1001) {
            // 地区选择后，页面显示
            Bundle bundle = data.getExtras();
            // 1001 is the code used by tvP41AreaOnClick. The area extra decides which other extras
            // are read: a China result sets country, provinceName and cityName, while an overseas
            // result sets only country.
            String area = bundle.getString("area");
            if(Constant.AREA_CHINA.equals(area)) {
                // 中国地区
                country = bundle.getString("country");
                province = bundle.getString("provinceName");
                city = bundle.getString("cityName");
            } else if(Constant.AREA_OVERSEA.equals(area)) {
                // 海外
                country = bundle.getString("country");
            }
            TextView tvP41Area = (TextView) findViewById(R.id.tvP41Area);
            // For example, if country equals AREA_CHINA, province is 广东 and city is 深圳, the text
            // shown is "广东 深圳".
            tvP41Area.setText(getAreaString(country, province, city));
        }
    }

    /**
     * 获取地区字符串
     * 港澳台：城市名称
     * 中国大陆：省份+城市
     * 海外：国家名称
     * @param country 国家
     * @param province 省份
     * @param city 城市
     * @return 地区字符串
     */
    private String getAreaString(String country, String province, String city) {
        // If country equals AREA_CHINA, the three listed city names return the city alone, and any
        // other city gives province, a space, then city. Any other country, including null,
        // returns country unchanged.
        String area = null;
        if(Constant.AREA_CHINA.equals(country)) {
            // 地区-中国
            if ("香港".equals(city) || "澳门".equals(city) || "台湾".equals(city)) {
                // 港澳台：城市名称
                area = city;
            } else {
                // 中国大陆
                area = province + " " + city;
            }
        } else {
            // 国外
            area = country;
        }
        return area;
    }

    /**
     * 下一步-按钮点击响应事件
     *
     * @param v
     */
    public void btnP41NextOnClick(View v) {
        EditText etP41Name = (EditText) findViewById(R.id.etP41Name);
        RadioGroup rgP41SexGroup = (RadioGroup) findViewById(R.id.rgP41SexGroup);
        // The sex value is the text of whichever radio button the group reports as checked.
        RadioButton sexRadio = (RadioButton) findViewById(rgP41SexGroup.getCheckedRadioButtonId());
        EditText etP41Store = (EditText) findViewById(R.id.etP41Store);

        String name = etP41Name.getText().toString().trim();
        String sex = sexRadio.getText().toString();
        String store = etP41Store.getText().toString().trim();

        // The checks stop at the first failure and show one message: empty name, then the
        // validateUserName rule, then a chosen area (country not null). The store is not checked
        // and may be empty.
        if(TextUtils.isEmpty(name)) {
            CommonUtil.showSimpleInfo(this, "请输入姓名");
        } else if(!validateUserName(name)) {
            CommonUtil.showSimpleInfo(this, "姓名必须4-30位中英文、数字和下划线");
        } else if(country == null) {
            CommonUtil.showSimpleInfo(this, "请选择地区");
        } else {
            // 跳转页面
            RegeditInfo regeditInfo = new RegeditInfo();
            // The head photo is optional. When set, it is the file at headPhotoUri's path, which
            // is the file the crop wrote to.
            if(headPhotoUri != null) {
                regeditInfo.setHeadPhotoFile(new File(headPhotoUri.getPath()));
            }
            regeditInfo.setName(name);
            regeditInfo.setSex(sex);
            regeditInfo.setCountry(country);
            regeditInfo.setProvince(province);
            regeditInfo.setCity(city);
            regeditInfo.setStore(store);

            // RegeditInfo travels as a Serializable extra, and the page is started for a result so
            // that step 2 can report back with setResult.
            Intent intent = new Intent(this, RegeditStep2Activity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("regeditInfo", regeditInfo);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);

        }
    }

    /**
     * 上传头像-按钮点击响应事件
     *
     * @param v
     */
    public void btnP41UploadPhotoOnClick(View v) {
        openDialog();
    }

    /**
     * 地区-点击响应事件
     *
     * @param v
     */
    public void tvP41AreaOnClick(View v) {
        // Started with request code 1001. doResultOk reads the area, country, provinceName and
        // cityName extras from the result.
        Intent intent = new Intent(this, SettingAreaActivity.class);
        startActivityForResult(intent, 1001);
    }

    /**
     * 初始化
     */
    private void init() {
        // 性别-设置自定义样式
        RadioButton rbMale = (RadioButton) findViewById(R.id.rbP41Male);
        rbMale.setButtonDrawable(R.drawable.sex_radio); // 设置radio样式
        RadioButton rbFemale = (RadioButton) findViewById(R.id.rbP41Female);
        rbFemale.setButtonDrawable(R.drawable.sex_radio); // 设置radio样式

        // 使HTML链接生效
        TextView tvAgreementLink =  (TextView) findViewById(R.id.tvAgreementLink);
        // LinkMovementMethod is needed for the TextView to pass taps on to the ClickableSpan set
        // up by getClickableHtml.
        tvAgreementLink.setText(getClickableHtml(AGREEMENT_LINK_HTML));
        tvAgreementLink.setMovementMethod(LinkMovementMethod.getInstance());

        // 设置基本容器的最小高度
        setLayoutHeight();
    }

    /**
     * The sizing waits for the first pre-draw, when the base container has been measured. The
     * inner container then gets the larger of the base height and minimumHeightDp converted to
     * pixels by CommonUtil.dip2px. For example, if the converted minimum is 1000 px, a base height
     * of 1200 stays 1200 and a base height of 800 becomes 1000.
     */
    private void setLayoutHeight() {
        // 设置基本容器最小高度（未满屏幕时，输入框置底）
        final RelativeLayout rlP41BaseContainer = (RelativeLayout) findViewById(R.id.rlP41BaseContainer);
        ViewTreeObserver vto = rlP41BaseContainer.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                int wHeight = rlP41BaseContainer.getHeight();
                int minimumHeightPx = CommonUtil.dip2px(RegeditStep1Activity.this, minimumHeightDp);
                RelativeLayout rlP41Container = (RelativeLayout) findViewById(R.id.rlP41Container);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlP41Container
                        .getLayoutParams();
                if (wHeight > minimumHeightPx) {
                    layoutParams.height = wHeight;
                } else {
                    layoutParams.height = minimumHeightPx;
                }
                rlP41Container.setLayoutParams(layoutParams);
                // The listener removes itself after the first pass, so the height is applied only
                // once and the layout change does not run it again. Returning true lets the frame
                // draw.
                rlP41BaseContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    /**
     * 设置链接支持点击跳转
     *
     * @param clickableHtmlBuilder
     * @param urlSpan
     */
    private void setLinkClickable(SpannableStringBuilder clickableHtmlBuilder,URLSpan urlSpan) {
        // Copies the URLSpan's range and flags, removes the span, and attaches a ClickableSpan and
        // a color span over the same range. The link text then opens AgreementActivity instead of
        // following the href.
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 协议内容页面
                Intent intent = new Intent(RegeditStep1Activity.this, AgreementActivity.class);
                startActivityForResult(intent, 0);
            }
        };
        clickableHtmlBuilder.removeSpan(urlSpan);
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
        clickableHtmlBuilder.setSpan(new ForegroundColorSpan(Color.rgb(255, 64, 129)), start, end, flags);// 设置字体颜色
    }

    /**
     * HTML链接支持点击跳转
     *
     * @param html
     * @return
     */
    private CharSequence getClickableHtml(String html) {
        // The Spanned result is copied into a SpannableStringBuilder so its spans can be changed.
        // Every URLSpan across the whole text is converted.
        Spanned spannedHtml = Html.fromHtml(html);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
        for (URLSpan span : urls) {
            setLinkClickable(clickableHtmlBuilder, span);
        }
        return clickableHtmlBuilder;
    }

    /**
     * 打开对话框
     */
    private void openDialog() {
        // The content is set after show() so that it replaces the layout AlertDialog installs when
        // it is created. The buttons are then found through dialog.findViewById.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setContentView(R.layout.dialog_select_photo);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        // display.getWidth() returns the screen width in pixels, so the sheet anchored to the
        // bottom spans the full width.
        params.width = display.getWidth(); // 宽度设置为屏幕
        dialog.getWindow().setAttributes(params); // 设置生效

        // 相册事件响应
        Button btnSpOpenAlbum = (Button) dialog.findViewById(R.id.btnSpOpenAlbum);
        btnSpOpenAlbum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and later, the storage read permission is checked at runtime. If it is
                // missing, request code 20 is sent and onRequestPermissionsResult opens the album
                // once the permission is granted. On older versions the album opens at once. The
                // dialog is dismissed in every case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // SDK>=23进行动态权限管理
                    int storagePermission = ContextCompat.checkSelfPermission(RegeditStep1Activity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
                    } else {
                        chgPhotoWithAlbum();
                    }
                } else {
                    chgPhotoWithAlbum();
                }
                dialog.dismiss();
            }
        });

        // 拍照事件响应
        Button btnSpPhotograph = (Button) dialog.findViewById(R.id.btnSpPhotograph);
        btnSpPhotograph.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for the camera, using request code 10.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // SDK>=23进行动态权限管理
                    int cameraPermission = ContextCompat.checkSelfPermission(RegeditStep1Activity.this,
                            Manifest.permission.CAMERA);
                    if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
                    } else {
                        chgPhotoWithCamera();
                    }
                } else {
                    chgPhotoWithCamera();
                }

                dialog.dismiss();
            }
        });

        // 取消事件响应
        Button btnSpDialogCancel = (Button) dialog.findViewById(R.id.btnSpDialogCancel);
        btnSpDialogCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 10 and 20 match the requests made from the photo dialog. Only the first result is
        // checked, because each request asks for a single permission. An empty result array, as
        // happens when the request is interrupted, is treated as denied.
        switch (requestCode) {
            case 10: // Camera权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chgPhotoWithCamera();
                } else { // Permission Denied
                    CommonUtil.showSimpleInfo(RegeditStep1Activity.this, "权限被拒绝，无法访问相机");
                }
                break;
            case 20: // 相册Read权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chgPhotoWithAlbum();
                } else { // Permission Denied
                    CommonUtil.showSimpleInfo(RegeditStep1Activity.this, "权限被拒绝，无法访问相册");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 拍照选择头像
     */
    private void chgPhotoWithCamera() {
        // Each camera launch replaces headPhotoUri with a new URI. The camera writes its image
        // there through EXTRA_OUTPUT, and the crop later overwrites that file.
        headPhotoUri = CommonUtil.generateHeadPhotoUri(RegeditStep1Activity.this);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, headPhotoUri);
        startActivityForResult(intent, REQ_CAMERA);
    }

    /**
     * 相册选择头像
     */
    private void chgPhotoWithAlbum() {
        // The album flow also sets headPhotoUri first. The picker returns its own data URI, and
        // the crop step reads from that URI but writes its output to headPhotoUri.
        headPhotoUri = CommonUtil.generateHeadPhotoUri(RegeditStep1Activity.this);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // 保存到原文件！！
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, headPhotoUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, REQ_ALBUM);
    }

    /**
     * 判断是否是正确的用户名
     *
     * @param userName
     * @return
     */
    public static boolean validateUserName(String userName) {
        // The character class allows the ideographs from 4E00 to 9FA5, the underscore, ASCII
        // letters and digits, and matches() requires the whole name to fit, so an empty name
        // fails. The length is then measured by CommonUtil.getStrLength, not String.length, and
        // must be from 4 to 30 inclusive.
        boolean isValid = matcher("^[\u4e00-\u9fa5_a-zA-Z0-9]+$", userName);
        if (isValid) {
            int strLength = CommonUtil.getStrLength(userName);
            if (strLength < 4 || strLength > 30) {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * 给定内容是否与正则相匹配-通用
     *
     * @param reg    正则表达式
     * @param string 给定内容
     * @return 是否与正则相匹配
     */
    private static boolean matcher(String reg, String string) {
        // The pattern is compiled on every call, and matches() tests the entire input rather than
        // a substring.
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(string);
        return matcher.matches();
    }
}
