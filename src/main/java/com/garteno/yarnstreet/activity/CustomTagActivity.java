/*
 * Lets the user pick an existing tag or create one, and hands the choice back to the calling
 * screen as a RESULT_OK intent carrying tagId and tagName. A paged list shows popular tags while
 * the search box is empty and search results once it holds text. Typing, the search key and
 * pull-to-refresh all go through onRefresh, which picks the request by searchTagName. Both
 * requests send currentPageNo + 1 as the page and deliver into setStatus, which fills the shared
 * resultList that the adapter reads. currentPageNo counts pages that came back non-empty, so after
 * one non-empty first page a load-more asks for page 2.
 */
package com.garteno.yarnstreet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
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
 * 自定义标签界面
 */
public class CustomTagActivity extends BaseActivity implements
		SingleColumnXListView.IXListViewListener {
	/**
	 * Sent as pagesize with both list requests; it does not limit how many rows the list holds in
	 * total.
	 */
	private static final int PAGE_SIZE = 10;
	// 第一次
	private static final int STATUS_FIRST = 1;
	// 刷新
	private static final int STATUS_REFRESH = 2;
	// 明细更多
	private static final int STATUS_MORE = 3;
	/** 当前页面列表 */
	private SingleColumnXListView lvP723ListContainer;
	/** 搜索结果 */
	private List<Map<String, Object>> resultList;
	/** 当前页面 */
	private int currentPageNo = 0;
	/** 搜索标签名称 */
	private String searchTagName;
	/** 列表适配器 */
	private ResultListAdapter adapter;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_custom_tag;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_custom_tag;
	}
	//点击空白处键盘消失
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs before the normal dispatch, so every touch reaches hideSoftInputWithTouch even when
		// a child view goes on to consume it.
		hideSoftInputWithTouch(ev);
		return super.dispatchTouchEvent(ev);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the adapter because the adapter keeps this same list instance, and
		// setStatus changes it in place before calling notifyDataSetChanged.
		resultList = new ArrayList<Map<String, Object>>();
		// 实例化ListView，绑ListView适配器，监听ListView
		lvP723ListContainer = (SingleColumnXListView) findViewById(R.id.lvP723ListContainer);
		adapter = new ResultListAdapter(this, resultList);
		lvP723ListContainer.setAdapter(adapter);
		// Lets pulling past the end call onLoadMore, which fetches the page after currentPageNo.
		lvP723ListContainer.setPullLoadEnable(true);
		lvP723ListContainer.setXListViewListener(this);
		// 初期化页面
		init();
	}

	/**
	 * 初始化页面
	 */
	private void init() {
		// 搜索输入框
		final TextView evP723SearchText = (TextView) findViewById(R.id.evP723SearchText);
		evP723SearchText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Fires on the keyboard's search action or on an Enter key event; event
						// can be null for editor actions, hence the null check before reading its
						// key code.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							searchTagName = evP723SearchText.getText()
									.toString().trim();
							// 当前页清零
							currentPageNo = 0;
							// 刷新
							onRefresh();
							// Returning true consumes the action; any other action falls through
							// to the default handling.
							handled = true;
						}
						return handled;
					}
				});
		// 文字变化监听
		evP723SearchText.addTextChangedListener(new TextWatcher() {
			// Runs on every text change, so each edit resets to page one and sends a fresh
			// request; clearing the box switches back to the popular list because onRefresh then
			// finds an empty searchTagName.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 取得输入框输入字串
				searchTagName = evP723SearchText.getText().toString().trim();
				// 当前页清零
				currentPageNo = 0;
				// 刷新
				onRefresh();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// 初期化列表
		getPopTagList(STATUS_FIRST);
	}

	/**
	 * 获取热门标签列表
	 * 
	 * @param status 列表状态
	 */
	private void getPopTagList(final int status) {
		String url = UrlTools.getUrl(this, R.string.getPopTagList);
		// Built as an anonymous HashMap subclass so entries can be put in an initializer block;
		// the block reads currentPageNo when the map is built, not when the answer arrives.
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("pagesize", PAGE_SIZE);
				// Server pages start at 1 while currentPageNo starts at 0; e.g. the first load
				// sends 1, and after two non-empty pages a load-more sends 3.
				put("current", currentPageNo + 1);
			}
		};
		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				setStatus(status, resMap);
			}

			@Override
			protected void onResponseError(Map<String, Object> resMap) {
				// The callback does not know which indicator is running, so both are stopped;
				// setStatus is not called, and the list and page count stay as they were.
				lvP723ListContainer.stopRefresh();
				lvP723ListContainer.stopLoadMore();
			}
		});
	}

	/**
	 * 获取查询结果
	 * 
	 * @param status 列表状态
	 */
	private void getResultList(final int status) {
		String url = UrlTools.getUrl(this, R.string.search);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				put("pagesize", PAGE_SIZE);
				put("current", currentPageNo + 1);
				// Fixed search parameters: type is 1 and userName is empty, so only tagName varies
				// with the input.
				put("type", 1);
				put("userName", "");
				put("tagName", searchTagName);
			}
		};
		HttpHelper.post(url, params, new ResponseCallback(this) {
			@SuppressWarnings("unchecked")
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				setStatus(status, resMap);
			}

			@Override
			protected void onResponseError(Map<String, Object> resMap) {
				lvP723ListContainer.stopRefresh();
				lvP723ListContainer.stopLoadMore();
			}
		});
	}

	/**
	 * Merges one answer into resultList and ends the pull indicator that started the request;
	 * status is expected to be one of the three STATUS constants.
	 */
	private void setStatus(final int status, Map<String, Object> resMap) {
		// Expects data.info to be a list of maps. A refresh answer replaces the list and the page
		// count, so when refreshes overlap the last answer is shown alone; other answers append.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map<String, Object>) resMap
				.get("data")).get("info");
		if (status == STATUS_REFRESH) {
			resultList.clear();
			currentPageNo = 0;
		}
		// An empty page leaves the counter unchanged, so the next load-more asks for the same page
		// again; e.g. with currentPageNo 2 and an empty answer, the next request still sends
		// current 3.
		if (infoList.size() > 0) {
			currentPageNo++;
		}
		for (Map<String, Object> item : infoList) {
			resultList.add(item);
		}
		// The first load only notifies, since no refresh or load-more indicator was started for
		// it.
		if (status == STATUS_FIRST) {
			adapter.notifyDataSetChanged();
		} else if (status == STATUS_REFRESH) {
			adapter.notifyDataSetChanged();
			lvP723ListContainer.stopRefresh();
		} else if (status == STATUS_MORE) {
			adapter.notifyDataSetChanged();
			lvP723ListContainer.stopLoadMore();
		}
	}

	@Override
	public void onRefresh() {
		// The list keeps its rows until the answer replaces them (see setStatus). The reset page
		// number makes the request ask for page 1.
		currentPageNo = 0;
		// A null or empty search name selects the popular-tag list; anything else searches by that
		// name.
		if (searchTagName != null && searchTagName.length() > 0) {
			getResultList(STATUS_REFRESH);
		} else {
			getPopTagList(STATUS_REFRESH);
		}
	}

	@Override
	public void onLoadMore() {
		// Unlike onRefresh, currentPageNo is kept, so the request asks for the page after the last
		// non-empty one.
		if (searchTagName != null && searchTagName.length() > 0) {
			getResultList(STATUS_MORE);
		} else {
			getPopTagList(STATUS_MORE);
		}
	}

	/**
	 * 添加标签按钮点击
	 * 
	 * @param v
	 */
	public void btnP723TagAddOnClick(View v) {
		// 取得输入框输入字串
		TextView evP723SearchText = (TextView) findViewById(R.id.evP723SearchText);
		// Reads the box directly rather than searchTagName, so the tag added is the current
		// trimmed text.
		String searchText = evP723SearchText.getText().toString().trim();
		if (TextUtils.isEmpty(searchText)) {
			CommonUtil.showSimpleInfo(this, "请输入标签");
		} else if (CommonUtil.getStrLength(searchText) > 20) {
			// A name longer than 20 as measured by CommonUtil.getStrLength is rejected before any
			// request is sent.
			CommonUtil.showSimpleInfo(this, "最多只能输入20个英数字或10个汉字");
		} else {
			addTag(searchText);
		}
	}

	/**
	 * 添加标签
	 * 
	 * @param tagName 标签名称
	 */
	private void addTag(final String tagName){
		String url = UrlTools.getUrl(this,R.string.addTag);
		Map<String, Object> params = new HashMap<String, Object>(){
			{
				// The tag is created under the current user's id taken from UserManager.
				put("userId",UserManager.getInstance().getUserInfo(getContext()).getUserId());
				put("tagName",tagName);
			}
		};
		HttpHelper.post(url,params,new ResponseCallback(this){
			@SuppressWarnings("unchecked")
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				// data.tagId from the answer is paired with the name as typed, giving the caller
				// the same extras a tapped row returns.
				String tagId = (String) ((Map<String,Object>)resMap.get("data")).get("tagId");
				Intent intent = new Intent();
				intent.putExtra("tagId", tagId);
				intent.putExtra("tagName", tagName);
				// Setting RESULT_OK with the intent and then finishing returns control to the
				// activity that started this screen.
				CustomTagActivity.this.setResult(Activity.RESULT_OK, intent);
				CustomTagActivity.this.finish();
			}
		});
	}

	/**
	 * Reads rows straight from the list it was given, so it sees every change setStatus makes once
	 * notified.
	 */
	private class ResultListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Map<String, Object>> mData;

		public ResultListAdapter(Context context,
				List<Map<String, Object>> mData) {
			mInflater = LayoutInflater.from(context);
			this.mData = mData;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		/**
		 * The position serves as the id, so ids shift whenever a refresh replaces the rows.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ResultItemViewHolder holder = null;
			// Inflates a row only when no recycled view is given, caching its two child views in a
			// holder stored as the view's tag; recycled rows reuse that holder.
			if (convertView == null) {
				holder = new ResultItemViewHolder();
				convertView = mInflater.inflate(R.layout.item_custom_tag, null);
				holder.rlP723ItemResult = (RelativeLayout) convertView
						.findViewById(R.id.rlP723ItemResult);
				holder.tvP723ItemName = (TextView) convertView
						.findViewById(R.id.tvP723ItemName);
				convertView.setTag(holder);
			} else {
				holder = (ResultItemViewHolder) convertView.getTag();
			}
			// Read on each bind and captured by the click listener below, so a recycled row
			// returns the tag now bound to it, not the one it showed before.
			final String tagId = (String) mData.get(position).get("tagId");
			final String tagName = (String) mData.get(position).get("tagName");

			holder.tvP723ItemName.setText(tagName);
			// A new listener replaces the previous one on each bind.
			holder.rlP723ItemResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("tagId", tagId);
					intent.putExtra("tagName", tagName);
					CustomTagActivity.this.setResult(Activity.RESULT_OK,
							intent);
					CustomTagActivity.this.finish();

				}
			});
			return convertView;
		}
	}

	/**
	 * Item的内容
	 */
	public final class ResultItemViewHolder {
		/**
		 * Looked up once per inflated row and reused whenever the row is recycled.
		 */
		public RelativeLayout rlP723ItemResult;
		public TextView tvP723ItemName;
	}
}
