/*
 * Area picker step that sends the user either to the China selection screen (request 1001) or to
 * the overseas one (request 1002). When doResultForToPageThis receives that screen's data, it
 * copies the extras that path provides into a new Intent, returns it with RESULT_OK and finishes.
 * The choice passes through this screen to its caller.
 */
package com.garteno.yarnstreet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.Constant;

public class SettingAreaActivity extends BaseActivity {
    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_setting_area;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_setting_area;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Any request code other than 1001 or 1002 still finishes with RESULT_OK, but with an empty
     * result Intent.
     */
    @Override
    protected void doResultForToPageThis(int requestCode, Intent data) {
        Intent newData = new Intent();
        if (requestCode == 1001) {
            newData.putExtra("area", data.getStringExtra("area"));
            newData.putExtra("country", data.getStringExtra("country"));
            newData.putExtra("provinceId", data.getStringExtra("provinceId"));
            newData.putExtra("provinceName", data.getStringExtra("provinceName"));
            newData.putExtra("cityId", data.getStringExtra("cityId"));
            newData.putExtra("cityName", data.getStringExtra("cityName"));
        } else if (requestCode == 1002) {
            newData.putExtra("area", data.getStringExtra("area"));
            newData.putExtra("countryId", data.getStringExtra("countryId"));
            newData.putExtra("country", data.getStringExtra("country"));
        }
        setResult(RESULT_OK, newData);
        finish();
    }

    public void btnP1213ChinaOnClick(View view) {
        Intent intent = new Intent(this, SettingAreaChinaActivity.class);
        intent.putExtra("area", Constant.AREA_CHINA);
        // On the China path the country extra is set to the same area constant as area.
        intent.putExtra("country", Constant.AREA_CHINA);
        startActivityForResult(intent,
                1001);
    }

    public void btnP1213OverseaOnClick(View view) {
        Intent intent = new Intent(this, SettingAreaOverseaActivity.class);
        intent.putExtra("area", Constant.AREA_OVERSEA);
        startActivityForResult(intent,
                1002);
    }

}
