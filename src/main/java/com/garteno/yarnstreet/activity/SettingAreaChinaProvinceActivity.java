/*
 * Lists the cities of one province, fetched from the getCityList endpoint, and returns the tapped
 * city to the screen that started it. onCreate reads area, country, provinceId and provinceName
 * from the intent, binds the adapter to an empty list and posts one request filtered by
 * provinceId; the callback appends the rows and refreshes the list. Choosing a city packs every
 * value received, plus cityId and cityName, into a result intent, sets RESULT_OK and finishes, so
 * the caller receives the whole selection at once.
 */
package com.garteno.yarnstreet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingAreaChinaProvinceActivity extends BaseActivity {

	/**
	 * Only page 1 is fetched, so no more than this many cities are requested for a province.
	 */
	private static final int PAGE_SIZE = 1000;
	private String area;
	private String country;
	/**
	 * Read from the extras in onCreate before getCityList runs, because both the request and the
	 * result intent use them.
	 */
	private String provinceId;
	private String provinceName;
	/**
	 * Shared by reference with the adapter; the response callback appends into it directly.
	 */
	private List<Map<String, Object>> cityList;
	private CityListAdapter adapter;
	private ListView lvP121311ListContainer;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_setting_area_china_province;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_setting_area_china_province;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle parameter = getIntent()
				.getExtras();
        if (parameter != null) {
        	area = parameter.getString("area");
        	country = parameter.getString("country");
			provinceId = parameter.getString("provinceId");
			provinceName = parameter.getString("provinceName");
        }

        cityList = new ArrayList<Map<String, Object>>();
        adapter = new CityListAdapter(this, cityList);

        lvP121311ListContainer = (ListView) findViewById(R.id.lvP121311ListContainer);
        lvP121311ListContainer.setAdapter(adapter);

        getCityList();
	}

	/**
	 * 城市
	 */
	private void getCityList() {
		String url = UrlTools.getUrl(this, R.string.getCityList);

		Map<String, Object> params = new HashMap<String, Object>() {
			private static final long serialVersionUID = 1L;

			{
				put("pagesize", PAGE_SIZE);
				put("current", 1);
				// Captured when the map is built, so provinceId must already be set from the
				// extras; it is null if none was passed.
				put("provinceId", provinceId);
			}
		};

		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				// Each entry of data.info must carry cityId and cityName as strings, or the casts
				// in getView fail.
				List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map<String, Object>) resMap.get("data")).get("info");
				cityList.addAll(infoList);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/*
	 * 城市列表适配器
	 */
	private class CityListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private List<Map<String, Object>> mData;

		public CityListAdapter(Context context, List<Map<String, Object>> data) {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CityItemViewHolder holder = null;
			// Inflates item_city only for a new row; a recycled row keeps its holder in the view
			// tag.
			if (convertView == null) {

				holder = new CityItemViewHolder();
				convertView = mInflater.inflate(R.layout.item_city, null);
				holder.btnP121311ItemCity = (Button) convertView.findViewById(R.id.btnP121311ItemCity);

				convertView.setTag(holder);

			} else {

				holder = (CityItemViewHolder) convertView.getTag();

			}

			final String cityId = (String) mData.get(position).get("cityId");
			final String cityName = (String) mData.get(position).get("cityName");
			holder.btnP121311ItemCity.setText(cityName);

			holder.btnP121311ItemCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Intent data = new Intent();

                	// The toPage extra names SettingAreaActivity; it travels back to the caller
                	// with the area, country, province and city values.
                	data.putExtra(getString(R.string.toPage), SettingAreaActivity.class.getName());
                	data.putExtra("area", area);
                	data.putExtra("country", country);
                    data.putExtra("provinceId", provinceId);
                    data.putExtra("provinceName", provinceName);
                    data.putExtra("cityId", cityId);
                    data.putExtra("cityName", cityName);
                    setResult(RESULT_OK, data);
                    finish();
                }
			});

			return convertView;
		}
	}

	public final class CityItemViewHolder {
		public Button btnP121311ItemCity;
	}


}
