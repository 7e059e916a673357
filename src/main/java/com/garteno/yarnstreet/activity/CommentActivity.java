/*
 * Shows the current user's comments as a paged pull-to-refresh list and reloads it when the
 * activity is restarted. Requests follow the same path as the other list screens: getCommentList
 * sends a status code through the response callback to setStatus. STATUS_RELOAD fetches all pages
 * loaded so far in one request and does not advance the page counter. setStatus replaces the list
 * for every status except load-more, which appends. Each row loads the commenter's photo and the
 * snap's photo in the background and colors its background by read status. A tap on the photo
 * opens a profile, and a tap on the row opens the snap detail.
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

public class CommentActivity extends BaseActivity implements SingleColumnXListView.IXListViewListener
{
    /**
     * Caches a row's child views and is stored as the row view's tag for recycled rows.
     */
    public final class CommentItemViewHolder
    {
        public RelativeLayout rlP81ItemContainer;
        
        public ImageButton ibP81ItemUserPhoto;
        
        public TextView tvP81ItemUserName;
        
        public TextView tvP81ItemComment;
        
        public TextView tvP81ItemTime;
        
        public ImageView ibP81ItemStreetPhoto;
    }
    
    private SingleColumnXListView lvP81ListContainer;
    
    private CommentListAdapter adapter;
    
    /**
     * Passed from each request to its callbacks and setStatus to choose the page parameters,
     * caching, list replacement and which indicator to stop.
     */
    private final static int STATUS_FIRST = 1;
    
    private final static int STATUS_REFRESH = 2;
    
    private final static int STATUS_MORE = 3;
    
    /**
     * Used only from onRestart to refetch every loaded row at once.
     */
    private final static int STATUS_RELOAD = 4;
    
    private final static int PAGE_SIZE = 10;
    
    private List<Map<String, Object>> commentList;
    
    /**
     * Counts the non-empty pages loaded, which sets both the next page and the size of a reload
     * request.
     */
    private int currentPageNo = 0;
    
    @Override
    protected int getLayoutXmlRes()
    {
        return R.layout.activity_comment;
    }
    
    @Override
    protected int getMenuXmlRes()
    {
        return R.layout.menu_comment;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        
        super.onCreate(savedInstanceState);
        this.commentList = new ArrayList<Map<String, Object>>();
        this.lvP81ListContainer = (SingleColumnXListView)this.findViewById(R.id.lvP81ListContainer);
        this.adapter = new CommentListAdapter(this, this.commentList);
        this.lvP81ListContainer.setAdapter(this.adapter);
        this.lvP81ListContainer.setPullLoadEnable(true);
        this.lvP81ListContainer.setXListViewListener(this);
        getCommentList(STATUS_FIRST);
    }
    
    @Override
    protected void onRestart()
    {
        
        super.onRestart();
        // Refetches every row loaded so far, so rows reflect changes made while the user was away,
        // without changing the page count.
        getCommentList(STATUS_RELOAD);
    }
    
    private void getCommentList(final int status)
    {
        String url = UrlTools.getUrl(this, R.string.getCommentList);
        Map<String, Object> params = new HashMap<String, Object>()
        {
            {
                // A normal request asks for one page. A reload asks for page 1 sized to cover
                // every loaded page: with currentPageNo 3 and PAGE_SIZE 10, it sends pagesize 30
                // and current 1. With currentPageNo 0, pagesize is 0.
                if (status != STATUS_RELOAD)
                {
                    this.put("pagesize", CommentActivity.PAGE_SIZE);
                    this.put("current", CommentActivity.this.currentPageNo + 1);
                }
                else
                {
                    this.put("pagesize", CommentActivity.this.currentPageNo * CommentActivity.PAGE_SIZE);
                    this.put("current", 1);
                }
                this.put("userId", UserManager.getInstance().getUserInfo(CommentActivity.this.getContext()).getUserId());
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this)
        {
            protected void onResponseBizOk(Map<String, Object> resMap)
            {
                CommentActivity.this.setStatus(status, resMap);
            }
            
            /**
             * 有缓存就缓存返回的信息
             * 
             * @param resStr
             */
            @Override
            protected void onCacheResponse(String resStr)
            {
                // Reload and load-more responses are not cached, so the key always holds a plain
                // first page.
                if (status == STATUS_FIRST || status == STATUS_REFRESH)
                {
                    CommonUtil.cacheHttpResponse(CommentActivity.this, "CommentActivity_getCommentList", resStr);
                }
            }
            
            /**
             * 如果有缓存,出错时取缓存显示; 否则结束刷新或加载更多
             * 
             * @param resMap
             */
            @Override
            protected void onResponseError(Map<String, Object> resMap)
            {
                if (status == STATUS_FIRST || status == STATUS_REFRESH)
                {
                    String resStr = CommonUtil.getCachedHttpResponse(CommentActivity.this, "CommentActivity_getCommentList");
                    if (resStr.length() > 0)
                    {
                        Map<String, Object> map = HttpHelper.jsonToMap(resStr);
                        CommentActivity.this.setStatus(status, map);
                    }
                    else if (status == STATUS_REFRESH)
                    {
                        CommentActivity.this.lvP81ListContainer.stopRefresh();
                    }
                }
                else if (status == STATUS_MORE)
                {
                    CommentActivity.this.lvP81ListContainer.stopLoadMore();
                }
            }
        });
    }
    
    @SuppressWarnings("unchecked")
    private void setStatus(final int status, final Map<String, Object> resMap)
    {
        List<Map<String, Object>> infoList = (List<Map<String, Object>>)((Map<String, Object>)resMap.get("data")).get("info");
        // A reload returns pages already counted, so only the other statuses may advance the
        // counter.
        if (status != STATUS_RELOAD)
        {
            if (infoList.size() > 0)
            {
                this.currentPageNo++;
            }
        }
        // The first load, refresh and reload replace the whole list, while load-more appends to
        // it.
        if (status != STATUS_MORE)
        {
            this.commentList.clear();
        }
        for (Map<String, Object> item : infoList)
        {
            this.commentList.add(item);
        }
        if (status == STATUS_FIRST || status == STATUS_RELOAD)
        {
            this.adapter.notifyDataSetChanged();
        }
        else if (status == STATUS_REFRESH)
        {
            this.adapter.notifyDataSetChanged();
            this.lvP81ListContainer.stopRefresh();
        }
        else if (status == STATUS_MORE)
        {
            this.adapter.notifyDataSetChanged();
            this.lvP81ListContainer.stopLoadMore();
        }
    }
    
    @Override
    public void onRefresh()
    {
        // Empties the visible list at once, and the reset counter makes the request ask for page
        // 1.
        this.commentList.clear();
        this.adapter.notifyDataSetChanged();
        this.currentPageNo = 0;
        getCommentList(STATUS_REFRESH);
    }
    
    @Override
    public void onLoadMore()
    {
        getCommentList(STATUS_MORE);
    }
    
    /**
     * Binds each comment row to its two images, its texts, its read-state background and its tap
     * handlers.
     */
    private class CommentListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        
        private List<Map<String, Object>> mData;
        
        public CommentListAdapter(Context context, List<Map<String, Object>> mData)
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
            CommentItemViewHolder holder;
            if (convertView == null)
            {
                holder = new CommentItemViewHolder();
                convertView = this.mInflater.inflate(R.layout.item_comment, null);
                holder.rlP81ItemContainer = (RelativeLayout)convertView.findViewById(R.id.rlP81ItemContainer);
                holder.ibP81ItemUserPhoto = (ImageButton)convertView.findViewById(R.id.ibP81ItemUserPhoto);
                holder.tvP81ItemUserName = (TextView)convertView.findViewById(R.id.tvP81ItemUserName);
                holder.tvP81ItemComment = (TextView)convertView.findViewById(R.id.tvP81ItemComment);
                holder.tvP81ItemTime = (TextView)convertView.findViewById(R.id.tvP81ItemTime);
                holder.ibP81ItemStreetPhoto = (ImageView)convertView.findViewById(R.id.ibP81ItemStreetPhoto);
                convertView.setTag(holder);
            }
            else
            {
                holder = (CommentItemViewHolder)convertView.getTag();
                // 清除复用视图上残留的旧图片
                holder.ibP81ItemUserPhoto.setImageDrawable(null);
                holder.ibP81ItemStreetPhoto.setImageDrawable(null);
            }
            AsyncImageLoader loader = CommonUtil.getNewImageLoader(CommentActivity.this);
            final String commentId = (String)this.mData.get(position).get("commentId");
            String commentContent = (String)this.mData.get(position).get("commentContent");
            final String status = (String)this.mData.get(position).get("status");
            String commentTime = (String)this.mData.get(position).get("commentTime");
            final String streetsnapId = (String)this.mData.get(position).get("streetsnapId");
            String photo1 = UrlTools.getImgAbsPath(CommentActivity.this, (String)this.mData.get(position).get("photo1"));
            final String userId = (String)this.mData.get(position).get("userId");
            String userName = (String)this.mData.get(position).get("userName");
            String image = UrlTools.getImgAbsPath(CommentActivity.this, (String)this.mData.get(position).get("image"));
            final CommentItemViewHolder finalHolder = holder;
            // A late image is shown only if its view has not been reused for another row since.
            holder.ibP81ItemUserPhoto.setTag(image);
            holder.ibP81ItemStreetPhoto.setTag(photo1);
            loader.downloadImage(image, true, new AsyncImageLoader.ImageCallback()
            {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl)
                {
                    // Compares the URL handed back by the loader with the view's current tag
                    // before drawing.
                    if (bitmap != null && imageUrl.equals(finalHolder.ibP81ItemUserPhoto.getTag()))
                    {
                        finalHolder.ibP81ItemUserPhoto.setImageBitmap(bitmap);
                    }
                }
            });
            loader.downloadImage(photo1, true, new AsyncImageLoader.ImageCallback()
            {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl)
                {
                    if (bitmap != null && imageUrl.equals(finalHolder.ibP81ItemStreetPhoto.getTag()))
                    {
                        finalHolder.ibP81ItemStreetPhoto.setImageBitmap(bitmap);
                    }
                }
            });
            holder.tvP81ItemUserName.setText(userName);
            holder.tvP81ItemComment.setText(commentContent);
            holder.tvP81ItemTime.setText(commentTime);
            holder.ibP81ItemUserPhoto.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (UserManager.getInstance().getUserInfo(CommentActivity.this.getContext()).getUserId().equals(userId))
                    {
                        Intent intent = new Intent(CommentActivity.this, MyStreetPhotoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CommentActivity.this.startActivityForResult(intent, 0);
                    }
                    else
                    {
                        Intent intent = new Intent(CommentActivity.this, PersonalHomepageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("userId", userId);
                        CommentActivity.this.startActivityForResult(intent, 0);
                    }
                }
            });
            // An unread row gets colorNewMsg and a read row gets light gray. A status matching
            // neither constant sets no color here.
            if (Constant.STATUS_MSG_NOT_READ.equals(status))
            {
                holder.rlP81ItemContainer.setBackgroundColor(CommentActivity.this.getResources().getColor(R.color.colorNewMsg));
            }
            else if (Constant.STATUS_MSG_READ.equals(status))
            {
                holder.rlP81ItemContainer.setBackgroundColor(CommentActivity.this.getResources().getColor(R.color.backgroundLightGray));
            }
            holder.rlP81ItemContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the detail page of the street snap this comment belongs to, identified
                    // by its streetsnapId.
                    Intent intent = new Intent(CommentActivity.this, StreetPhotoDetailActivity.class);
                    intent.putExtra("streetsnapId", streetsnapId);
                    CommentActivity.this.startActivityForResult(intent, 0);
                }
            });
            return convertView;
        }
    }
}
