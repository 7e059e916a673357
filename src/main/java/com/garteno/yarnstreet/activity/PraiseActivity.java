/*
 * Shows the signed-in user's list of received praise as paged rows and lets the user refresh it,
 * load more, or reopen it after returning to the screen. The activity and its adapter share one
 * praiseList. getPraiseList posts a request whose paging depends on the status code and hands the
 * reply to setStatus, which advances currentPageNo, replaces or extends the list, notifies the
 * adapter and stops the list's refresh or load-more indicator. A page-1 reply is cached. If a
 * first load or refresh fails, that cached reply is rendered in its place. Each row can open the
 * praising user's page or the praised street photo.
 */
package com.garteno.yarnstreet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
 * P84收到的赞界面
 * @ClassName: PraiseActivity 
 */
public class PraiseActivity extends BaseActivity implements SingleColumnXListView.IXListViewListener {
	/**
	 * Rows per normal request; a reload multiplies it by the number of pages already loaded.
	 */
	private static final int PAGE_SIZE = 10;
	/** 第一次 */
	private static final int STATUS_FIRST = 1;
	/** 刷新 */
	private static final int STATUS_REFRESH = 2;
	/** 加载更多 */
	private static final int STATUS_MORE = 3;
	/** 再次进入 */
	private static final int STATUS_RELOAD = 4;
	
	/**
	 * Pages loaded so far; 0 means none, so the next normal request asks for page 1.
	 */
	private int currentPageNo = 0;
	
	private SingleColumnXListView lvP84ListContainer;
	
	
	/**
	 * 消息列表适配器
	* @ClassName: PraiseListAdapter 
	 */
	private class PraiseListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Same list object as praiseList, so the activity's clear and add calls change what the
		 * adapter shows once it is notified.
		 */
		private List<Map<String, Object>> mData;

