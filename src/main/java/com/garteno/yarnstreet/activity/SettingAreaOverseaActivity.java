/*
 * Fetches the country list and shows it grouped by the first character of each English name, one
 * list row per group with that group's countries stacked inside it. setStatus builds two shared
 * structures from the response: countryGroupList, the group keys in the order they first appear,
 * which backs the adapter, and countryGroupMap, which maps each key to its countries. getView
 * looks each row's key up in the map and inflates a clickable view per country. Tapping a country
 * sets a RESULT_OK intent with area, countryId and the Chinese name as country, then finishes.
 */
package com.garteno.yarnstreet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingAreaOverseaActivity extends BaseActivity {

	/**
	 * Only page 1 is requested, so this caps how many countries are grouped.
	 */
	private static final int PAGE_SIZE = 1000;

	private String area;

	/**
	 * Holds each group key once; the adapter's rows are exactly these keys, in insertion order.
	 */
	private List<String> countryGroupList;

	/**
	 * Must contain every key in countryGroupList, since getView iterates the list it returns for
	 * each row.
	 */
	private Map<String, List<Map<String, Object>>> countryGroupMap;

	private CountryListAdapter adapter;

	private ListView lvP12132ListContainer;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_setting_area_oversea;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_setting_area_oversea;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取传入的参数area
		Bundle parameter = getIntent().getExtras();
        if (parameter != null) {
        	area = parameter.getString("area");
        }

		countryGroupList = new ArrayList<String>();

		countryGroupMap = new HashMap<String, List<Map<String, Object>>>();

		adapter = new CountryListAdapter(this, countryGroupList);

		lvP12132ListContainer = (ListView) findViewById(R.id.lvP12132ListContainer);
		lvP12132ListContainer.setAdapter(adapter);

		getCountryList();
	}

	/**
	 * 国家
	 */
	private void getCountryList() {
		String url = UrlTools.getUrl(this, R.string.getCountryList);

		Map<String, Object> params = new HashMap<String, Object>() {

			private static final long serialVersionUID = 1L;

			{
				put("pagesize", PAGE_SIZE);
				put("current", 1);
			}
		};

		HttpHelper.post(url, params, new ResponseCallback(this) {
			@Override
			protected void onResponseBizOk(Map<String, Object> resMap) {
				setStatus(resMap);
			}
		});
	}

	private void setStatus(Map<String, Object> resMap) {
		// The response must carry data.info as a list of maps, each with a nameEnglish string of
		// at least one character for substring(0, 1).
		List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map<String, Object>) resMap.get("data")).get("info");

		for (Map<String, Object> item : infoList) {
			List<Map<String, Object>> countryList = null;

			// The key is the first character exactly as written, so "Japan" and "Jordan" share
			// group "J", while a lowercase "japan" would form its own group "j".
			String key = ((String) item.get("nameEnglish")).substring(0, 1);
			if (countryGroupMap.containsKey(key)) {
				countryList = countryGroupMap.get(key);
			} else {
				countryList = new ArrayList<Map<String, Object>>();
				countryGroupList.add(key);
				countryGroupMap.put(key, countryList);
			}

			countryList.add(item);
		}

		// One refresh after all groups are built, rather than one per item.
		adapter.notifyDataSetChanged();
	}

	/*
	 * 国家列表分组适配器
	 */
	private class CountryListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private List<String> mData;

		public CountryListAdapter(Context context, List<String> data) {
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
			CountryItemViewHolder holder = null;
			if (convertView == null) {

				holder = new CountryItemViewHolder();
				convertView = mInflater.inflate(R.layout.item_oversea_country_group, null);
				holder.llItemOcgGroupContainer = (LinearLayout) convertView.findViewById(R.id.llItemOcgGroupContainer);
				holder.tvItemOcgGroupName = (TextView) convertView.findViewById(R.id.tvItemOcgGroupName);

				convertView.setTag(holder);

			} else {

				holder = (CountryItemViewHolder) convertView.getTag();
				// A recycled row still holds the previous group's country views, so they are
				// cleared before this group's are added.
				holder.llItemOcgGroupContainer.removeAllViews();

			}

			String groupName = mData.get(position);
			holder.tvItemOcgGroupName.setText(groupName);

			List<Map<String, Object>> countryList = countryGroupMap.get(groupName);
			for (Map<String, Object> item : countryList) {
				final String countryId = (String) item.get("countryId");
				final String nameEnglish = (String) item.get("nameEnglish");
				final String nameChinese = (String) item.get("nameChinese");
				final String code = (String) item.get("code");

				// 国家条目
				View view = LayoutInflater.from(SettingAreaOverseaActivity.this).inflate(R.layout.item_oversea_country, null);
				TextView tvItemOcNameEn = (TextView) view.findViewById(R.id.tvItemOcNameEn);
				tvItemOcNameEn.setText(nameEnglish);
				TextView tvItemOcNameCn = (TextView) view.findViewById(R.id.tvItemOcNameCn);
				tvItemOcNameCn.setText(nameChinese);
				TextView tvItemOcNameCode = (TextView) view.findViewById(R.id.tvItemOcNameCode);
				tvItemOcNameCode.setText(code);

				view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	Intent data = new Intent();

                    	data.putExtra(getString(R.string.toPage), SettingAreaActivity.class.getName());
                    	data.putExtra("area", area);
                    	data.putExtra("countryId", countryId);
                        // The country extra carries the Chinese name, while countryId identifies
                        // the entry.
                        data.putExtra("country", nameChinese);
                        setResult(RESULT_OK, data);
                        finish();
                    }
				});

				holder.llItemOcgGroupContainer.addView(view);
			}

			return convertView;
		}
	}

	public final class CountryItemViewHolder {
		public LinearLayout llItemOcgGroupContainer;
		public TextView tvItemOcgGroupName;
	}

}
