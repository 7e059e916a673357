/*
 * Shows a user's profile page: a header with avatar, background, level, area, signature and
 * follow/fan counts, above a two-column list of that user's street photos that grows through
 * pull-to-refresh and load-more. The target user id comes from the launching intent. Each onResume
 * refetches the profile and reloads the photo list, restoring as many pages as were already
 * loaded. Logged-in viewers also get follow/unfollow, private letter, blacklist and avatar
 * actions. Each action is posted through HttpHelper with a ResponseCallback that updates the page
 * on success, and all of them share the user fields, the page counter and the list backing the
 * adapter.
 */
package com.garteno.yarnstreet.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.UserInfo;
import com.garteno.yarnstreet.util.AsyncImageLoader;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.MeMultiColumnXListView;

/**
 * 个人首页
 */
public class PersonalHomepageActivity extends BaseActivity implements MeMultiColumnXListView.IXListViewListener {

	/**
	 * Multi-column list whose header slot holds headerView; its pull gestures call back into
	 * onRefresh and onLoadMore.
	 */
	private MeMultiColumnXListView lvP90ListContainer;
	private StreetPhotoListAdapter adapter;
	/**
	 * Backing list shared with the adapter by reference; setStatus changes it in place and then
	 * notifies the adapter, so the field must not be reassigned.
	 */
	private List<Map<String, Object>> streetPhotoList;

	/**
	 * Profile header inflated once in onCreate; setPageData and setStatus look up its child views,
	 * and the adapter returns it as the list header.
	 */
	private View headerView;

	/**
	 * Number of pages loaded so far; 0 means nothing is loaded yet, which onResume uses to choose
	 * between a first load and a reload.
	 */
	private int currentPageNo = 0;
	private static final int PAGE_SIZE = 10;

	private String userId;
	private String userName;
	private String image;
	/**
	 * Follow relation of the viewer to this user, compared against Constant.RELATION_INTERESTING
	 * and RELATION_NOT_INTERESTING; set from the profile response and flipped after a successful
	 * follow update.
	 */
	private String interestFlag;

	/**
	 * Street photo height in pixels; it stays 0 until the first row bind computes it from the
	 * screen width.
	 */
	private int photoHeight = 0;

	/**
	 * Load modes passed to getStreetsnapList and carried through to setStatus, where they decide
	 * paging, clearing and which pull animation to stop.
	 */
	private static final int STATUS_FIRST = 1;
	private static final int STATUS_REFRESH = 2;
	private static final int STATUS_MORE = 3;
	private static final int STATUS_RELOAD = 4;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_personal_homepage;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_personal_homepage;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 列表数据源
		this.streetPhotoList = new ArrayList<Map<String, Object>>();

		this.lvP90ListContainer = (MeMultiColumnXListView) this
				.findViewById(R.id.lvP90ListContainer);
		this.adapter = new StreetPhotoListAdapter(
				PersonalHomepageActivity.this, this.streetPhotoList);
		this.lvP90ListContainer.setAdapter(adapter);
		this.lvP90ListContainer.setPullLoadEnable(true);
		this.lvP90ListContainer.setXListViewListener(this);
		this.lvP90ListContainer.setHasVisiableHeader(true);

		this.headerView = LayoutInflater.from(PersonalHomepageActivity.this).inflate(R.layout.persional_homepage_header, null);

		// handleIntent runs before onResume, so the first load already sees the target userId and
		// a page counter of 0.
		this.handleIntent(this.getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		this.handleIntent(intent);
	}

	/**
	 * Takes the target user from the extras and resets paging, so a reused instance (onNewIntent)
	 * starts a fresh first load in onResume instead of reloading the previous user's pages;
	 * without extras userId keeps its old value.
	 */
	private void handleIntent(Intent intent) {

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			this.userId = bundle.getString("userId");
		}

