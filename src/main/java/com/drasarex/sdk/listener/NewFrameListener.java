package com.drasarex.sdk.listener;

/**
 * Receives each camera preview frame in NV21.
 */
public interface NewFrameListener {
    void onNewFrame(byte[] nv21, int width, int height);
}
