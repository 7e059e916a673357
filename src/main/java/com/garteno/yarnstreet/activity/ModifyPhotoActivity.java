/*
 * Lets the user place tags on each photo of a street-photo draft, give each tag a link, and then
 * go on to publishing. The draft is fetched from PublishDataManager by the uuid extra. Each photo
 * gets its own TagImageViewHelper, stored in bigPhotoViewMap by path, and a thumbnail strip
 * chooses which helper is shown in the square large-image container. currentViewHelper marks the
 * shown helper. It must be set before tags are added or link rows are built, because both read it.
 * Tapping the image opens CustomTagActivity with request 1001 and the result adds a tag at the
 * tapped point. Next copies every photo's tag list back into the draft.
 */
package com.garteno.yarnstreet.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.StreetPhotoPublishInfo;
import com.garteno.yarnstreet.model.TagInfo;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.PublishDataManager;
import com.garteno.yarnstreet.util.TagImageViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyPhotoActivity extends BaseActivity {

	/** 唯一标识 */
	private String uuid;

	/** 默认选中图片 */
	private Uri defaultSelectedPhoto;

	/** 街拍发布信息 */
	private StreetPhotoPublishInfo streetPhotoPublishInfo;

	/** 发布照片列表 */
	private List<Uri> photoList;

	/** 当前视图处理类 */
	private TagImageViewHelper currentViewHelper;

	/** 标签坐标x */
	private int tagX;

	/** 标签坐标y */
	private int tagY;
	/** 图片显示缩放比例 */
	private int imgSampleSize;

	/** 小图控件列表 */
	private List<View> smallPhotoViewList;

	/** 大图视图扩展控件列表 */
	private Map<String, TagImageViewHelper> bigPhotoViewMap;

	/** 标签视图编辑控件Map(唯一标识=标签ID) */
	private Map<String, View> tagLinkModifyViewMap;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_modify_photo;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_modify_photo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here and handed to every helper built in generateBigPhotoViewHelper.
		imgSampleSize = getResources().getInteger(R.integer.img_sample_size);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			uuid = bundle.getString("uuid");
			defaultSelectedPhoto = bundle.getParcelable("defaultSelectedPhoto");
		}

		// With no extras, uuid stays null and is passed to the lookup as it is.
		streetPhotoPublishInfo = PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid);
		photoList = streetPhotoPublishInfo.getPhotoList();
		smallPhotoViewList = new ArrayList<View>();
		bigPhotoViewMap = new HashMap<String, TagImageViewHelper>();
		tagLinkModifyViewMap = new HashMap<String, View>();
		// init fills the three collections created just above, so it must run after them.
		init();

	}

	@Override
	protected void doResultOk(int requestCode, Intent data) {
		super.doResultOk(requestCode, data);
		// Request 1001 is only started from OnImageClick, so tagX and tagY hold that tap.
		if (requestCode == 1001) {
			// 自定义标签页面返回
			Bundle extras = data.getExtras();
			if (extras != null) {
				String tagId = extras.getString("tagId");
				String tagName = extras.getString("tagName");

				// The duplicate check covers only the photo on screen, so the same tag ID may
				// still be added to a different photo.
				for (TagInfo tagInfo : currentViewHelper.getTagList()) {
					if (tagInfo.getTagId().equals(tagId)) {
						CommonUtil.showSimpleInfo(ModifyPhotoActivity.this, "【" + tagName + "】标签已经存在，不能重复添加");
						return;
					}
				}
				TagInfo tagInfo = new TagInfo();
				tagInfo.setTagId(tagId);
				tagInfo.setTagName(tagName);
				tagInfo.setLocX(tagX);
				tagInfo.setLocY(tagY);
				tagInfo.setLink(null);

				// The row is built before addTag, and both use currentViewHelper, which is the
				// photo that was tapped.
				generateTagLinkView(tagInfo);
				currentViewHelper.addTag(tagInfo);
			}
		}
	}

	public void btnP722NextOnClick(View v) {
		hideSoftInputWithFocus();

		// Tags are summed over all photos, so one tagged photo is enough. For example, photo A
		// with 0 tags and photo B with 2 gives 2, and the user moves on.
		int tagSum = 0;
		for (Uri item : photoList) {
			TagImageViewHelper viewHelper = bigPhotoViewMap.get(item.getPath());
			tagSum += viewHelper.getTagList().size();
		}

		if (tagSum > 0) {
			// Each photo's current tag list is written into the draft before the publish page
			// reads it by uuid.
			StreetPhotoPublishInfo streetPhotoPublishInfo = PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid);
			for (Uri item : photoList) {
				TagImageViewHelper viewHelper = bigPhotoViewMap.get(item.getPath());
				streetPhotoPublishInfo.setPhotoTagList(item, viewHelper.getTagList());
			}

			Intent intent = new Intent(ModifyPhotoActivity.this, StreetPhotoPublishActivity.class);
			intent.putExtra("uuid", uuid);
			startActivityForResult(intent, 0);
		} else {
			// With no tag on any photo, the cover layout is shown instead of going on.
			RelativeLayout rlP722CoverLayout = (RelativeLayout) this.findViewById(R.id.rlP722CoverLayout);
			rlP722CoverLayout.setVisibility(View.VISIBLE);
		}
	}

	// -----------------------------------------------------------------------------
	// 私有方法
	// -----------------------------------------------------------------------------

	// 初始化页面
	private void init() {

		// Stays 0 when defaultSelectedPhoto is null or matches no path, so the first photo is then
		// selected.
		int defaultIndex = 0;
		if (photoList.size() > 0) {

			for (final Uri uri : photoList) {

				final View smallImgView = generateSmallImgView(uri);
				smallPhotoViewList.add(smallImgView);
				LinearLayout ll722SmallImgContainer = (LinearLayout) this.findViewById(R.id.ll722SmallImgContainer);
				ll722SmallImgContainer.addView(smallImgView);

				if (defaultSelectedPhoto != null) {
					if (uri.getPath().equals(defaultSelectedPhoto.getPath())) {
						// indexOf returns the first equal URI in the list.
						defaultIndex = photoList.indexOf(uri);
					}
				}

			}

			smallPhotoViewList.get(defaultIndex).setBackgroundResource(R.drawable.bg_border);

			int displayWidth = getWindowManager().getDefaultDisplay().getWidth();

			RelativeLayout ll722BigImgContainer = (RelativeLayout) this.findViewById(R.id.ll722BigImgContainer);
			RelativeLayout.LayoutParams p722BigImgContainer = (RelativeLayout.LayoutParams) ll722BigImgContainer.getLayoutParams();
			// Setting the container height to the screen width makes it square, matching the
			// displayWidth × displayWidth size given to each helper.
			p722BigImgContainer.height = displayWidth;
			ll722BigImgContainer.setLayoutParams(p722BigImgContainer);
			for (Uri uri : photoList) {
				// The stored tag list may be null here; the link-row loop below checks for null
				// before iterating.
				List<TagInfo> tagInfoList=PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid).getPhotoTagList(uri);
				TagImageViewHelper bigPhotoViewMapItem = generateBigPhotoViewHelper(uri,tagInfoList);
				bigPhotoViewMap.put(uri.getPath(), bigPhotoViewMapItem);
				
			}
			// This loop makes each photo current in turn so its saved tags get link rows bound to
			// its own helper.
			for (Uri uri : photoList) {
				// Each photo's rows are bound to that photo's helper, which generateTagLinkView reads
				// from currentViewHelper; the default photo is shown after the loop.
				replaceBigImgView(bigPhotoViewMap.get(uri.getPath()));
				List<TagInfo> tagInfoList = PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid).getPhotoTagList(uri);
				if (tagInfoList != null) {
					for (TagInfo tagInfo : tagInfoList) {
						generateTagLinkView(tagInfo);
					}
				}
			}
			// After the loop the last photo is current, so the default photo has to be shown
			// again.
			replaceBigImgView(bigPhotoViewMap.get(photoList.get(defaultIndex).getPath()));

		}

	}

	private View generateSmallImgView(final Uri imgUri) {
		// The thumbnail is loaded from the source photo URI that the draft maps this photo to.
		Bitmap bitmap = CommonUtil.getImageThumbnail(ModifyPhotoActivity.this, streetPhotoPublishInfo.getSrcPhotoUri(imgUri).getPath());
		ImageView iv = new ImageView(this);
		iv.setImageBitmap(bitmap);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// A 50dp image with a 1dp margin inside the wrapper, so the bg_border set on the wrapper
		// shows as a 1dp frame.
		int borderLen = CommonUtil.dip2px(ModifyPhotoActivity.this, 50);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(borderLen, borderLen);
		int selectBorder = CommonUtil.dip2px(ModifyPhotoActivity.this, 1);
		imageParams.setMargins(selectBorder, selectBorder, selectBorder, selectBorder);
		iv.setLayoutParams(imageParams);

		RelativeLayout rl = new RelativeLayout(ModifyPhotoActivity.this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = CommonUtil.dip2px(ModifyPhotoActivity.this, 5);
		params.setMargins(margin, margin, margin, margin);
		rl.setLayoutParams(params);

		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInputWithFocus();
				for (View item : smallPhotoViewList) {
					// Clearing every thumbnail's background first leaves exactly the clicked one
					// highlighted.
					item.setBackgroundResource(0);
				}
				v.setBackgroundResource(R.drawable.bg_border);

				replaceBigImgView(bigPhotoViewMap.get(imgUri.getPath()));
			}
		});

		rl.addView(iv);

		return rl;
	}

	private TagImageViewHelper generateBigPhotoViewHelper(final Uri imgUri,List<TagInfo> tagList) {
		int displayWidth;
		TagImageViewHelper bigPhotoViewMapItem = new TagImageViewHelper(ModifyPhotoActivity.this);
		bigPhotoViewMapItem.setImageUri(imgUri);
		bigPhotoViewMapItem.setScaleType(TagImageViewHelper.FIT_CENTER);
		displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		bigPhotoViewMapItem.setSize(displayWidth, displayWidth);
		bigPhotoViewMapItem.setTagList(tagList);
		bigPhotoViewMapItem.setImgSampleSize(imgSampleSize);
		bigPhotoViewMapItem.setOnImageListener(new TagImageViewHelper.OnImageListener() {
			@Override
			public void OnImageClick(int x, int y) {
				hideSoftInputWithFocus();
				// Saved on the activity because the tag is only created when CustomTagActivity
				// returns.
				tagX = x;
				tagY = y;
				Intent intent = new Intent(ModifyPhotoActivity.this, CustomTagActivity.class);
				startActivityForResult(intent, 1001);// 自定义标签页面，带有返回
			}

			@Override
			public void OnImageMarginClick() {
				hideSoftInputWithFocus();
			}
		});


		bigPhotoViewMapItem.setOnTagListener(new TagImageViewHelper.OnTagListener() {

			@Override
			public void OnTagClick(TagInfo tagInfo) {
				hideSoftInputWithFocus();

				// A tag with a non-empty link opens it through ACTION_VIEW; a tag without one
				// opens TagListActivity for its tag ID.
				if (tagInfo.getLink() != null && tagInfo.getLink().length() > 0) {
					Uri uri = Uri.parse(tagInfo.getPreHttpAttachedLink());
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} else {
					Intent intent = new Intent(ModifyPhotoActivity.this, TagListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("tagId", tagInfo.getTagId());
					startActivityForResult(intent, 0);
				}
			}

			@Override
			public boolean OnTagLongClick(TagInfo tagInfo) {
				hideSoftInputWithFocus();
				openDeleteTagDialog(tagInfo);
				// Returning true consumes the long press once the delete dialog is open.
				return true;
			}
		});

		return bigPhotoViewMapItem;
	}

	private void replaceBigImgView(TagImageViewHelper viewHelper) {
		RelativeLayout ll722BigImgContainer = (RelativeLayout) this.findViewById(R.id.ll722BigImgContainer);
		// The previous helper's view is removed first, so the container only ever holds one large
		// image.
		if (currentViewHelper != null) {
			ll722BigImgContainer.removeView(currentViewHelper.getTagImageView());
		}
		ll722BigImgContainer.addView(viewHelper.getTagImageView());
		currentViewHelper = viewHelper;
	}

	private void generateTagLinkView(final TagInfo tagInfo) {
		// The helper is captured here, so a row keeps updating the photo it was created for after
		// the user switches photos.
		final TagImageViewHelper viewHelper = currentViewHelper;
		View view = LayoutInflater.from(ModifyPhotoActivity.this).inflate(R.layout.item_modify_tag, null);

		TextView tvP722ItemMtLabel = (TextView) view.findViewById(R.id.tvP722ItemMtLabel);
		tvP722ItemMtLabel.setText(tagInfo.getTagName());

		EditText etP822ItemMtLink = (EditText) view.findViewById(R.id.etP822ItemMtLink);
		etP822ItemMtLink.setText(tagInfo.getLink());

		etP822ItemMtLink.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit is written at once to the tag with this ID in the captured helper.
				viewHelper.updateTagLink(tagInfo.getTagId(), s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The rows for all photos are added to this one container.
		LinearLayout llP722TagLinkContainer = (LinearLayout) this.findViewById(R.id.llP722TagLinkContainer);
		llP722TagLinkContainer.addView(view);
		// Keyed by the photo's helper and the tag ID, as the same tag may sit on several photos.
		tagLinkModifyViewMap.put(viewHelper.hashCode() + "/" + tagInfo.getTagId(), view);
	}

	// 弹出删除标签对话框
	private void openDeleteTagDialog(final TagInfo tagInfo) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ModifyPhotoActivity.this);
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		dialog.getWindow().setContentView(R.layout.dialog_ok_cancel);

		// 设置标题
		TextView tvDialogOcTitle = (TextView) dialog.findViewById(R.id.tvDialogOcTitle);
		tvDialogOcTitle.setText("删除标签");

		// 设置内容
		TextView tvDialogOcContant = (TextView) dialog.findViewById(R.id.tvDialogOcContant);
		tvDialogOcContant.setText("确认删除该标签？");

		Button btnDialogOcOk = (Button) dialog.findViewById(R.id.btnDialogOcOk);
		btnDialogOcOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout llP722TagLinkContainer = (LinearLayout) ModifyPhotoActivity.this.findViewById(R.id.llP722TagLinkContainer);
				// The key uses currentViewHelper, matching the helper that was current when the
				// row was added. The dialog is reached only by long-pressing a tag on the shown
				// image.
				llP722TagLinkContainer.removeView(tagLinkModifyViewMap.get(currentViewHelper.hashCode() + "/" + tagInfo.getTagId()));

				currentViewHelper.removeTag(tagInfo);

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

	// 弹出至少1个标签提示对话框
	private void openNoTagDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ModifyPhotoActivity.this);
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		dialog.getWindow().setContentView(R.layout.dialog_ok);

		// 设置标题
		TextView tvDialogOcTitle = (TextView) dialog.findViewById(R.id.tvDialogOcTitle);
		tvDialogOcTitle.setVisibility(View.GONE);

		// 设置内容
		TextView tvDialogOcContant = (TextView) dialog.findViewById(R.id.tvDialogOcContant);
		tvDialogOcContant.setText("至少给个标签呗~");

		Button btnDialogOcOk = (Button) dialog.findViewById(R.id.btnDialogOcOk);
		btnDialogOcOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
