/*
 * Shows the current user's blacklist as a paged pull-to-refresh list and lets each entry be
 * removed. onCreate wires the list view to an adapter that shares the blackList field, then asks
 * for the first page. onRefresh empties the list and resets the page counter before reloading,
 * while onLoadMore asks for the next page. Each request's status code travels through getBlackList
 * into its response callback and on into setStatus. setStatus appends the returned rows, advances
 * currentPageNo only when rows came back, and stops whichever list indicator that status started.
 * Responses for the first load and for refreshes are cached and replayed when a later request of
 * those kinds fails.
 */
package com.garteno.yarnstreet.activity;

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
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.SingleColumnXListView;

public class BlackListActivity extends BaseActivity implements SingleColumnXListView.IXListViewListener
{
    /**
     * Caches a row's child views and is stored as the row view's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public final class BlackItemViewHolder
    {
        public TextView tvItemBlBlackUser;
        public Button btnItemBlRemove;
    }
    
    /**
     * List view that calls back into this activity for pull-to-refresh and load-more.
     */
    private SingleColumnXListView lvP127ListContainer;
    
    private BlackListAdapter adapter;
    
    /**
     * The status codes are passed from the request through the callbacks to setStatus, where they
     * decide whether to cache and which indicator to stop.
     */
    private final static int STATUS_FIRST = 1;
    
    private final static int STATUS_REFRESH = 2;
    
    private final static int STATUS_MORE = 3;
    
    /**
     * Number of rows asked for in each request.
     */
    private final static int PAGE_SIZE = 10;
    
    /**
     * The adapter holds this same list object, so rows added or removed here appear once
     * notifyDataSetChanged is called.
     */
    private List<Map<String, Object>> blackList;
    
    /**
     * Counts the non-empty pages loaded so far, and the next request asks for page currentPageNo +
     * 1. For example, after two non-empty pages it is 2, and load-more asks for page 3.
     */
    private int currentPageNo = 0;
    
    @Override
    protected int getLayoutXmlRes()
    {
        return R.layout.activity_black_list;
    }
    
    @Override
    protected int getMenuXmlRes()
    {
        return R.layout.menu_black_list;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        
        super.onCreate(savedInstanceState);
        // The list must exist before the adapter is built, because the adapter keeps this same
        // reference.
        this.blackList = new ArrayList<Map<String, Object>>();
        this.lvP127ListContainer = (SingleColumnXListView)this.findViewById(R.id.lvP127ListContainer);
        this.adapter = new BlackListAdapter(this, this.blackList);
        this.lvP127ListContainer.setAdapter(this.adapter);
        // Turns on the footer load-more, which calls onLoadMore.
        this.lvP127ListContainer.setPullLoadEnable(true);
        this.lvP127ListContainer.setXListViewListener(this);
        getBlackList(STATUS_FIRST);
    }
    
    private void getBlackList(final int status)
    {
        String url = UrlTools.getUrl(this, R.string.getBlacklist);
        // The double-brace initializer reads currentPageNo when the map is built, so each call
        // sends the page that is current at that moment.
        Map<String, Object> params = new HashMap<String, Object>()
        {
            {
                
                this.put("pagesize", BlackListActivity.PAGE_SIZE);
                this.put("current", BlackListActivity.this.currentPageNo + 1);
                this.put("userId", UserManager.getInstance().getUserInfo(BlackListActivity.this.getContext()).getUserId());
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this)
        {
            protected void onResponseBizOk(Map<String, Object> resMap)
            {
                BlackListActivity.this.setStatus(status, resMap);
            }
            
            /**
             * 有缓存就缓存返回的信息
             * 
             * @param resStr
             */
            @Override
            protected void onCacheResponse(String resStr)
            {
                // Only the first load and refreshes are stored, under one fixed key, so the cache
                // always holds a first page rather than a later one.
                if (status == STATUS_FIRST || status == STATUS_REFRESH)
                {
                    CommonUtil.cacheHttpResponse(BlackListActivity.this, "BlackListActivity_getBlackList", resStr);
                }
            }
            
            /**
             * 如果有缓存,出错时取缓存显示
             * 
             * @param resMap
             */
            @Override
            protected void onResponseError(Map<String, Object> resMap)
            {
                if (status == STATUS_FIRST || status == STATUS_REFRESH)
                {
                    // Replays the cached first page when one exists; an empty string means nothing
                    // is cached.
                    String resStr = CommonUtil.getCachedHttpResponse(BlackListActivity.this, "BlackListActivity_getBlackList");
                    if (resStr.length() > 0)
                    {
                        Map<String, Object> map = HttpHelper.jsonToMap(resStr);
                        // Goes through setStatus, so the cached rows are appended and the page
                        // counter advances just as for a live response.
                        BlackListActivity.this.setStatus(status, map);
                    }
                }
                // The refresh or load-more indicator is stopped here for every failure, whether or
                // not cached rows were shown.
                if (status == STATUS_REFRESH)
                {
                    BlackListActivity.this.lvP127ListContainer.stopRefresh();
                }
                else if (status == STATUS_MORE)
                {
                    BlackListActivity.this.lvP127ListContainer.stopLoadMore();
                }
            }
        });
    }
    
