// Stand-in for the Weibo SDK (can't be had here): a failed Weibo sign-in or API call.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
