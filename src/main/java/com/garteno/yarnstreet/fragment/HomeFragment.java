/*
 * Builds a home screen with an auto-cycling ad banner above a paged, multi-column list of street
 * photos, filtered by one of three categories chosen through a tab bar. onCreateView wires the
 * list, adapter and header and requests the banner, and onResume starts the first photo load or
 * re-fetches every page already shown. Refresh, load-more, tab taps and horizontal flings all go
 * through getStreetPhotoList, whose response or fallback is applied by setStatus. The fields
 * currentPageNo, chkOption and streetPhotoList are shared by all of these: they decide the next
 * request and the rows the adapter draws. While scrolling, the tab bar is moved between the header
 * and a floating container so that it sticks at the top.
 */
package com.garteno.yarnstreet.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.activity.StreetPhotoDetailActivity;
import com.garteno.yarnstreet.model.ViewInfo;
import com.garteno.yarnstreet.util.AsyncImageLoader;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.garteno.yarnstreet.view.CustomScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.MeMultiColumnXListView;

/**
 * 首页
 */
public class HomeFragment extends Fragment implements MeMultiColumnXListView.IXListViewListener, CustomScrollView.OnScrollListener {
    private Activity activity;
    /**
     * Given the same list object as streetPhotoList, so setStatus edits that list in place and
     * then only needs notifyDataSetChanged.
     */
    private StreetPhotoListAdapter adapter;
    private List<Map<String, Object>> streetPhotoList;
    // Adpater中使用
    private CustomScrollView lvP7ListContainer;
    private RelativeLayout rlP7AdContainer;
    /**
     * Looked up from the child fragment manager only when a banner response holds at least one
     * entry.
     */
    private AdBannerFragment cycleViewPager;
    /**
     * Created fresh in onCreateView and only appended to afterwards; holds the banner pages,
     * including the two padding copies added by initAdBanner.
     */
    private List<ViewInfo> adInfos;

    private int tlP7OptionsTop;
    /**
     * Fragment root; headerView is inflated separately and becomes the list's header item through
     * getHeaderHolder.
     */
    private View view;
    private View headerView;
    // 当前页码
    private int currentPageNo = 0;

    /**
     * Rows per request; after two pages, a load-more asks for page 3 of size 10, and a reload asks
     * for page 1 of size 20.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Computed once, on the first bind, and reused for every photo cell.
     */
    private int photoHeight = 0;
    // 检索类型：1.有趣，2.热门，3.同城
    private int chkOption = 1;

    /**
     * FIRST is the initial load and REFRESH is the pull-down reset; both replace the rows and are
     * the only statuses whose responses are cached.
     */
    private static final int STATUS_FIRST = 1;
    private static final int STATUS_REFRESH = 2;
    /**
     * MORE appends the next page; RELOAD re-fetches every loaded row in one request without
     * advancing the page count.
     */
    private static final int STATUS_MORE = 3;
    private static final int STATUS_RELOAD = 4;

    // 左右滑动最小距离
    private static final int FLING_MIN_DISTANCE = 300;

    public int getChkOption() {
        return chkOption;
    }

