package com.drasarex.sdk.camera;

/**
 * Draws the camera frames as the background of the AR view. RendererController sets the preview
 * size before each frame; draw() and updateCameraLabel() run on the GL thread.
 */
public abstract class SourceRenderer {
    protected int previewWidth;
    protected int previewHeight;
    protected boolean textureInit = false;

    public abstract void updateCameraLabel();

    public abstract void setNV21Data(byte[] nv21Data, int width, int height);

    public abstract void draw();
}
