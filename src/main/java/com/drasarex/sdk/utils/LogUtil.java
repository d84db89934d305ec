/*
 * Sends messages to the Android log under one fixed tag; info output can be switched off at
 * runtime, while error output is always written.
 */
package com.drasarex.sdk.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "HiARSDK";
    private static boolean showARLog = true;

    public static void showARLog(boolean show) {
        showARLog = show;
    }

    // Tagged logging is disabled; calls are ignored.
    public static void Logi(String tag, String msg) {
    }

    public static void Logi(String msg) {
        if (showARLog)
            Log.i(TAG, msg);
    }

    public static void Loge(String msg) {
        Log.e(TAG, msg);
    }

}
