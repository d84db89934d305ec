/*
 * Writes debug and error messages under one fixed tag through the imported SDK Log class, silently
 * skipping null or empty messages.
 */
package com.gallanor.xprint.utils;

import android.text.TextUtils;

import com.tencent.mm.opensdk.utils.Log;

public class LogUtil {
    private static final String TAG = "Cinnamon";

  public static void LogD(String content) {
      if (!TextUtils.isEmpty(content)) {
          Log.d(TAG, content);
      }
  }

  public static void LogE(String content) {
      if (!TextUtils.isEmpty(content)) {
          Log.e(TAG, content);
      }
  }
}
