/*
 * Home screen that hosts the bottom menu fragment and opens most other screens from its click
 * handlers. On creation, and again for each new intent, handleIntent applies a bottom-menu id and
 * a push-notification payload. onCreate also starts a repeating password check, offers to switch
 * to the located area when it differs from the current one, and runs the update check once while
 * UserManager's flag is unset. Results from child screens arrive in doResultOk and
 * doResultForToPageOther. resetCurrentPosition, shared by the area picker result and the location
 * dialog, stores the position and updates the home tab when it is shown.
 */
package com.garteno.yarnstreet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.fragment.BottomMenuFragment;
import com.garteno.yarnstreet.fragment.HomeFragment;
import com.garteno.yarnstreet.update.UpdateChecker;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.LogoutManager;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 首页界面
 */
public class HomeActivity extends BaseActivity {
	/** 底部菜单 */
	private BottomMenuFragment frgBottomMenu;
	/** 停止定时检查密码的开关 */
	private boolean isStopCheckPassword = false;
	/** 进入按钮ID */
	private int defaultCheckedId;
	/** 返回键Time */
	private long mExitTime;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_home;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_home;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Looked up before handleIntent, which needs it to set the default menu button.
		frgBottomMenu = (BottomMenuFragment) getSupportFragmentManager()
				.findFragmentById(R.id.frgBottomMenu);

		// 判断如果有参数带进来就设置初期按下按钮到参数指定的按钮
		handleIntent(getIntent());

