package com.drasarex.sdk.camera;

/**
 * Passes camera frames to the NV21 renderer and has it draw them behind the scene. The renderer is
 * created with the first frame and dropped on release, since its textures go with the GL context.
 */
public class RendererController {
    private static RendererController _instance = new RendererController();
    private volatile SourceRenderer renderer;

    public static RendererController Instance() {
        return _instance;
    }

    public void onFrame(byte[] nv21, int width, int height) {
        SourceRenderer r = renderer;
        if (r == null) {
            r = new GPNV21Renderer();
            renderer = r;
        }
        r.previewWidth = width;
        r.previewHeight = height;
        r.setNV21Data(nv21, width, height);
    }

    /**
     * A new surface size: the camera label, once made, is updated for it.
     */
    public void configScreen(int width, int height) {
        SourceRenderer r = renderer;
        if (r != null && r.textureInit) r.updateCameraLabel();
    }

    public void drawVideoBackground() {
        SourceRenderer r = renderer;
        if (r != null) r.draw();
    }

    public void release() {
        renderer = null;
    }
}
