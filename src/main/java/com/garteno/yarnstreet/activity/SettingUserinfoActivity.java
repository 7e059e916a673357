/*
 * Shows a user profile and, when no userId extra is passed, lets the signed-in user edit it.
 * onResume loads the profile by POST into setPageData, which fills the rows and shows edit arrows
 * only for the own profile. The click handlers open editor screens or a date picker, and
 * doResultOk routes their results to modifyHeadPhoto, modifyArea or modifyBirthday. A head photo
 * change runs in a fixed order: openDialog, a permission check, camera or album, a square crop
 * into headPhotoUri, rotation, then upload. The isModifying flag is set by each modify call and
 * cleared by its callback, and it keeps onResume from reloading the page while a change is
 * pending.
 */
package com.garteno.yarnstreet.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.UserInfo;
import com.garteno.yarnstreet.util.AsyncImageLoader;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.CropUtil;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class SettingUserinfoActivity extends BaseActivity {

	//记录是不是正在修改资料，修改期间onResume不刷新页面
	private boolean isModifying;

	/**
	 * Null means the signed-in user's own profile, which is editable. Any value, read from the
	 * "userId" extra in onCreate, means another user's profile, which the click handlers and
	 * setPageData treat as read-only.
	 */
	private String userId;

	/**
	 * Request codes told apart in doResultOk. The area screen uses the literal 1001. The nickname,
	 * sex, shop and sign screens use 0, which doResultOk ignores, so their edits appear through
	 * the reload in onResume.
	 */
	private static int REQ_ALBUM = 100;
	private static int REQ_CAMERA = 200;
	private static int REQ_CROP = 300;

	/**
	 * Pixel size asked of the crop screen; 300 by 300 matches the 1:1 aspect set in doResultOk.
	 */
	private int headPhotoWidth = 300;
	private int headPhotoHeight = 300;
	/**
	 * URI shared by the whole photo flow. chgPhotoWithCamera or chgPhotoWithAlbum sets it, the
	 * camera and the crop are told to write into it, and the REQ_CROP branch reads, rotates and
	 * overwrites it before upload.
	 */
	private Uri headPhotoUri = null;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_setting_userinfo;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_setting_userinfo;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.userId = bundle.getString("userId");
		}
	}

	protected void onResume() {
		super.onResume();
		// Skipped while a change is pending, so a reload cannot overwrite the screen mid-change.
		// Returning from the nickname, sex, shop or sign screens refreshes the page through this
		// call.
		if (!isModifying) {
			getUserInfo();
		}
	}

	protected void doResultOk(int requestCode, Intent data) {
		super.doResultOk(requestCode, data);
		// Both photo sources lead into the same crop step.
		if (requestCode == REQ_CAMERA || requestCode == REQ_ALBUM) {
			//启动裁切
			Intent intent = new Intent("com.android.camera.action.CROP");

			// An album pick returns a URI, which CropUtil.getPath resolves to a file path. When no
			// data URI comes back, as with the camera, which was told to write into headPhotoUri,
			// the crop reads that file instead.
			if ((data != null) && (data.getData() != null)) {
				String imagePath = CropUtil.getPath(this, data.getData());
				intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
			} else {
				intent.setDataAndType(headPhotoUri, "image/*");
			}

			// Square crop scaled to headPhotoWidth by headPhotoHeight. The result is asked to be
			// written to headPhotoUri as JPEG rather than returned in the intent, so the REQ_CROP
			// branch reads it from that file.
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", headPhotoWidth);
			intent.putExtra("outputY", headPhotoHeight);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, headPhotoUri);
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			startActivityForResult(intent, REQ_CROP);

		} else if (requestCode == REQ_CROP) {
			try {
				// Decodes the cropped file, reads its rotation from the file path and turns the
				// bitmap upright. The saved copy then replaces the file, so the upload sends the
				// rotated image.
				Bitmap bitmap = CommonUtil.decodeUriAsBitmap(this, headPhotoUri);
				int degree = CommonUtil.getBitmapDegree(headPhotoUri.getPath());
				bitmap = CommonUtil.rotateBitmapByDegree(bitmap, degree);
				//把旋转后的图片保存到磁盘
				CommonUtil.saveTmpImgToDisk(headPhotoUri, bitmap);
			} catch (IOException e) {
				//处理图片失败
				CommonUtil.showSimpleInfo(this, "发生未知错误，设置失败");
				// On failure nothing is uploaded, and isModifying was never set, so the page stays
				// as it was.
				return;
			}

			// Uploads the same file that the crop and rotation produced.
			modifyHeadPhoto(headPhotoUri);
		} else if (requestCode == 1001) {
			// Result of SettingAreaActivity; the "area" extra picks the shape of the change. China
			// keeps province and city and sends a null country, while overseas sends only the
			// country. Any other area value changes nothing.
			Bundle bundle = data.getExtras();
			String area = bundle.getString("area");
			if (Constant.AREA_CHINA.equals(area)) {
				String country = bundle.getString("country");
				String provinceName = bundle.getString("provinceName");
				String cityName = bundle.getString("cityName");
				modifyArea(null, provinceName, cityName);
			} else if (Constant.AREA_OVERSEA.equals(area)) {
				String country = bundle.getString("country");
				modifyArea(country, null, null);
			}
		}
	}

	public void ib121PhotoOnClick(View v) {
		//如果正在查看其他人的资料，则不允许设置
		if (userId == null) {
			this.openDialog();
		}
	}

	public void btnP121NicknameOnClick(View v) {
		//如果正在查看其他人的资料，则不允许设置
		if (userId == null) {
			Intent intent = new Intent(this, SettingNicknameActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	public void btnP121SexOnClick(View v) {
		//如果正在查看其他人的资料，则不允许设置
		if (userId == null) {
			Intent intent = new Intent(this, SettingSexActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	public void btnP121BirthdayOnClick(View v) {
		//如果正在查看其他人的资料，则不允许设置
		if (userId == null) {
			// The picker opens at the fixed date 2010, month index 1, day 1, not at the stored
			// birthday. DatePicker months count from 0, so index 1 is February.
			DatePickerDialog datePickerDialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// monthOfYear is 0-based like GregorianCalendar's month, so it passes
							// through unchanged. For example, picking 5 March 1990 gives (1990, 2,
							// 5), which GregorianCalendar reads as 5 March 1990.
							Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
							String birthday = CommonUtil.getDateStr(date);
							modifyBirthday(birthday);
						}
					}, 2010, 1, 1);
			datePickerDialog.show();
		}
	}

	public void btnP121AreaOnClick(View v) {
		//如果正在查看其他人的资料，则不允许设置
		if (userId == null) {
			Intent intent = new Intent(this, SettingAreaActivity.class);
			// Its result comes back under 1001 and is handled at the end of doResultOk.
			startActivityForResult(intent, 1001);
		}
	}

	public void btnP121ShopOnClick(View v) {
		//如果正在查看其他人的资料，则不允许设置
		if (userId == null) {
			Intent intent = new Intent(this, SettingShopActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	public void btnP121SignOnClick(View v) {
		//如果正在查看其他人的资料，则不允许设置
		if (userId == null) {
			Intent intent = new Intent(this, SettingSignActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Fills the rows from the "data" map of a getUserInfo response, whether fresh or read from
	 * cache. Each field is cast to String, so the map must hold strings or nulls for these keys.
	 */
	private void setPageData(Map<String, Object> resMap) {
		Map<String, Object> dataMap = (Map<String, Object>) resMap.get("data");

		String userDoorId = (String) dataMap.get("userDoorId");
		String userName = (String) dataMap.get("userName");
		String sex = (String) dataMap.get("sex");
		String country = (String) dataMap.get("country");
		String province = (String) dataMap.get("province");
		String city = (String) dataMap.get("city");
		String store = (String) dataMap.get("store");
		String birthday = (String) dataMap.get("birthday");
		String userSign = (String) dataMap.get("userSign");
		// The stored image path is made absolute before the download.
		String image = UrlTools.getImgAbsPath(this, (String) dataMap.get("image"));
		String createTime = (String) dataMap.get("createTime");


		//下载头像
		AsyncImageLoader imageLoader = CommonUtil.getNewImageLoader(this);
		// The avatar loads asynchronously, is cut to a circle, and replaces the button image only
		// when a bitmap arrives; a failed download leaves the old image.
		imageLoader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {
			@Override
			public void onImageLoaded(Bitmap bitmap, String imageUrl) {
				if (bitmap != null) {
					Bitmap circleBitmap = CommonUtil.createCircleImage(bitmap);
					ImageButton ib121Photo = (ImageButton) findViewById(R.id.ib121Photo);
					ib121Photo.setImageBitmap(circleBitmap);
				}
			}
		});

		TextView btnP121Nickname = (TextView) findViewById(R.id.btnP121Nickname);
		btnP121Nickname.setText(userName);

		TextView btnP121Sex = (TextView) findViewById(R.id.btnP121Sex);
		btnP121Sex.setText(sex);

		TextView btnP121Birthday = (TextView) findViewById(R.id.btnP121Birthday);
		btnP121Birthday.setText(birthday);

		TextView btnP121Area = (TextView) findViewById(R.id.btnP121Area);
		// Country, province and city collapse into one label; see getAreaString.
		btnP121Area.setText(getAreaString(country, province, city));

		TextView btnP121Shop = (TextView) findViewById(R.id.btnP121Shop);
		btnP121Shop.setText(store);

		TextView btnP121Sign = (TextView) findViewById(R.id.btnP121Sign);
		btnP121Sign.setText(userSign);

		TextView tvP121RegeditTime = (TextView) findViewById(R.id.tvP121RegeditTime);
		tvP121RegeditTime.setText(createTime);

		//查看自己的信息时在可修改项右边显示箭头，查看他人时不显示
		Drawable drawable = getResources().getDrawable(R.mipmap.arrow);
		// 这一步必须要做,否则不会显示.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		// Both branches set every arrow and the door number row explicitly, so the layout's
		// defaults do not decide what shows. The shop and sign rows use separate arrow views
		// instead of compound drawables.
		if (userId == null) {
			//把一张图片定义到TextView控件的右边
			int paddingPx = CommonUtil.dip2px(this, 10.0F);

			btnP121Nickname.setCompoundDrawables(null, null, drawable, null);
			btnP121Nickname.setCompoundDrawablePadding(paddingPx);

			btnP121Sex.setCompoundDrawables(null, null, drawable, null);
			btnP121Sex.setCompoundDrawablePadding(paddingPx);

			btnP121Birthday.setCompoundDrawables(null, null, drawable, null);
			btnP121Birthday.setCompoundDrawablePadding(paddingPx);

			btnP121Area.setCompoundDrawables(null, null, drawable, null);
			btnP121Area.setCompoundDrawablePadding(paddingPx);

			TextView tvP121ShopArrow = (TextView) findViewById(R.id.tvP121ShopArrow);
			tvP121ShopArrow.setVisibility(View.VISIBLE);

			TextView tvP121SignArrow = (TextView) findViewById(R.id.tvP121SignArrow);
			tvP121SignArrow.setVisibility(View.VISIBLE);

			//正在修改自己的信息，店舖铺门号不显示
			TableRow trP121MenpaiNo = (TableRow) findViewById(R.id.trP121MenpaiNo);
			trP121MenpaiNo.setVisibility(View.GONE);
		} else {
			//去掉TextView控件右边的图片
			btnP121Nickname.setCompoundDrawables(null, null, null, null);
			btnP121Sex.setCompoundDrawables(null, null, null, null);
			btnP121Birthday.setCompoundDrawables(null, null, null, null);
			btnP121Area.setCompoundDrawables(null, null, null, null);

			TextView tvP121ShopArrow = (TextView) findViewById(R.id.tvP121ShopArrow);
			tvP121ShopArrow.setVisibility(View.GONE);

			TextView tvP121SignArrow = (TextView) findViewById(R.id.tvP121SignArrow);
			tvP121SignArrow.setVisibility(View.GONE);

			//查看别人资料，店舖铺门号显示出来
			TableRow trP121MenpaiNo = (TableRow) findViewById(R.id.trP121MenpaiNo);
			trP121MenpaiNo.setVisibility(View.VISIBLE);

			TextView btnP121MenpaiNo = (TextView) findViewById(R.id.btnP121MenpaiNo);
			btnP121MenpaiNo.setText(userDoorId);
		}
	}

	/**
	 * Loads the profile of userId, or of the signed-in user when userId is null, and sends the
	 * signed-in user's id as currentUserId, or null if no user is stored. On success the page is
	 * filled. For the own profile, the response also updates UserManager and is cached, and a
	 * request error replays that cache.
	 */
	private void getUserInfo() {
		String targetUserId;
		if (userId != null) {
			//如果查看的是其他人
			targetUserId = userId;
		} else {
			//查看的是自己
			targetUserId = UserManager.getInstance().getUserInfo(getContext()).getUserId();
		}

		final String searchedUserId = targetUserId;
		final UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());

		String url = UrlTools.getUrl(this, R.string.getUserInfo);
		// Double-brace map: an anonymous HashMap subclass that holds a reference to this activity.
		Map<String, Object> params = new HashMap<String, Object>() {{
			put("userId", searchedUserId);
			put("currentUserId", userInfo == null ? null : userInfo.getUserId());
		}};

		HttpHelper.post(url, params, new ResponseCallback(this) {

			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				if (userId == null) {
					//查看/设置自己，则更新自己的资料
					UserManager.getInstance().updateUserInfoFromMap(SettingUserinfoActivity.this, resMap);
				}
				setPageData(resMap);
			}

			@Override
			protected void onCacheResponse(String resStr) {
				//如果查看/设置自己，则缓存资料
				if (userId == null) {
					// The raw response string is kept under one fixed key, so each save replaces
					// the one before.
					CommonUtil.cacheHttpResponse(SettingUserinfoActivity.this, "SettingUserinfoActivity_getUserInfo", resStr);
				}
			}

			@Override
			protected void onResponseError(Map<String, Object> resMap) {
				//如果查看/设置自己，则加载缓存的数据
				if (userId == null) {
					String resStr = CommonUtil.getCachedHttpResponse(SettingUserinfoActivity.this, "SettingUserinfoActivity_getUserInfo");
					// The length check skips an empty cached value, leaving the page as it was.
					if (resStr.length() > 0) {
						Map<String, Object> map = HttpHelper.jsonToMap(resStr);
						setPageData(map);
					}
				}
			}

		});
	}

	private void modifyHeadPhoto(final Uri headPhotoUri) {
		// The flag is cleared once the answer arrives, whether the change succeeded or failed, so
		// onResume reloads the profile again afterwards.
		isModifying = true;

		String url = UrlTools.getUrl(this, R.string.modifyUserData);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
				// The file itself goes into the params under "image", beside the user id.
				put("image", new File(headPhotoUri.getPath()));
			}
		};
		HttpHelper.post(url, params, new ModifyCallback() {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				// Reloads the whole profile so the server's new image is shown. The request is
				// asynchronous, so the flag clears before that reload answers.
				getUserInfo();
				isModifying = false;
			}
		});
	}

	/**
	 * Sends the new area. On success it copies the same three values into the stored UserInfo,
	 * saves that to SharedPreferences and updates only the area label, with no reload. Parts
	 * passed as null, as the China and overseas branches of doResultOk do, are sent and stored as
	 * null.
	 */
	private void modifyArea(final String country, final String province, final String city) {
		isModifying = true;

		String url = UrlTools.getUrl(this, R.string.modifyUserData);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
				put("country", country);
				put("province", province);
				put("city", city);
			}
		};
		HttpHelper.post(url, params, new ModifyCallback() {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				UserManager.getInstance().getUserInfo(SettingUserinfoActivity.this.getContext()).setCountry(country);
				UserManager.getInstance().getUserInfo(SettingUserinfoActivity.this.getContext()).setProvince(province);
				UserManager.getInstance().getUserInfo(SettingUserinfoActivity.this.getContext()).setCity(city);
				UserManager.getInstance().getUserInfo(SettingUserinfoActivity.this.getContext()).updateUserinfoToSharedPreferences(SettingUserinfoActivity.this);

				TextView btnP121Area = (TextView) findViewById(R.id.btnP121Area);
				btnP121Area.setText(getAreaString(country, province, city));

				isModifying = false;
			}
		});
	}

	/**
	 * Same pattern as modifyArea for the birthday: send it, then on success store it, persist it
	 * and set the label to the string the picker produced.
	 */
	private void modifyBirthday(final String birthday) {
		isModifying = true;

		String url = UrlTools.getUrl(this, R.string.modifyUserData);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
				put("birthday", birthday);
			}
		};
		HttpHelper.post(url, params, new ModifyCallback() {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				UserManager.getInstance().getUserInfo(SettingUserinfoActivity.this.getContext()).setBirthday(birthday);
				UserManager.getInstance().getUserInfo(SettingUserinfoActivity.this.getContext()).updateUserinfoToSharedPreferences(SettingUserinfoActivity.this);

				TextView btnP121Birthday = (TextView) findViewById(R.id.btnP121Birthday);
				btnP121Birthday.setText(birthday);

				isModifying = false;
			}
		});
	}

	//从底部弹出更换头像的对话框
	private void openDialog() {
		// The content view, transparent background, bottom gravity and full display width are
		// applied to the window after show(). The findViewById lookups below need that content
		// view in place.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		dialog.getWindow().setContentView(R.layout.dialog_select_big_photo);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = display.getWidth(); //设置宽度
		dialog.getWindow().setAttributes(lp);

		final ImageView ivSbpBigPhoto = (ImageView) dialog.findViewById(R.id.ivSbpBigPhoto);
		TextView btnSbpMainOption = (TextView) dialog.findViewById(R.id.btnSbpMainOption);
		Button btnSbpOpenAlbum = (Button) dialog.findViewById(R.id.btnSbpOpenAlbum);
		Button btnSbpPhotograph = (Button) dialog.findViewById(R.id.btnSbpPhotograph);
		Button btnSbpDialogCancel = (Button) dialog.findViewById(R.id.btnSbpDialogCancel);

		btnSbpMainOption.setText("更换头像");

		//使用ImageLoader加载网络图片
		AsyncImageLoader imageLoader = CommonUtil.getNewImageLoader(this);
		// Unlike setPageData, the preview takes the image of the stored UserInfo as it is, without
		// UrlTools.getImgAbsPath.
		imageLoader.downloadImage(UserManager.getInstance().getUserInfo(getContext()).getImage(), true, new AsyncImageLoader.ImageCallback() {
			@Override
			public void onImageLoaded(Bitmap bitmap, String imageUrl) {
				if (bitmap != null) {
					Bitmap circleBitmap = CommonUtil.createCircleImage(bitmap);
					ivSbpBigPhoto.setImageBitmap(circleBitmap);
				}
			}
		});


		//打开相册按钮点击事件
		btnSbpOpenAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From Build.VERSION_CODES.M on, reading storage needs a runtime grant. When it is
				// missing, request code 20 is sent and onRequestPermissionsResult opens the album
				// once it is granted; older versions go straight on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int permissionResult = ContextCompat.checkSelfPermission(SettingUserinfoActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
					if (permissionResult != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
					} else {
						chgPhotoWithAlbum();
					}
				} else {
					chgPhotoWithAlbum();
				}
				// The dialog closes in every branch, including while a permission prompt is still
				// pending.
				dialog.dismiss();
			}
		});

		//拍照修改按钮点击事件
		btnSbpPhotograph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int permissionResult = ContextCompat.checkSelfPermission(SettingUserinfoActivity.this, Manifest.permission.CAMERA);
					if (permissionResult != PackageManager.PERMISSION_GRANTED) {
						// Code 10 brings the camera flow back through onRequestPermissionsResult.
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

		//取消按钮点击事件
		btnSbpDialogCancel.setOnClickListener(new View.OnClickListener() {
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
				// An empty grantResults counts as denied, the same as a refusal.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					chgPhotoWithCamera();
				} else {
					CommonUtil.showSimpleInfo(SettingUserinfoActivity.this, "权限被拒绝，无法访问相机");
				}
				break;
			case 20:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					chgPhotoWithAlbum();
				} else {
					CommonUtil.showSimpleInfo(SettingUserinfoActivity.this, "权限被拒绝，无法访问相册");
				}
				break;
			// Codes other than 10 and 20 go to the base class.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void chgPhotoWithCamera() {
		// A fresh URI for each attempt. The camera is told to write the full photo there, and the
		// crop later reads and overwrites it.
		headPhotoUri = CommonUtil.generateHeadPhotoUri(this);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, headPhotoUri);
		startActivityForResult(intent, REQ_CAMERA);
	}

	private void chgPhotoWithAlbum() {
		// The URI is made here even though the album returns its own image, because the crop step
		// writes its output to headPhotoUri.
		headPhotoUri = CommonUtil.generateHeadPhotoUri(this);

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// 如果使用了addCategory(Intent.CATEGORY_OPENABLE)时，一定要设置setType属性。
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, headPhotoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, REQ_ALBUM);
	}

	//海外显示国家；国内显示"省 市"，港澳台只显示城市名
	private String getAreaString(String country, String province, String city) {
		// Examples: country "Japan" returns "Japan". A null country with province "广东" and city
		// "深圳" returns "广东 深圳". A null country with city "香港" returns just "香港". An empty country
		// counts the same as null.
		if (country == null || country.length() <= 0) {
			if (!"香港".equals(city) && !"澳门".equals(city) && !"台湾".equals(city)) {
				country = province + " " + city;
			} else {
				country = city;
			}
		}
		return country;
	}

	/** A profile change's callback: a failed change also ends the editing state. */
	private abstract class ModifyCallback extends ResponseCallback {
		ModifyCallback() {
			super(SettingUserinfoActivity.this);
		}

		@Override
		protected void onResponseBizNg(Map<String, Object> resMap) {
			// The base handling of a business failure still runs before the flag is cleared, so
			// after a rejected change onResume reloads again.
			super.onResponseBizNg(resMap);
			isModifying = false;
		}

		@Override
		protected void onResponseError(Map<String, Object> resMap) {
			// Replaces the base error handling completely, without calling super; only the flag is
			// cleared.
			isModifying = false;
		}
	}
}
