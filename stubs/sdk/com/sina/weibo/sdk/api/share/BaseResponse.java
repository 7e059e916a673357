// Stand-in for the Weibo SDK (can't be had here): the Weibo app's answer to a share request.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

    public int errCode;
    public String errMsg;
}
