/*
 * Serializable record of whether a user has shared, with their nickname and phone.
 */
package com.gallanor.xprint.utils;

import java.io.Serializable;

public class ShareData implements Serializable {
    public boolean isNewData = false;
    //是否分享过
    public boolean shared;
    //昵称
    public String nick_name;
    //手机号
    public String phone;
}
