/*
 * Drives the android.hardware.Camera API onto this TextureView. start opens a camera of the chosen
 * facing, sets its display rotation and starts the preview once the view's surface texture exists,
 * either at once or later from onSurfaceTextureAvailable. stop releases the camera, and destroying
 * the texture calls stop too. takePicture writes the camera's JPEG bytes to the file set by
 * setOutPutDir, restarts the preview and reports the outcome to the one registered callback.
 * switchCameraFacing only changes which camera the next start picks.
 */
package com.gallanor.xprint.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import com.gallanor.xprint.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A live camera preview (the camera tile of the album screen, the snapshot screen) that can take
 * a picture into a given file.
 */
public class CameraPreview extends AutoFitTextureView implements TextureView.SurfaceTextureListener {

    /**
     * Null while no camera is open; start, stop, takePicture and onSurfaceTextureAvailable all use
     * this as the open flag.
     */
    private Camera mCamera;
    /**
     * Back camera until switchCameraFacing flips it.
     */
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private File mOutFile;
    private TakePicktureCallback mTakePictureCallback;

    public interface TakePicktureCallback {
        void onTakePictureFinish(boolean isSuccess, String filePath);
    }

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    /**
     * Opens the camera of the current facing and shows its preview, turned to the screen's
     * orientation.
     */
    public void start(Activity activity) {
        // A no-op while a camera is open, so a new facing takes effect only after stop and another
        // start.
        if (mCamera != null) {
            return;
        }
        if (Camera.getNumberOfCameras() == 0) {
            return;
        }
        // If no camera matches the facing, the loop leaves cameraId at 0 and that camera is
        // opened.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mCameraFacing) {
                cameraId = i;
                break;
            }
        }
        try {
            // Camera.open throws a RuntimeException when the camera cannot be opened; mCamera then
            // stays null, so a later takePicture reports failure.
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            LogUtil.LogD("camera can not be opened:" + e.getMessage());
            return;
        }
        int[] degreesOfRotation = {0, 90, 180, 270};
        // getRotation gives 0 to 3 for the four screen rotations; the modulo keeps the index in
        // range.
        int degrees = degreesOfRotation[activity.getWindowManager().getDefaultDisplay().getRotation() % 4];
        Camera.getCameraInfo(cameraId, info);
        // Front cameras are mirrored, so the angles are added and inverted. Front at orientation
        // 270 with the screen at 90: (270+90)%360 = 0, then (360-0)%360 = 0. Back at orientation
        // 90 with the screen at 0: (90-0+360)%360 = 90.
        int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        mCamera.setDisplayOrientation(result);
        // If the texture is not ready yet, onSurfaceTextureAvailable starts the preview once it
        // is.
        if (isAvailable()) {
            startPreview(getSurfaceTexture());
        }
    }

    private void startPreview(SurfaceTexture surface) {
        try {
            // If setPreviewTexture throws, the preview does not start but the camera stays open
            // until stop.
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
        } catch (IOException e) {
            LogUtil.LogD("camera preview fails:" + e.getMessage());
        }
    }

    public void stop() {
        if (mCamera != null) {
            // The preview is stopped before the camera is released, and the field is nulled so
            // start can open a camera again.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void switchCameraFacing() {
        // Only flips between back and front; a camera already open keeps its facing.
        mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * The file the next picture is written to.
     */
    public void setOutPutDir(File outFile) {
        mOutFile = outFile;
    }

    public void addTakePitcureCallback(TakePicktureCallback callback) {
        mTakePictureCallback = callback;
    }

    public void takePicture() {
        // With no open camera or no output file, the callback gets failure and a null path right
        // away, before this method returns.
        if (mCamera == null || mOutFile == null) {
            if (mTakePictureCallback != null) {
                mTakePictureCallback.onTakePictureFinish(false, null);
            }
            return;
        }
        // Null shutter and raw callbacks: only the JPEG data callback is used.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                boolean saved = false;
                if (data != null) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(mOutFile);
                        out.write(data);
                        saved = true;
                    } catch (IOException e) {
                        LogUtil.LogD("save picture fails:" + e.getMessage());
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
                // The preview stops when a picture is taken, so it is restarted whether or not the
                // save worked.
                camera.startPreview();
                if (mTakePictureCallback != null) {
                    // The path is given only when the bytes were written; a null data array or a
                    // write error gives false and null.
                    mTakePictureCallback.onTakePictureFinish(saved, saved ? mOutFile.getAbsolutePath() : null);
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // If the texture arrives before start, nothing happens here and start begins the preview
        // itself.
        if (mCamera != null) {
            startPreview(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the texture; the camera is released first so it
        // no longer draws into it.
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