		// 定时检查原密码
		checkPassword();
		// 登录后与记录定位情报不同时弹出定位切换对话框
		if ((UserManager.getInstance().getLocateCountry() != null && !UserManager
				.getInstance().getLocateCountry()
				.equals(UserManager.getInstance().getCurrentCountry()))
				|| (UserManager.getInstance().getLocateProvince() != null && !UserManager
						.getInstance().getLocateProvince()
						.equals(UserManager.getInstance().getCurrentProvince()))
				|| (UserManager.getInstance().getLocateCity() != null && !UserManager
						.getInstance().getLocateCity()
						.equals(UserManager.getInstance().getCurrentCity()))) {
			// One located value among country, province or city that is non-null and differs from
			// the current value is enough to open the dialog.
			openDialog();
		}
		// 登录后检查版本信息
		if (!UserManager.getInstance().isVerChecked()) {
			UpdateChecker.checkForDialog(this, true);
			// Set right after the check starts, so later HomeActivity creations skip it for as
			// long as UserManager keeps the flag.
			UserManager.getInstance().setVerChecked(true);
		}
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to a running instance gets the same menu and push handling as the
		// one seen in onCreate.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// 判断如果有参数带进来就设置初期按下按钮到参数指定的按钮
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Defaults to View.NO_ID. Only positive ids are applied, so a missing extra leaves the bottom
			// menu's own default.
			defaultCheckedId = bundle.getInt("defaultCheckedId", View.NO_ID);
			if (defaultCheckedId > 0) {
				frgBottomMenu.setDefaultCheckedId(defaultCheckedId);
			}
		}
		// JPush处理
		bundle = intent.getBundleExtra(Constant.EXTRA_JPUSH_BUNDLE);
		if (bundle != null) {
			// The push extra is a JSON string that jsonToMap turns into a map; its type string
			// picks the screen: "0" notices, "1" letters, "2" a street photo detail with
			// streetsnapId from the same map; other values open nothing.
			@SuppressWarnings("unchecked")
			Map<String, Object> extraMap = HttpHelper.jsonToMap(bundle
					.getString(JPushInterface.EXTRA_EXTRA));
			String type = (String) extraMap.get("type");
			if ("0".equals(type)) {
				Intent intentNotice = new Intent(this, NoticeActivity.class);
				startActivityForResult(intentNotice, 0);
			} else if ("1".equals(type)) {
				Intent intentLetter = new Intent(this, LetterActivity.class);
				startActivityForResult(intentLetter, 0);
			} else if ("2".equals(type)) {
				Intent intentStreetPhotoDetail = new Intent(this,
						StreetPhotoDetailActivity.class);
				String streetsnapId = (String) extraMap.get("streetsnapId");
				intentStreetPhotoDetail.putExtra("streetsnapId", streetsnapId);
				startActivityForResult(intentStreetPhotoDetail, 0);
			}
			// Clearing the bundle and removing the extra from getIntent() means a later
			// handleIntent(getIntent()) finds no push bundle, so the same push does not open its
			// screen twice.
			bundle.clear();
			getIntent().removeExtra(Constant.EXTRA_JPUSH_BUNDLE);
		}
	}

	/**
	 * 触发页面设置
	 */
	@Override
	protected void doResultForToPageOther(int requestCode, Intent data) {
		Bundle bundle = data.getExtras();
		// The target page arrives as a class name under the key from the toPage string resource;
		// only WelcomeActivity and StreetPhotoDetailActivity are handled, and any other name does
		// nothing.
		String toPageName = bundle.getString(getString(R.string.toPage));
		if (WelcomeActivity.class.getName().equals(toPageName)) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivityForResult(intent, 0);
			// Only this branch also passes the result on to the base class.
			super.doResultForToPageOther(requestCode, data);
		} else if (StreetPhotoDetailActivity.class.getName().equals(toPageName)) {
			Intent intent = new Intent(this, StreetPhotoDetailActivity.class);
			intent.putExtra("streetsnapId", bundle.getString("streetsnapId"));
			// Forwards the id and the three share flags; a missing boolean reads as false.
			intent.putExtra("kongjianFlg", bundle.getBoolean("kongjianFlg"));
			intent.putExtra("pengyqFlg", bundle.getBoolean("pengyqFlg"));
			intent.putExtra("weiboFlg", bundle.getBoolean("weiboFlg"));
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * 页面正常返回
	 */
	@Override
	protected void doResultOk(int requestCode, Intent data) {
		super.doResultOk(requestCode, data);
		// 地区选择页面返回
		if (requestCode == 1001) {
			// 1001 is the request code btnP7AreaSelOnClick uses. For AREA_CHINA the country,
			// province and city are stored; for AREA_OVERSEA only the country, with province and
			// city set to null; any other area changes nothing. Both pass flag 1, where the
			// location dialog passes 0.
			Bundle bundle = data.getExtras();
			String area = bundle.getString("area");
			if (Constant.AREA_CHINA.equals(area)) {
				String country = bundle.getString("country");
				String provinceName = bundle.getString("provinceName");
				String cityName = bundle.getString("cityName");
				resetCurrentPosition(country, provinceName, cityName, 1);
			} else if (Constant.AREA_OVERSEA.equals(area)) {
				String country = bundle.getString("country");
				resetCurrentPosition(country, null, null, 1);
			}
		}
	}

	/**
	 * 再按一次返回键退出程序
	 */
	@Override
	public void onBackPressed() {
		// A second back press within 2000 ms exits, except when the menu id from the intent is
		// rbToStreetPhoto, which exits at once. defaultCheckedId changes only through handleIntent.
		if (defaultCheckedId != R.id.rbToStreetPhoto) {
			// Example: mExitTime starts at 0, so the first press always shows the toast; a press
			// at 10000 ms stores 10000, and a second at 11500 ms is 1500 apart, not over 2000, so
			// the activity finishes.
			if (System.currentTimeMillis() - mExitTime > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each instance has its own flag, so a new instance's checkPassword can't restart this
		// instance's schedule.
		isStopCheckPassword = true;
	}

	/**
	 * 打开地区选择页面
	 * 
	 * @param v
	 */
	public void btnP7AreaSelOnClick(View v) {
		Intent intent = new Intent(this, SettingAreaActivity.class);
		// The result comes back to doResultOk under this same code 1001.
		startActivityForResult(intent, 1001);
	}

	/**
	 * 打开搜索页面画面
	 * 
	 * @param v
	 */
	public void ibP7SearchOnClick(View v) {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开查找好友页面
	 * 
	 * @param v
	 */
	public void ibP75AddFriendsOnClick(View v) {
		Intent intent = new Intent(this, SearchFriendsActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开搜索页面画面
	 * 
	 * @param v
	 */
	public void ibP75SearchOnClick(View v) {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开评论页面
	 * 
	 * @param v
	 */
	public void btnP8CommentOnClick(View v) {
		Intent intent = new Intent(this, CommentActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开通知页面
	 * 
	 * @param v
	 */
	public void btnP8NoticeOnClick(View v) {
		Intent intent = new Intent(this, NoticeActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开私信页面
	 * 
	 * @param v
	 */
	public void btnP8LetterOnClick(View v) {
		Intent intent = new Intent(this, LetterActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开点赞页面
	 * 
	 * @param v
	 */
	public void btnP8PraiseOnClick(View v) {
		Intent intent = new Intent(this, PraiseActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开我的街拍页面
	 * 
	 * @param v
	 */
	public void ibP9ToMyStreetPhotoOnClick(View v) {
		Intent intent = new Intent(this, MyStreetPhotoActivity.class);
		// Among the click handlers, only this one and the collection screen start their activity
		// with FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开感兴趣的人页面
	 * 
	 * @param v
	 */
	public void btnP9InterestingOnClick(View v) {
		Intent intent = new Intent(this, MyInterestingActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开我的粉丝页面
	 * 
	 * @param v
	 */
	public void btnP9FunsOnClick(View v) {
		Intent intent = new Intent(this, MyFunsActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开我的收藏页面
	 * 
	 * @param v
	 */
	public void btnP9CollectionsOnClick(View v) {
		Intent intent = new Intent(this, MyCollectionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开设置页面
	 * 
	 * @param v
	 */
	public void btnP9SettingsOnClick(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * 定时检查密码是否被修改
	 */
	private void checkPassword() {
		// The loop starts only when user info exists; the flag is reset here so a check can run
		// again in this instance.
		if (UserManager.getInstance().getUserInfo(getContext()) != null) {
			isStopCheckPassword = false;
			// Created on the calling thread from onCreate, so the runnable and its reposts run on
			// that thread's looper.
			final Handler handler = new Handler();
			// The first run is posted at once; after that, rePost schedules the same runnable
			// again.
			handler.post(new Runnable() {
				public void run() {
					// A run stops without a request when the activity is destroyed or the stored
					// phone number or password is null or empty; nothing is reposted then, so the
					// loop ends.
					if (!isStopCheckPassword
							&& UserManager.getInstance().getUserInfo(
									getContext()) != null
							&& UserManager.getInstance().getUserInfo(
									getContext()).getPhoneNumber() != null
							&& UserManager.getInstance()
									.getUserInfo(getContext()).getPhoneNumber()
									.length() > 0
							&& UserManager.getInstance()
									.getUserInfo(getContext())
									.getUserPassword() != null
							&& UserManager.getInstance()
									.getUserInfo(getContext())
									.getUserPassword().length() > 0) {
						String url = UrlTools.getUrl(HomeActivity.this,
								R.string.checkPassword);
						Map<String, Object> params = new HashMap<String, Object>() {
							{
								put("phoneNumber",
										UserManager.getInstance()
												.getUserInfo(getContext())
												.getPhoneNumber());
								put("userPassword",
										UserManager.getInstance()
												.getUserInfo(getContext())
												.getUserPassword());
							}
						};
						HttpHelper.post(url, params, new ResponseCallback(
								HomeActivity.this) {
							@SuppressWarnings("unchecked")
							@Override
							protected void onResponseBizOk(
									Map<String, Object> resMap) {
								// 校验结果
								String flag = (String) ((Map<String, Object>) resMap
										.get("data")).get("flag");
								String msg = (String) resMap.get(Constant.PARAM_NAME_MSG);
								// Flag "0" logs out, brings HomeActivity up with NEW_TASK and
								// CLEAR_TOP, opens WelcomeActivity with the server message as
								// dialogContent, and finishes this instance. Any other flag
								// schedules the next check; this success path is the only place
								// that reposts.
								if ("0".equals(flag)) {
									// 校验不通过时退出登录
									LogoutManager.logout(HomeActivity.this);
									Intent homeIntent = new Intent(HomeActivity.this,
											HomeActivity.class);
									homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(homeIntent);
									Intent intent = new Intent(HomeActivity.this,
											WelcomeActivity.class);
									intent.putExtra("dialogContent", msg);
									startActivityForResult(intent, 0);
									
									setResult(Activity.RESULT_OK);
									HomeActivity.this.finish();	
								} else {
									rePost();
								}
							}
						});
					}
				}

				private void rePost() {
					// 1000 * 60 * 5 = 300000 ms, so the check repeats five minutes after each
					// passing answer.
					handler.postDelayed(this, 1000 * 60 * 5);
				}
			});
		}
	}

	/**
	 * 弹出定位切换对话框
	 */
	private void openDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		// show() comes first; the window's background and content are replaced afterwards, with
		// dialog_ok_cancel supplying the views looked up below.
		dialog.show();
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		dialog.getWindow().setContentView(R.layout.dialog_ok_cancel);
		String locateCity;
		if (Constant.AREA_CHINA.equals(UserManager.getInstance()
				.getLocateCountry())) {
			// China shows the city, any other country shows the country name. The same rule sets
			// the area button in resetCurrentPosition.
			locateCity = UserManager.getInstance().getLocateCity();
		} else {
			locateCity = UserManager.getInstance().getLocateCountry();
		}

		// 标题不显示
		TextView tvDialogOcTitle = (TextView) dialog
				.findViewById(R.id.tvDialogOcTitle);
		tvDialogOcTitle.setVisibility(View.GONE);

		TextView tvDialogOcContant = (TextView) dialog
				.findViewById(R.id.tvDialogOcContant);
		// The same name fills both places in the message.
		tvDialogOcContant.setText("系统定位您现在" + locateCity + "，是否切换到"
				+ locateCity + "？");

		// ok按钮监听
		Button btnDialogOcOk = (Button) dialog.findViewById(R.id.btnDialogOcOk);
		btnDialogOcOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adopts all three located values with flag 0, compared with flag 1 from the area
				// picker.
				resetCurrentPosition(UserManager.getInstance()
						.getLocateCountry(), UserManager.getInstance()
						.getLocateProvince(), UserManager.getInstance()
						.getLocateCity(), 0);
				dialog.dismiss();
			}
		});

		// cancel按钮监听
		Button btnDialogOcCancel = (Button) dialog
				.findViewById(R.id.btnDialogOcCancel);
		btnDialogOcCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 
	 * 重新设置定位信息
	 * 
	 * @param country
	 * @param province
	 * @param city
	 * @param flag
	 */
	private void resetCurrentPosition(String country, String province,
			String city, int flag) {
		UserManager.getInstance().setCurrentCountry(country);
		UserManager.getInstance().setCurrentProvince(province);
		UserManager.getInstance().setCurrentCity(city);
		UserManager.getInstance().setPositionFlag(flag);
		// Stored in UserManager and saved before the UI update, so the change holds even when the
		// home tab is not shown.
		UserManager.getInstance().saveCurrentPosition(this);
		// 如果当前显示首页
		if (frgBottomMenu.getCurrentShow() instanceof HomeFragment) {
			// The action bar's area button is updated only while HomeFragment is the shown tab; it
			// shows the city for China and the country otherwise.
			TextView btnP7AreaSel = (TextView) getSupportActionBar()
					.getCustomView().findViewById(R.id.btnP7AreaSel);
			if (Constant.AREA_CHINA.equals(UserManager.getInstance()
					.getCurrentCountry())) {
				btnP7AreaSel.setText(UserManager.getInstance().getCurrentCity());
			} else {
				btnP7AreaSel.setText(UserManager.getInstance()
						.getCurrentCountry());
			}
			HomeFragment frgHome = (HomeFragment) frgBottomMenu
					.getCurrentShow();
			// The home list is refreshed only when its option is 3; other options keep their
			// current content.
			if (frgHome.getChkOption() == 3) {
				frgHome.onRefresh();
			}
		}
	}
}
