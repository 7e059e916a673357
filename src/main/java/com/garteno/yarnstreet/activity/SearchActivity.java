/*
 * Searches by tag or by user name and shows the results in a pull-to-refresh list with paging.
 * searchType selects the mode (1 for tags, 0 for users) and is read both when each request is
 * built and when each row is drawn. getResultList posts the request for the next page. setStatus
 * appends the returned rows to resultList, advances currentPageNo, and uses the status argument to
 * choose which list indicator to stop. The keyboard search action, the mode radio buttons,
 * onRefresh and onLoadMore reset or extend the list before fetching.
 */
package com.garteno.yarnstreet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.UserInfo;
import com.garteno.yarnstreet.util.AsyncImageLoader;
import com.garteno.yarnstreet.util.CommonUtil;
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
 * 检索页面
 * 
 */
public class SearchActivity extends BaseActivity implements SingleColumnXListView.IXListViewListener {

	/**
	 * Tell getResultList why it was called: a first load stops no indicator, a refresh stops the
	 * pull-down indicator, and a load-more stops the footer indicator.
	 */
	private static final int STATUS_FIRST = 1;
	private static final int STATUS_REFRESH = 2;
	private static final int STATUS_MORE = 3;

	private static final int PAGE_SIZE = 10;
	/**
	 * Pages loaded so far; requests ask for one past it, and it only rises when a page comes back
	 * non-empty.
	 */
	private int currentPageNo = 0;

