/*
 * Shows the signed-in user's notices as a paged list fetched by HTTP POST, with pull-to-refresh,
 * load-more, a reload on returning to the activity, and a clear-all action behind a confirm
 * dialog. getNoticeList builds the request for one of four load modes, and its callback passes the
 * parsed response to setStatus. setStatus moves the page counter, replaces or extends noticeList
 * and stops the list's indicator. noticeList is shared by reference with the adapter, so each
 * change to it is followed by notifyDataSetChanged. First-load and refresh responses are cached
 * and replayed when a later request of those modes fails.
 */
package com.garteno.yarnstreet.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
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

// 通知
public class NoticeActivity extends BaseActivity implements
		SingleColumnXListView.IXListViewListener {

	/**
	 * Notices requested per page; a reload multiplies it by the page counter.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * The four modes are only compared for equality, so their values just need to differ.
	 */
	private static final int STATUS_FIRST = 1;	// 初次加载
	private static final int STATUS_RELOAD = 4;	// 重新加载
	private static final int STATUS_REFRESH = 2;	// 刷新
	private static final int STATUS_MORE = 3;	// 加载更多

	/**
	 * Number of pages loaded that held at least one notice; the next load-more asks for page
	 * currentPageNo + 1, e.g. page 2 after one page.
	 */
	private int currentPageNo = 0;

	/**
	 * Backing list shared with the adapter; setStatus, onRefresh and deleteNotice change it in
	 * place.
	 */
	private List<Map<String, Object>> noticeList;
	private NoticeListAdapter adapter;

	private SingleColumnXListView lvP82ListContainer;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_notice;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_notice;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		noticeList = new ArrayList<Map<String, Object>>();

		lvP82ListContainer = (SingleColumnXListView) findViewById(R.id.lvP82ListContainer);
	    adapter = new NoticeListAdapter(this, noticeList);
		lvP82ListContainer.setAdapter(adapter);
		// Shows the list footer that triggers onLoadMore.
		lvP82ListContainer.setPullLoadEnable(true);
		lvP82ListContainer.setXListViewListener(this);

		getNoticeList(STATUS_FIRST);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the activity refetches every page shown so far in one request, so the list
		// keeps its length while picking up changes.
		getNoticeList(STATUS_RELOAD);
	}

	private void getNoticeList(int status) {
		String url = UrlTools.getUrl(this, R.string.getNoticeList);
		final Map<String, Object> params = new HashMap<String, Object>() {
			{
				// First load and refresh run with currentPageNo 0, so they ask for page 1; a
				// load-more after two pages asks for page 3.
				if (status != STATUS_RELOAD) {
					put("pagesize", PAGE_SIZE);
					put("current", currentPageNo + 1);
				} else {
					// Reload fetches everything loaded so far as one page, e.g. currentPageNo 3
					// asks for pagesize 30 from page 1. With currentPageNo 0 this asks for one
					// page.
					put("pagesize", Math.max(currentPageNo, 1) * PAGE_SIZE);
					put("current", 1);
				}
				put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
			}
		};

		HttpHelper.post(url, params, new ResponseCallback(this) {

			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				// 保存数据
				setStatus(status, resMap);
			}
			@Override
			protected void onCacheResponse(String resStr) {
				// Only first-load and refresh responses are cached, and both fetch page 1, so this
				// key always holds a first page that the error path can show.
				if (status == STATUS_FIRST || status == STATUS_REFRESH) {
					CommonUtil.cacheHttpResponse(NoticeActivity.this, "NoticeActivity_getNoticeList", resStr);
				}
			}
			@Override
			protected void onResponseError(Map<String, Object> resMap) {
				// On error, first-load and refresh fall back to the cached page 1. Reload and
				// load-more keep the list as it is; a load-more, or a refresh with nothing cached,
				// stops its indicator.
				if (status == STATUS_FIRST || status == STATUS_REFRESH) {
					String resStr = CommonUtil.getCachedHttpResponse(NoticeActivity.this, "NoticeActivity_getNoticeList");
					if (resStr.length() > 0) {
						Map<String, Object> map = HttpHelper.jsonToMap(resStr);
						setStatus(status, map);
					} else if (status == STATUS_REFRESH) {
						lvP82ListContainer.stopRefresh();
					}
				} else if (status == STATUS_MORE) {
					lvP82ListContainer.stopLoadMore();
				}
			}

		});

	}

	private void setStatus(int status, Map<String, Object> resMap) {
		// Expects data.info to be a list of notice maps; each map is stored as is and later read
		// by getView.
		List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map<String, Object>) resMap.get("data")).get("info");

		// Reload re-fetches pages already counted, so it advances the counter only from 0, when it
		// has read the first page. An empty page leaves it unchanged, so the next load-more asks for
		// the same page again.
		if ((status != STATUS_RELOAD || currentPageNo == 0) && infoList.size() > 0) {
			currentPageNo++;	// 获取到了数据才累加
		}
		// Load-more appends; every other mode replaces the list, so a three-page reload swaps in
		// its 30 items rather than adding them.
		if (status != STATUS_MORE) {
			noticeList.clear();
		}

		for (Map<String, Object> noticeInfo : infoList) {
			noticeList.add(noticeInfo);
		}

		// Every mode notifies the adapter; refresh and load-more also stop their own indicator.
		if (status == STATUS_FIRST || status == STATUS_RELOAD) {
			adapter.notifyDataSetChanged();
		} else if (status == STATUS_REFRESH) {
			adapter.notifyDataSetChanged();
			lvP82ListContainer.stopRefresh();
		} else if (status == STATUS_MORE) {
			adapter.notifyDataSetChanged();
			lvP82ListContainer.stopLoadMore();
		}
	}

	/**
	 * ListView内容全部清空
	 */
	public void btnP82ClearOnClick(View v) {
		// Nothing is cleared until the user confirms in the dialog.
		openDialog();
	}

	/**
	 * InnerClass:消息内容Adapter
	 */
	private class NoticeListAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		private List<Map<String, Object>> mData = null;

		public NoticeListAdapter(Context context, List<Map<String, Object>> data){

		    this.mInflater = LayoutInflater.from(context);
		    this.mData = data;

		}

		@Override
		public int getCount() {
			// Counts the shared noticeList, so new rows appear once notifyDataSetChanged runs.
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row gets its holder back from the tag and skips the findViewById lookups;
			// a new row is inflated and tagged with a fresh holder.
			NoticeItemViewHolder noticeItemViewHolder = null;
			if (convertView == null) {
				noticeItemViewHolder = new NoticeItemViewHolder();
				convertView = mInflater.inflate(R.layout.item_notice, null);
				noticeItemViewHolder.rlP82ItemContainer = (RelativeLayout) convertView.findViewById(R.id.rlP82ItemContainer);
				noticeItemViewHolder.tvP82ItemTime = (TextView) convertView.findViewById(R.id.tvP82ItemTime);
				noticeItemViewHolder.tvP82ItemContent = (TextView) convertView.findViewById(R.id.tvP82ItemContent);
				convertView.setTag(noticeItemViewHolder);
			} else {
				noticeItemViewHolder = (NoticeItemViewHolder) convertView.getTag();
			}

			// 提示信息的标题
			String noticeTitle = (String)mData.get(position).get("noticeTitle");
			// 提示信息的内容
			String noticeContent = (String)mData.get(position).get("noticeContent");
			// 提示信息的状态
			String status = (String)mData.get(position).get("status");
			// 发布时间
			String publishTime = (String)mData.get(position).get("publishTime");

			// 显示时间。
			noticeItemViewHolder.tvP82ItemTime.setText(publishTime);
			// With a title, the row reads "title：content" using a full-width colon; with an empty
			// title it shows the content alone.
			if (noticeTitle.length() != 0) {
				noticeItemViewHolder.tvP82ItemContent.setText(noticeTitle + "：" + noticeContent);
			} else {
				noticeItemViewHolder.tvP82ItemContent.setText(noticeContent);
			}

			// 通过status位区分信息是否阅读
			if(Constant.STATUS_MSG_NOT_READ.equals(status)){
				noticeItemViewHolder.rlP82ItemContainer.setBackgroundColor(getResources().getColor(R.color.colorNewMsg));
			}else if(Constant.STATUS_MSG_READ.equals(status)){
				noticeItemViewHolder.rlP82ItemContainer.setBackgroundColor(getResources().getColor(R.color.backgroundLightGray));
			}
			return convertView;
		}

	}

	private void openDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		// show() comes before setContentView on the window, so the custom layout replaces
		// AlertDialog's own content and the lookups below find views in dialog_ok_cancel.
		dialog.show();
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		dialog.getWindow().setContentView(R.layout.dialog_ok_cancel);

		// 标题
		TextView tvDialogOcTitle = (TextView) dialog.findViewById(R.id.tvDialogOcTitle);
		tvDialogOcTitle.setText("清空通知");

		// 内容
		TextView tvDialogOcContant = (TextView) dialog.findViewById(R.id.tvDialogOcContant);
		tvDialogOcContant.setText("确定清空所有通知？");

		// 按钮OK
		Button btnDialogOcOk = (Button) dialog.findViewById(R.id.btnDialogOcOk);
		btnDialogOcOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes right away; the list is emptied only when the server reports
				// success.
				deleteNotice();
				dialog.dismiss();
			}
		});

		// 按钮Cancel
		Button btnDialogOcCancel = (Button) dialog.findViewById(R.id.btnDialogOcCancel);
		btnDialogOcCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * 消息删除
	 */
	private void deleteNotice(){
		String url = UrlTools.getUrl(this, R.string.deleteNotice);
		Map<String, Object> params = new HashMap<String, Object>() {
			{
				// Only the user id is sent, so the request targets all of this user's notices.
				put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
			}
		};
		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				CommonUtil.showSimpleInfo(NoticeActivity.this, "清空完成");
				noticeList.clear();
				// Resetting the counter makes the next load-more ask for page 1 again.
				currentPageNo = 0;
				adapter.notifyDataSetChanged();
			}

		});
	}

	@Override
	public void onRefresh() {
		// The list and counter are cleared before the request, so it asks for page 1 and the list
		// stays empty until the response or cached page arrives.
		noticeList.clear();
		adapter.notifyDataSetChanged();
		currentPageNo = 0;
		getNoticeList(STATUS_REFRESH);
	}

	@Override
	public void onLoadMore() {
		// Asks for page currentPageNo + 1; the footer is stopped by setStatus on success or by
		// onResponseError on failure.
		getNoticeList(STATUS_MORE);
	}

	/**
	 * Row views held as each row's tag by getView.
	 */
	public final class NoticeItemViewHolder {
		public RelativeLayout rlP82ItemContainer;
		public TextView tvP82ItemTime;
		public TextView tvP82ItemContent;
	}

}
