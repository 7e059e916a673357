/*
 * Shows a two-column, pull-to-refresh grid of street photos filed under one tag, with the tag's
 * name and user count shown above it. handleIntent reads tagId and fetches the tag summary, and
 * onResume then loads the grid. That load is page 1 the first time, or every page already shown
 * fetched in one request after earlier paging. Results from searchByTag go through setStatus,
 * which owns currentPageNo and photoList. The adapter reads photoList by reference, so every
 * change ends with notifyDataSetChanged. A praise tap posts to the server, then flips the item's
 * "status" entry in place so the next bind redraws the icon.
 */
package com.garteno.yarnstreet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class TagListActivity extends BaseActivity implements
		MeMultiColumnXListView.IXListViewListener {
	private MeMultiColumnXListView lvP712ListContainer;
	private TagListAdapter adapter;
	private List<Map<String, Object>> photoList;

	/**
	 * Items per page; a reload request multiplies it by the number of pages loaded so far.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Request modes passed to searchByTag and setStatus; they decide the paging parameters,
	 * whether the list is cleared and which list spinner is stopped.
	 */
	private static final int STATUS_FIRST = 1;
	private static final int STATUS_REFRESH = 2;
	private static final int STATUS_MORE = 3;
	private static final int STATUS_RELOAD = 4;
	/**
	 * Number of pages loaded so far; 0 means nothing is loaded yet, so onResume does a first load
	 * instead of a reload.
	 */
	private int currentPageNo = 0;
	/**
	 * Photo height in pixels, computed on the first bind and reused for every item after that.
	 */
	private int photoHeight = 0;
	/**
	 * Tag whose photos are shown; it keeps the earlier value when a new intent carries no extras.
	 */
	private String tagId;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_tag_list;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_tag_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This list object is shared with the adapter, so later code must clear and refill it
		// rather than replace it.
		photoList = new ArrayList<Map<String, Object>>();
		lvP712ListContainer = (MeMultiColumnXListView) findViewById(R.id.lvP712ListContainer);
		adapter = new TagListAdapter(this, photoList);
		lvP712ListContainer.setAdapter(adapter);
		lvP712ListContainer.setPullLoadEnable(true);
		lvP712ListContainer.setXListViewListener(this);
		// This only resets paging and fetches the summary; the grid itself is loaded by onResume,
		// which runs next.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Resetting currentPageNo here makes the following onResume do a first load for the new
		// tag rather than reload the old tag's pages.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			tagId = bundle.getString("tagId");
		}
		currentPageNo = 0;
		getTagUserNum();
	}
	@Override
	public void onResume() {
		super.onResume();
		if (currentPageNo != 0) {
			searchByTag(STATUS_RELOAD);
		} else {
			searchByTag(STATUS_FIRST);
		}
	}
	/**
	 * Puts the tag name in the action bar's custom view and the user count in the user-sum view;
	 * both arrive as strings under resMap "data".
	 */
	private void getTagUserNum() {
		String url = UrlTools.getUrl(this, R.string.getTagUserNum);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("tagId", tagId);
			}
		};
		HttpHelper.post(url, params, new ResponseCallback(this) {

			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				Map<String, Object> dataMap = (Map<String, Object>) resMap
						.get("data");
				String userNum = (String) dataMap.get("userNum");
				String tagName = (String) dataMap.get("tagName");
				TextView tvP712TagName = (TextView) getSupportActionBar()
					.getCustomView().findViewById(R.id.tvP712TagName);
				tvP712TagName.setText(tagName);
				TextView tvP712UserSum = (TextView)
						findViewById(R.id.tvP712UserSum);
				tvP712UserSum.setText(userNum);
			}
		});
	}
	/**
	 * Posts a page request for tagId, sending the signed-in user's id, or null for a guest.
	 */
	private void searchByTag(final int status) {
		final UserInfo userInfo = UserManager.getInstance().getUserInfo(
				getContext());
		String url = UrlTools.getUrl(this, R.string.searchByTag);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				// A reload fetches everything already shown as one page starting at 1: with 3
				// pages loaded it asks for pagesize 30, current 1. Other modes ask for the next
				// page, so with currentPageNo 2 it asks for pagesize 10, current 3.
				if (status == STATUS_RELOAD) {
					put("pagesize", PAGE_SIZE * currentPageNo);
					put("current", 1);
				} else {
					put("pagesize", PAGE_SIZE);
					put("current", currentPageNo + 1);
				}
				put("userId", userInfo == null ? null : userInfo.getUserId());
				put("tagId", tagId);
			}
		};
		HttpHelper.post(url, params, new ResponseCallback(this) {

			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				setStatus(status, resMap);
			}

			@Override
			protected void onResponseError(Map<String, Object> resMap) {
				if (status == STATUS_REFRESH) {
					lvP712ListContainer.stopRefresh();
				} else if (status == STATUS_MORE) {
					lvP712ListContainer.stopLoadMore();
				}
			}
		});
	}
	/**
	 * Applies a successful result: it shows the total count, updates paging and photoList, then
	 * notifies the adapter and ends the spinner for that mode.
	 */
	private void setStatus(final int status,
			Map<String, Object> resMap) {
		Map<String, Object> dataMap = (Map<String, Object>) resMap.get("data");
		String totalnum = (String)dataMap.get("totalnum");
		TextView tvP712StreetPhotoSum = (TextView)findViewById(R.id.tvP712StreetPhotoSum);
		tvP712StreetPhotoSum.setText(totalnum);
		List<Map<String, Object>> infoList = (List<Map<String, Object>>) dataMap
				.get("info");
		// A reload doesn't advance paging, and an empty page doesn't count, so a load-more past
		// the last page asks for the same next page again.
		if (status != STATUS_RELOAD && infoList.size() > 0) {
			currentPageNo++;
		}
		// Load-more appends to the list; a first load, refresh or reload replaces it.
		if (status != STATUS_MORE) {
			photoList.clear();
		}
		for (Map<String, Object> item : infoList) {
			photoList.add(item);
		}
		if (status == STATUS_FIRST || status == STATUS_RELOAD) {
			adapter.notifyDataSetChanged();
		} else if (status == STATUS_REFRESH) {
			adapter.notifyDataSetChanged();
			lvP712ListContainer.stopRefresh();
		} else if (status == STATUS_MORE) {
			adapter.notifyDataSetChanged();
			lvP712ListContainer.stopLoadMore();
		}
	}
	/**
	 * Binds photoList entries to item views; mData is the same list object as photoList.
	 */
	private class TagListAdapter extends
		MeMultiColumnXListView.XListAdapter<TagItemViewHolder,
		Map<String,Object>> {
		private LayoutInflater mInflater;
		private List<Map<String,Object>> mData;

		public TagListAdapter(Context context,
				List<Map<String,Object>> data) {
			super(context, data);
			mInflater = LayoutInflater.from(context);
			this.mData = data;
		}
		@Override
		public TagItemViewHolder onXListCreateViewHolder(ViewGroup parent,
																int viewType) {
			View convertView = mInflater.inflate(R.layout.item_tag_photo,
					null);
			TagItemViewHolder holder = new TagItemViewHolder(convertView);
			holder.rlP712ItemContainer = (RelativeLayout)
					convertView.findViewById(R.id.rlP712ItemContainer);
			holder.ivP712ItemPhoto = (ImageView)convertView
				.findViewById(R.id.ivP712ItemPhoto);
			holder.ivP712ItemUserPhoto = (ImageView)convertView
				.findViewById(R.id.ivP712ItemUserPhoto);
			holder.tvP712ItemUserName = (TextView)convertView.
					findViewById(R.id.tvP712ItemUserName);
			holder.ivP712ItemPraise = (ImageView)convertView.
				findViewById(R.id.ivP712ItemPraise);

			return holder;
		}

		@Override
		public void onXListBindViewHolder(TagItemViewHolder holder,
					int position) {
			AsyncImageLoader newLoader;
			newLoader = CommonUtil.getNewImageLoader(TagListActivity.this);
			// Each field is read by key from the item's map; photo1 and image are turned into
			// absolute URLs.
			final String streetsnapId = (String)mData.get(position)
				.get("streetsnapId");
			final String photo1 = UrlTools.getImgAbsPath(TagListActivity.this,
				(String)mData.get(position)
				.get("photo1"));
			final String publishTime = (String)mData.get(position)
					.get("publishTime");
			final String userId = (String)mData.get(position)
				.get("userId");
			final String userName = (String)mData.get(position)
				.get("userName");
			final String image = UrlTools.getImgAbsPath(TagListActivity.this,
				(String)mData.get(position)
				.get("image"));
			final String status = (String)mData.get(position)
					.get("status");
			// A recycled holder still shows the previous item's bitmaps. They are cleared unless
			// the photo URL is unchanged, so rebinding the same item doesn't blank it.
			if (photo1 == null || !photo1.equals(holder.photo1)) {
				holder.ivP712ItemPhoto.setImageDrawable(null);
				holder.ivP712ItemUserPhoto.setImageDrawable(null);
				holder.ivP712ItemPraise.setImageDrawable(null);
			}
			// 引用不同的请求URL
			holder.image = image;
			holder.photo1 = photo1;
			// The holder's photo1 marks which photo the holder now shows. The cancel callback
			// drops any download whose URL no longer matches, and the loaded callback checks again
			// before setting the bitmap.
			newLoader.downloadImage(photo1, true,
				new AsyncImageLoader.ImageCallback() {
					public void onImageLoaded(Bitmap bitmap,
						String imageUrl) {
						if (bitmap != null && photo1.equals(holder.photo1)) {
							holder.ivP712ItemPhoto
							.setImageBitmap(bitmap);
						}
					}
			}, new AsyncImageLoader.ImageCancelCallback() {

				@Override
				public boolean isImageCancel(String url) {
					return !url.equals(holder.photo1);
				}
			});
			// The same guard is used for the avatar, which is cropped to a circle; the URL is
			// checked again after cropping.
			newLoader.downloadImage(image, true,
				new AsyncImageLoader.ImageCallback() {
					public void onImageLoaded(Bitmap bitmap, String imageUrl) {
						if (bitmap != null && image.equals(holder.image)) {
							Bitmap circleBitmap = CommonUtil.createCircleImage(
									bitmap);
							if (image.equals(holder.image)) {
								holder.ivP712ItemUserPhoto.
								setImageBitmap(circleBitmap);
							}
						}
					}
			}, new AsyncImageLoader.ImageCancelCallback() {

				@Override
				public boolean isImageCancel(String url) {
					return !url.equals(holder.image);
				}
			});
			// Height is half the display width less two margins: with a 1080-pixel-wide display
			// and a 15-pixel margin, 540 - 30 = 510.
			if (photoHeight <= 0) {
				int marginpx = CommonUtil.dip2px(TagListActivity.this, 5);
				photoHeight = (getWindowManager().getDefaultDisplay()
						.getWidth() / 2 - marginpx * 2);
			}
			ViewGroup.LayoutParams params = holder.ivP712ItemPhoto
				.getLayoutParams();
			params.height = photoHeight;
			holder.ivP712ItemPhoto.setLayoutParams(params);
			holder.tvP712ItemUserName.setText(userName);
			// chkFlg stays null when status matches neither flag, and the praise icon then keeps
			// whatever the holder last showed.
			String chkFlg = null;
			if (Constant.FLAG_NOT_PRAISE.equals(status)) {
				holder.ivP712ItemPraise.setImageResource(R.mipmap.zan03);
				chkFlg = Constant.FLAG_NOT_PRAISE;
			} else if (Constant.FLAG_PRAISE.equals(status)) {
				holder.ivP712ItemPraise.setImageResource(R.mipmap.zan04);
				chkFlg = Constant.FLAG_PRAISE;
			}
			if (UserManager.getInstance().getUserInfo(getContext())
					!= null) {
				final String finalChkFlg = chkFlg;
				holder.ivP712ItemPraise
					.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The item's own map is passed so a successful reply can update its status
						// in place.
						publishPraise(mData.get(position), streetsnapId,
							userId, finalChkFlg);
					}
				});
			} else {
				// a guest can't praise: drop the listener an earlier binding left
				holder.ivP712ItemPraise.setOnClickListener(null);
			}

			// Tapping anywhere on the item opens the detail screen for this street photo.
			holder.rlP712ItemContainer
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TagListActivity.this,
								StreetPhotoDetailActivity.class);
						intent.putExtra("streetsnapId", streetsnapId);
						startActivityForResult(intent, 0);
					}
				});

		}

		/**
		 * The header and footer holders wrap the list's own header and footer views.
		 */
		@Override
		public TagItemViewHolder getHeaderHolder() {
			return new TagItemViewHolder(
					lvP712ListContainer.getmHeaderView());
		}

		@Override
		public TagItemViewHolder getFooterHolder() {
			return new TagItemViewHolder(
					lvP712ListContainer.getmFooterView());
		}

	}

	/**
	 * Holds the item views plus the image URLs last requested for them, which the download
	 * callbacks compare against to skip stale results.
	 */
	public final class TagItemViewHolder extends
		MeMultiColumnXListView.XListItemViewHolder {
		public RelativeLayout rlP712ItemContainer;
		public ImageView ivP712ItemPhoto;
		public ImageView ivP712ItemUserPhoto;
		public ImageView ivP712ItemPraise;
		public TextView tvP712ItemUserName;
		public String photo1;
		public String image;

		public TagItemViewHolder(View itemView) {
			super(itemView);
		}

	}

	/**
	 * The page count is reset here; setStatus raises it to 1 when the refreshed first page is
	 * non-empty.
	 */
	@Override
	public void onRefresh() {
		currentPageNo = 0;
		searchByTag(STATUS_REFRESH);
	}

	/**
	 * Asks for page currentPageNo + 1 and appends it.
	 */
	@Override
	public void onLoadMore() {
		searchByTag(STATUS_MORE);
	}

	/**
	 * Sends a praise toggle for one photo; it is reached only from listeners attached while a user
	 * is signed in.
	 */
	private void publishPraise(
			final Map<String, Object> streetsnapInfoMap,
			final String streetsnapId,
			final String streetsnapUserId, final String chkFlg) {
		String url = UrlTools.getUrl(this, R.string.publishPraise);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("streetsnapId", streetsnapId);
				put("streetsnapUserId", streetsnapUserId);
				put("userId", UserManager.getInstance().getUserInfo(
						getContext()).getUserId());
				put("flag", chkFlg);
			}
		};
		HttpHelper.post(url, params, new ResponseCallback(this) {

			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				// On success the item's status switches to the other flag and the grid rebinds,
				// which redraws the praise icon.
				if ("0".equals(chkFlg)) {
					streetsnapInfoMap.put("status", Constant.FLAG_PRAISE);
					CommonUtil.showSimpleInfo(TagListActivity.this, "点赞成功");
				} else if ("1".equals(chkFlg)) {
					streetsnapInfoMap.put("status", Constant.FLAG_NOT_PRAISE);
					CommonUtil.showSimpleInfo(TagListActivity.this, "取消成功");
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
}
