/*
 * Loads street photo posts from the server page by page and shows them in a MeMultiColumnXListView
 * with pull-to-refresh and pull-to-load-more. Every load goes through getStreetPhotoList, which
 * builds the request from a status code and currentPageNo. A successful response is handed to
 * setStatus, which advances the page counter, changes the shared streetPhotoList and stops the
 * list's indicators. The adapter holds that same list object, so it must be notified after every
 * change. First-page responses are cached and replayed when a later first-page request fails.
 */
package com.garteno.yarnstreet.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.activity.StreetPhotoDetailActivity;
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

import me.maxwin.view.MeMultiColumnXListView;

public class StreetPhotoFragment extends Fragment implements MeMultiColumnXListView.IXListViewListener {

    // 一页加载文章个数
    private static final int PAGE_SIZE = 10;

    /**
     * Status codes pick both the request parameters and how results are merged. FIRST and REFRESH
     * fetch page 1 and replace the list, and MORE appends the next page. RELOAD refetches every
     * page loaded so far in one request.
     */
    private static final int STATUS_FIRST = 1;
    private static final int STATUS_REFRESH = 2;
    private static final int STATUS_MORE = 3;
    private static final int STATUS_RELOAD = 4;

    // 当前页数
    private int currentPageNo = 0;
    private View view;
    private MeMultiColumnXListView lvP75ListContainer;
    // 街拍列表
    private List<Map<String, Object>> streetPhotoList;


    /**
     * Row photo height in pixels; 0 means not yet computed, and the first bind fills it in.
     */
    private int photoHeight = 0;

