/*
 * Lets the user choose a place and returns it as the activity result. onCreate fills the list with
 * a "don't show" row and starts a single AMap location request. When that fix arrives, the city,
 * city code and coordinates are recorded, the map's location layer is fed, and a refresh is
 * started. search() runs a reverse-geocode search around the fix when there is no keyword, or a
 * paged POI search in the located city when there is one. Both result callbacks use the shared
 * status field either to rebuild the list, as no-show row, city row and then results, or to append
 * a page. Tapping a row finishes with its POI id and, for every row except "don't show", the city,
 * name and coordinates. The map view gets each lifecycle call forwarded from the activity.
 */
package com.garteno.yarnstreet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.SingleColumnXListView;

/**
 * 位置设置
 */
public class PositionInfoActivity extends BaseActivity implements LocationSource,
        AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener, SingleColumnXListView.IXListViewListener {

    /**
     * Number of results asked for per page in a keyword POI search.
     */
    private final static int PAGE_SIZE = 10;

    private final static int STATUS_FIRST = 1;
    private final static int STATUS_REFRESH = 2;
    private final static int STATUS_MORE = 3;

    // 地图相关
    private MapView mapView;
    private AMap aMap;
    private SingleColumnXListView ivP731AddrContainer;
    /**
     * Given by the map in activate and cleared in deactivate; onLocationChanged ignores fixes
     * while it is null.
     */
    private OnLocationChangedListener mListener;
    private AMapLocationClient mLocationClient;
    private MarkerOptions markerOption;
    private String city;
    private String cityCode;
    private String keyWord;
    /**
     * Page to request next. onRefresh sets it to 0 and search increments it after each keyword
     * request, so a refresh asks for page 0 and each load-more asks for 1, 2, and so on.
     */
    private int currentPageNo = 1;
    /**
     * Set just before each search and read when a result arrives, to choose between rebuilding and
     * appending; a result arriving after a newer request is handled with the newer status.
     */
    private int status;
    /**
     * The same list object is held by the adapter, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<PoiItem> poiList;
    private String currentCheckedId;
    private PositionListAdapter adapter;

    // 当前地址信息
    private String poiName;
    private double latitude;
    private double longitude;
    /**
     * Set only by a successful location fix. Before it, search() finds nothing around a point.
     */
    private LatLng latLng;

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_position_info;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_position_info;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is passed to hideSoftInputWithTouch before normal dispatch.
        hideSoftInputWithTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentCheckedId = Constant.POI_ID_NOSHOW;

        // 页面初始化地址信息
        poiList = new ArrayList<>();
        // The "don't show" row sits at (0,0) with an empty snippet; the adapter hides its address
        // line, and a tap on it returns only the POI id.
        PoiItem poiItem = new PoiItem(Constant.POI_ID_NOSHOW, new LatLonPoint(0, 0), "不显示设置", "");
        poiList.add(poiItem);

        ivP731AddrContainer = (SingleColumnXListView) findViewById(R.id.ivP731AddrContainer);
        adapter = new PositionListAdapter(this, poiList);
        ivP731AddrContainer.setAdapter(adapter);
        // Pull-to-load is enabled, but onLoadMore stops at once unless a keyword search is active.
        ivP731AddrContainer.setPullLoadEnable(true);
        ivP731AddrContainer.setXListViewListener(this);

        // 地址点击事件
        markerOption = new MarkerOptions();

        // 初始化地图相关参数
        initLocationParams(savedInstanceState);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * 初始化地图相关参数
     */
    private void initLocationParams(Bundle savedInstanceState) {
        mapView = (MapView) findViewById(R.id.mP731Map);
        // The saved state must reach the map view here, and the other lifecycle methods below
        // forward their calls the same way.
        mapView.onCreate(savedInstanceState);// 此方法必须重写

        aMap = mapView.getMap();
        // 地图类型,普通
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        // 设置定位监听
        aMap.setLocationSource(this);
        // 设置默认定位按钮是否显示
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        // 设置为true表示显示定位层并可触发定位,false表示隐藏定位层并不可触发定位,默认是false
        aMap.setMyLocationEnabled(true);

        // 初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(this);
        // 初始化AMapLocationClientOption对象
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        // 设置为高精度定位模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        // 设置为true,表示返回的定位信息会包含地址描述
        locationOption.setNeedAddress(true);
        // 设置为true,表示定位一次后就直接关闭定位请求
        locationOption.setOnceLocation(true);
        // 设置是否允许扫描WiFi,设置为true,开启wifi扫描
        locationOption.setWifiActiveScan(true);
        // 设置是否允许模拟位置,默认为false,不允许模拟位置
        locationOption.setMockEnable(false);
        // 设置定位间隔,单位毫秒
        locationOption.setInterval(2000L);
        // 给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(locationOption);
        // 启动定位
        mLocationClient.startLocation();
    }

    private void initView() {
        final TextView evP731SearchText = (TextView) findViewById(R.id.evP731SearchText);
        evP731SearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An IME search action or an Enter key starts a search; event is null when the
                // call comes from an IME action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Trimmed text; an empty keyword makes the refresh search around the located
                    // point instead of by name.
                    keyWord = evP731SearchText.getText().toString().trim();
                    onRefresh();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (mListener != null && amapLocation != null) {
            // Error code 0 marks a successful fix; any other code only shows a message and leaves
            // latLng unset.
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                city = amapLocation.getCity();
                cityCode = amapLocation.getCityCode();
                latLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                // 添加城市项
                PoiItem cityItem = new PoiItem(Constant.POI_ID_CITY, new LatLonPoint(0, 0), city, "");
                // The city row is appended at once, so it is visible before the search returns; a
                // successful refresh rebuilds the list anyway.
                poiList.add(cityItem);

                mListener.onLocationChanged(amapLocation);

                // The keyword is cleared, so the refresh triggered by a new fix is always a
                // reverse-geocode search around it.
                keyWord = null;
                onRefresh();
            } else {
                CommonUtil.showSimpleInfo(PositionInfoActivity.this, "定位失败，请检查GPS或网络。");
            }
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        mListener = null;
        // The client is stopped and destroyed when the map turns off its location layer.
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // A non-zero code counts as failure; both stopRefresh and stopLoadMore are called because
        // the result does not say which gesture started the search.
        if (rCode != 0) {
            CommonUtil.showSimpleInfo(PositionInfoActivity.this, "位置搜索失败，请检查GPS或网络。");
            ivP731AddrContainer.stopRefresh();
            ivP731AddrContainer.stopLoadMore();
            return;
        }
        List<PoiItem> itemList = regeocodeResult.getRegeocodeAddress().getPois();
        // A reverse-geocode result has no pages. It only arrives for a refresh, because onLoadMore
        // never searches without a keyword.
        if (status == STATUS_REFRESH) {
            // 初始化位置列表
            poiList.clear();
            PoiItem poiItem = new PoiItem(Constant.POI_ID_NOSHOW, new LatLonPoint(0, 0), "不显示设置", "");
            poiList.add(poiItem);

            // 添加城市项
            PoiItem cityItem = new PoiItem(Constant.POI_ID_CITY, new LatLonPoint(0, 0), city, "");
            poiList.add(cityItem);

            poiList.addAll(itemList);
            adapter.notifyDataSetChanged();
            ivP731AddrContainer.stopRefresh();
        } else if (status == STATUS_MORE) {
            poiList.addAll(itemList);
            adapter.notifyDataSetChanged();
            ivP731AddrContainer.stopLoadMore();
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        if (rCode != 0) {
            CommonUtil.showSimpleInfo(PositionInfoActivity.this, "位置搜索失败，请检查GPS或网络。");
            ivP731AddrContainer.stopRefresh();
            ivP731AddrContainer.stopLoadMore();
            return;
        }
        List<PoiItem> itemList = poiResult.getPois();
        // On refresh the list becomes the no-show row, the city row and page 0; on load-more the
        // page is appended after the rows already shown.
        if (status == STATUS_REFRESH) {
            poiList.clear();
            PoiItem poiItem = new PoiItem(Constant.POI_ID_NOSHOW, new LatLonPoint(0, 0), "不显示设置", "");
            poiList.add(poiItem);

            // 添加城市项
            PoiItem cityItem = new PoiItem(Constant.POI_ID_CITY, new LatLonPoint(0, 0), city, "");
            poiList.add(cityItem);

            poiList.addAll(itemList);
            adapter.notifyDataSetChanged();
            ivP731AddrContainer.stopRefresh();
        } else if (status == STATUS_MORE) {
            poiList.addAll(itemList);
            adapter.notifyDataSetChanged();
            ivP731AddrContainer.stopLoadMore();
        }
    }


    @Override
    public void onRefresh() {
        // Resets paging, so the search below requests the first page again.
        currentPageNo = 0;

        status = STATUS_REFRESH;
        search();
    }

    @Override
    public void onLoadMore() {
        status = STATUS_MORE;
        // Without a keyword there is nothing to page through, so the load-more spinner is stopped
        // at once.
        if (keyWord == null || keyWord.isEmpty()) {
            ivP731AddrContainer.stopLoadMore();
        } else {
            search();
        }
    }

    private void search() {
        if (keyWord == null || keyWord.isEmpty()) {
            // gps定位
            if (latLng == null) {
                // No fix (yet): there is no point to search around.
                ivP731AddrContainer.stopRefresh();
                // Nothing is searched until a fix exists, because search has no point to search
                // around.
                return;
            }
            LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
            GeocodeSearch geocoderSearch = new GeocodeSearch(this);
            geocoderSearch.setOnGeocodeSearchListener(this);
            // Reverse-geocode query with a 200 radius around the fix, using AMap coordinates; the
            // result arrives in onRegeocodeSearched.
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
            geocoderSearch.getFromLocationAsyn(query);
        } else {
            // poi搜索
            PoiSearch.Query query = new PoiSearch.Query(keyWord, "", cityCode);
            query.setPageSize(PAGE_SIZE);
            // Uses the current page before the increment below, so consecutive calls walk through
            // the pages in order.
            query.setPageNum(currentPageNo);
            PoiSearch poiSearch =  new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();
            currentPageNo++;
        }
    }

    /**
     * 地址列表适配器
     *
     */
    private class PositionListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<PoiItem> mData;

        public PositionListAdapter(Context context, List<PoiItem> data) {
            mInflater = LayoutInflater.from(context);
            mData = data;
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
            // The position serves as the id; rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PositionItemViewHolder holder;
            if (convertView == null) {
                holder = new PositionItemViewHolder();

                convertView = mInflater.inflate(R.layout.item_position_info, null);

                holder.rlP731ItemContainer = (RelativeLayout) convertView.findViewById(R.id.rlP731ItemContainer);
                holder.tvP731PoiName = (TextView) convertView.findViewById(R.id.tvP731PoiName);
                holder.tvP731Adress = (TextView) convertView.findViewById(R.id.tvP731Adress);

                convertView.setTag(holder);
            } else {
                // A recycled row keeps its holder in the tag, so its child views are not looked up
                // again.
                holder = (PositionItemViewHolder) convertView.getTag();
            }

            final String title = mData.get(position).getTitle();
            final String address = mData.get(position).getSnippet();
            final LatLonPoint latLonPoint = mData.get(position).getLatLonPoint();
            // 这个字段就是标识位置的数值
            final String poiId = mData.get(position).getPoiId();

            holder.tvP731PoiName.setText(title);
            holder.tvP731Adress.setText(address);

            // Both placeholder rows, "don't show" and the city, hide the address line; every other
            // row shows it.
            if (Constant.POI_ID_NOSHOW.equals(poiId) || Constant.POI_ID_CITY.equals(poiId)) {
                holder.tvP731Adress.setVisibility(View.GONE);
            } else {
                holder.tvP731Adress.setVisibility(View.VISIBLE);
            }

            holder.rlP731ItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentCheckedId = poiId;
                    poiName = title;
                    // Placeholder rows were built at (0,0), so a tap on the city row sends
                    // latitude and longitude of 0.
                    latitude = latLonPoint.getLatitude();
                    longitude = latLonPoint.getLongitude();

                    Intent data = new Intent();
                    data.putExtra("poiId", currentCheckedId);
                    // The "don't show" choice returns only its POI id; every other row also
                    // returns the city, name and coordinates.
                    if (!Constant.POI_ID_NOSHOW.equals(currentCheckedId)) {
                        data.putExtra("city", city);
                        data.putExtra("poiName", poiName);
                        data.putExtra("latitude", latitude);
                        data.putExtra("longitude", longitude);
                    }
                    setResult(RESULT_OK, data);
                    finish();
                }
            });

            return convertView;
        }

    }

    /**
     * Holds a row's three child views and is stored as the row's tag by the adapter.
     */
    public final class PositionItemViewHolder {
        public RelativeLayout rlP731ItemContainer;
        public TextView  tvP731PoiName;
        public TextView tvP731Adress;
    }

}
