package com.drasarex.sdk.listener;

/**
 * Called on the GL thread once the rendering surface exists.
 */
public interface GLCallback {
    void onSurfaceCreated();
}