    private StreetPhotoListAdapter adapter;
    private Activity activity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_street_photo, container, false);
        activity = getActivity();
        streetPhotoList = new ArrayList<Map<String, Object>>();


        lvP75ListContainer = (MeMultiColumnXListView) view.findViewById(R.id.lvP75ListContainer);
        adapter = new StreetPhotoListAdapter(activity, streetPhotoList);

        lvP75ListContainer.setAdapter(adapter);
        /*--初始化下拉刷新，上拉加载事件--*/
        lvP75ListContainer.setPullLoadEnable(true);
        lvP75ListContainer.setXListViewListener(this);
        // Resetting here makes the next onResume do a first load rather than a reload for a
        // freshly created view.
        currentPageNo = 0;
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Coming back to a list that already has pages, for example after the detail screen,
        // refetches all loaded pages at once, so the list keeps its length.
        if (currentPageNo != 0) {
            getStreetPhotoList(STATUS_RELOAD);
        } else {
            getStreetPhotoList(STATUS_FIRST);
        }
    }


    // 获得数据列表
    private void getStreetPhotoList(final int status) {
        final UserInfo userInfo = UserManager.getInstance().getUserInfo(getContext());

        String url = UrlTools.getUrl(activity, R.string.getStreetsnapList);
        // The initializer reads currentPageNo when the request is built. With currentPageNo 2, a
        // MORE request asks for page 3 with size 10. With currentPageNo 3, a RELOAD asks for page
        // 1 with size 30.
        final Map<String, Object> params = new HashMap<String, Object>() {
            {
                if (status != STATUS_RELOAD) {
                    put("pagesize", PAGE_SIZE);
                    put("current", currentPageNo + 1);
                } else {
                    put("pagesize", currentPageNo * PAGE_SIZE);
                    put("current", 1);
                }
                // A missing UserInfo sends a null userId.
                put("userId", userInfo == null ? null : userInfo.getUserId());
                put("type", "4");
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(activity) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // The response can arrive after the fragment has left its activity; the UI is then
                // left alone.
                if (getActivity() != null) {
                    setStatus(status, resMap);
                }
            }

            @Override
            protected void onCacheResponse(String resStr) {
                // Only page-1 responses are cached, because the error fallback only replays for
                // FIRST and REFRESH.
                if (status == STATUS_FIRST || status == STATUS_REFRESH) {
                    CommonUtil.cacheHttpResponse(activity, "StreetPhotoFragment_" + "getStreetPhotoList", resStr);
                }
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                if (getActivity() != null) {
                    // When the network fails, the first page falls back to the last cached
                    // response. An empty cache string leaves the list as it is and only ends the
                    // pull indicator.
                    if (status == STATUS_FIRST || status == STATUS_REFRESH) {
                        String resStr = CommonUtil.getCachedHttpResponse(activity,
                                "StreetPhotoFragment_" + "getStreetPhotoList");
                        if (resStr.length() > 0) {
                            Map<String, Object> cachedResMap = HttpHelper.jsonToMap(resStr);
                            setStatus(status, cachedResMap);
                        } else {
                            lvP75ListContainer.stopRefresh();
                        }
                    } else if (status == STATUS_MORE) {
                        lvP75ListContainer.stopLoadMore();
                    }
                }
            }
        });

    }

    /**
     * Expects resMap to hold a "data" map with an "info" list; the casts fail on any other shape.
     */
    private void setStatus(int status, Map<String, Object> resMap) {
        List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map<String, Object>) resMap
                .get("data")).get("info");

        // The counter counts pages that returned items. An empty MORE response leaves it
        // unchanged, so the next MORE asks for the same page again. RELOAD never moves it because
        // it only refetches pages already counted. Example: after onRefresh sets 0 and 10 items
        // arrive, it becomes 1.
        if (status != STATUS_RELOAD) {
            if (infoList.size() > 0) {
                currentPageNo++;
            }
        }

        // The list is cleared rather than replaced, because the adapter keeps a reference to this
        // exact object.
        if (status != STATUS_MORE) {
            streetPhotoList.clear();
        }

        for (Map<String, Object> streetPhoto : infoList) {
            streetPhotoList.add(streetPhoto);
        }

        // Every path notifies the adapter, and REFRESH and MORE also end their own pull indicator.
        if (status == STATUS_FIRST || status == STATUS_RELOAD) {
            adapter.notifyDataSetChanged();
        } else if (status == STATUS_REFRESH) {
            adapter.notifyDataSetChanged();
            lvP75ListContainer.stopRefresh();
        } else if (status == STATUS_MORE) {
            adapter.notifyDataSetChanged();
            lvP75ListContainer.stopLoadMore();
        }
    }


    @Override
    public void onRefresh() {
        currentPageNo = 0;
        getStreetPhotoList(STATUS_REFRESH);
    }

    @Override
    public void onLoadMore() {
        getStreetPhotoList(STATUS_MORE);
    }


    /**
     * Binds rows from the fragment's streetPhotoList, which is passed in as mData.
     */
    private class StreetPhotoListAdapter extends MeMultiColumnXListView.XListAdapter<StreetPhotoItemViewHolder, Map<String, Object>> {
        private LayoutInflater mInflater;
        private List<Map<String, Object>> mData;

        public StreetPhotoListAdapter(Context context, List<Map<String, Object>> data) {
            super(context, data);
            mInflater = LayoutInflater.from(context);
            mData = data;

        }

        public StreetPhotoItemViewHolder onXListCreateViewHolder(ViewGroup viewGroup, int type) {
            View convertView = mInflater.inflate(R.layout.item_street_photo, null);
            StreetPhotoItemViewHolder holder = new StreetPhotoItemViewHolder(convertView);
            holder.rlItemSpStreetPhotoContainer = (RelativeLayout) convertView
                    .findViewById(R.id.rlItemSpStreetPhotoContainer);


            holder.ivItemSpStreetPhoto = (ImageView) convertView.findViewById(R.id.ivItemSpStreetPhoto);
            // 用户头像
            holder.ivItemSpUserPhoto = (ImageView) convertView.findViewById(R.id.ivItemSpUserPhoto);
            // 用户昵称
            holder.tvItemSpUserName = (TextView) convertView.findViewById(R.id.tvItemSpUserName);
            // 文章内容
            holder.tvItemSpSpecContent = (TextView) convertView.findViewById(R.id.tvItemSpSpecContent);

            // 文章点赞数
            holder.tvItemSpPraiseSum = (TextView) convertView.findViewById(R.id.tvItemSpPraiseSum);
            // 文章评论数
            holder.tvItemSpCommentSum = (TextView) convertView.findViewById(R.id.tvItemSpCommentSum);

            holder.tvItemSPArea = (TextView) convertView.findViewById(R.id.tvItemSPArea);


            return holder;
        }

        /**
         * Holders are reused for other rows. holder.image and holder.photo1 record the URLs the
         * row wants now, so downloads that finish for an earlier binding are dropped.
         */
        public void onXListBindViewHolder(final StreetPhotoItemViewHolder holder, int position) {
            AsyncImageLoader asyncImageLoader = CommonUtil
                    .getNewImageLoader(StreetPhotoFragment.this.activity);
            final String streetsnapId = (String) mData.get(position).get("streetsnapId");
            final String streetsnapContent = (String) mData.get(position).get("streetsnapContent");
            String publishTime = (String) mData.get(position).get("publishTime");
            String userName = (String) mData.get(position).get("userName");
            final String image = UrlTools.getImgAbsPath(activity,
                    (String) mData.get(position).get("image"));
            String publishPlace = (String) mData.get(position).get("publishPlace");
            final String photo1 = UrlTools.getImgAbsPath(activity,
                    (String) mData.get(position).get("photo1"));
            String praiseNum = (String) mData.get(position).get("praiseNum");
            String commentNum = (String) mData.get(position).get("commentNum");

            // 图片列表无缓存，清空初始图片
            if (photo1 == null || !photo1.equals(holder.photo1)) {
                holder.ivItemSpStreetPhoto.setImageDrawable(null);
                holder.ivItemSpUserPhoto.setImageDrawable(null);
            }
            holder.image = image;
            holder.photo1 = photo1;

            // The cancel callback reports a download as unwanted once the holder has been rebound
            // to another URL.
            asyncImageLoader.downloadImage(photo1, true, new AsyncImageLoader.ImageCallback() {

                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null) {
                        if (photo1.equals(holder.photo1)) {
                            holder.ivItemSpStreetPhoto.setImageBitmap(bitmap);
                        }
                    }
                }
            }, new AsyncImageLoader.ImageCancelCallback() {

                @Override
                public boolean isImageCancel(String imageUrl) {
                    return !imageUrl.equals(holder.photo1);
                }
            });

            // The avatar is cut into a circle before display, and the URL is checked again after
            // that step.
            asyncImageLoader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null && image.equals(holder.image)) {
                        bitmap = CommonUtil.createCircleImage(bitmap);
                        if (image.equals(holder.image)) {
                            holder.ivItemSpUserPhoto.setImageBitmap(bitmap);
                        }
                    }
                }
            }, new AsyncImageLoader.ImageCancelCallback() {
                @Override
                public boolean isImageCancel(String imageUrl) {
                    return !imageUrl.equals(holder.image);
                }
            });

            holder.tvItemSpUserName.setText(userName);
            holder.tvItemSpSpecContent.setText(streetsnapContent);
            holder.tvItemSpPraiseSum.setText(praiseNum);
            holder.tvItemSpCommentSum.setText(commentNum);

            // An empty place hides the area label. Otherwise the label shows the value returned by
            // CommonUtil.getPreString(publishPlace, 3).
            if (publishPlace.length() > 0) {
                holder.tvItemSPArea.setVisibility(View.VISIBLE);
                holder.tvItemSPArea.setText(CommonUtil.getPreString(publishPlace, 3));
            } else {
                holder.tvItemSPArea.setVisibility(View.GONE);
            }

            // Computed once: half the display width minus two 5dp margins. On a 1080px-wide screen
            // where 5dp converts to 15px, this gives 540 - 30 = 510.
            if (photoHeight <= 0) {
                int marginpx = CommonUtil.dip2px(activity, 5);
                photoHeight = (activity.getWindowManager().getDefaultDisplay().getWidth()) / 2 - marginpx * 2;
            }

            ViewGroup.LayoutParams params = holder.ivItemSpStreetPhoto.getLayoutParams();
            params.height = photoHeight;

            holder.ivItemSpStreetPhoto.setLayoutParams(params);

            holder.rlItemSpStreetPhotoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the detail screen for this post's id. The result goes to the activity,
                    // and returning to the list triggers onResume's reload.
                    Intent intent = new Intent(activity, StreetPhotoDetailActivity.class);
                    intent.putExtra("streetsnapId", streetsnapId);
                    activity.startActivityForResult(intent, 0);
                }
            });

        }



        /**
         * The header and footer holders wrap the list's own header and footer views rather than
         * inflated rows.
         */
        @Override
        public StreetPhotoItemViewHolder getHeaderHolder() {
            return new StreetPhotoItemViewHolder(lvP75ListContainer.getmHeaderView());
        }

        @Override
        public StreetPhotoItemViewHolder getFooterHolder() {
            return new StreetPhotoItemViewHolder(lvP75ListContainer.getmFooterView());
        }
    }


    /**
     * image and photo1 hold the URLs last bound to this row; the async image callbacks compare
     * against them.
     */
    public final class StreetPhotoItemViewHolder extends MeMultiColumnXListView.XListItemViewHolder {
        public String image;
        public String photo1;
        // 文章图片容器
        public RelativeLayout rlItemSpStreetPhotoContainer;
        // 文章图片
        public ImageView ivItemSpStreetPhoto;
        // 用户头像
        public ImageView ivItemSpUserPhoto;
        // 用户昵称
        public TextView tvItemSpUserName;
        // 文章内容
        public TextView tvItemSpSpecContent;

        // 文章点赞数
        public TextView tvItemSpPraiseSum;
        // 文章评论数
        public TextView tvItemSpCommentSum;

        public TextView tvItemSPArea;

        public StreetPhotoItemViewHolder(View itemView) {
            super(itemView);
        }
    }

}
