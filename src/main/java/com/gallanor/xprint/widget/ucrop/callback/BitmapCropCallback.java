/*
 * Callback for a crop result: it receives the output Uri with the crop offset and size, or the
 * failure.
 */
package com.gallanor.xprint.widget.ucrop.callback;

import android.net.Uri;
import android.support.annotation.NonNull;

public interface BitmapCropCallback {

    void onBitmapCropped(@NonNull Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void onCropFailure(@NonNull Throwable t);

}
