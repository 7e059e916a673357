/*
 * Builds a static level-rules page from a single HTTP response that holds three lists: one-time
 * actions, daily actions and levels. Each entry becomes one inflated row, appended to the
 * container for its list. Every answer from the server is cached under one key. When the request
 * fails, the cached answer is parsed and shown instead. Both row builders use the same row layout;
 * they differ in which field goes into which text view and in the colour of the middle column.
 */
package com.garteno.yarnstreet.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ================================================
 * 类名：MyLevelActivity
 * 描述：等级规则页面，P122
 * <p/>
 * ================================================
 */
public class MyLevelActivity extends BaseActivity {
    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_my_level;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_my_level;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getUserLevelInfo();
    }

    /**
     * 获取用户等级信息
     */
    private void getUserLevelInfo() {
        String url = UrlTools.getUrl(this, R.string.getUserLevelInfo);
        // The request sends no parameters, so the body is an empty map.
        Map<String, Object> params = new HashMap<String, Object>() {
            {
            }
        };

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                setPageData(resMap);
            }

            @Override
            protected void onCacheResponse(String resStr) {
                // Unlike the follow list, caching here has no user or state check, so the last
                // answer received is always the one kept.
                CommonUtil.cacheHttpResponse(MyLevelActivity.this, "MyLevelActivity_getUserLevelInfo", resStr);
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                // An empty cached string means nothing has been cached, so the page is left
                // without rows.
                String resStr = CommonUtil.getCachedHttpResponse(MyLevelActivity.this, "MyLevelActivity_getUserLevelInfo");
                if (resStr.length() > 0) {
                    Map<String, Object> map = HttpHelper.jsonToMap(resStr);
                    setPageData(map);
                }
            }
        });
    }

    /**
     * 设置默认页面数据
     */
    private void setPageData(Map<String, Object> resMap) {
        // Expects data.onceData, data.everyDayData and data.levelData to be present as lists of
        // row maps.
        Map<String, Object> dataMap = (Map<String, Object>) resMap.get("data");
        List<Map<String, Object>> onceDatas = (List<Map<String, Object>>) dataMap.get("onceData");
        List<Map<String, Object>> everyDayDatas = (List<Map<String, Object>>) dataMap.get("everyDayData");
        List<Map<String, Object>> levelDatas = (List<Map<String, Object>>) dataMap.get("levelData");

        // Rows are appended to whatever the containers already hold; the containers are not
        // cleared first.
        for (Map<String, Object> map : onceDatas) {
            LinearLayout llP122OnceDataContainer = (LinearLayout) findViewById(R.id.llP122OnceDataContainer);
            llP122OnceDataContainer.addView(getActionItemRow(map));
        }
        for (Map<String, Object> map : everyDayDatas) {
            LinearLayout llP122EveryDayDataContainer = (LinearLayout) findViewById(R.id.llP122EveryDayDataContainer);
            llP122EveryDayDataContainer.addView(getActionItemRow(map));
        }
        for (Map<String, Object> map : levelDatas) {
            LinearLayout llP122LevelDataContainer = (LinearLayout) findViewById(R.id.llP122LevelDataContainer);
            llP122LevelDataContainer.addView(getGradeItemRow(map));
        }
    }

    /**
     * 按规定格式生成一个用户行为积分行
     *
     * @param dataMap 行数据
     */
    private View getActionItemRow(Map<String, Object> dataMap) {
        final String levelId = (String) dataMap.get("levelId");
        String userAction = (String) dataMap.get("userAction");
        String levelInfo = (String) dataMap.get("levelInfo");
        String levelValue = (String) dataMap.get("levelValue");

        View view = LayoutInflater.from(this).inflate(R.layout.item_my_level_row, null);

        TextView tvP122ItemUserAction = (TextView) view.findViewById(R.id.tvP122ItemUserAction);
        tvP122ItemUserAction.setText(userAction);
        TextView tvP122ItemLevelValue = (TextView) view.findViewById(R.id.tvP122ItemLevelValue);
        tvP122ItemLevelValue.setText(levelValue);
        // Action points use the primary colour, while level rows colour the same column yellow.
        tvP122ItemLevelValue.setTextColor(getResources().getColor(R.color.colorPrimary));

        TextView tvP122ItemDesc = (TextView) view.findViewById(R.id.tvP122ItemDesc);
        tvP122ItemDesc.setText(levelInfo);

        return view;
    }

    /**
     * 按规定格式生成一个等级行
     *
     * @param dataMap 行数据
     */
    private View getGradeItemRow(Map<String, Object> dataMap) {
        final String gradeId = (String) dataMap.get("gradeId");
        String gradeName = (String) dataMap.get("gradeName");
        String gradeDesc = (String) dataMap.get("gradeDesc");
        String gradePoint = (String) dataMap.get("gradePoint");

        View view = LayoutInflater.from(this).inflate(R.layout.item_my_level_row, null);

        TextView tvP122ItemUserAction = (TextView) view.findViewById(R.id.tvP122ItemUserAction);
        // Level rows put the name in the first column, the description in the coloured middle
        // column and the points in the last column.
        tvP122ItemUserAction.setText(gradeName);
        TextView tvP122ItemLevelValue = (TextView) view.findViewById(R.id.tvP122ItemLevelValue);
        tvP122ItemLevelValue.setText(gradeDesc);
        tvP122ItemLevelValue.setTextColor(getResources().getColor(R.color.fontYellow));

        TextView tvP122ItemDesc = (TextView) view.findViewById(R.id.tvP122ItemDesc);
        tvP122ItemDesc.setText(gradePoint);

        return view;
    }
}
