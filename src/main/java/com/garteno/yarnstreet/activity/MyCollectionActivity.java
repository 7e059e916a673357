/*
 * Shows the signed-in user's collected street photos in a two-column pull-to-refresh list, fetched
 * from getCollectionList PAGE_SIZE items at a time. On first resume, and after a new intent, it
 * loads page 1. On later resumes it reloads every page loaded so far in one request, so the list
 * keeps its length. Every successful or cached response goes through setStatus. setStatus advances
 * currentPageNo, replaces or appends rows in myCollectionList, and stops the pull indicators.
 * Page-1 responses are cached and replayed when a request fails.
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

import me.maxwin.view.MeMultiColumnXListView;

/**
 * 我的收藏页面
 */
public class MyCollectionActivity extends BaseActivity implements MeMultiColumnXListView.IXListViewListener{

	/** 分页查询每页数量 */
	private static final int PAGE_SIZE = 10;
	/** 当前页码 */
	private int currentPageNo = 0;
	/**
	 * Request kinds: first load, pull-down refresh, pull-up load-more, and reload of all loaded
	 * pages on resume.
	 */
	private static final int STATUS_FIRST = 1;
	private static final int STATUS_REFRESH = 2;
	private static final int STATUS_MORE = 3;
	private static final int STATUS_RELOAD = 4;
	private MeMultiColumnXListView lvP92ListContainer;
	private List<Map<String, Object>> myCollectionList;
	private MyCollectionListAdapter adapter;
	/**
	 * Computed on the first bind and reused for every row after that.
	 */
	private int photoHeight =0;
	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_my_collection;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_my_collection;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myCollectionList = new ArrayList<Map<String, Object>>();
		lvP92ListContainer = (MeMultiColumnXListView) findViewById(R.id.lvP92ListContainer);
		adapter = new MyCollectionListAdapter(this,myCollectionList);
		lvP92ListContainer.setAdapter(adapter);
		lvP92ListContainer.setPullLoadEnable(true);
		lvP92ListContainer.setXListViewListener(this);
		
