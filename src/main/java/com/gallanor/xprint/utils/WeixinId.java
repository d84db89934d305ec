/*
 * Constants for the WeChat app id and a WeChat action key.
 */
package com.gallanor.xprint.utils;

public class WeixinId {
     public static final String WX_APPID = "YOUR_WX_APPID";

    //微信操作
    public final static String WX_ACTION = "weixin_action";
}
