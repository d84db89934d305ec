package com.gallanor.xprint.widget;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 手机 IMEI：调用方先确认 READ_PHONE_STATE 已授予。拿不到时返回空串，调用方改用存下的 UDID。
 */
public class PhoneimeiId {

    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            if (tm != null) {
                imei = tm.getDeviceId();
            }
        } catch (SecurityException e) {
            // From Android 10 only privileged apps may read the device id.
            e.printStackTrace();
        }
        return imei == null ? "" : imei;
    }
}