		public PraiseListAdapter(Context context, List<Map<String, Object>> data) {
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
			// Position serves as the id, so ids move when the list is cleared or appended to.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PraiseItemViewHolder holder;
			// A new row inflates item_praise and keeps its child views in a holder stored as the
			// tag; a recycled row reuses that holder instead of looking the views up again.
			if (convertView == null) {
				holder = new PraiseItemViewHolder();
				convertView = mInflater.inflate(R.layout.item_praise, null);
				holder.rlP84ItemContainer = (RelativeLayout) convertView
						.findViewById(R.id.rlP84ItemContainer);
				holder.ibP84ItemUserPhoto = (ImageButton) convertView
						.findViewById(R.id.ibP84ItemUserPhoto);
				holder.tvP84ItemUserName = (TextView) convertView
						.findViewById(R.id.tvP84ItemUserName);
				holder.tvP84ItemTime = (TextView) convertView
						.findViewById(R.id.tvP84ItemTime);
				holder.ivP84ItemStreetPhoto = (ImageView) convertView
						.findViewById(R.id.ivP84ItemStreetPhoto);
				convertView.setTag(holder);
			} else {
				holder = (PraiseItemViewHolder) convertView.getTag();
				// Clears the previous row's pictures so they are not shown while this row's images
				// load.
				holder.ibP84ItemUserPhoto.setImageDrawable(null);
				holder.ivP84ItemStreetPhoto.setImageDrawable(null);
			}
			
		    // Each bind takes a new loader from CommonUtil for its two downloads.
		    AsyncImageLoader imageLoader = CommonUtil.getNewImageLoader(PraiseActivity.this);
		    final String streetsnapId = (String)mData.get(position).get("streetsnapId");
		    final String photo1 = UrlTools.getImgAbsPath(PraiseActivity.this, (String)mData.get(position).get("photo1"));
		    final String userId = (String)mData.get(position).get("userId");
		    final String userName = (String)mData.get(position).get("userName");
		    // image feeds the user photo button and photo1 the street photo view; both become
		    // absolute paths before loading and tagging.
		    final String image = UrlTools.getImgAbsPath(PraiseActivity.this, (String)mData.get(position).get("image"));
		    String status = (String)mData.get(position).get("status");
		    String createTime = (String)mData.get(position).get("createTime");
		    final PraiseItemViewHolder finalHolder = holder;
		    // 图片按url标记，行被复用后迟到的图片不再显示
		    holder.ibP84ItemUserPhoto.setTag(image);
		    holder.ivP84ItemStreetPhoto.setTag(photo1);
		    imageLoader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {
                
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    // Drops the bitmap when it failed or when the row has since been bound to
                    // another URL.
                    if (bitmap != null && imageUrl.equals(finalHolder.ibP84ItemUserPhoto.getTag())) {
                    	finalHolder.ibP84ItemUserPhoto.setImageBitmap(bitmap);
                    }
                }
                
            });
            imageLoader.downloadImage(photo1, true, new AsyncImageLoader.ImageCallback() {
                
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null && imageUrl.equals(finalHolder.ivP84ItemStreetPhoto.getTag())) {
                    	finalHolder.ivP84ItemStreetPhoto.setImageBitmap(bitmap);
                    }
                }
                
            });
			
	        //设定用户名称
            holder.tvP84ItemUserName.setText(userName);
            //设定时间
            holder.tvP84ItemTime.setText(createTime);
			
			holder.ibP84ItemUserPhoto.setOnClickListener(new View.OnClickListener() {
			    
                @Override
                public void onClick(View v) {
                    // Compares the signed-in user's id with the row's userId: a match opens
                    // MyStreetPhotoActivity, anything else opens PersonalHomepageActivity with
                    // that userId as an extra.
                    if (UserManager.getInstance()
                            .getUserInfo(getContext()).getUserId().equals(userId)) {
                        Intent intent = new Intent(PraiseActivity.this, MyStreetPhotoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, 0);
                    } else {
                        Intent intent = new Intent(PraiseActivity.this, PersonalHomepageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("userId", userId);
                        startActivityForResult(intent, 0);
                    }
                }
                
            });
			
			//按已读/未读状态设定背景色
			if (Constant.STATUS_MSG_NOT_READ.equals(status)) {
			    // Any status other than the two known values leaves the row's background
			    // unchanged.
			    holder.rlP84ItemContainer.setBackgroundColor(getResources()
			            .getColor(R.color.colorNewMsg));
			} else if (Constant.STATUS_MSG_READ.equals(status)) {
			    holder.rlP84ItemContainer.setBackgroundColor(getResources()
			            .getColor(R.color.backgroundLightGray));
			}
			
			
			holder.rlP84ItemContainer.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row opens the detail page for this row's
                    // streetsnapId.
                    Intent intent = new Intent(PraiseActivity.this, StreetPhotoDetailActivity.class);
                    intent.putExtra("streetsnapId", streetsnapId);
                    startActivityForResult(intent, 0);
                }
                
            });
			
			return convertView;
		}
	}
	
	private List<Map<String, Object>> praiseList; //赞信息集合
	private PraiseListAdapter adapter; //消息适配器
	
	@Override
    protected int getLayoutXmlRes() {
		return R.layout.activity_praise;
	}

	@Override
    protected int getMenuXmlRes() {
		return R.layout.menu_praise;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created before the adapter, which keeps this same list instance.
		praiseList = new ArrayList<Map<String, Object>>();
		
		// 创建列表
		lvP84ListContainer = (SingleColumnXListView) findViewById(R.id.lvP84ListContainer);
		adapter = new PraiseListAdapter(PraiseActivity.this, praiseList);
		lvP84ListContainer.setAdapter(adapter);
		// Enables the footer that triggers onLoadMore; the listener set next also receives
		// onRefresh.
		lvP84ListContainer.setPullLoadEnable(true);
		lvP84ListContainer.setXListViewListener(PraiseActivity.this);
        
		// First load asks for page 1 because currentPageNo starts at 0.
		getPraiseList(STATUS_FIRST);
	}
	
	@Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the screen refetches everything loaded so far in one request, not just page
        // 1.
        getPraiseList(STATUS_RELOAD);
    }
	
	/**
	 * 获取赞信息
	 */
	private void getPraiseList(final int status) {
	    final String url = UrlTools.getUrl(this, R.string.getPraiseList);


	    @SuppressWarnings("serial")
		Map<String, Object> params = new HashMap<String, Object>() {
	        {
				// A normal request asks for the next page: with currentPageNo 2 it sends pagesize
				// 10, current 3. A reload starts from page 1: with currentPageNo 3 it asks for 30
				// rows, and with 0 for 10.
				if (status != STATUS_RELOAD) {
					put("pagesize", PAGE_SIZE);
					put("current", currentPageNo + 1);
				}else {
					// 再次进入时一次性重新加载已读取的所有页（尚无页时加载一页）
					put("pagesize", Math.max(currentPageNo, 1) * PAGE_SIZE);
					put("current", 1);

				}
	            // The user id is read from the stored user info each time a request is built.
	            put("userId", UserManager.getInstance()
	                            .getUserInfo(getContext()).getUserId());
	        }
	    };

	    HttpHelper.post(url, params, new ResponseCallback(this) {
	        @Override
	        protected void onResponseBizOk(Map<String, Object> resMap) {
	            // Every successful reply goes through setStatus with the status this request was
	            // made for.
	            setStatus(status, resMap);
	        }

            @Override
            protected void onCacheResponse(String resStr) {
                // Only first and refresh replies are cached, since both fetch page 1 at the normal
                // page size under one fixed key.
                if (status == STATUS_FIRST || status ==STATUS_REFRESH) {
                    CommonUtil.cacheHttpResponse(PraiseActivity.this, "PraiseActivity_getPraiseList", resStr);
                }
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                // A failed first load or refresh renders the cached page-1 reply as if it had just
                // arrived. With no cache, a refresh only stops its spinner. A failed load-more
                // just stops its footer, and a failed reload leaves the list as it is.
                if (status == STATUS_FIRST || status ==STATUS_REFRESH) {
                    String resStr = CommonUtil.getCachedHttpResponse(PraiseActivity.this,
                            "PraiseActivity_getPraiseList");
                    if (resStr.length() > 0) {
                        Map<String, Object> map = HttpHelper.jsonToMap(resStr);
                        setStatus(status, map);
                    } else if (status == STATUS_REFRESH) {
                        lvP84ListContainer.stopRefresh();
                    }
                } else if (status == STATUS_MORE) {
                    lvP84ListContainer.stopLoadMore();
                }
            }
	    });
	}
	
	@SuppressWarnings("unchecked")
	private void setStatus(int status, Map<String, Object> resMap) {
		// Expects the reply to hold data.info as a list of row maps.
		List<Map<String, Object>> infoList 
		= ((List<Map<String, Object>>) ((Map<String, Object>)
				resMap.get("data")).get("info"));
		// The page count grows only for a non-empty reply. A reload counts only when nothing had
		// been loaded, since it returns pages already counted: a reload at 3 pages keeps 3, and a
		// reload at 0 that returns rows sets 1.
		if (status != STATUS_RELOAD || currentPageNo == 0) {
			if (infoList.size() > 0){
				currentPageNo++;
			}
		}
		
		//除了加载更多，其它先清除List数据
		if (status != STATUS_MORE) {
			praiseList.clear();
		}
		for (Map<String, Object> map : infoList) {
			praiseList.add(map);
		}
		
		// Every status notifies the adapter; refresh and load-more also end their own list
		// indicators.
		if (status == STATUS_FIRST || status == STATUS_RELOAD) {
			adapter.notifyDataSetChanged();
		} else if (STATUS_REFRESH == status) {
			adapter.notifyDataSetChanged();
			lvP84ListContainer.stopRefresh();
		} else if (STATUS_MORE == status) {
			adapter.notifyDataSetChanged();
			lvP84ListContainer.stopLoadMore();
		}
	}
	
	/**
	 * Cached child views of one row, stored in the row's tag.
	 */
	public final class PraiseItemViewHolder {
		public RelativeLayout rlP84ItemContainer;
		public ImageButton ibP84ItemUserPhoto;
		public TextView tvP84ItemUserName;
		public TextView tvP84ItemTime;
		public ImageView ivP84ItemStreetPhoto;

	}

	@Override
	public void onRefresh() {
		//要清空数据
		praiseList.clear();
		adapter.notifyDataSetChanged();
		// Resetting the counter makes the refresh request ask for page 1 again.
		currentPageNo = 0;
		
		getPraiseList(STATUS_REFRESH);
	}

	/**
	 * Asks for page currentPageNo + 1; an empty reply leaves the counter unchanged, so the same
	 * page is requested next time.
	 */
	@Override
	public void onLoadMore() {
		//不清空数据
		getPraiseList(STATUS_MORE);
		
	}

}
