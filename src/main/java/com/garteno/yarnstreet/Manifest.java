/*
 * Holds the name of the app's custom push-message permission as a constant.
 */
package com.garteno.yarnstreet;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String JPUSH_MESSAGE = "com.garteno.yarnstreet.permission.JPUSH_MESSAGE";
    }
}