		handleIntent(getIntent());
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent){
		// Resetting the count makes the next onResume do a fresh page-1 load.
		currentPageNo = 0;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// For example, after 3 pages the resume fetches all 30 items again rather than only page
		// 1.
		if(currentPageNo != 0){
			getMyCollectionList(STATUS_RELOAD);
    	}else{
    		getMyCollectionList(STATUS_FIRST); 
    	}
	}
	
	private void getMyCollectionList(final int status){
		String url = UrlTools.getUrl(this, R.string.getCollectionList);
		Map<String, Object> params = new HashMap<String, Object>()
				{
			{	 if(status != STATUS_RELOAD){
				put("pagesize", PAGE_SIZE);
				put("current", currentPageNo+1);
				}else{
				put("pagesize",currentPageNo*PAGE_SIZE);
				put("current", 1);
					
				}
				put("userId",UserManager.getInstance().getUserInfo( getContext() ).getUserId());  				}
			};
			HttpHelper.post( url , params , new ResponseCallback( this ) {
				@Override
				protected void onResponseBizOk( Map< String, Object > resMap ) {
					setStatus(status, resMap);
				}
				@Override
				protected void onCacheResponse(String resStr) {
					// Only page-1 requests of the normal size are cached, so the cache always
					// holds a first page.
					if(status == STATUS_FIRST || status == STATUS_REFRESH){
						CommonUtil.cacheHttpResponse(MyCollectionActivity.this, "MyCollectionActivity_getMyCollectionList", resStr);
					}
				}
				@Override
				protected void onResponseError(Map<String, Object> resMap) {
					if(status == STATUS_FIRST || status == STATUS_REFRESH){
						String resStr = CommonUtil.getCachedHttpResponse(MyCollectionActivity.this, "MyCollectionActivity_getMyCollectionList");
						// An empty string means nothing has been cached, and the list is left as
						// it is.
						if(resStr.length() > 0){
							resMap = HttpHelper.jsonToMap(resStr);
							setStatus(status, resMap);
						}
					}
					// A refresh or load-more indicator is stopped either way.
					if(status == STATUS_REFRESH){
						lvP92ListContainer.stopRefresh();
					}else if(status == STATUS_MORE){
						lvP92ListContainer.stopLoadMore();
					}
				}
			});
	}
	
	private void setStatus(final int status, Map<String, Object> resMap){
		// Expects the rows as a list under data.info in the response map.
		List<Map<String, Object>> infoList = (List<Map<String, Object>>)((Map<String, Object>)resMap.get("data")).get("info");
		// A reload fetches pages that are already counted, so the page count does not move.
		if(status != STATUS_RELOAD){
			// An empty page does not advance the count, so the next load-more asks for the same
			// page.
			if (infoList.size() > 0) {
				currentPageNo++;
			}
		}
		// Only load-more appends; every other status replaces the list.
		if(status != STATUS_MORE){
			myCollectionList.clear();
		}
		for(Map<String, Object> item : infoList){
			myCollectionList.add(item);
		}
		if(status == STATUS_FIRST || status == STATUS_RELOAD){
			adapter.notifyDataSetChanged();
		}else if(status == STATUS_REFRESH){
			adapter.notifyDataSetChanged();
			lvP92ListContainer.stopRefresh();
		}else if(status == STATUS_MORE){
			adapter.notifyDataSetChanged();		
			lvP92ListContainer.stopLoadMore();
		}
	}
	
	@Override
	public void onRefresh() {
		// Reset before the request so that page 1 is fetched.
		currentPageNo = 0;
		getMyCollectionList(STATUS_REFRESH);
	}

	@Override
	public void onLoadMore() {
		getMyCollectionList(STATUS_MORE);
	}

	//--------------------------------------------------------------
	private class MyCollectionListAdapter extends MeMultiColumnXListView.XListAdapter<MyCollectionItemViewHolder,Map<String, Object>>{
		
		private LayoutInflater mInflater;
		private List<Map<String, Object>> mData;
		public MyCollectionListAdapter(Context context,List< Map< String , Object > > data) {
			super(context,data);
			mInflater = LayoutInflater.from( context ); 
			mData = data;
		}
		@Override
		public MyCollectionItemViewHolder onXListCreateViewHolder(ViewGroup viewGroup,int type) {
			View convertView = mInflater.inflate(R.layout.item_my_collection, null);
			MyCollectionItemViewHolder holder = new MyCollectionItemViewHolder(convertView);
			
			holder.rlP92ItemContainer = (RelativeLayout) convertView.findViewById(R.id.rlP92ItemContainer);
			holder.ivP92ItemMcPhoto = (ImageView) convertView.findViewById(R.id.ivP92ItemMcPhoto);
			holder.tvP92ItemMcContent = (TextView) convertView.findViewById(R.id.tvP92ItemMcContent);
			holder.tvP92ItemMcTime = (TextView) convertView.findViewById(R.id.tvP92ItemMcTime);
			
			return holder;
		}

		@Override
		public void onXListBindViewHolder(final MyCollectionItemViewHolder holder,final int position) {
			AsyncImageLoader imageLoader = CommonUtil.getNewImageLoader( MyCollectionActivity.this );
			// Row fields are read as Strings from the response map.
			final String streetsnapId = (String) mData.get(position).get("streetsnapId");
			final String streetsnapContent = (String) mData.get(position).get("streetsnapContent");
			final String publishTime=  (String) mData.get(position).get("publishTime");
			final String photo1= UrlTools.getImgAbsPath(MyCollectionActivity.this,(String) mData.get(position).get("photo1"));
			//由于视图自动复用，因此必须清除上次所下载的图片，并给holder对象打上标志
			if ( photo1 == null || photo1.equals( holder.photo1 ) == false ) {
				holder.ivP92ItemMcPhoto.setImageDrawable( null );
			}
			holder.photo1 = photo1;
			//下载图片并设图
			imageLoader.downloadImage( photo1, true , new AsyncImageLoader.ImageCallback() {
				@Override
				public void onImageLoaded( Bitmap bitmap, String imageUrl ) {
					// The bitmap is applied only if the holder still shows the URL it was
					// requested for.
					if ( bitmap != null && photo1.equals( holder.photo1 ) ) {
						holder.ivP92ItemMcPhoto.setImageBitmap( bitmap );
					}
				}
			} , new AsyncImageLoader.ImageCancelCallback() {
				@Override
				public boolean isImageCancel( String imageUrl ) {
					// The download is cancelled once the holder has been bound to another URL.
					return imageUrl.equals( holder.photo1 ) == false;
				}
			});
			
			if(photoHeight <= 0){
				int marginpx = CommonUtil.dip2px(MyCollectionActivity.this, 5);
				// Half the screen width minus two 5dp margins. For example, with a width of 1080
				// and 5dp giving 15px, the height is 540 − 30 = 510.
				photoHeight = MyCollectionActivity.this.getWindowManager().getDefaultDisplay().getWidth()/2 - marginpx*2;
			}
			
			ViewGroup.LayoutParams params = holder.ivP92ItemMcPhoto.getLayoutParams();
			params.height=photoHeight;
			holder.ivP92ItemMcPhoto.setLayoutParams(params);
			
			holder.tvP92ItemMcContent.setText(streetsnapContent);
			holder.tvP92ItemMcTime.setText(publishTime);
			
			holder.rlP92ItemContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyCollectionActivity.this,StreetPhotoDetailActivity.class);
					intent.putExtra("streetsnapId", streetsnapId);
					startActivityForResult(intent, 0);
				}
			});
			
		}
		@Override
		public MyCollectionItemViewHolder getHeaderHolder() {
			// Header and footer holders wrap the list view's own header and footer views.
			return new MyCollectionItemViewHolder(lvP92ListContainer.getmHeaderView());
		}

		@Override
		public MyCollectionItemViewHolder getFooterHolder() {
			return new MyCollectionItemViewHolder(lvP92ListContainer.getmFooterView());
		}

		
	}
	
	/**
	 * 单项ViewHolder
	 */
	public final class MyCollectionItemViewHolder extends MeMultiColumnXListView.XListItemViewHolder{
		//我的收藏项内容
		public RelativeLayout rlP92ItemContainer;
		public ImageView ivP92ItemMcPhoto;
		public TextView tvP92ItemMcContent;
		public TextView tvP92ItemMcTime;
		//自定义变量
		public String photo1;

		public MyCollectionItemViewHolder( View itemView ) {
			super(itemView);
		}
		
		
	}
}