    /**
     * Creates the list state and adapter before any request is made, because the network callbacks
     * and setStatus write into streetPhotoList and the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_home, container, false);

        activity = getActivity();
        adInfos = new ArrayList<ViewInfo>();
        streetPhotoList = new ArrayList<Map<String, Object>>();
        lvP7ListContainer = (CustomScrollView) view.findViewById(R.id.lvP7ListContainer);
        adapter = new StreetPhotoListAdapter(activity, streetPhotoList);
        lvP7ListContainer.setAdapter(adapter);

        lvP7ListContainer.setPullLoadEnable(true);
        lvP7ListContainer.setXListViewListener(this);
        lvP7ListContainer.setHasVisiableHeader(true);
        lvP7ListContainer.setOnScrollListener(this);

        headerView = inflater.inflate(R.layout.home_header, null);
        rlP7AdContainer = (RelativeLayout) headerView.findViewById(R.id.rlP7AdContainer);

        // The cast assumes the ad container sits in a LinearLayout; its height becomes two fifths
        // of the display width, so a 1080-wide display gives 432.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rlP7AdContainer.getLayoutParams();
        params.height = this.getActivity().getWindowManager().getDefaultDisplay().getWidth() * 2 / 5;
        rlP7AdContainer.setLayoutParams(params);

        // 初始化界面事件
        initEvent();

        // 广告条数据
        currentPageNo = 0;
        // Only the banner is requested here; the photo list is first fetched in onResume, which
        // sees currentPageNo as 0 and uses STATUS_FIRST.
        getBannerList();

        return view;
    }

    /**
     * The first resume loads page 1, and later resumes (for example after the detail screen
     * closes) reload all loaded rows at once; with 3 pages loaded, the request is pagesize 30,
     * current 1. If the first page came back empty, currentPageNo is still 0, so FIRST runs again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (currentPageNo != 0) {
            // 刷新显示列表
            getStreetPhotoList(HomeFragment.STATUS_RELOAD);
        } else {
            getStreetPhotoList(HomeFragment.STATUS_FIRST);
        }
    }

    /**
     * 滑动监听
     */
    @Override
    public void onScroll() {
        if (view != null) {
            RelativeLayout rlP7OptionContainerFloat = (RelativeLayout) view.findViewById(R.id.rlP7OptionContainerFloat);
            RelativeLayout rlP7OptionContainer = (RelativeLayout) headerView.findViewById(R.id.rlP7OptionContainer);

            // One array serves both screen lookups; floatTop is copied out before the second call
            // overwrites it.
            int[] location = new int[2];
            rlP7OptionContainerFloat.getLocationOnScreen(location);
            // 浮动层
            int floatTop = location[1];
            // 原层
            int srcTop = -1;
            if (rlP7OptionContainer != null) {
                rlP7OptionContainer.getLocationOnScreen(location);
                srcTop = location[1];
            }

            // 默认看定位条图层是否存在
            TableLayout tlP7Options = (TableLayout) headerView.findViewById(R.id.tlP7Options);
            if (tlP7Options == null) {
                tlP7Options = (TableLayout) view.findViewById(R.id.tlP7Options);
            }
            // When the header slot has scrolled up to or past the floating container (float top
            // 200, slot top 150), the table moves into the float; when the slot is below it again,
            // the table moves back. The parent checks keep either move from repeating on every
            // scroll event.
            if (floatTop >= srcTop) {
                // 搬浮动层
                if (tlP7Options != null && tlP7Options.getParent() != rlP7OptionContainerFloat) {
                    rlP7OptionContainer.removeView(tlP7Options);
                    rlP7OptionContainerFloat.addView(tlP7Options);
                }
            } else {
                // 搬原层
                if (tlP7Options != null && tlP7Options.getParent() != rlP7OptionContainer) {
                    rlP7OptionContainerFloat.removeView(tlP7Options);
                    rlP7OptionContainer.addView(tlP7Options);
                }
            }
        }

    }

