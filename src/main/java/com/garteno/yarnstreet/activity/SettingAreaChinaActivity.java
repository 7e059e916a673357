/*
 * Shows the provinces returned by the getProvinceList endpoint as a list of buttons and hands a
 * tapped province on to SettingAreaChinaProvinceActivity. onCreate reads the incoming area and
 * country extras, binds the adapter to an empty list, then fires a single POST; the response
 * callback fills that same list and tells the adapter to redraw. The area and country values are
 * carried through unchanged into the next screen's intent, together with the chosen provinceId and
 * provinceName.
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

public class SettingAreaChinaActivity extends BaseActivity {

	/**
	 * Only page 1 is ever requested, so this size caps how many provinces the screen can show.
	 */
	private static final int PAGE_SIZE = 1000;

	/**
	 * Stays null when the activity is started without extras, and is then forwarded to the next
	 * screen as null.
	 */
	private String area;

	private String country;

	/**
	 * The adapter holds this same list object, so rows must be added to it in place rather than by
	 * assigning a new list.
	 */
	private List<Map<String, Object>> provinceList;

	private ProvinceListAdapter adapter;

	private ListView lvP12131ListContainer;

	@Override
	protected int getLayoutXmlRes() {
		return R.layout.activity_setting_area_china;
	}

	@Override
	protected int getMenuXmlRes() {
		return R.layout.menu_setting_area_china;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取传入的参数area、country
		Bundle param = getIntent().getExtras();
		if (param != null) {
			area = param.getString("area");
			country = param.getString("country");
		}

		provinceList = new ArrayList<Map<String, Object>>();

		adapter = new ProvinceListAdapter(this, provinceList);

		lvP12131ListContainer = (ListView) findViewById(R.id.lvP12131ListContainer);
		lvP12131ListContainer.setAdapter(adapter);

		getProvinceList();
	}

	/**
	 * 省份表
	 */
	private void getProvinceList() {
		String url = UrlTools.getUrl(this, R.string.getProvinceList);

		// Anonymous HashMap subclass filled by an instance initializer; serialVersionUID is
		// declared because HashMap is Serializable.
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
				// Expects the body as data.info, a list of maps each carrying provinceId and
				// provinceName as strings; addAll appends to whatever is already listed.
				List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map<String, Object>) resMap.get("data")).get("info");
				provinceList.addAll(infoList);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/*
	 * 省份列表适配器
	 */
	private class ProvinceListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private List<Map<String, Object>> mData;

		public ProvinceListAdapter(Context context, List<Map<String, Object>> data) {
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
			ProvinceItemViewHolder holder = null;
			// Reuses the recycled row and its holder when the ListView supplies one, so
			// findViewById runs only when a row is first inflated.
			if (convertView == null) {

				holder = new ProvinceItemViewHolder();
				convertView = mInflater.inflate(R.layout.item_province, null);
				holder.btnP12131ItemProvince = (Button) convertView.findViewById(R.id.btnP12131ItemProvince);

				convertView.setTag(holder);

			} else {

				holder = (ProvinceItemViewHolder) convertView.getTag();

			}

			final String provinceId = (String) mData.get(position).get("provinceId");
			final String provinceName = (String) mData.get(position).get("provinceName");
			holder.btnP12131ItemProvince.setText(provinceName);
			// The listener is set on every bind because a recycled button would otherwise still
			// open the province it showed before.
			holder.btnP12131ItemProvince.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SettingAreaChinaActivity.this, SettingAreaChinaProvinceActivity.class);
					intent.putExtra("area", area);
					intent.putExtra("country", country);
					intent.putExtra("provinceId", provinceId);
					intent.putExtra("provinceName", provinceName);
					startActivityForResult(intent, 0);
				}

			});

			return convertView;
		}
	}

	public final class ProvinceItemViewHolder {
		public Button btnP12131ItemProvince;
	}

}
