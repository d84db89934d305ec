/*
 * Lets the user position a photo under an ID-card outline mask and then crops it. onCreate binds
 * the crop view and turns off the grid and rotation. It calls getResizeIdCardPhoto once write
 * permission is held: directly, after onRequestPermissionsResult, or after returning to
 * onActivityResult with request code 120. getResizeIdCardPhoto reads the extras, picks a mask for
 * the size type, wires the buttons and loads the source into the crop view with a timestamped
 * destination file. confirms crops into that file, saves the result again as a thumbnail and opens
 * IdCardPreviewActivity with the saved path and the size type.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.Permissions;
import com.gallanor.xprint.widget.ucrop.callback.BitmapCropCallback;
import com.gallanor.xprint.widget.ucrop.view.GestureCropImageView;
import com.gallanor.xprint.widget.ucrop.view.OverlayView;
import com.gallanor.xprint.widget.ucrop.view.TransformImageView;
import com.gallanor.xprint.widget.ucrop.view.UCropView;

import java.io.File;

public class ResizeIdCardPhotoActivity extends BaseView {
    @BindView(R.id.resize_id_card_photo)
    public UCropView mUcropView;
    @BindView(R.id.resize_id_tittle)
    public TextView mTittle;
    @BindView(R.id.resize_id_cancel)
    public TextView resize_id_cancel;
    @BindView(R.id.resize_id_confirm)
    public TextView resize_id_confirm;
    /**
     * Both views come from mUcropView in onCreate, and the later methods use them without null
     * checks.
     */
    private GestureCropImageView mCropImageView;
    private OverlayView mOverlalyerView;
    /**
     * Format and quality passed to cropAndSaveImage: JPEG at quality 100.
     */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 100;
    /**
     * Mask drawn by the overlay. It stays 0 when the size type matches none of the switch cases.
     */
    private int mMaskResourceId;
    public static final String ID_CARD_TYPE_2 = "id_card_type";
    public static final String ID_CARD_TYPE_DES = "id_card_type_des";
    /**
     * Read from the intent and passed unchanged to the preview screen.
     */
    private ChooseIDCardSizeActivity.ID_CARD_TYPE mSelectedIdCardType;
    private String mSrcFilePath;

    /**
     * Shows a non-cancellable progress dialog and starts the crop. Both callbacks dismiss the
     * dialog and finish this activity; only success opens the preview screen.
     */
    public void confirms() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("图片处理中");
        loadingDialog.setCancelable(false);
        if (!this.isFinishing() && loadingDialog != null) {
            loadingDialog.show();
        }
        mCropImageView.cropAndSaveImage(mCompressFormat, mCompressQuality, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(@NonNull Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                LogUtil.LogD("crop bitmap ok");
                // The dialog is dismissed only while the activity is not destroyed, because the
                // crop result arrives later.
                if (loadingDialog != null && !ResizeIdCardPhotoActivity.this.isDestroyed()) {
                    loadingDialog.dismiss();
                }
                // The cropped file is decoded and written again by saveImageToSD into the
                // thumbnail directory. The preview gets that returned name, not resultUri.
                Bitmap croppedBitmap = BitmapFactory.decodeFile(resultUri.getPath());
                String fileName = PictureUtils.saveImageToSD(croppedBitmap, PictureUtils.getSaveEditThumbnailDir(ResizeIdCardPhotoActivity.this));

                // Only a file path is passed on, so the bitmap is released right after it is
                // saved.
                if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                    croppedBitmap.recycle();
                }
                Intent intent = new Intent(ResizeIdCardPhotoActivity.this, IdCardPreviewActivity.class);
                intent.putExtra("FILE_PATH", fileName);
                intent.putExtra("SIZE_TYPE", mSelectedIdCardType);
                ResizeIdCardPhotoActivity.this.startActivity(intent);
                ResizeIdCardPhotoActivity.this.finish();
            }

            @Override
            public void onCropFailure(@NonNull Throwable t) {
                LogUtil.LogD("crop bitmap failed:" + t.getMessage());
                if (loadingDialog != null && !ResizeIdCardPhotoActivity.this.isDestroyed()) {
                    loadingDialog.dismiss();
                }
                ResizeIdCardPhotoActivity.this.finish();
            }
        });

    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resize_id_card_photo);
        ButterKnife.bind(this);
        mOverlalyerView = mUcropView.getOverlayView();
        mOverlalyerView.setShowCropGrid(false);
        mCropImageView = mUcropView.getCropImageView();
        mCropImageView.setRotateEnabled(false);
        // When write permission is not yet held, loading waits for one of the two result callbacks
        // below.
        if (Permissions.getWritePermission(this)) {
            getResizeIdCardPhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 110 with a non-empty result counts; an interrupted request delivers
        // empty arrays and is ignored. A denial where no rationale may be shown leads to
        // showRestartPermision. Any other denial checks permission again.
        if (requestCode == 110 && grantResults.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getResizeIdCardPhoto();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                Permissions.showRestartPermision(this);

            } else if (Permissions.getWritePermission(this)) {
                getResizeIdCardPhoto();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 120: returning from the permission settings screen
        if (requestCode == 120) {
            if (Permissions.getWritePermission(this)) {
                getResizeIdCardPhoto();
            }
        }
    }


    /**
     * Sets up the screen from the intent extras: title, mask, button handlers and the image to
     * crop. It can run more than once through the permission paths, and each run re-reads the
     * extras and replaces the listeners.
     */
    private void getResizeIdCardPhoto() {
        mSrcFilePath = getIntent().getStringExtra("PHOTO_FILE_PATH");
        String idDes = getIntent().getStringExtra(ID_CARD_TYPE_DES);
        mTittle.setText(idDes);
        mSelectedIdCardType = (ChooseIDCardSizeActivity.ID_CARD_TYPE) getIntent().getSerializableExtra(ID_CARD_TYPE_2);
        // Size types that share an outline share a mask. Any other value keeps the previous
        // mMaskResourceId.
        switch (mSelectedIdCardType) {
            case BIG_ONE:
            case SMALL_ONE:
                mMaskResourceId = R.mipmap.xp_id_photomark_13;
                break;

            case ONE:
            case TWO:
                mMaskResourceId = R.mipmap.xp_id_photomark_25;
                break;
            case WORLD:
            case SMALL_TWO:
                mMaskResourceId = R.mipmap.xp_id_photomark_other4;
                break;
            case US:
            case JP:
                mMaskResourceId = R.mipmap.xp_id_photomark_usjp;
                break;
            default:
                break;
        }
        mOverlalyerView.setResourcePhoto(mMaskResourceId);
        resize_id_confirm.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_IDPhotoEditVC_nextStep") {
            @Override
            public void onNoDoubleClick(View v) {
                confirms();
            }
        });
        resize_id_cancel.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_IDPhotoEditVC_cancel") {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
        Uri srcUri = Uri.fromFile(new File(mSrcFilePath));
        // The crop output gets a new millisecond-timestamp name in the thumbnail directory, so
        // earlier results are not overwritten.
        String path = PictureUtils.getSaveEditThumbnailDir(this) + File.separator + String.format("%d.jpg", System.currentTimeMillis());
        Uri destUri = Uri.fromFile(new File(path));
        // A photo that cannot be decoded is reported here: a short message is shown and the
        // screen closes.
        mCropImageView.setTransformImageListener(new TransformImageView.TransformImageListener() {
            @Override
            public void onLoadComplete() {
            }

            @Override
            public void onLoadFailure(@NonNull Exception e) {
                LogUtil.LogD("load photo failed:" + e.getMessage());
                showToast("图片加载失败", 2);
                finish();
            }

            @Override
            public void onRotate(float currentAngle) {
            }

            @Override
            public void onScale(float currentScale) {
            }
        });
        try {
            // A failure is only logged; decoding failures reach the listener above.
            mCropImageView.setImageUri(srcUri, destUri);
        } catch (Exception e) {
            LogUtil.LogD("error happens when setImageUri");
        }

    }
}