    /**
     * 触摸事件
     */
    @Override
    public void onFling(float startX, float startY, float endX, float endY) {
        // 只处理左右滑动
        if (Math.abs(startX - endX) > Math.abs(startY - endY) * 3) {
            if (startX - endX > FLING_MIN_DISTANCE) {
                // 向左
                chkOption++;
                if (chkOption > 3) {
                    chkOption = 3;
                }
                setOptionCheckStatus();
            } else if (endX - startX > FLING_MIN_DISTANCE) {
                // 向右
                chkOption--;
                if (chkOption <= 0) {
                    chkOption = 1;
                }
                setOptionCheckStatus();
            }
        }
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        ViewTreeObserver vto = rlP7AdContainer.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                tlP7OptionsTop = rlP7AdContainer.getBottom();
                rlP7AdContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        RadioButton rbP7OptionInteresting = (RadioButton) headerView.findViewById(R.id.rbP7OptionInteresting);
        // Unchecking the other radios inside setOptionCheckStatus also calls their listeners with
        // isChecked false, which are ignored, so a tap causes exactly one onRefresh.
        rbP7OptionInteresting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chkOption = 1;
                    setOptionCheckStatus();

                    // 刷新显示列表
                    onRefresh();
                }
            }
        });

        RadioButton rbP7OptionPopular = (RadioButton) headerView.findViewById(R.id.rbP7OptionPopular);
        rbP7OptionPopular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chkOption = 2;
                    setOptionCheckStatus();

                    // 刷新显示列表
                    onRefresh();
                }
            }
        });

        RadioButton rbP7OptionSameCity = (RadioButton) headerView.findViewById(R.id.rbP7OptionSameCity);
        rbP7OptionSameCity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chkOption = 3;
                    setOptionCheckStatus();

                    // 刷新显示列表
                    onRefresh();
                }
            }
        });
    }

    /**
     * 菜单勾选事件
     */
    private void setOptionCheckStatus() {
        TableRow trP7OptionRow = (TableRow) getView().findViewById(R.id.trP7OptionRow);
        RadioButton rbP7OptionInteresting = (RadioButton) getView().findViewById(R.id.rbP7OptionInteresting);
        RadioButton rbP7OptionPopular = (RadioButton) getView().findViewById(R.id.rbP7OptionPopular);
        RadioButton rbP7OptionSameCity = (RadioButton) getView().findViewById(R.id.rbP7OptionSameCity);
        switch (chkOption) {
            case 1:
                trP7OptionRow.setBackgroundResource(R.mipmap.left);
                rbP7OptionInteresting.setChecked(true);
                rbP7OptionInteresting.setTextColor(getResources().getColor(R.color.colorPrimary));
                rbP7OptionPopular.setChecked(false);
                rbP7OptionPopular.setTextColor(getResources().getColor(R.color.fontGray));
                rbP7OptionSameCity.setChecked(false);
                rbP7OptionSameCity.setTextColor(getResources().getColor(R.color.fontGray));
                break;
            case 2:
                trP7OptionRow.setBackgroundResource(R.mipmap.middle);
                rbP7OptionInteresting.setChecked(false);
                rbP7OptionInteresting.setTextColor(getResources().getColor(R.color.fontGray));
                rbP7OptionPopular.setChecked(true);
                rbP7OptionPopular.setTextColor(getResources().getColor(R.color.colorPrimary));
                rbP7OptionSameCity.setChecked(false);
                rbP7OptionSameCity.setTextColor(getResources().getColor(R.color.fontGray));
                break;
            case 3:
                trP7OptionRow.setBackgroundResource(R.mipmap.right);
                rbP7OptionInteresting.setChecked(false);
                rbP7OptionInteresting.setTextColor(getResources().getColor(R.color.fontGray));
                rbP7OptionPopular.setChecked(false);
                rbP7OptionPopular.setTextColor(getResources().getColor(R.color.fontGray));
                rbP7OptionSameCity.setChecked(true);
                rbP7OptionSameCity.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            default:
                break;
        }
    }

    /**
     * 广告选项卡监听器
     */
    private ViewChangeBaseFragment.ImageCycleViewListener mAdCycleViewListener = new ViewChangeBaseFragment.ImageCycleViewListener() {

        @Override
        public void onImageClick(ViewInfo info, int position, View imageView) {
            String url = null;
            if (info.getUrl() != null && info.getUrl().length() > 0) {
                url = info.getUrl();
            }
            if (url != null) {
                Uri uri;
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    uri = Uri.parse(url);
                } else {
                    uri = Uri.parse("http://" + url);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

        @Override
        public void onViewSelected(ViewInfo info, int position, View view) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    /**
     * 取得广告显示图片
     */
    private ViewInfo getAdImageView(Map<String, Object> adInfo) {
        ImageView imageView = new ImageView(activity);

        AsyncImageLoader loader = CommonUtil.getNewImageLoader(activity);
        final String image = UrlTools.getImgAbsPath(activity, (String) adInfo.get("bannerImg"));
        loader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        ViewInfo info = new ViewInfo();
        info.setId((String) adInfo.get("bannerId"));
        info.setContent((String) adInfo.get("bannerTitle"));
        info.setUrl((String) adInfo.get("bannerLink"));
        info.setView(imageView);

        return info;
    }

    /**
     * 取得广告条列表
     */
    private void getBannerList() {
        String url = UrlTools.getUrl(activity, R.string.getBannerList);

        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("pagesize", 100);
                put("current", 1);
            }
        };

        HttpHelper.post(url, params, new ResponseCallback(activity) {
            protected void onResponseBizOk(Map<String, Object> resMap) {
                if (HomeFragment.this.getActivity() != null) {
                    initAdBanner(resMap);
                }
            }

            protected void onCacheResponse(String resStr) {
                CommonUtil.cacheHttpResponse(HomeFragment.this.activity, "HomeFragment_getBannerList", resStr);
            }

            protected void onResponseError(Map<String, Object> resMap) {
                if (HomeFragment.this.getActivity() != null) {
                    String resStr = CommonUtil.getCachedHttpResponse(HomeFragment.this.activity, "HomeFragment_getBannerList");
                    if (resStr.length() > 0) {
                        Map<String, Object> cachedResMap = HttpHelper.jsonToMap(resStr);
                        initAdBanner(cachedResMap);
                    }
                }
            }
        });
    }

    /**
     * 初始化广告条
     */
    private void initAdBanner(Map<String, Object> resMap) {
        // 广告条的数据处理
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map<String, Object>) resMap.get("data")).get("info");
        if (infoList.size() > 0) {
            cycleViewPager = (AdBannerFragment) getChildFragmentManager().findFragmentById(R.id.frgP7AdBanner);
            // 定义广告数据列表
            adInfos.add(getAdImageView(infoList.get(infoList.size() - 1)));

            for (Map<String, Object> info : infoList) {
                adInfos.add(getAdImageView(info));
            }
            adInfos.add(getAdImageView(infoList.get(0)));

            cycleViewPager.setCycle(true);
            cycleViewPager.setData(adInfos, mAdCycleViewListener);
            cycleViewPager.setWheel(true);
            cycleViewPager.setTime(3000);
            cycleViewPager.setIndicatorCenter();
        }
    }

    /**
     * 取得街拍列表
     */
    private void getStreetPhotoList(final int status) {
        String url = UrlTools.getUrl(activity, R.string.getStreetsnapList);

        Map<String, Object> params = new HashMap<String, Object>() {
            {
                // REFRESH has reset currentPageNo to 0 beforehand, so it also asks for page 1 of
                // size 10.
                if (status != STATUS_RELOAD) {
                    put("pagesize", PAGE_SIZE);
                    put("current", currentPageNo + 1);
                } else {
                    // 刷新数据
                    put("pagesize", currentPageNo * PAGE_SIZE);
                    put("current", 1);
                }

                put("userId", UserManager.getInstance().getUserInfo(getContext()) == null ? null : UserManager.getInstance().getUserInfo(getContext()).getUserId());
                put("type", chkOption);

                if (chkOption == 3) {
                    if (Constant.AREA_CHINA.equals(UserManager.getInstance().getCurrentCountry())) {
                        put("place", UserManager.getInstance().getCurrentCity());
                    } else {
                        put("place", UserManager.getInstance().getCurrentCountry());
                    }
                    put("cityFlag", UserManager.getInstance().getPositionFlag());
                }
            }
        };

        HttpHelper.post(url, params, new ResponseCallback(activity) {
            protected void onResponseBizOk(Map<String, Object> resMap) {
                if (HomeFragment.this.getActivity() != null) {
                    setStatus(status, resMap);
                }
            }

            // Only first-page responses are cached, one per category, so an offline fallback
            // always shows page 1 of that category.
            protected void onCacheResponse(String resStr) {
                if (status == STATUS_FIRST || status == STATUS_REFRESH) {
                    CommonUtil.cacheHttpResponse(HomeFragment.this.activity, "HomeFragment_getStreetPhotoList_" + chkOption, resStr);
                }
            }

            // For FIRST and REFRESH, a failure replays the cached page, or builds an empty
            // response so that setStatus still clears the rows, stops the refresh header and, on
            // tab 1, shows the empty-state panel. MORE only stops the footer, and RELOAD leaves
            // the list as it is.
            protected void onResponseError(Map<String, Object> resMap) {
                if (HomeFragment.this.getActivity() != null) {

                    if (status == STATUS_FIRST || status == STATUS_REFRESH) {
                        String resStr = CommonUtil.getCachedHttpResponse(HomeFragment.this.activity, "HomeFragment_getStreetPhotoList_" + chkOption);
                        if (resStr.length() > 0) {
                            Map<String, Object> cachedResMap = HttpHelper.jsonToMap(resStr);
                            setStatus(status, cachedResMap);
                        } else {
                            resMap = new HashMap<String, Object>();
                            Map<String, Object> dataMap = new HashMap<String, Object>();
                            // setStatus reads totalnum as a String
                            dataMap.put("totalnum", "0");

                            List<Map<String, Object>> infoList = new ArrayList<Map<String, Object>>();
                            dataMap.put("info", infoList);

                            resMap.put("data", dataMap);
                            setStatus(status, resMap);
                        }
                    } else if (status == STATUS_MORE) {
                        lvP7ListContainer.stopLoadMore();
                    }
                }
            }
        });
    }

    /**
     * 后续处理
     */
    @SuppressWarnings("unchecked")
    private void setStatus(int status, Map<String, Object> resMap) {
        Map<String, Object> data = (Map<String, Object>) resMap.get("data");
        List<Map<String, Object>> infoList = (List<Map<String, Object>>) data.get("info");
        int totalnum = Integer.parseInt((String) data.get("totalnum"));

        RelativeLayout rlP7NoStreetPhoto = (RelativeLayout) headerView.findViewById(R.id.rlP7NoStreetPhoto);
        // Only tab 1 shows the empty-state panel, and while it is shown both pull-refresh and
        // load-more are disabled; the other tabs always keep both enabled.
        if (chkOption == 1) {
            if (totalnum > 0) {
                rlP7NoStreetPhoto.setVisibility(View.GONE);
                lvP7ListContainer.setPullRefreshEnable(true);
                lvP7ListContainer.setPullLoadEnable(true);
            } else {
                rlP7NoStreetPhoto.setVisibility(View.VISIBLE);
                lvP7ListContainer.setPullRefreshEnable(false);
                lvP7ListContainer.setPullLoadEnable(false);
            }
        } else {
            rlP7NoStreetPhoto.setVisibility(View.GONE);
            lvP7ListContainer.setPullRefreshEnable(true);
            lvP7ListContainer.setPullLoadEnable(true);
        }

        // An empty page does not advance the count, so the next load-more asks for the same page
        // number again.
        if (status != STATUS_RELOAD && infoList.size() > 0) {
            currentPageNo++;
        }

        // Every status except MORE replaces the rows; with 2 pages loaded, a RELOAD that returns
        // 20 rows clears the list, refills it with those 20, and keeps currentPageNo at 2.
        if (status != STATUS_MORE) {
            streetPhotoList.clear();
        }

        for (Map<String, Object> info : infoList) {
            streetPhotoList.add(info);
        }

        // Each branch notifies the adapter; REFRESH also stops the pull header, and MORE also
        // stops the load-more footer.
        if (status == STATUS_FIRST || status == STATUS_RELOAD) {
            adapter.notifyDataSetChanged();

        } else if (status == STATUS_REFRESH) {

            adapter.notifyDataSetChanged();
            lvP7ListContainer.stopRefresh();

        } else if (status == STATUS_MORE) {

            adapter.notifyDataSetChanged();
            lvP7ListContainer.stopLoadMore();
        }
    }

    /**
     * Also reached from the tab listeners; resetting to 0 makes the request ask for page 1, and
     * setStatus then clears the old rows.
     */
    @Override
    public void onRefresh() {
        currentPageNo = 0;
        getStreetPhotoList(STATUS_REFRESH);
    }

    @Override
    public void onLoadMore() {
        // Asks for page currentPageNo + 1, and the rows that come back are appended.
        getStreetPhotoList(STATUS_MORE);
    }

    /**
     * 街拍列表Adapter
     */
    private class StreetPhotoListAdapter extends MeMultiColumnXListView.XListAdapter<StreetPhotoItemViewHolder, Map<String, Object>> {
        private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
        private List<Map<String, Object>> mData;

        public StreetPhotoListAdapter(Context context, List<Map<String, Object>> data) {
            super(context, data);
            mInflater = LayoutInflater.from(context);
            mData = data;
        }

        @Override
        public StreetPhotoItemViewHolder onXListCreateViewHolder(ViewGroup viewGroup, int type) {
            StreetPhotoItemViewHolder holder = null;

            View convertView = mInflater.inflate(R.layout.item_street_photo, null);
            holder = new StreetPhotoItemViewHolder(convertView);

            holder.rlItemSpStreetPhotoContainer = (RelativeLayout) convertView.findViewById(R.id.rlItemSpStreetPhotoContainer);
            holder.ivItemSpStreetPhoto = (ImageView) convertView.findViewById(R.id.ivItemSpStreetPhoto);
            holder.ivItemSpUserPhoto = (ImageView) convertView.findViewById(R.id.ivItemSpUserPhoto);
            holder.tvItemSpUserName = (TextView) convertView.findViewById(R.id.tvItemSpUserName);
            holder.tvItemSpSpecContent = (TextView) convertView.findViewById(R.id.tvItemSpSpecContent);
            holder.tvItemSpPraiseSum = (TextView) convertView.findViewById(R.id.tvItemSpPraiseSum);
            holder.tvItemSpCommentSum = (TextView) convertView.findViewById(R.id.tvItemSpCommentSum);
            holder.tvItemSPArea = (TextView) convertView.findViewById(R.id.tvItemSPArea);

            return holder;
        }

        /**
         * The holder's photo1 and image fields record the URLs it is currently bound to. A holder
         * that gets recycled for another row drops any late download for its old row: the load
         * callbacks compare URLs before setting a bitmap, and the cancel callbacks report true
         * once the holder has moved on.
         */
        @Override
        public void onXListBindViewHolder(StreetPhotoItemViewHolder holder, int position) {
            // 异步加载图片(设置图片)
            AsyncImageLoader loader = CommonUtil.getNewImageLoader(HomeFragment.this.activity);

            final String streetsnapId = (String) mData.get(position).get("streetsnapId");
            final String streetsnapContent = (String) mData.get(position).get("streetsnapContent");
            final String publishTime = (String) mData.get(position).get("publishTime");
            final String userName = (String) mData.get(position).get("userName");

            final String image = UrlTools.getImgAbsPath(HomeFragment.this.activity, (String) mData.get(position).get("image"));
            final String publishPlace = (String) mData.get(position).get("publishPlace");
            final String photo1 = UrlTools.getImgAbsPath(HomeFragment.this.activity, (String) mData.get(position).get("photo1"));
            final String praiseNum = (String) mData.get(position).get("praiseNum");
            final String commentNum = (String) mData.get(position).get("commentNum");

            // Old bitmaps are cleared only when the photo URL changes, so rebinding the same row
            // keeps its picture instead of blanking it.
            if ((photo1 == null) || !(photo1.equals(holder.photo1))) {
                // 清除旧图片
                holder.ivItemSpStreetPhoto.setImageDrawable(null);
                holder.ivItemSpUserPhoto.setImageDrawable(null);
            }

            holder.image = image;
            holder.photo1 = photo1;

            loader.downloadImage(photo1, true, new AsyncImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null && photo1.equals(holder.photo1)) {
                        holder.ivItemSpStreetPhoto.setImageBitmap(bitmap);
                    }
                }
            }, new AsyncImageLoader.ImageCancelCallback() {
                @Override
                public boolean isImageCancel(String imageUrl) {
                    // 处理图片乱位问题
                    if (!imageUrl.equals(holder.photo1)) {
                        return true;
                    }

                    return false;
                }
            });

            loader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null && image.equals(holder.image)) {
                        // 处理圆形头像
                        Bitmap circleBitmap = CommonUtil.createCircleImage(bitmap);
                        if (image.equals(holder.image)) {
                            holder.ivItemSpUserPhoto.setImageBitmap(circleBitmap);
                        }
                    }
                }
            }, new AsyncImageLoader.ImageCancelCallback() {
                @Override
                public boolean isImageCancel(String imageUrl) {

                    // 处理图片乱位问题
                    if (!imageUrl.equals(holder.image)) {
                        return true;
                    }

                    return false;
                }
            });

            holder.tvItemSpUserName.setText(userName);
            holder.tvItemSpSpecContent.setText(streetsnapContent);
            holder.tvItemSpPraiseSum.setText(praiseNum);
            holder.tvItemSpCommentSum.setText(commentNum);

            // publishPlace must be non-null here; an empty place hides the area label.
            if (publishPlace.length() > 0) {
                holder.tvItemSPArea.setVisibility(View.VISIBLE);
                holder.tvItemSPArea.setText(CommonUtil.getPreString(publishPlace, 3));
            } else {
                holder.tvItemSPArea.setVisibility(View.GONE);
            }

            // Half the display width minus two 5dp margins; with a width of 1080 and dip2px
            // returning 15, that gives 540 - 30 = 510.
            if (photoHeight <= 0) {
                int marginpx = CommonUtil.dip2px(HomeFragment.this.activity, 5);

                photoHeight = HomeFragment.this.activity.getWindowManager().getDefaultDisplay().getWidth() / 2 - marginpx * 2;
            }

            ViewGroup.LayoutParams params = holder.ivItemSpStreetPhoto.getLayoutParams();
            params.height = photoHeight;
            holder.ivItemSpStreetPhoto.setLayoutParams(params);

            // Opens the detail screen for this row's streetsnapId. Because it is started through
            // the activity with request code 0, the result goes to the activity's
            // onActivityResult.
            holder.rlItemSpStreetPhotoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HomeFragment.this.activity, StreetPhotoDetailActivity.class);
                    intent.putExtra("streetsnapId", streetsnapId);

                    HomeFragment.this.activity.startActivityForResult(intent, 0);
                }
            });
        }

        /**
         * Puts the list's pull-to-refresh view inside the header layout, then wraps the whole
         * headerView as the list's header item, so the banner, tabs and empty-state panel scroll
         * together with the rows.
         */
        @Override
        public StreetPhotoItemViewHolder getHeaderHolder() {
            LinearLayout llP7PullDownRefreshContainer = (LinearLayout) headerView.findViewById(R.id.llP7PullDownRefreshContainer);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // 添加下拉刷新View
            llP7PullDownRefreshContainer.addView(lvP7ListContainer.getmHeaderView(), params);

            return new StreetPhotoItemViewHolder(headerView);
        }

        @Override
        public StreetPhotoItemViewHolder getFooterHolder() {
            // Wraps the list's own load-more footer view as the footer item.
            return new StreetPhotoItemViewHolder(lvP7ListContainer.getmFooterView());
        }
    }

    /**
     * Holds one cell's views together with the URLs it was last bound to, which the adapter uses
     * to discard late image loads.
     */
    public final class StreetPhotoItemViewHolder extends MeMultiColumnXListView.XListItemViewHolder {

        public RelativeLayout rlItemSpStreetPhotoContainer;
        public ImageView ivItemSpStreetPhoto;
        public ImageView ivItemSpUserPhoto;
        public TextView tvItemSpUserName;
        public TextView tvItemSpSpecContent;
        public TextView tvItemSpPraiseSum;
        public TextView tvItemSpCommentSum;
        public TextView tvItemSPArea;

        /**
         * URL last bound for the round user picture; photo1 is the URL last bound for the street
         * photo.
         */
        public String image;
        public String photo1;

        public StreetPhotoItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
