/*
 * Callbacks a video trim reports: start, cancel, resulting Uri or error message.
 */
package com.gallanor.printer.util;

import android.net.Uri;

public interface OnTrimVideoListener {

  void cancelAction();

  void getResult(final Uri uri);

  void onError(final String message);

  void onTrimStarted();
}
