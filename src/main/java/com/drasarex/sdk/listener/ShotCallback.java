package com.drasarex.sdk.listener;

import android.graphics.Bitmap;

/**
 * Receives a screenshot of the AR view, on the GL thread.
 */
public interface ShotCallback {
    void onShot(Bitmap bitmap);
}
