/*
 * Shows a paged list of the users returned by the fans-list request for one user (masterUser), and
 * lets the logged-in user follow or unfollow them. onCreate wires the list view to
 * FunsListAdapter, which shares the funsList object, then requests the first page. Pull-to-refresh
 * and load-more call getFansList with a status code, and setStatus applies each answer: it moves
 * currentPageNo, replaces or appends rows, stops the matching indicator and decides whether more
 * pages can load. Row buttons call updateFollow, directly or through openDialog, and it rewrites
 * the row's "relation" in funsList so that the next render shows the new state.
 */
package com.garteno.yarnstreet.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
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

import me.maxwin.view.SingleColumnXListView;

/**
 * @Todo 我的粉丝画面
 * @Title MyFunsActivity.java
 */
public class MyFunsActivity extends BaseActivity implements
		SingleColumnXListView.IXListViewListener {

	/**
	 * Sent to the server as "pagesize", and used again in setStatus to judge whether a full page
	 * came back, so more may exist.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Status codes tell setStatus whether to append or replace the rows, and which list indicator
	 * to stop; a first load has no indicator running.
	 */
	private static final int STATUS_FIRST = 1;
	private static final int STATUS_REFRESH = 2;
	private static final int STATUS_MORE = 3;

	private SingleColumnXListView lvP11ListContainer;
	private FunsListAdapter adapter;
	/**
	 * The same list object is handed to the adapter, so rows added or changed here appear after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, Object>> funsList;
	/**
	 * The user whose list is shown. It is compared with the logged-in user to pick the title, to
	 * allow caching and to choose the "already following" label.
	 */
	private String masterUser;

	// 当前页码
	private int currentPageNo = 0;

	@Override
	protected int getLayoutXmlRes() {

		return R.layout.activity_my_funs;

	}

	@Override
	protected int getMenuXmlRes() {

		return R.layout.menu_my_funs;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


        // The list belongs to the user named by the caller's "userId" extra; with no extras, it is
        // the logged-in user's own list.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            masterUser = extras.getString("userId");
        } else {
            masterUser = UserManager.getInstance().getUserInfo(getContext())
					.getUserId();
        }

		funsList = new ArrayList<Map<String, Object>>();
		lvP11ListContainer = (SingleColumnXListView) findViewById(R.id.lvP11ListContainer);
		adapter = new FunsListAdapter(this, funsList);
		lvP11ListContainer.setAdapter(adapter);
		lvP11ListContainer.setPullLoadEnable(true);
		lvP11ListContainer.setXListViewListener(this);

		// When no one is logged in or the list is someone else's, the title becomes "粉丝"; for the
		// user's own list the layout's title is kept.
		if (UserManager.getInstance().getUserInfo(getContext()) == null || !masterUser.equals(UserManager.getInstance().getUserInfo(getContext())
				.getUserId())) {
			TextView tvP11Title = (TextView) getSupportActionBar().getCustomView()
					.findViewById(R.id.tvP11Title);
			tvP11Title.setText("粉丝");
		}

		getFansList(STATUS_FIRST);
	}

	/**
	 * 获取粉丝列表
	 */
	private void getFansList(final int status) {
		String url = UrlTools.getUrl(MyFunsActivity.this,
				R.string.getFansList);

		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("pagesize", PAGE_SIZE);
				// The server's page number starts at 1, and currentPageNo counts the pages already
				// appended, so the request asks for the next page; a refresh asks for page 1.
				put("current", status == STATUS_REFRESH ? 1 : currentPageNo + 1);
				put("userId", masterUser);
				// currentUserId is sent only when someone is logged in; the rows' "relation"
				// values are later read against that user.
				if (UserManager.getInstance().getUserInfo(getContext()) != null) {
					put("currentUserId", UserManager.getInstance()
							.getUserInfo(getContext()).getUserId());
				}
			}
		};

		HttpHelper.post(url, params, new ResponseCallback(MyFunsActivity.this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				setStatus(status, resMap);
			}

			@Override
			protected void onCacheResponse(String resStr) {
				// Only the logged-in user's own list is cached, and only a first load or refresh,
				// so the cache always holds page 1. The error handler restores exactly that page.
				if (UserManager.getInstance().getUserInfo(getContext()) != null && masterUser.equals(UserManager.getInstance().getUserInfo(getContext())
						.getUserId())) {
					// 缓存返回信息
					if (status == STATUS_FIRST || status == STATUS_REFRESH)
						CommonUtil.cacheHttpResponse(MyFunsActivity.this, "MyFunsActivity_getFansList" + masterUser, resStr);
				}
			}

			@Override
			protected void onResponseError(Map<String, Object> resMap) {
				// On error, a first load or refresh of the user's own list falls back to the
				// cached first page. This happens only when something was cached, so an empty
				// cache leaves the list unchanged; the list's indicator is then stopped below.
				if (UserManager.getInstance().getUserInfo(getContext()) != null && masterUser.equals(UserManager.getInstance().getUserInfo(getContext())
						.getUserId())) {
					if (status == STATUS_FIRST || status == STATUS_REFRESH) {
						String resStr = CommonUtil.getCachedHttpResponse(MyFunsActivity.this, "MyFunsActivity_getFansList" + masterUser);
						if (resStr.length() > 0) {
							setStatus(status, HttpHelper.jsonToMap(resStr));
						}
					}
				}
				if (status == STATUS_REFRESH) {
					lvP11ListContainer.stopRefresh();
				} else if (status == STATUS_MORE) {
					lvP11ListContainer.stopLoadMore();
				}
			}
		});
	}

	/**
	 * Expects resMap to hold "data" with an "info" list of row maps. The same path serves live
	 * answers and cached page 1 restored on error.
	 */
	private void setStatus(int status, Map<String, Object> resMap) {
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map<String, Object>) resMap
				.get("data")).get("info");
		// A refresh counts its pages from 0 again, once its answer (or the cached page) arrives.
		if (status == STATUS_REFRESH) {
			currentPageNo = 0;
		}
		// 如果有数据pageNo才可递增
		if (infoList.size() > 0 ) {
			currentPageNo++;
		}

		if (status == STATUS_REFRESH) {
			// 清空现有数据

			funsList.clear();
		}
		// Rows are appended in the order the server sent them.
		for (Map<String, Object> info : infoList) {
			funsList.add(info);
		}
		if (status == STATUS_FIRST) {

			adapter.notifyDataSetChanged();

		} else if (status == STATUS_REFRESH) {

			adapter.notifyDataSetChanged();

			lvP11ListContainer.stopRefresh();

		} else if (status == STATUS_MORE) {

			adapter.notifyDataSetChanged();
			lvP11ListContainer.stopLoadMore();

		}

		// Loading more stays enabled only while every page so far was full and this one was not
		// empty. For example, after pages of 20 and 20, currentPageNo is 2 and 40 >= 40, so it
		// stays on. If the second page had 15 rows, 35 < 40 turns it off.
		if (funsList.size() >= currentPageNo * PAGE_SIZE && infoList.size() > 0 )
			lvP11ListContainer.setPullLoadEnable(true);
		else
			lvP11ListContainer.setPullLoadEnable(false);
	}

	@Override
	public void onRefresh() {

		// The request asks for page 1; the count is reset only when setStatus takes the answer,
		// so a failed refresh keeps it in step with the rows still shown.
		getFansList(STATUS_REFRESH);
	}

	/**
	 * Asks for page currentPageNo + 1; setStatus appends the result.
	 */
	@Override
	public void onLoadMore() {

		getFansList(STATUS_MORE);
	}

	/**
	 * 点击关注按钮的时候执行
	 *
	 * @param userId
	 */
	private void openDialog(final String userId, final int position) {
		// show() comes before setContentView on the dialog's window because an AlertDialog
		// installs its own layout when first shown, which would replace a layout set earlier.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getWindow().setBackgroundDrawableResource(
				R.color.transparent);

		// 使用window.setContentView，替换整个对话框窗口的布局
		dialog.getWindow().setContentView(R.layout.dialog_ok_cancel);
		// 设置标题
		((TextView) dialog.findViewById(R.id.tvDialogOcTitle))
				.setText("取消关注");
		// 设置内容
		((TextView) dialog.findViewById(R.id.tvDialogOcContant))
				.setText("确定不再关注此人？");

		Button btnDialogOcOk = (Button) dialog.findViewById(R.id.btnDialogOcOk);
		btnDialogOcOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming sends the unfollow flag "1". The dialog is passed along so that it
				// closes only after the server accepts the change.
				updateFollow(userId, "1", position, dialog);

			}
		});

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
	 * 关注/取消关注
	 *
	 * @param userId
	 * @param flag   0关注1取消
	 */
	private void updateFollow(final String userId, final String flag,
							  final int position, final AlertDialog dialog) {
		// The button that leads here is shown only while a user is logged in, and that user's id
		// is sent as fansId.
		String url = UrlTools.getUrl(MyFunsActivity.this,
				R.string.updateFollow);

		final Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("userId", userId);
				put("fansId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
				put("flag", flag);
			}
		};
		HttpHelper.post(url, params, new ResponseCallback(MyFunsActivity.this) {

			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {

				// On success, the row at position in the shared list gets its new relation, so
				// re-rendering flips its button. A follow passes no dialog, so only an unfollow
				// dismisses one.
				Map<String, Object> currentItem = funsList.get(position);
				if ("0".equals(flag)) {
					currentItem.put("relation",
							Constant.RELATION_FANS_INTERESTING);
				} else if ("1".equals(flag)) {
					currentItem.put("relation",
							Constant.RELATION_FANS_NOTINTERESTING);
					dialog.dismiss();
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * @Todo 数据适配器
	 */
	private class FunsListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Holds the activity's funsList itself, not a copy, so counts and items always reflect its
		 * current contents.
		 */
		private List<Map<String, Object>> mData;

		public FunsListAdapter(Context context,
                               List<Map<String, Object>> data) {
			this.mInflater = LayoutInflater.from(context);
			this.mData = data;
		}

		@Override
		public int getCount() {

			return mData.size();
		}

		@Override
		public Object getItem(int position) {

			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Rows have no stable ids; the position serves as the id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final FunsItemViewHolder holder;
			// 如果缓存convertView为空，则需要创建View
			if (convertView == null) {
				holder = new FunsItemViewHolder();
				// 根据自定义的Itemview，inflate成view
				convertView = mInflater.inflate(R.layout.item_my_funs, null);

				holder.tvItemFunsUser = (TextView) convertView
						.findViewById(R.id.tvItemFunsUser);
				holder.btnItemFunsInterest = (Button) convertView
						.findViewById(R.id.btnItemFunsInterest);
				// 将holder绑定到convertView
				convertView.setTag(holder);
			} else {
				holder = (FunsItemViewHolder) convertView.getTag();
				// A recycled row drops the previous row's avatar at once, so that avatar is not
				// shown while this row's image loads.
				holder.tvItemFunsUser.setCompoundDrawables(null, null, null,
						null);
			}

			AsyncImageLoader asyncImageLoader = CommonUtil
					.getNewImageLoader(MyFunsActivity.this);

			String image = UrlTools.getImgAbsPath(
					MyFunsActivity.this, (String) mData.get(position).get(
							"image"));
			final String userName = (String) mData.get(position).get(
					"userName");
			final String relation = (String) mData.get(position).get(
					"relation");
			final String userId = (String) mData.get(position).get(
					"userId");

			// The row is tagged with its avatar's url, so a late download for a recycled row is
			// dropped.
			holder.tvItemFunsUser.setTag(image);
			asyncImageLoader.downloadImage(image, true,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void onImageLoaded(Bitmap bitmap,
												  String imageUrl) {
							// Applies the bitmap only if the row is still tagged with this url.
							// The image is cropped to a circle, and explicit bounds of 30dp square
							// are set because setCompoundDrawables draws at the drawable's own
							// bounds.
							if (bitmap != null && imageUrl.equals(holder.tvItemFunsUser.getTag())) {
								bitmap = CommonUtil.createCircleImage(bitmap);
								int sideLength = CommonUtil.dip2px(
										MyFunsActivity.this, 30);
								Drawable drawable = new BitmapDrawable(null,
										bitmap);
								drawable.setBounds(0, 0, sideLength, sideLength);
								holder.tvItemFunsUser.setCompoundDrawables(
										drawable, null, null, null);
							}
						}
					});

			holder.tvItemFunsUser.setText(userName);
			holder.tvItemFunsUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the name opens the user's own photo screen if the row is the
					// logged-in user; otherwise it opens that user's home page, passing the row's
					// userId.
					if (UserManager.getInstance().getUserInfo(getContext()) != null
							&& UserManager.getInstance().getUserInfo(getContext()).getUserId()
							.equals(userId)) {// 进入自己详情
						Intent intent = new Intent(
								MyFunsActivity.this, MyStreetPhotoActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivityForResult(intent, 0);
					} else {
						// 进入他人详情
						Intent intent = new Intent(
								MyFunsActivity.this, PersonalHomepageActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("userId", userId);
						startActivityForResult(intent, 0);
					}
				}
			});

			// The follow button appears only for a logged-in viewer and only on rows other than
			// themself; every other case hides it below.
			if (UserManager.getInstance().getUserInfo(getContext()) != null && !userId
					.equals(UserManager.getInstance().getUserInfo(getContext())
							.getUserId())) {
				holder.btnItemFunsInterest.setVisibility(View.VISIBLE);

				// 未关注
				if (Constant.RELATION_FANS_NOTINTERESTING
						.equals(relation)) {
					holder.btnItemFunsInterest.setText("+ 关注");
					holder.btnItemFunsInterest.setTextColor(getResources()
							.getColor(R.color.fontWhite));
					holder.btnItemFunsInterest.setBackgroundResource(R.mipmap.btn03);
				}
				// 已关注
				else if (Constant.RELATION_FANS_INTERESTING
						.equals(relation)) {
					// On the viewer's own list, a followed row is also a follower, so it reads
					// "互为关注"; on another user's list, it reads "已关注".
					if (masterUser.equals(UserManager.getInstance().getUserInfo(getContext()).getUserId())) { // 是自己
						holder.btnItemFunsInterest.setText("互为关注");
						holder.btnItemFunsInterest.setTextColor(getResources()
								.getColor(R.color.colorPrimary));
						holder.btnItemFunsInterest.setBackgroundResource(R.mipmap.btn04);
					} else {
						holder.btnItemFunsInterest.setText("已关注");
						holder.btnItemFunsInterest.setTextColor(getResources()
								.getColor(R.color.colorPrimary));
						holder.btnItemFunsInterest.setBackgroundResource(R.mipmap.btn04);
					}

				}

				// The listener is rebuilt on each render with that render's relation. After
				// updateFollow changes the row and notifies, a tap acts on the new state:
				// following happens directly, while unfollowing asks first through openDialog.
				holder.btnItemFunsInterest
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								if (Constant.RELATION_FANS_NOTINTERESTING
										.equals(relation)) {
									// 未关注
									updateFollow(userId, "0", position, null);

								} else if (Constant.RELATION_FANS_INTERESTING
										.equals(relation)) {
									// 已关注
									openDialog(userId, position);
								}
							}
						});
			} else {
				holder.btnItemFunsInterest.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's two child views in its tag, so recycled rows skip findViewById. The name
	 * view's own tag is used separately for the avatar url.
	 */
	public final class FunsItemViewHolder {
		public TextView tvItemFunsUser;// 用户
		public Button btnItemFunsInterest;// 关注
	}

}
