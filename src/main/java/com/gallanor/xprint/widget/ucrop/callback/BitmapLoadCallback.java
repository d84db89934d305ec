/*
 * Callback for a bitmap load: success delivers the bitmap with its ExifInfo, the input path and a
 * possibly null output path; failure delivers the exception.
 */
package com.gallanor.xprint.widget.ucrop.callback;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallanor.xprint.widget.ucrop.model.ExifInfo;

public interface BitmapLoadCallback {

    void onBitmapLoaded(@NonNull Bitmap bitmap, @NonNull ExifInfo exifInfo, @NonNull String imageInputPath, @Nullable String imageOutputPath);

    void onFailure(@NonNull Exception bitmapWorkerException);

}
