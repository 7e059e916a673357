/*
 * Carries OkHttp replies over to a Handler thread. onFailure and onResponse run on an OkHttp
 * thread; they parse the reply into a field and post a status code to the Handler, which then
 * calls the overridable hooks. Subclasses override onResponseBizOk, onResponseBizNg,
 * onResponseError and onCacheResponse, and success is split on whether the status field equals
 * "1". When context is null, no message is sent and no hook runs.
 */
package com.garteno.yarnstreet.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

/**
 * httpResponse 处理抽象类
 */
public abstract class ResponseCallback implements com.squareup.okhttp.Callback {
    /**
     * Message codes sent from the OkHttp thread to the Handler.
     */
    private final int NET_OK = 1;
    private final int NET_EXCEPTION = 2;
    private final int NET_RESPONSE_NOT_SUCCESSFUL = 3;
    private final int NET_RESPONSE_UNPARSABLE = 4;

    private Context context = null;

    private Map<String, Object> resMap = null;

    /**
     * The Handler binds to the constructing thread's Looper, so this callback must be built on a
     * Looper thread, and its hooks run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case NET_OK:
                    onResponseSuccessful(resMap);
                    break;
                // resMap is still null here, and it is also null for NET_RESPONSE_NOT_SUCCESSFUL.
                case NET_EXCEPTION:
                    onResponseError(resMap);
                    CommonUtil.showSimpleInfo(context, "网络请求失败，请检查您的网络设置。");
                    break;
                case NET_RESPONSE_NOT_SUCCESSFUL:
                case NET_RESPONSE_UNPARSABLE:
                    onResponseError(resMap);
                    CommonUtil.showSimpleInfo(context, "网络请求失败，请您稍后再试。");
                    break;
            }
        }

    };

    public ResponseCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // 网络请求失败
        if (this.context != null) {
            Message msg = new Message();
            msg.what = NET_EXCEPTION;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onResponse(Response response) throws IOException {
        if (this.context != null) {
            Message msg = new Message();
            if (response.isSuccessful()) {

                try {
                    // string() reads and closes the body; a read or parse error lands in the catch
                    // and is reported as unparsable.
                    String resStr = response.body().string();
                    Log.d("response", resStr);
                    resMap = HttpHelper.jsonToMap(resStr);
                    // Runs on the OkHttp thread before success is dispatched. If it throws, the
                    // response is reported as NET_RESPONSE_UNPARSABLE with resMap already set.
                    onCacheResponse(resStr);

                    msg.what = NET_OK;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    // response解析无法
                    msg.what = NET_RESPONSE_UNPARSABLE;
                    handler.sendMessage(msg);
                }
            } else {
                // 网络请求异常
                response.body().close();
                msg.what = NET_RESPONSE_NOT_SUCCESSFUL;
                handler.sendMessage(msg);
            }
        }
    }

    protected void onResponseSuccessful(Map<String, Object> resMap) {
        // The status is compared as a string because jsonToMap stores scalars as text; a numeric 1
        // becomes "1" and counts as success.
        if (Constant.RESPONSE_STATUS_OK.equals(resMap.get(Constant.PARAM_NAME_STATUS))) {
            // 业务正常
            onResponseBizOk(resMap);
        } else {
            // 业务错误
            onResponseBizNg(resMap);
        }
    }

    /**
     * By default no extra handling is done; handleMessage has already shown a network message.
     */
    protected void onResponseError(Map<String, Object> resMap) {

    }

    protected void onResponseBizOk(Map<String, Object> resMap) {

    }

    protected void onResponseBizNg(Map<String, Object> resMap) {
        // By default, a business error shows the server's msg value to the user.
        CommonUtil.showSimpleInfo(context, (String) resMap.get(Constant.PARAM_NAME_MSG));
    }

    protected void onCacheResponse(String resStr) {

    }
}
