package com.drasarex.sdk.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.NewFrameListener;
import com.drasarex.sdk.utils.LogUtil;

import java.io.IOException;

/**
 * Opens the camera and hands every NV21 preview frame to the NewFrameListeners. Each frame is a
 * new array, since listeners keep frames for their threads.
 */
public class CameraSource implements Camera.PreviewCallback {
    private static CameraSource _instance = new CameraSource();
    private Camera camera;
    private SurfaceTexture previewTexture;
    private int width;
    private int height;

    public static CameraSource Instance() {
        return _instance;
    }

    /**
     * Opens the camera with the given id. When it cannot be opened, the error is logged and no
     * frames come.
     */
    public synchronized void openCamera(int cameraId) {
        if (camera != null) return;
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
        } catch (RuntimeException e) {
            LogUtil.Loge("openCamera " + cameraId + ": " + e);
            if (camera != null) camera.release();
            camera = null;
        }
    }

    /**
     * The preview goes to an offscreen texture; the frames are drawn by the renderer.
     */
    public synchronized void startPreview() {
        if (camera == null) return;
        try {
            if (previewTexture == null) previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            LogUtil.Loge("setPreviewTexture: " + e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public synchronized void stopPreview() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
    }

    public synchronized void closeCamera() {
        if (camera == null) return;
        camera.release();
        camera = null;
        if (previewTexture != null) previewTexture.release();
        previewTexture = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        for (NewFrameListener listener : ListenerManager.Instance().getNewFrameListeners()) {
            listener.onNewFrame(data, width, height);
        }
    }
}
