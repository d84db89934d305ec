/*
 * Listener notified with the new aspect ratio when the crop bounds change.
 */
package com.gallanor.xprint.widget.ucrop.callback;

public interface CropBoundsChangeListener {

    void onCropAspectRatioChanged(float cropRatio);

}