		this.currentPageNo = 0;
	}

	/**
	 * Runs on every return to the screen, so profile data and photos are fetched again after child
	 * activities such as the letter or settings screens finish.
	 */
	protected void onResume() {
		super.onResume();

		this.init();

		// A reload asks for all loaded pages in one request; for example, after 3 pages it
		// requests 30 items starting at page 1.
		if (this.currentPageNo != 0) {
			this.getStreetsnapList(STATUS_RELOAD);
		}
		else {
			this.getStreetsnapList(STATUS_FIRST);
		}

	}

	private void init() {

		// The more button in the custom action bar is shown only to logged-in viewers, matching
		// the guard in ibP90MoreOnClick.
		UserInfo userInfo = UserManager.getInstance().getUserInfo(this.getContext());
		if(userInfo != null) {
			this.getSupportActionBar().getCustomView().findViewById(R.id.ibP90More).setVisibility(View.VISIBLE);
		}
		else {
			this.getSupportActionBar().getCustomView().findViewById(R.id.ibP90More).setVisibility(View.GONE);
		}

		this.getUserInfo();
	}

	public void ibP90UserPhotoOnClick(View v) {
		this.openUserPhotoDialog();
	}

	/**
	 * Does nothing for guests; userName and image come from the last profile response and are
	 * still null if it has not arrived.
	 */
	public void ibP90LetterOnClick(View v) {
		UserInfo userInfo = UserManager.getInstance().getUserInfo(this.getContext());
		if(userInfo != null) {
			Intent intent = new Intent(PersonalHomepageActivity.this, SendLetterActivity.class);
			intent.putExtra("targetUserId", this.userId);
			intent.putExtra("targetUserName", this.userName);
			intent.putExtra("targetUserPhoto", this.image);
			this.startActivityForResult(intent, 0);
		}
	}

	/**
	 * Follows at once when not following, but asks for confirmation before unfollowing; any other
	 * interestFlag value, including null before the profile loads, is ignored.
	 */
	public void ibP90AddInterestingOnClick(View v) {

		UserInfo userInfo = UserManager.getInstance().getUserInfo(this.getContext());
		if(userInfo != null) {
			if(Constant.RELATION_NOT_INTERESTING.equals(this.interestFlag)) {
				this.updateFollow("0", null);
			}
			else if(Constant.RELATION_INTERESTING.equals(this.interestFlag)) {
				this.openUnfollowDialog();
			}
		}

	}

	public void btnP90InterestingOnClick(View v) {

		Intent intent = new Intent(PersonalHomepageActivity.this, MyInterestingActivity.class);
		intent.putExtra("userId", this.userId);
		this.startActivityForResult(intent, 0);
	}

	public void btnP90FunsOnClick(View v) {

		Intent intent = new Intent(PersonalHomepageActivity.this, MyFunsActivity.class);
		intent.putExtra("userId", this.userId);
		this.startActivityForResult(intent, 0);
	}

	public void ibP90MoreOnClick(View v) {
		UserInfo userInfo = UserManager.getInstance().getUserInfo(this.getContext());
		if(userInfo != null) {
			this.openMoreDialog();
		}
	}

	/**
	 * The dialog is shown first and its window content is then set to the custom layout, so the
	 * findViewById lookups below resolve against that layout.
	 */
	private void openUnfollowDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final AlertDialog dialog = builder.create();

		dialog.show();

		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

		dialog.getWindow().setContentView(R.layout.dialog_ok_cancel);

		TextView tvDialogOcTitle = (TextView) dialog.findViewById(R.id.tvDialogOcTitle);
		tvDialogOcTitle.setText("取消关注");

		TextView tvDialogOcContant = (TextView) dialog.findViewById(R.id.tvDialogOcContant);
		tvDialogOcContant.setText("确定不再关注此人？");

		Button btnDialogOcOk = (Button) dialog.findViewById(R.id.btnDialogOcOk);
		btnDialogOcOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Passes the dialog so the success handler can dismiss it; a failed request leaves
				// it open.
				PersonalHomepageActivity.this.updateFollow("1", dialog);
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
	 * Flag "0" follows and "1" unfollows, as the success handler shows. The caller must be logged
	 * in, because fansId is read from the current user. Only the "1" branch dismisses the dialog,
	 * so null is passed only with "0".
	 */
	private void updateFollow(final String flag, final AlertDialog dialog) {

		String url = UrlTools.getUrl(this, R.string.updateFollow);

		// Anonymous HashMap subclass filled in an instance initializer; it reads userId and flag
		// when it is constructed.
		Map<String, Object> params = new HashMap<String, Object>(){{
			put("userId", userId);
			put("fansId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
			put("flag", flag);
		}};

		HttpHelper.post(url, params, new ResponseCallback(this) {

			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {

				// The label is switched locally on success instead of refetching the profile, so
				// the fan and follow counts stay as last loaded until the next onResume.
				Button ibP90AddInteresting = (Button) PersonalHomepageActivity.this.findViewById(R.id.ibP90AddInteresting);

				if("0".equals(flag)) {
					PersonalHomepageActivity.this.interestFlag = Constant.RELATION_INTERESTING;
					ibP90AddInteresting.setText("已关注");
				}
				else if("1".equals(flag)) {
					PersonalHomepageActivity.this.interestFlag = Constant.RELATION_NOT_INTERESTING;
					ibP90AddInteresting.setText("+\n关注");

					dialog.dismiss();
				}
			}
		});

	}

	/**
	 * Sends the target id together with the viewer's id as currentUserId, which is null for
	 * guests; setPageData applies the reply and reads followFlag from it.
	 */
	private void getUserInfo() {
		final UserInfo userInfo = UserManager.getInstance().getUserInfo(this.getContext());

		String url = UrlTools.getUrl(this, R.string.getUserInfo);
		Map<String, Object> params = new HashMap<String, Object>(){{
			put("userId", userId);
			put("currentUserId", userInfo == null ? null : userInfo.getUserId());
		}};

		HttpHelper.post(url, params, new ResponseCallback(this){

			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				PersonalHomepageActivity.this.setPageData(resMap);
			}
		});

	}

	private void setPageData(Map<String, Object> resMap) {
		// Every field is read as a String from the "data" map of the response, and the image paths
		// are made absolute through UrlTools.
		Map<String,Object> dataMap = (Map<String, Object>) resMap.get("data");

		this.userName = (String) dataMap.get("userName");
		String userLevel = (String) dataMap.get("userLevel");
		String country = (String) dataMap.get("country");
		String province = (String) dataMap.get("province");
		String city = (String) dataMap.get("city");
		String userSign = (String) dataMap.get("userSign");
		this.image = UrlTools.getImgAbsPath(this, (String) dataMap.get("image"));
		String backgroundImage = UrlTools.getImgAbsPath(this, (String) dataMap.get("backgroundImage"));
		String fansNum = (String) dataMap.get("fansNum");
		String followNum = (String) dataMap.get("followNum");
		this.interestFlag = (String) dataMap.get("followFlag");

		// One loader serves both header images; each callback looks up its view in headerView and
		// skips null bitmaps, so a failed download leaves the previous image.
		AsyncImageLoader asyncImageLoader = CommonUtil.getNewImageLoader(this);

		asyncImageLoader.downloadImage(this.image, true, new AsyncImageLoader.ImageCallback() {

			@Override
			public void onImageLoaded(Bitmap bitmap, String imageUrl) {

				if(bitmap != null) {
					Bitmap circleBitmap = CommonUtil.createCircleImage(bitmap);
					ImageButton ibP90UserPhoto = (ImageButton)PersonalHomepageActivity.this.headerView.findViewById(R.id.ibP90UserPhoto);
					if(ibP90UserPhoto != null) {
						ibP90UserPhoto.setImageBitmap(circleBitmap);
					}
				}
			}
		});

		asyncImageLoader.downloadImage(backgroundImage, true, new AsyncImageLoader.ImageCallback() {

			@Override
			public void onImageLoaded(Bitmap bitmap, String imageUrl) {

				if(bitmap != null) {
					ImageView ivP90BackPhoto = (ImageView)PersonalHomepageActivity.this.headerView.findViewById(R.id.ivP90BackPhoto);
					if(ivP90BackPhoto != null) {
						ivP90BackPhoto.setImageBitmap(bitmap);
					}
				}
			}
		});

		TextView tvP90NickName = (TextView) this.headerView.findViewById(R.id.tvP90NickName);
		tvP90NickName.setText(this.userName);
		TextView tvP90Level = (TextView) this.headerView.findViewById(R.id.tvP90Level);
		TextView tvP90Daren = (TextView) this.headerView.findViewById(R.id.tvP90Daren);
		// Level "6" hides the level label and shows the tvP90Daren view instead; any other value
		// is shown as "LV" plus the value, e.g. "3" gives "LV3".
		if("6".equals(userLevel)) {
			tvP90Level.setVisibility(View.GONE);
			tvP90Daren.setVisibility(View.VISIBLE);
		}
		else {
			tvP90Level.setText("LV" + userLevel);
			tvP90Level.setVisibility(View.VISIBLE);
			tvP90Daren.setVisibility(View.GONE);
		}
		TextView tvP90Area = (TextView) this.headerView.findViewById(R.id.tvP90Area);
		tvP90Area.setText(this.getAreaString(country, province, city));
		TextView tvP90UserSign = (TextView) this.headerView.findViewById(R.id.tvP90UserSign);
		// An empty sign clears the text, which may still be the previous user's.
		if(userSign.length() > 0) {
			tvP90UserSign.setText(userSign);
		}
		else {
			tvP90UserSign.setText("");
		}

		ImageView ibP90InterestBack = (ImageView)this.headerView.findViewById(R.id.ibP90InterestBack);
		Button ibP90AddInteresting = (Button)this.headerView.findViewById(R.id.ibP90AddInteresting);
		ImageButton ibP90Letter = (ImageButton)this.headerView.findViewById(R.id.ibP90Letter);
		// Follow, letter and the follow background are hidden for guests; the follow label is
		// chosen from followFlag and left as it was for any other value.
		UserInfo userInfo = UserManager.getInstance().getUserInfo(this.getContext());
		if(userInfo != null) {
			ibP90InterestBack.setVisibility(View.VISIBLE);
			ibP90AddInteresting.setVisibility(View.VISIBLE);
			if(Constant.RELATION_NOT_INTERESTING.equals(this.interestFlag)) {
				ibP90AddInteresting.setText("+\n关注");
			}
			else if(Constant.RELATION_INTERESTING.equals(this.interestFlag)) {
				ibP90AddInteresting.setText("已关注");
			}
			ibP90Letter.setVisibility(View.VISIBLE);
		}
		else {
			ibP90InterestBack.setVisibility(View.GONE);
			ibP90AddInteresting.setVisibility(View.GONE);
			ibP90Letter.setVisibility(View.GONE);
		}


		// Counts are shown as received with a suffix, e.g. fansNum "12" gives "12 粉丝".
		Button btnP90Funs = (Button) this.headerView.findViewById(R.id.btnP90Funs);
		btnP90Funs.setText(fansNum + " 粉丝");
		Button btnP90Interesting = (Button) this.headerView.findViewById(R.id.btnP90Interesting);
		btnP90Interesting.setText(followNum + " 关注");
	}

	/**
	 * Bottom-anchored dialog stretched to the display width, so it spans the screen like an action
	 * sheet.
	 */
	private void openMoreDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final AlertDialog dialog = builder.create();

		dialog.show();

		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

		dialog.getWindow().setContentView(R.layout.dialog_homepage_more);
		dialog.getWindow().setGravity(Gravity.BOTTOM);

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = display.getWidth();
		dialog.getWindow().setAttributes(lp);

		Button btnP90MoreCancel = (Button) dialog.findViewById(R.id.btnP90MoreCancel);
		btnP90MoreCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnP90BlackListAdd = (Button) dialog.findViewById(R.id.btnP90BlackListAdd);
		btnP90BlackListAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The confirmation dialog opens before this sheet closes; the two are separate
				// dialogs.
				PersonalHomepageActivity.this.openBlacklistDialog();
				dialog.dismiss();
			}
		});

	}

	private void openBlacklistDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final AlertDialog dialog = builder.create();

		dialog.show();

		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

		dialog.getWindow().setContentView(R.layout.dialog_add_blacklist);

		TextView tvP90AddBlackLabel = (TextView)dialog.findViewById(R.id.tvP90AddBlackLabel);
		tvP90AddBlackLabel.setText("确认把" + this.userName + "加入黑名单？");

		Button btnP90AddBlackCancel = (Button) dialog.findViewById(R.id.btnP90AddBlackCancel);
		btnP90AddBlackCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnP90AddBlackOk = (Button) dialog.findViewById(R.id.btnP90AddBlackOk);
		btnP90AddBlackOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirmation closes right after the request is sent, without waiting for the
				// reply; success is reported through CommonUtil.showSimpleInfo.
				PersonalHomepageActivity.this.updateBlacklist();
                dialog.dismiss();
			}
		});
	}

	/**
	 * The logged-in user is sent as userId and the profile user as blacklistId, always with flag
	 * "0". It is reached only through the more dialog, which opens only after a login check.
	 */
	private void updateBlacklist() {

		String url = UrlTools.getUrl(this, R.string.updateBlacklist);
		Map<String, Object> params = new HashMap<String, Object>(){{
			put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
			put("blacklistId", userId);
			put("flag", "0");
		}};

		HttpHelper.post(url, params, new ResponseCallback(this) {

			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				CommonUtil.showSimpleInfo(PersonalHomepageActivity.this, "已经加入到黑名单");
			}
		});
	}


	/**
	 * Reuses the photo-picker layout: the main option and photograph buttons are hidden, and the
	 * album button is relabelled to open SettingUserinfoActivity for this user.
	 */
	private void openUserPhotoDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final AlertDialog dialog = builder.create();

		dialog.show();

		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

		dialog.getWindow().setContentView(R.layout.dialog_select_big_photo);
		dialog.getWindow().setGravity(Gravity.BOTTOM);

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = display.getWidth();
		dialog.getWindow().setAttributes(lp);

		final ImageView ivSbpBigPhoto = (ImageView)dialog.findViewById(R.id.ivSbpBigPhoto);

		TextView btnSbpMainOption = (TextView)dialog.findViewById(R.id.btnSbpMainOption);
		Button btnSbpOpenAlbum = (Button) dialog.findViewById(R.id.btnSbpOpenAlbum);
		Button btnSbpPhotograph = (Button) dialog.findViewById(R.id.btnSbpPhotograph);
		Button btnSbpDialogCancel = (Button) dialog.findViewById(R.id.btnSbpDialogCancel);

		btnSbpMainOption.setVisibility(View.GONE);
		btnSbpOpenAlbum.setText("个人资料");
		btnSbpOpenAlbum.setVisibility(View.VISIBLE);
		btnSbpPhotograph.setVisibility(View.GONE);

		AsyncImageLoader asyncImageLoader = CommonUtil.getNewImageLoader(this);
		// Downloads the avatar again from this.image and shows it cropped to a circle; nothing is
		// drawn if the download fails.
		asyncImageLoader.downloadImage(this.image, true, new AsyncImageLoader.ImageCallback() {

			@Override
			public void onImageLoaded(Bitmap bitmap, String imageUrl) {

				if(bitmap != null) {
					Bitmap circleBitmap = CommonUtil.createCircleImage(bitmap);
					ivSbpBigPhoto.setImageBitmap(circleBitmap);
				}
			}
		});

		btnSbpOpenAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalHomepageActivity.this, SettingUserinfoActivity.class);
				intent.putExtra("userId", userId);
				startActivityForResult(intent, 0);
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
	 * Normal loads request PAGE_SIZE items of page currentPageNo + 1, e.g. a counter of 2 asks for
	 * page 3. A reload asks for currentPageNo * PAGE_SIZE items of page 1, so every loaded row is
	 * fetched again in one call. The counter is advanced only in setStatus, after a successful
	 * reply.
	 */
	private void getStreetsnapList(final int status) {

		String url = UrlTools.getUrl(this, R.string.getStreetsnapList);
		Map<String, Object> params = new HashMap<String, Object>(){{
			if(status != STATUS_RELOAD) {
				put("pagesize", PAGE_SIZE);
				put("current", currentPageNo + 1);
			}
			else {
				put("pagesize", currentPageNo * PAGE_SIZE);
				put("current", 1);
			}
			put("userId", userId);
			put("type", "0");
		}};

		HttpHelper.post(url, params, new ResponseCallback(this) {

			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {

				PersonalHomepageActivity.this.setStatus(status, resMap);
			}

			@Override
			protected void onResponseError(Map<String, Object> resMap) {

				// Any error closes the whole screen with RESULT_CANCELED, including failures
				// during refresh or load-more.
				PersonalHomepageActivity.this.setResult(RESULT_CANCELED);
				PersonalHomepageActivity.this.finish();
			}
		});
	}

	/**
	 * Applies one reply to the shared list, then shows or hides the empty placeholder and stops
	 * whichever pull animation the status started.
	 */
	private void setStatus(int status, Map<String, Object> resMap) {

		Map<String, Object> dataMap = (Map<String, Object>)resMap.get("data");

		List<Map<String, Object>> infoList = (List<Map<String, Object>>)dataMap.get("info");

		// Reloads keep the counter because they refetch existing pages; an empty page does not
		// advance it, so the next load-more asks for the same page again.
		if(status != STATUS_RELOAD && infoList.size() > 0) {
			this.currentPageNo++;
		}

		// Only load-more appends; first load, refresh and reload replace the list contents.
		if(status != STATUS_MORE) {
			this.streetPhotoList.clear();
		}

		for(Map<String, Object> item : infoList) {
			this.streetPhotoList.add(item);
		}

		RelativeLayout rlP90NoStreetPhoto = (RelativeLayout)this.headerView.findViewById(R.id.rlP90NoStreetPhoto);

		// With no photos, both pull gestures are disabled and the placeholder in the header is
		// shown; a later onResume load re-enables them once rows exist.
		if(this.streetPhotoList.size() <= 0) {
			rlP90NoStreetPhoto.setVisibility(View.VISIBLE);
			this.lvP90ListContainer.setPullRefreshEnable(false);
			this.lvP90ListContainer.setPullLoadEnable(false);
		}
		else {
			rlP90NoStreetPhoto.setVisibility(View.GONE);
			this.lvP90ListContainer.setPullRefreshEnable(true);
			this.lvP90ListContainer.setPullLoadEnable(true);
		}

		if(status == STATUS_FIRST || status == STATUS_RELOAD) {
			this.adapter.notifyDataSetChanged();
		}
		else if(status == STATUS_REFRESH) {
			this.adapter.notifyDataSetChanged();
			this.lvP90ListContainer.stopRefresh();
		}
		else if(status == STATUS_MORE) {
			this.adapter.notifyDataSetChanged();
			this.lvP90ListContainer.stopLoadMore();
		}
	}


	/**
	 * Resetting to 0 first makes the request fetch page 1, and setStatus then counts it as the
	 * first page again.
	 */
	public void onRefresh() {
		this.currentPageNo = 0;
		this.getStreetsnapList(STATUS_REFRESH);
	}

	public void onLoadMore() {
		this.getStreetsnapList(STATUS_MORE);
	}


	/**
	 * A non-empty country wins; otherwise the three listed city names stand alone; anything else
	 * becomes "province city", e.g. province "A" and city "B" give "A B".
	 */
	private String getAreaString(String country, String province, String city) {
		String area = "";

		if(country != null && country.length() > 0) {
			area = country;
		}
		else if("香港".equals(city) || "澳门".equals(city) || "台湾".equals(city)) {
			area = city;
		}
		else {
			area = province + " " + city;
		}

		return area;
	}


	/**
	 * Adapter over the shared streetPhotoList; the activity's headerView fills the header slot and
	 * the list's own footer fills the footer slot.
	 */
	private class StreetPhotoListAdapter extends
			MeMultiColumnXListView.XListAdapter<MyStreetPhotoItemViewHolder, Map<String, Object>> {
		private LayoutInflater mInflater;
		private List<Map<String, Object>> mData;

		public StreetPhotoListAdapter(Context context,
									  List<Map<String, Object>> dataSrc) {
			super(context, dataSrc);
			mInflater = LayoutInflater.from(context);
			this.mData = dataSrc;
		}


		@Override
		public MyStreetPhotoItemViewHolder onXListCreateViewHolder(
				ViewGroup viewGroup, int type) {

			View convertView = mInflater.inflate(R.layout.item_street_photo,
					null);
			MyStreetPhotoItemViewHolder holder = new MyStreetPhotoItemViewHolder(
					convertView);

			holder.rlItemSpStreetPhotoContainer = (RelativeLayout) convertView
					.findViewById(R.id.rlItemSpStreetPhotoContainer);

			holder.ivItemSpStreetPhoto = (ImageView) convertView
					.findViewById(R.id.ivItemSpStreetPhoto);

			holder.ivItemSpUserPhoto = (ImageView) convertView
					.findViewById(R.id.ivItemSpUserPhoto);

			holder.tvItemSpUserName = (TextView) convertView
					.findViewById(R.id.tvItemSpUserName);
			holder.tvItemSpSpecContent = (TextView) convertView
					.findViewById(R.id.tvItemSpSpecContent);
			holder.tvItemSpPraiseSum = (TextView) convertView
					.findViewById(R.id.tvItemSpPraiseSum);
			holder.tvItemSpCommentSum = (TextView) convertView
					.findViewById(R.id.tvItemSpCommentSum);
			holder.tvItemSPArea = (TextView) convertView
					.findViewById(R.id.tvItemSPArea);

			return holder;
		}

		/**
		 * Holders are reused across positions, so holder.photo1 and holder.image record which URLs
		 * the row currently wants. Download callbacks and cancel checks compare against them, so a
		 * late image for an earlier position is dropped.
		 */
		@Override
		public void onXListBindViewHolder(final MyStreetPhotoItemViewHolder holder,
				int position) {

			AsyncImageLoader asyncImageLoader = CommonUtil.getNewImageLoader(PersonalHomepageActivity.this);
			AsyncImageLoader userPhotoLoader = CommonUtil.getNewImageLoader(PersonalHomepageActivity.this);

			final String streetsnapId = (String) mData.get(position)
					.get("streetsnapId");
			final String streetsnapContent = (String) mData.get(position)
					.get("streetsnapContent");
			String publishTime = (String) mData.get(position)
					.get("publishTime");
			String userName = (String) mData.get(position).get("userName");
			final String image = UrlTools.getImgAbsPath(PersonalHomepageActivity.this, (String) mData.get(position)
					.get("image"));
			final String publishPlace = (String) mData.get(position).get("publishPlace");
			final String photo1 = UrlTools.getImgAbsPath(PersonalHomepageActivity.this, (String) mData.get(position)
					.get("photo1"));
			final String praiseNum = (String) mData.get(position)
					.get("praiseNum");
			final String commentNum = (String) mData.get(position)
					.get("commentNum");

			// Old bitmaps are cleared only when the street photo URL changes, so rebinding the
			// same item keeps its images.
			if (photo1 == null || !photo1.equals(holder.photo1)) {
				holder.ivItemSpStreetPhoto.setImageDrawable(null);
				holder.ivItemSpUserPhoto.setImageDrawable(null);
			}

			holder.image = image;
			holder.photo1 = photo1;

			asyncImageLoader.downloadImage(photo1, true, new AsyncImageLoader.ImageCallback() {

				@Override
				public void onImageLoaded(Bitmap bitmap, String imageUrl) {

					if(bitmap != null ) {
						if(photo1.equals(holder.photo1)) {
							holder.ivItemSpStreetPhoto.setImageBitmap(bitmap);
						}
					}
				}
			}, new AsyncImageLoader.ImageCancelCallback() {

				@Override
				public boolean isImageCancel(String url) {
					// Returning true tells the loader to abandon the download once the holder has
					// moved on to another URL.
					return !url.equals(holder.photo1);
				}
			});

			userPhotoLoader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {

				@Override
				public void onImageLoaded(Bitmap bitmap, String imageUrl) {

					if(bitmap != null) {
						if(image.equals(holder.image)) {
							Bitmap circleBitmap = CommonUtil.createCircleImage(bitmap);
							if(image.equals(holder.image)) {
								holder.ivItemSpUserPhoto.setImageBitmap(circleBitmap);
							}
						}
					}
				}
			}, new AsyncImageLoader.ImageCancelCallback() {

				@Override
				public boolean isImageCancel(String url) {
					return !url.equals(holder.image);
				}
			});


			holder.tvItemSpUserName.setText(userName);
			holder.tvItemSpSpecContent.setText(streetsnapContent);
			holder.tvItemSpPraiseSum.setText(praiseNum);
			holder.tvItemSpCommentSum.setText(commentNum);

			// Place text is shortened by CommonUtil.getPreString with 3; an empty place hides the
			// label.
			if(publishPlace.length() > 0) {
				holder.tvItemSPArea.setVisibility(View.VISIBLE);
				holder.tvItemSPArea.setText(CommonUtil.getPreString(publishPlace, 3));
			}
			else {
				holder.tvItemSPArea.setVisibility(View.GONE);
			}

			// Computed once as half the display width minus two 5dp margins; e.g. on a 1080px
			// display where 5dp is 15px, this gives 540 - 30 = 510.
			if(PersonalHomepageActivity.this.photoHeight <= 0) {
				int marginpx = CommonUtil.dip2px(PersonalHomepageActivity.this, 5.0F);
				PersonalHomepageActivity.this.photoHeight = getWindowManager()
						.getDefaultDisplay().getWidth()
						/ 2
						- marginpx * 2;
			}

			// Gives every street photo cell the same height, so rows are sized before their images
			// arrive.
			ViewGroup.LayoutParams params = holder.ivItemSpStreetPhoto.getLayoutParams();
			params.height = PersonalHomepageActivity.this.photoHeight;
			holder.ivItemSpStreetPhoto.setLayoutParams(params);

			holder.rlItemSpStreetPhotoContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PersonalHomepageActivity.this, StreetPhotoDetailActivity.class);
					intent.putExtra("streetsnapId", streetsnapId);
					startActivityForResult(intent,0);
				}
			});

		}


		/**
		 * Moves the list's pull-to-refresh header view into headerView's container, so the refresh
		 * indicator appears inside the profile header; the returned holder wraps headerView
		 * itself.
		 */
		@Override
		public MyStreetPhotoItemViewHolder getHeaderHolder() {

			LinearLayout llP90PullDownRefreshContainer = (LinearLayout)PersonalHomepageActivity.this.headerView.findViewById(R.id.llP90PullDownRefreshContainer);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llP90PullDownRefreshContainer.addView(PersonalHomepageActivity.this.lvP90ListContainer.getmHeaderView(), params);

			return new MyStreetPhotoItemViewHolder(PersonalHomepageActivity.this.headerView);
		}


		@Override
		public MyStreetPhotoItemViewHolder getFooterHolder() {

			// The footer holder wraps the list's own load-more footer view.
			return new MyStreetPhotoItemViewHolder(PersonalHomepageActivity.this.lvP90ListContainer.getmFooterView());
		}

	}

	/**
	 * Row views plus the URLs last bound to the row, which onXListBindViewHolder uses to detect
	 * stale image callbacks.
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
		public String photo1;
		public String image;

		public MyStreetPhotoItemViewHolder(View itemView) {
			super(itemView);
		}

	}

}
