// Stand-in for the QQ connect SDK (can't be had here): its request codes.
package com.tencent.connect.common;

public class Constants {

    public static final int REQUEST_LOGIN = 11101;
}