    @SuppressWarnings("unchecked")
    private void setStatus(final int status, final Map<String, Object> resMap)
    {
        // Expects the response to nest its rows as data, then info, with each row a map of fields.
        List<Map<String, Object>> infoList = (List<Map<String, Object>>)((Map<String, Object>)resMap.get("data")).get("info");
        // An empty page leaves currentPageNo unchanged, so the next load-more asks for the same
        // page again.
        if (infoList.size() > 0)
        {
            this.currentPageNo++;
        }
        // Rows are always appended here. A refresh starts from an empty list only because
        // onRefresh clears it before requesting.
        for (Map<String, Object> item : infoList)
        {
            this.blackList.add(item);
        }
        if (status == STATUS_FIRST)
        {
            this.adapter.notifyDataSetChanged();
        }
        else if (status == STATUS_REFRESH)
        {
            this.adapter.notifyDataSetChanged();
            this.lvP127ListContainer.stopRefresh();
        }
        else if (status == STATUS_MORE)
        {
            this.adapter.notifyDataSetChanged();
            this.lvP127ListContainer.stopLoadMore();
        }
    }
    
    @Override
    public void onRefresh()
    {
        // Clearing and notifying first empties the visible list at once, and the reset counter
        // makes the request ask for page 1.
        this.blackList.clear();
        this.adapter.notifyDataSetChanged();
        this.currentPageNo = 0;
        getBlackList(STATUS_REFRESH);
    }
    
    @Override
    public void onLoadMore()
    {
        getBlackList(STATUS_MORE);
    }
    
    /**
     * Binds each blacklist row to an avatar, a user name and a remove button.
     */
    private class BlackListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        
        private List<Map<String, Object>> mData;
        
        public BlackListAdapter(Context context, List<Map<String, Object>> mData)
        {
            this.mInflater = LayoutInflater.from(context);
            this.mData = mData;
        }
        
        @Override
        public int getCount()
        {
            return this.mData.size();
        }
        
        public Object getItem(int position)
        {
            return this.mData.get(position);
        }
        
        public long getItemId(int position)
        {
            return position;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            BlackItemViewHolder holder;
            if (convertView == null)
            {
                holder = new BlackItemViewHolder();
                convertView = this.mInflater.inflate(R.layout.item_black_list, null);
                holder.tvItemBlBlackUser = (TextView)convertView.findViewById(R.id.tvItemBlBlackUser);
                holder.btnItemBlRemove = (Button)convertView.findViewById(R.id.btnItemBlRemove);
                convertView.setTag(holder);
            }
            else
            {
                holder = (BlackItemViewHolder)convertView.getTag();
                // Clears the avatar left from the row this recycled view showed before, so it
                // stays blank until the new image arrives.
                holder.tvItemBlBlackUser.setCompoundDrawables(null, null, null, null);
            }
            AsyncImageLoader loader = CommonUtil.getNewImageLoader(BlackListActivity.this);
            final String image = UrlTools.getImgAbsPath(BlackListActivity.this, (String)this.mData.get(position).get("image"));
            String userName = (String)this.mData.get(position).get("userName");
            final String userId = (String)this.mData.get(position).get("userId");
            final Map<String, Object> item = this.mData.get(position);
            final BlackItemViewHolder finalHolder = holder;
            // Tags the text view with this row's image URL, and the callback below draws only if
            // the tag still matches, because the view may have been reused for another row.
            holder.tvItemBlBlackUser.setTag(image);
            loader.downloadImage(image, true, new AsyncImageLoader.ImageCallback()
            {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl)
                {
                    if (bitmap != null && image.equals(finalHolder.tvItemBlBlackUser.getTag()))
                    {
                        Bitmap circleBitmap = CommonUtil.createCircleImage(bitmap);
                        // Sets a 30dp avatar size, converted to pixels for the drawable bounds.
                        int sideLen = CommonUtil.dip2px(BlackListActivity.this, 30.0F);
                        Drawable drawable = new BitmapDrawable(null, circleBitmap);
                        // setCompoundDrawables uses the drawable's own bounds, so they must be set
                        // before attaching it.
                        drawable.setBounds(0, 0, sideLen, sideLen);
                        finalHolder.tvItemBlBlackUser.setCompoundDrawables(drawable, null, null, null);
                    }
                }
            });
            holder.tvItemBlBlackUser.setText(userName);
            holder.tvItemBlBlackUser.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A tap on the user's own row opens their own photo page. Any other row opens
                    // that user's home page, given the userId.
                    if (UserManager.getInstance().getUserInfo(BlackListActivity.this.getContext()).getUserId().equals(userId))
                    {
                        Intent intent = new Intent(BlackListActivity.this, MyStreetPhotoActivity.class);
                        BlackListActivity.this.startActivityForResult(intent, 0);
                    }
                    else
                    {
                        Intent intent = new Intent(BlackListActivity.this, PersonalHomepageActivity.class);
                        intent.putExtra("userId", userId);
                        BlackListActivity.this.startActivityForResult(intent, 0);
                    }
                }
            });
            holder.btnItemBlRemove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String url = UrlTools.getUrl(BlackListActivity.this, R.string.updateBlacklist);
                    // Posts the current user, the listed user's id and flag "1" to the
                    // updateBlacklist endpoint.
                    Map<String, Object> params = new HashMap<String, Object>()
                    {
                        {
                            this.put("userId", UserManager.getInstance().getUserInfo(BlackListActivity.this.getContext()).getUserId());
                            this.put("blacklistId", userId);
                            this.put("flag", "1");
                        }
                    };
                    HttpHelper.post(url, params, new ResponseCallback(BlackListActivity.this)
                    {
                        @Override
                        protected void onResponseBizOk(Map<String, Object> resMap)
                        {
                            // Removes the captured row map rather than the position, so the right
                            // row goes even if the list has shifted since this row was bound.
                            BlackListActivity.this.blackList.remove(item);
                            BlackListAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            });
            return convertView;
        }
    }
}