	private SingleColumnXListView lvP71ListContainer;
	/**
	 * Shared by reference with the adapter, so rows added or cleared here appear after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, Object>> resultList;
	private ResultListAdapter adapter;
	private int searchType = 1;
	/**
	 * After a keyboard search only the field matching searchType holds the text and the other is
	 * null.
	 */
	private String searchTagName;
	private String searchUserName;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_search;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_search;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		hideSoftInputWithTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			searchType = intent.getIntExtra("searchType", 1);
		}
		// 为列表赋值
		resultList = new ArrayList<Map<String, Object>>();
		lvP71ListContainer = (SingleColumnXListView) findViewById(R.id.lvP71ListContainer);
		adapter = new ResultListAdapter(this, resultList);
		lvP71ListContainer.setAdapter(adapter);
		lvP71ListContainer.setPullLoadEnable(true);
		lvP71ListContainer.setXListViewListener(SearchActivity.this);
		// The first load runs before any text is entered, so searchTagName and searchUserName are
		// both still null in that request. User mode gets its first load from init(), which checks rbP71User.
		if (searchType != 0) getResultList(STATUS_FIRST);
		init();
	}

	/** 初始化 */
	private void init() {
		final TextView evP71SearchText = (TextView) findViewById(R.id.evP71SearchText);
		// Reacts to the keyboard search action or an Enter key; empty input shows a prompt instead
		// of searching, and both cases return true so the event is consumed.
		evP71SearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String searchText = evP71SearchText.getText().toString().trim();
					if (TextUtils.isEmpty(searchText)) {
						CommonUtil.showSimpleInfo(SearchActivity.this, "请输入检索条件");
					} else {
						if (searchType == 1) {
							searchTagName = searchText;
							searchUserName = null;
						} else if (searchType == 0) {
							searchTagName = null;
							searchUserName = searchText;
						}
						onRefresh();
					}
					handled = true;
				}
				return handled;
			}
		});
		RadioGroup rgP71SearchType = (RadioGroup) findViewById(R.id.rgP71SearchType);
		// Switching mode empties the list, resets the page count and fetches page 1 again; the
		// search strings from the last keyboard search are kept unchanged.
		rgP71SearchType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rbP71Tag = (RadioButton) findViewById(R.id.rbP71Tag);
				RadioButton rbP71User = (RadioButton) findViewById(R.id.rbP71User);
				switch (checkedId) {
				case R.id.rbP71Tag:
					rbP71Tag.setTextColor(getResources().getColor(R.color.fontWhite));
					rbP71User.setTextColor(getResources().getColor(R.color.colorPrimary));
					searchType = 1;
					break;
				case R.id.rbP71User:
					rbP71Tag.setTextColor(getResources().getColor(R.color.colorPrimary));
					rbP71User.setTextColor(getResources().getColor(R.color.fontWhite));
					searchType = 0;
					break;
				}
				resultList.clear();
				currentPageNo = 0;
				// A new adapter makes the list rebuild its rows, which getView now draws for the
				// new searchType.
				adapter = new ResultListAdapter(SearchActivity.this, resultList);
				lvP71ListContainer.setAdapter(adapter);
				getResultList(STATUS_FIRST);
			}
		});
		// The change listener is set above, so checking here also updates colors and searchType.
		// It clears the list and sends the first-page request for user mode.
		if (searchType == 0) {
			RadioButton rbP71User = (RadioButton) findViewById(R.id.rbP71User);
			rbP71User.setChecked(true);
		}
	}

	/**
	 * 得到检索结果
	 * 
	 * @param status
	 *            判断是首次加载、刷新还是加载更多
	 */
	private void getResultList(final int status) {
		String url = UrlTools.getUrl(this, R.string.search);

		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("pagesize", PAGE_SIZE);
				// One past the pages loaded: after two non-empty pages currentPageNo is 2, so this
				// asks for page 3.
				put("current", currentPageNo + 1);
				put("type", searchType);
				put("userName", searchUserName);
				put("tagName", searchTagName);
			}
		};

		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				setStatus(status, resMap);
			}

			@Override
			protected void onResponseError(Map<String, Object> resMap) {
				// A failed request stops the list indicator it started.
				if (status == STATUS_REFRESH) {
					lvP71ListContainer.stopRefresh();
				} else if (status == STATUS_MORE) {
					lvP71ListContainer.stopLoadMore();
				}
			}
		});
	}

	/** 设置状态 */
	@SuppressWarnings("unchecked")
	private void setStatus(int status, Map<String, Object> resMap) {
		// Expects data.info to be a list of row maps; they are appended in order after the rows
		// already shown.
		Map<String, Object> data = (Map<String, Object>) resMap.get("data");

		List<Map<String, Object>> infoList = (List<Map<String, Object>>) data.get("info");
		// An empty page leaves currentPageNo unchanged, so the next load-more asks for the same
		// page again.
		if (infoList.size() > 0) {
			currentPageNo++;// 页数自增1
		}
		for (Map<String, Object> infoMap : infoList) {
			resultList.add(infoMap);
		}

		// Every status tells the adapter of the new rows; refresh and load-more also stop the
		// indicator they started.
		if (status == STATUS_FIRST) {
			adapter.notifyDataSetChanged();
		} else if (status == STATUS_REFRESH) {
			adapter.notifyDataSetChanged();
			lvP71ListContainer.stopRefresh();
		} else if (status == STATUS_MORE) {
			adapter.notifyDataSetChanged();
			lvP71ListContainer.stopLoadMore();
		}
	}

	@Override
	public void onRefresh() {
		// Reset to page 0 so the refresh fetches page 1 into an empty list, which the list is
		// told of at once.
		resultList.clear();
		adapter.notifyDataSetChanged();
		currentPageNo = 0;
		getResultList(STATUS_REFRESH);
	}

	@Override
	public void onLoadMore() {
		// Appends without clearing, since currentPageNo already points past the last page loaded.
		getResultList(STATUS_MORE);
	}

	/**
	 * Draws each row from a resultList map, choosing the tag or user look by the activity's
	 * current searchType rather than a value stored per row.
	 */
	private class ResultListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<Map<String, Object>> mData;

		public ResultListAdapter(Context context, List<Map<String, Object>> data) {
			mInflater = LayoutInflater.from(context);
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as its id.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ResultItemViewHolder holder;
			// New rows cache their child views in a holder kept in the view's tag; reused rows
			// clear the old icon first so a previous avatar is not shown while the new one loads.
			if (view == null) {
				holder = new ResultItemViewHolder();
				view = mInflater.inflate(R.layout.item_search_result, null);
				holder.rlP71ItemResult = (RelativeLayout) view.findViewById(R.id.rlP71ItemResult);
				holder.ivP71ItemLabel = (ImageView) view.findViewById(R.id.ivP71ItemLabel);
				holder.tvP71ItemName = (TextView) view.findViewById(R.id.tvP71ItemName);
				view.setTag(holder);
			} else {
				holder = (ResultItemViewHolder) view.getTag();
				holder.ivP71ItemLabel.setImageDrawable(null);
			}
			AsyncImageLoader loader = CommonUtil.getNewImageLoader(SearchActivity.this);
			final String userId = (String) mData.get(i).get("userId");
			String userName = (String) mData.get(i).get("userName");
			String imagePath = (String) mData.get(i).get("image");
			final String image = UrlTools.getImgAbsPath(SearchActivity.this, imagePath);
			final String tagId = (String) mData.get(i).get("tagId");
			String tagName = (String) mData.get(i).get("tagName");
			// Tag mode shows a fixed 20 dp label icon and the tag name; tapping opens
			// TagListActivity with the row's tagId.
			if (searchType == 1) {
				ViewGroup.LayoutParams para = holder.ivP71ItemLabel.getLayoutParams();
				para.width = CommonUtil.dip2px(SearchActivity.this, 20.0F);
				para.height = CommonUtil.dip2px(SearchActivity.this, 20.0F);
				holder.ivP71ItemLabel.setLayoutParams(para);
				holder.ivP71ItemLabel.setImageResource(R.mipmap.label);
				holder.tvP71ItemName.setText(tagName);
				holder.rlP71ItemResult.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(SearchActivity.this, TagListActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("tagId", tagId);
						startActivityForResult(intent, 0);
					}
				});
			} else if (searchType == 0) {
				// User mode enlarges the icon to 30 dp and loads the avatar asynchronously,
				// cropping it to a circle when it arrives.
				ViewGroup.LayoutParams para = holder.ivP71ItemLabel.getLayoutParams();
				para.width = CommonUtil.dip2px(SearchActivity.this, 30.0F);
				para.height = CommonUtil.dip2px(SearchActivity.this, 30.0F);
				holder.ivP71ItemLabel.setLayoutParams(para);
				final ResultItemViewHolder finalHolder = holder;
				// The row is tagged with its avatar's url, so a late download for a recycled row is
				// dropped.
				holder.ivP71ItemLabel.setTag(image);
				loader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, String imageUrl) {
						if (bitmap != null && imageUrl.equals(finalHolder.ivP71ItemLabel.getTag())) {
							Bitmap cutBitmap = CommonUtil.createCircleImage(bitmap);
							finalHolder.ivP71ItemLabel.setImageBitmap(cutBitmap);
						}
					}
				});
				holder.tvP71ItemName.setText(userName);
				holder.rlP71ItemResult.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						UserInfo mainUserInfo = UserManager.getInstance().getUserInfo(getContext());
						// A match with the logged-in user opens that user's own photo page;
						// otherwise, including when no user is logged in, the personal homepage
						// for the row's userId opens.
						if (mainUserInfo != null && mainUserInfo.getUserId().equals(userId)) {
							// 到本人主页
							Intent intent = new Intent(SearchActivity.this, MyStreetPhotoActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivityForResult(intent, 0);
						} else {
							// 到指定页
							Intent intent = new Intent(SearchActivity.this, PersonalHomepageActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("userId", userId);
							startActivityForResult(intent, 0);
						}
					}
				});
			}
			return view;
		}
	}

	/**
	 * Keeps a row's child views so getView does not look them up again when the row is reused.
	 */
	public final class ResultItemViewHolder {
		public RelativeLayout rlP71ItemResult;
		public ImageView ivP71ItemLabel;
		public TextView tvP71ItemName;
	}
}
