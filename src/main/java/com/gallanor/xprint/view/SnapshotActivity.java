/*
 * Runs a camera preview screen that captures a still to a timestamped JPEG path and sends it to a
 * confirmation screen; on approval it opens a photo preview and closes itself. The path is kept in
 * a field and in saved state under one key because it must last until the confirmation result
 * comes back. The preview starts in onResume and stops in onPause, and switching cameras restarts
 * it the same way.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.CameraPreview;

import java.io.File;

public class SnapshotActivity extends BaseView {
    /**
     * Request code that onActivityResult matches to recognize the confirmation screen's answer.
     */
    private static final int REQUEST_CODE_SNAPSHOT = 4;

    private Unbinder mUnbinder;
    private String mSnapshotFilePath;

    @BindView(R.id.camera_preview)
    public CameraPreview mCameraPreview;

    @OnClick(R.id.taken_snapshot_btn)
    public void takenSnapshot() {
        // A new millisecond timestamp for each shot gives every capture its own file name in the
        // thumbnail directory.
        mSnapshotFilePath = PictureUtils.getSaveEditThumbnailDir(this) + File.separator + System.currentTimeMillis() + ".jpg";
        mCameraPreview.setOutPutDir(new File(mSnapshotFilePath));
        mCameraPreview.takePicture();
    }

    @OnClick(R.id.cancel_taken_snapshot)
    public void canceTakenSnapshot() {
        finish();
    }

    @OnClick(R.id.switch_camera_facing)
    public void switchCameraFacing() {
        if (mCameraPreview != null) {
            //切换摄像头
            mCameraPreview.switchCameraFacing();
            // Stopping, requesting layout and starting again lets the preview reopen with the new
            // facing and size itself afresh.
            mCameraPreview.stop();
            mCameraPreview.requestLayout();
            mCameraPreview.start(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCameraPreview.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCameraPreview.stop();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored here so onActivityResult can still pass the path on if the activity was
        // recreated while the confirm screen was on top.
        if (savedInstanceState != null) {
            mSnapshotFilePath = savedInstanceState.getString("SNAPSHOT_FILE_PATH");
        }
        setContentView(R.layout.activity_sanpshot);
        mUnbinder = ButterKnife.bind(this);

        // The screen's pixel width and height set the preview's aspect ratio.
        mCameraPreview.setAspectRatio(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

        mCameraPreview.addTakePitcureCallback(new CameraPreview.TakePicktureCallback() {
            @Override
            public void onTakePictureFinish(boolean isSuccess, String filePath) {
                if (isSuccess) {
                    Intent intent = new Intent(SnapshotActivity.this, SnapshotConfirmActivity.class);
                    // Sends the path chosen at the shutter press, not the callback's filePath
                    // argument.
                    intent.putExtra("SNAPSHOT_FILE_PATH", mSnapshotFilePath);
                    startActivityForResult(intent, REQUEST_CODE_SNAPSHOT);
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SNAPSHOT_FILE_PATH", mSnapshotFilePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the views and click bindings set up in onCreate.
        mUnbinder.unbind();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SNAPSHOT: {
                if (resultCode == RESULT_OK) {

                    Intent photoPreviewIntent = new Intent(SnapshotActivity.this, PhotoPreviewActivity.class);
                    photoPreviewIntent.putExtra("PHOTO_FILE_PATH", mSnapshotFilePath);
                    startActivity(photoPreviewIntent);
                    finish();
                }
            }
        }
    }

}
