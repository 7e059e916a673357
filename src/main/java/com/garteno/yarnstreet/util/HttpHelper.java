/*
 * Sends requests through one shared OkHttp client and turns JSON replies into nested maps and
 * lists. post builds a multipart body and get appends URL-encoded query parameters; both enqueue
 * the call, so the ResponseCallback runs on an OkHttp thread. jsonToMap and jsonToList call each
 * other to turn JSON objects into Map<String,Object> and arrays into List<Map>, with scalar values
 * stored as strings.
 */
package com.garteno.yarnstreet.util;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * http方法
 */
public class HttpHelper {
	/**
	 * One client is shared by all calls, so its connection pool and threads are reused.
	 */
	private static final OkHttpClient mOkHttpClient = new OkHttpClient();

	/**
	 * 向服务器提交数据
	 * 
	 * @param urlStr URL
	 * @param params 请求参数
	 * @param callback 回调函数
	 */
	public static void post(String urlStr, Map<String, Object> params, ResponseCallback callback) {
		RequestBody body;
		if (params != null && params.entrySet().size() > 0) {
			MultipartBuilder builder = new MultipartBuilder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// A null value is sent as an empty text part rather than dropped.
				if (entry.getValue() == null) {
					// 参数为空
					builder.addFormDataPart(entry.getKey(), "");
				} else if (entry.getValue() instanceof File) {
					// 参数为File类型
					File file = (File) entry.getValue();
					// A File is sent as an octet-stream part named by file.getName(); other values
					// go through String.valueOf, so the number 3 becomes "3".
					RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
					builder.addFormDataPart(entry.getKey(), file.getName(), fileBody);
				} else {
					String value = String.valueOf(entry.getValue());
					builder.addFormDataPart(entry.getKey(), value);
				}
			}
			body = builder.build();
		} else {
			// 无参数时使用空请求体，POST请求体不能为null
			body = new FormEncodingBuilder().build();
		}

		Request request = new Request.Builder().url(urlStr).post(body).build();
		mOkHttpClient.newCall(request).enqueue(callback);
	}

	/**
	 * 从服务器获取数据
	 * 
	 * @param urlStr URL
	 * @param params 请求参数
	 * @param callback 回调函数
	 */
	public static void get(String urlStr, Map<String, Object> params, ResponseCallback callback) {
		StringBuilder paramsStr = new StringBuilder();
		if (params != null && params.entrySet().size() > 0) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// The first parameter opens with ? and later ones with &, in the map's iteration
				// order. For example, a=1 and b="x y" give ?a=1&b=x+y. A null value is sent as the
				// text null, and keys are not encoded.
				if (paramsStr.length() <= 0) {
					paramsStr.append("?");
				} else {
					paramsStr.append("&");
				}
				paramsStr.append(entry.getKey());
				paramsStr.append("=");
				paramsStr.append(URLEncoder.encode(String.valueOf(entry.getValue())));
			}
		}
		Request request = new Request.Builder().url(urlStr + paramsStr).get().build();
		mOkHttpClient.newCall(request).enqueue(callback);
	}

	/**
	 * 将JSON字符串直接转换成Map<String,Object>格式的JSON
	 * 
	 * @param jsonStr 待处理的字符串
	 * @return
	 */
	public static Map<String, Object> jsonToMap(String jsonStr) {
		try {
			JSONObject jsonObj;

			jsonObj = new JSONObject(jsonStr);

			Iterator<String> nameItr = jsonObj.keys();
			String name;
			String value;
			Map<String, Object> outMap = new HashMap<String, Object>();
			while (nameItr.hasNext()) {
				name = nameItr.next();
				// getString turns numbers and booleans into text. Only a JSON array or object
				// makes a nested list or map; a text that starts with [ or { stays text.
				value = jsonObj.getString(name);
				if (jsonObj.get(name) instanceof JSONArray) {
					List<Map<String, Object>> list = HttpHelper.jsonToList(value);
					outMap.put(name, list);
				} else if (jsonObj.get(name) instanceof JSONObject) {
					Map<String, Object> nestMap = HttpHelper.jsonToMap(value);
					outMap.put(name, nestMap);
				} else {
					outMap.put(name, value);
				}
			}
			return outMap;
		} catch (Exception e) {
			// Any parse error is rethrown unchecked; ResponseCallback catches it and reports the
			// reply as unparsable.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 将含有JSON数组形式的JSON字符串转换成List<Map<String,Object>>格式
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static List<Map<String, Object>> jsonToList(String jsonStr) {
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			JSONObject jsonObj;
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				// Every element must be a JSON object; a number or string element fails the cast
				// and the whole call throws.
				jsonObj = (JSONObject) jsonArray.get(i);
				// Each element is serialised and parsed again, so its nested values follow the
				// same rules as jsonToMap.
				list.add(jsonToMap(jsonObj.toString()));
			}
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
