/*
 * Listener that receives the updated crop rectangle from an overlay view.
 */
package com.gallanor.xprint.widget.ucrop.callback;

import android.graphics.RectF;

public interface OverlayViewChangeListener {

    void onCropRectUpdated(RectF cropRect);

}
