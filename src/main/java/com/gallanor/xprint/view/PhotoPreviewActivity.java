/*
 * Shows one photo in a fixed-ratio frame, lets the user open edit screens on it, and on print runs
 * a chain of steps that ends by opening PrintStatusActivity. A plain photo is cropped to a file, a
 * copy is saved, and that crop is printed. An AR photo, marked by a non-empty uncompressed video
 * path in the intent, is cropped, watermarked, reduced to an upload image, and sent to ARFacade to
 * create an effect; then the compressed video is uploaded, and only then is the photo saved and
 * printed. Each step records its result in a flag or field, so a retry resumes at the first step
 * not yet done, and an edit result clears them all. Printing needs a non-empty printer list and a
 * non-null PrintService.printService; otherwise the Bluetooth and location permission dialogs run
 * instead.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallanor.printer.ar.ARFacade;
import com.gallanor.printer.device.PrintDevice;
import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.AppErrorRecordFacade;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.utils.SavePrintPhoto;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.Permissions;
import com.gallanor.xprint.widget.SingleDialog;
import com.gallanor.xprint.widget.ToastCompat;
import com.gallanor.xprint.widget.ucrop.callback.BitmapCropCallback;
import com.gallanor.xprint.widget.ucrop.view.GestureCropImageView;
import com.gallanor.xprint.widget.ucrop.view.UCropView;
import com.drasarex.sdk.ARFragment;
import com.calravio.ppvp.PrintService;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getPrinters, isNetworkAvailable, showToast, showSuccessToast and REQUEST_CODE_FOR_BT_PERMISSION
 * are used here but not declared, so they come from BaseView or a type above it.
 */
public class PhotoPreviewActivity extends BaseView {
    public static final String TAG = "PrinterPreviewFragment";
    /**
     * Becomes true only after the video upload callback reports success. startPrint reads it to
     * skip a second upload, and returnBack reads it to decide whether the created AR effect must
     * be removed.
     */
    private boolean mUploadVideoOk = false;

    private UCropView mCropView;
    /**
     * Assigned in initPhotoPreview, so clipPhoto can only run after getImagePreview has finished
     * once.
     */
    private GestureCropImageView mFrameImage;
    /**
     * Output of integrateWaterMark. It is the file that is printed and saved for AR photos, and
     * the input to generateUploadPhotoFile.
     */
    private String mWatermarkedFilePath;
    private String mTargetId;
    private String mPhotoId;
    /**
     * Resized copy of the watermarked photo that createAREffect uploads.
     */
    private String mUploadPhotoFilePath;
    /**
     * Used only to set mIsArPhoto. The file that is uploaded is mCompressedVideoFilePath.
     */
    private String mUncompressedVideoFilePath;
    private String mCompressedVideoFilePath;
    /**
     * Besides being the first displayed file, its extension is reused for the names of saved
     * copies.
     */
    private String mSrcPhotoFilePath;
    /**
     * The file the crop view shows and the edit screens receive; replaced by each successful edit
     * result.
     */
    private String mDisplayedPhotoFilePath;
    /**
     * Set by the crop callback, or directly from an edit result. It is the print source for plain
     * photos and the watermark input for AR photos.
     */
    private String mClipedPhotoFilePath;
    /**
     * These three flags and mPhotoSaved stay set across failures, so the retry dialog continues
     * from the step that failed. Only resetOperationFlags clears them.
     */
    private boolean mClipPhotoFinished = false;
    private boolean mAddWatermakeFinished = false;
    private boolean mGenerateARPhotoFinished = false;

    /**
     * Extra key from which onActivityResult reads the edited photo path.
     */
    public static final String EDITED_PHOTO_FILE_PATH = "edit_photo_file_path";
    private static final String PACKAGE_URL_SCHEME = "package:";

    /**
     * Request code for PrintStatusActivity. The three RESUTL_CODE values below are the result
     * codes onActivityResult acts on.
     */
    public static final int REQUEST_CODE_PRINT_PHOTO = 1024;
    public static final int RESUTL_CODE_PRINTER_ERROR = 100;
    public static final int RESUTL_CODE_PROCESS_PHOTO__ERROR = 200;
    public static final int RESUTL_CODE_NO_PRINTER = 300;
    /**
     * Decides whether generateUploadPhotoFile turns the photo to match the video's orientation.
     */
    private boolean mIsPortraintVideo;

    /**
     * Both this and the next code equal 1. They are still told apart because one returns through
     * onActivityResult and the other through onRequestPermissionsResult.
     */
    private int REQUEST_CODE_EDIT_PHOTO = 1;
    private final int PERMISSION_REQUEST_PHONE_STATUS = 1;
    private boolean mIsArPhoto = false;
    /**
     * Keeps savePrintedPhoto from storing a second copy when both startPrint and printPhoto call
     * it in one print run.
     */
    private boolean mPhotoSaved = false;
    private LoadingDialog loadingDialog;
    /**
     * Set when the print screen reports a printer error, at the same time as the screen switches
     * to its retry layout.
     */
    private boolean mRetryAfterPrintError = false;

    private TextView tv_back, printBtn;
    private int intenturl = 0;//intenturl == 1 时隐藏编辑按钮组
    private RelativeLayout relative_tiaozheng;


    private SharedPreferences sp;
    /**
     * Stays empty until a video upload succeeds, so plain photos are recorded with an empty video
     * id.
     */
    private String videoId = "";

    /**
     * Stays null until createAREffect succeeds. startPrint treats an empty value as "effect not
     * created yet".
     */
    private String mArEffectId;
    private String mArEffectName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview_v2);
        if (Permissions.getWritePermission(PhotoPreviewActivity.this)) {
            getImagePreview();
        }
    }

    /**
     * Reads the intent extras, binds the views and their listeners, and ends in initPhotoPreview.
     * It can run more than once after permission results, and each run registers the listeners
     * again.
     */
    private void getImagePreview(){
        sp = getSharedPreferences("Gallanor", Context.MODE_PRIVATE);

        intenturl = getIntent().getIntExtra("PRINT_PHOTO_REVIEW",0);

        mUncompressedVideoFilePath = getIntent().getStringExtra("UNCOMPRESSED_VIDEO_FILE_PATH");
        mCompressedVideoFilePath = getIntent().getStringExtra("COMPRESSED_VIDEO_FILE_PATH");
        mSrcPhotoFilePath = getIntent().getStringExtra("PHOTO_FILE_PATH");
        mDisplayedPhotoFilePath = mSrcPhotoFilePath;
        mIsPortraintVideo = getIntent().getBooleanExtra("IS_PORTRAIT_VIDEO", false);

        tv_back = (TextView) findViewById(R.id.tv_back);
        mCropView = ((UCropView) findViewById(R.id.printer_preview_img));
        relative_tiaozheng = (RelativeLayout) findViewById(R.id.relative_tiaozheng);
        printBtn = (TextView) findViewById(R.id.tittle_bar_menu);
        // A photo is an AR photo exactly when an uncompressed video path was supplied. This choice
        // then selects the branch in startPrint, savePrintedPhoto and the watermark overlay.
        mIsArPhoto = !TextUtils.isEmpty(mUncompressedVideoFilePath);

        printBtn.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTPrintPreviewVC_startPrint") {
            @Override
            public void onNoDoubleClick(View view) {
                // AR printing talks to the server before printing, so it needs the network; plain
                // printing skips this check.
                if (mIsArPhoto) {
                    if (!isNetworkAvailable()) {
                        showAlertDialog("未连接网络，请检查网络后再试");
                        return;
                    }
                }

                // This three-part printer check recurs before each print. Failing any part sends
                // the user into the permission and Bluetooth flow instead of cropping.
                if (getPrinters() == null || getPrinters().size() == 0 || PrintService.printService == null) {
                    requestBTRelatedPermission();
                    return;
                }

                // Cropping is the first step of the chain; clipPhoto continues into startPrint
                // itself.
                clipPhoto();
            }
        });


        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnBack();
            }
        });


        // The three edit buttons open PhotoEditActivityV2 with FUNCTION_PATH 100, 300 and 200, all
        // under REQUEST_CODE_EDIT_PHOTO, so onActivityResult handles every edit result the same
        // way.
        findViewById(R.id.relative_tiaozheng).setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTPrintPreviewVC_adjust") {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(PhotoPreviewActivity.this, PhotoEditActivityV2.class);
                intent.putExtra("PHOTO_FILE_PATH", mDisplayedPhotoFilePath);
                intent.putExtra("FUNCTION_PATH",100);
                startActivityForResult(intent, REQUEST_CODE_EDIT_PHOTO);

            }
        });


        findViewById(R.id.relative_frame_orientation).setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTPrintPreviewVC_adjust") {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(PhotoPreviewActivity.this, PhotoEditActivityV2.class);
                intent.putExtra("PHOTO_FILE_PATH", mDisplayedPhotoFilePath);
                intent.putExtra("FUNCTION_PATH",300);
                startActivityForResult(intent, REQUEST_CODE_EDIT_PHOTO);

            }
        });

        findViewById(R.id.relative_filter).setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTPrintPreviewVC_filter") {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(PhotoPreviewActivity.this, PhotoEditActivityV2.class);
                intent.putExtra("PHOTO_FILE_PATH", mDisplayedPhotoFilePath);
                intent.putExtra("FUNCTION_PATH",200);
                startActivityForResult(intent, REQUEST_CODE_EDIT_PHOTO);

            }
        });

        // INVISIBLE rather than GONE keeps the group's layout space, so the rest of the screen
        // does not move.
        if (intenturl == 1){
            findViewById(R.id.photo_preview_edit_group).setVisibility(View.INVISIBLE);
        }else {
            findViewById(R.id.photo_preview_edit_group).setVisibility(View.VISIBLE);
        }

        initPhotoPreview();

    }
    //点击按钮返回
    private void returnBack(){
        if (mIsArPhoto) {
            if (!TextUtils.isEmpty(mArEffectId)) {
                if (!mUploadVideoOk) {
                    ARFacade.getInstance(this).removeArPhotoResources(mArEffectId, null);
                }
            }
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            returnBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears every step flag and the effect id, so the next print starts again from cropping. File
     * paths, mTargetId, mPhotoId and videoId are left as they are.
     */
    private void resetOperationFlags() {
        mUploadVideoOk = false;
        mClipPhotoFinished = false;
        mAddWatermakeFinished = false;
        mGenerateARPhotoFinished = false;
        mPhotoSaved = false;
        mArEffectId = null;
        mUploadVideoOk = false;
    }
    /**
     * "退出" closes the screen after a toast. "设置" opens the system app-details page for the literal
     * package name.
     */
    private  void showMissingPhoneStatusPermissionDialog(){
        final MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle("系统权限");
        messageDialog.setMessage("缺少读取手机状态的权限，请点击 \"设置\" - \"权限\" 授予应用权限");
        messageDialog.setNegativeOnclickListener("退出", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                showToast("授权失败，不能进行照片打印", Toast.LENGTH_SHORT);
                finish();
            }
        });
        messageDialog.setPositiveOnclickListener("设置", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse(PACKAGE_URL_SCHEME + "com.gallanor.xprint")));
            }
        });

        if (!isFinishing()) {
            messageDialog.show();
        }
    }


    /**
     * Picks the next step from the saved state. For AR photos: with no effect id, run the
     * watermark step, which goes on through the upload image to effect creation; with an effect
     * but no uploaded video, upload the video; with both, print the watermarked file. Plain photos
     * are saved and then printed from the cropped file.
     */
    private void startPrint() {
        if (mIsArPhoto) {
            if (TextUtils.isEmpty(mArEffectId)) {
                integrateWaterMark();
            } else if (!mUploadVideoOk) {
                uploadARVideo();
            } else {
                if (getPrinters() == null || getPrinters().size() == 0 || PrintService.printService == null) {
                    requestBTRelatedPermission();
                    return;
                }
                printPhoto(mWatermarkedFilePath, 1, getPrinters().get(0));
            }
        } else {
            // The copy is saved before the printer check, so it is stored even when no printer is
            // available.
            savePrintedPhoto();

            if (getPrinters() == null || getPrinters().size() == 0 || PrintService.printService == null) {
                requestBTRelatedPermission();
                return;
            }
            printPhoto(mClipedPhotoFilePath, 1, getPrinters().get(0));
        }
    }
    /**
     * Crops the frame to a JPEG at quality 100 in the destination set by setImageFilePath. A crop
     * done earlier is reused, so retries skip this step.
     */
    private void clipPhoto() {
        if (mClipPhotoFinished) {
            startPrint();
            return;
        }
        LogUtil.LogD("begin clip photo process");
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("图片处理中");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        Bitmap.CompressFormat format =  Bitmap.CompressFormat.JPEG;
        mFrameImage.cropAndSaveImage(format, 100, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(@NonNull Uri resultUri, int imageWidth, int imageHeight, int offsetX, int offsetY) {
                // The flag is set before startPrint runs, so a failure later in the chain does not
                // force another crop.
                mClipPhotoFinished = true;
                if (loadingDialog != null && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                mClipedPhotoFilePath = resultUri.getPath();
                startPrint();
            }

            @Override
            public void onCropFailure(@NonNull Throwable t) {
                if (loadingDialog != null && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                LogUtil.LogD("crop error happens:" + t.getMessage());
                showAlertDialog("处理图片出错");
            }
        });
    }
    /**
     * Explains the need, then requests fine and coarse location and both Bluetooth permissions in
     * one call. onRequestPermissionsResult checks only the first result, fine location.
     */
    private void showRestartPermisionAfter() {
        final SingleDialog singleDialog=new SingleDialog(this);
        singleDialog.setTitle("重要提示");
        singleDialog.setMessage(getResources().getString(R.string.permission_after));
        singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_ok),new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                ActivityCompat.requestPermissions(PhotoPreviewActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN},
                        REQUEST_CODE_FOR_BT_PERMISSION);
                singleDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            singleDialog.show();
        }
    }

    /**
     * Above API 21 only ACCESS_FINE_LOCATION is checked. If it is missing, the explanation dialog
     * leads to a request; if it is granted, or on API 21 and below, the dialog goes straight to
     * Bluetooth settings. No print starts from here, so the user must tap print again after
     * connecting.
     */
    private void requestBTRelatedPermission(){
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            if (ActivityCompat.checkSelfPermission(PhotoPreviewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //显示对话框说明为什么要开启定位权限，确认后重新申请权限。
               showRestartPermisionAfter();
            }else {
                showConfirmDilago();
            }
        }else {
            showConfirmDilago();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles three requests. Code 1 continues with cropping. The Bluetooth code moves on to
        // the connect dialog, or handles a denial. Code 110 builds the screen through
        // getImagePreview, the same path onCreate takes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_PHONE_STATUS:
                // An empty result array is ignored, and no dialog is shown.
                if (grantResults.length > 0) {
                    boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        clipPhoto();
                    } else {
                        showMissingPhoneStatusPermissionDialog();
                    }
                }
                break;
            case REQUEST_CODE_FOR_BT_PERMISSION:
                // grantResults[0] matches ACCESS_FINE_LOCATION, the first permission in the
                // request.
                if (grantResults.length != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //显示链接打印机对话框，点击前往设置，连接蓝牙。
                        showConfirmDilago();

                    }else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(PhotoPreviewActivity.this, permissions[0])) {
                            //说明用户选择了禁止，则我们一直进不了权限申请页面，所以本次申请权限不会提示，这边需要我们手动的去打开设置页面
                            showRestartPermision();
                        }else {
                            //重新申请权限
                            requestBTRelatedPermission();
                        }
                    }
                }

                break;

            // An empty result array ends the method without building the screen.
            case 110:
                if (grantResults.length == 0) {
                    return;
                }

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImagePreview();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(PhotoPreviewActivity.this, permissions[0])) {
                        //说明用户选择了禁止，则我们一直进不了权限申请页面，所以本次申请权限不会提示，这边需要我们手动的去打开设置页面

                        Permissions.showRestartPermision(PhotoPreviewActivity.this);
                    } else {
                        // A denial that can still be explained is asked again through
                        // getWritePermission, and the screen is built only if that now returns
                        // true.
                        if (Permissions.getWritePermission(PhotoPreviewActivity.this)) {
                            getImagePreview();
                        }
                    }
                }
                break;
        }

    }
    /**
     * Shown after a permanent location denial; its single button opens the app settings.
     */
    private void showRestartPermision(){
        final SingleDialog singleDialog=new SingleDialog(this);
        singleDialog.setTitle("请打开定位权限");
        singleDialog.setMessage(getResources().getString(R.string.permission_message));
        singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_move), new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                startSystemSettings();
                singleDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            singleDialog.show();
        }
    }
    /**
     * Uses getPackageName, whereas the phone-status dialog builds the same settings link from a
     * literal package name.
     */
    private void startSystemSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
        startActivity(intent);
    }
    /**
     * Turns the watermarked file so its orientation matches the video, then scales it so the long
     * side is 1024 and the short side 640, saves it, and moves on to createAREffect. Both branches
     * of each inner if compute the same divisor, so smaller photos are enlarged as well. A square
     * photo matches neither outer branch and keeps both ratios at 1.
     */
    private void generateUploadPhotoFile() {
        if (!mIsArPhoto) {
            return;
        }
        if (mGenerateARPhotoFinished) {
            createAREffect();
            return;
        }
        LogUtil.LogD("begin generate upload photo photo process");
        Bitmap originalBMP = BitmapFactory.decodeFile(mWatermarkedFilePath);
        int maxLimitLong = 1024;
        int minLimitShort = 640;
        int originalHeight = originalBMP.getHeight();
        int originalWidth = originalBMP.getWidth();
        Bitmap destBMP = originalBMP;
        // A 90° turn is needed when a portrait video comes with a landscape bitmap, or a landscape
        // video with a portrait bitmap.
        if (mIsPortraintVideo && originalBMP.getHeight() < originalBMP.getWidth() ||
                !mIsPortraintVideo && originalBMP.getHeight() > originalBMP.getWidth()) {

            Matrix m = new Matrix();
            m.postRotate(90, originalBMP.getWidth()/2, originalBMP.getHeight()/2);
            destBMP = Bitmap.createBitmap(originalBMP, 0, 0,
                    originalBMP.getWidth(), originalBMP.getHeight(), m, true);
            originalBMP.recycle();
        } else {
            // Without a turn the two sizes are swapped by hand, so the naming below matches the
            // turned case, where the recorded sizes already describe the turned bitmap the other
            // way round.
            int tmp = originalHeight;
            originalHeight = originalWidth;
            originalWidth = tmp;
        }
        // 此后 originalHeight 对应 destBMP 的宽，originalWidth 对应 destBMP 的高
        float heightRatio = 1.0f;
        float widthRatio = 1.0f;
        // Example, landscape video with a 1500×900 bitmap: no turn, so after the swap
        // originalHeight=1500 and originalWidth=900. This branch gives heightRatio=900/640=1.406
        // and widthRatio=1500/1024=1.465, and the scale below yields 1024×640.
        if (originalHeight > originalWidth && originalHeight / (float)originalWidth != 1.6) {
            if (originalWidth > minLimitShort) {
                heightRatio = originalWidth / (float)minLimitShort;
            } else {
                heightRatio = originalWidth / (float)minLimitShort;
            }
            if (originalHeight > maxLimitLong) {
                widthRatio = originalHeight / (float)maxLimitLong;
            } else {
                widthRatio = originalHeight / (float)maxLimitLong;
            }
        } else if (originalHeight < originalWidth && originalWidth / (float)originalHeight != 1.6) {
            if (originalWidth > maxLimitLong) {
                heightRatio = originalWidth / (float)maxLimitLong;
            } else {
                heightRatio = originalWidth / (float)maxLimitLong;
            }
            if (originalHeight > minLimitShort) {
                widthRatio = originalHeight / (float)minLimitShort;
            } else {
                widthRatio = originalHeight / (float)minLimitShort;
            }
        }

        Matrix m = new Matrix();
        // widthRatio divides destBMP's x axis and heightRatio its y axis, which fits the swapped
        // meaning of originalHeight and originalWidth noted above.
        m.postScale(1f/widthRatio, 1f/heightRatio, destBMP.getWidth()/2, destBMP.getHeight()/2);
        Bitmap resizedBitmap = Bitmap.createBitmap(destBMP, 0, 0,
                destBMP.getWidth(), destBMP.getHeight(), m, true);
        destBMP.recycle();
        // The bitmap is first saved to get a path, and compressAndGenImage then writes the
        // compressed image to that path. An IOException there is only printed, and the chain goes
        // on with whatever the file holds.
        mUploadPhotoFilePath = PictureUtils.saveImageToSD(resizedBitmap, PictureUtils.getSaveEditThumbnailDir(this));
        try {
            PictureUtils.compressAndGenImage(resizedBitmap, mUploadPhotoFilePath,200);
        } catch (IOException e) {
            e.printStackTrace();
        }
        resizedBitmap.recycle();

        mGenerateARPhotoFinished = true;
        createAREffect();
    }

    /**
     * Only informs the user; neither button starts a print, so the user must tap print again after
     * pairing.
     */
    private  void showConfirmDilago(){
        final MessageDialog messageDialog = new MessageDialog(PhotoPreviewActivity.this);
        messageDialog.setTitle("提示");
        messageDialog.setMessage("打印机未连接，请查看连接");
        //前往设置
        messageDialog.setPositiveOnclickListener("前往设置", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                messageDialog.dismiss();
                //跳转到蓝牙设置的页面
                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });
        //稍后连接
        messageDialog.setNegativeOnclickListener("稍后连接", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                messageDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            messageDialog.show();
        }

    }

    /**
     * Draws the scaled watermark onto the cropped photo near its bottom-left corner, saves the
     * result as mWatermarkedFilePath, and moves on to generateUploadPhotoFile. The reference frame
     * is 640×1024, or 1024×640 when the photo is wider than tall, so the mark takes the same share
     * of the photo at any resolution.
     */
    private void integrateWaterMark() {
        if (mAddWatermakeFinished) {
            generateUploadPhotoFile();
            return;
        }
        LogUtil.LogD("begin integrate watermark process");
        int dstBMPHeight = 1024;
        int dstBMPWidth = 640;
        Bitmap originalBMP = BitmapFactory.decodeFile(mClipedPhotoFilePath);
        int originalWidth = originalBMP.getWidth();
        int originalHeight = originalBMP.getHeight();

        if (originalWidth > originalHeight) {
            dstBMPHeight = dstBMPWidth;
            dstBMPWidth = 1024;
        }
        // BitmapFactory returns an immutable bitmap by default, and Canvas needs a mutable one, so
        // the photo is copied into a new ARGB_8888 bitmap of the same size.
        Bitmap dstBitmap = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(originalBMP, 0, 0, null);

        Bitmap watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.xp_ar_mark);
        Matrix m = new Matrix();

        int markWidth = getResources().getDimensionPixelOffset(R.dimen.edit_photo_water_mark_width);
        int markHeight = getResources().getDimensionPixelOffset(R.dimen.edit_photo_water_mark_height);
        float xMarkRatio = (float) markWidth/watermarkBitmap.getWidth();
        float yMarkRatio = (float) markHeight/watermarkBitmap.getHeight();
        // First scaling: the watermark resource is fitted to the dimension size it has on the
        // 640×1024 frame.
        m.postScale(xMarkRatio, yMarkRatio);
        watermarkBitmap = Bitmap.createBitmap(watermarkBitmap, 0, 0,
                watermarkBitmap.getWidth(), watermarkBitmap.getHeight(), m, true);
        // The matrix is reused, so it must be cleared; otherwise the second scale would multiply
        // the first.
        m.reset();

        // Second scaling: photo size over reference size. For example, a 1280×2048 portrait crop
        // gives 2 and 2, so the mark is doubled.
        xMarkRatio = originalWidth/(float)dstBMPWidth;
        yMarkRatio = originalHeight/(float)dstBMPHeight;
        m.postScale(xMarkRatio, yMarkRatio);
        watermarkBitmap = Bitmap.createBitmap(watermarkBitmap, 0, 0,
                watermarkBitmap.getWidth(), watermarkBitmap.getHeight(), m, true);

        // The margins come straight from dimension resources and are not scaled. The mark's bottom
        // edge sits margin_bottom pixels above the photo's bottom edge.
        canvas.drawBitmap(watermarkBitmap,
                getResources().getDimensionPixelSize(R.dimen.edit_photo_water_mark_margin_left),
                originalHeight - getResources().getDimensionPixelSize(R.dimen.edit_photo_water_mark_margin_bottom) - watermarkBitmap.getHeight(),
                null);
        mWatermarkedFilePath = PictureUtils.saveImageToSD(dstBitmap, PictureUtils.getSaveEditThumbnailDir(this));
        LogUtil.LogD("save watermarked photo at:" + mWatermarkedFilePath);
        originalBMP.recycle();
        dstBitmap.recycle();
        mAddWatermakeFinished = true;
        generateUploadPhotoFile();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_EDIT_PHOTO && resultCode == Activity.RESULT_OK) {
            resetOperationFlags();
            mDisplayedPhotoFilePath = data.getStringExtra(EDITED_PHOTO_FILE_PATH);
            mClipedPhotoFilePath = mDisplayedPhotoFilePath;
            mCropView.resetCropImageView();
            initPhotoPreview();
        }
        if (requestCode == REQUEST_CODE_PRINT_PHOTO) {
            if(resultCode == RESUTL_CODE_PROCESS_PHOTO__ERROR){
                final SingleDialog singleDialog;
                singleDialog = new SingleDialog(this);
                singleDialog.setCancelable(false);
                singleDialog.setTitle("提示");
                singleDialog.setMessage("处理图片出错，请选择其他照片打印");

                singleDialog.setPositiveOnclickListener("返回首页", new SingleDialog.onPositiveOnclickListener() {
                    @Override
                    public void onPositiveClick() {
                        //跳转到首页
                        if (!isFinishing() && singleDialog != null) {
                            singleDialog.dismiss();
                        }
                        Intent intent_home = new Intent(PhotoPreviewActivity.this, HomeActivity.class);
                        intent_home.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent_home.putExtra("gotoHome",1);
                        startActivity(intent_home);
                        finish();
                    }
                });
                // setCancelable(false) leaves "返回首页" as the only way out. It clears the stack back
                // to HomeActivity with gotoHome=1 and closes this screen.
                singleDialog.show();
            }else if(resultCode == RESUTL_CODE_PRINTER_ERROR){
                // On a printer error the step flags are kept. The next print goes through
                // clipPhoto straight to startPrint and, for AR photos whose video is uploaded,
                // straight to printPhoto.
                mRetryAfterPrintError = true;
                findViewById(R.id.photo_preview_edit_group).setVisibility(View.INVISIBLE);

                tv_back.setVisibility(View.VISIBLE);
                tv_back.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTImageEditVC_backHome") {
                    @Override
                    public void onNoDoubleClick(View v) {
                        //跳转到首页
                        Intent intent_home = new Intent(PhotoPreviewActivity.this, HomeActivity.class);
                        intent_home.putExtra("gotoHome", 1);
                        intent_home.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent_home);
                        finish();
                    }
                });
                findViewById(R.id.tittle_bar_back_img).setVisibility(View.GONE);

                // With the back image hidden, the adjust button is moved to the parent's left
                // edge.
                RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) relative_tiaozheng.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                relative_tiaozheng.setLayoutParams(params);

            }else if(resultCode == RESUTL_CODE_NO_PRINTER){
                requestBTRelatedPermission();
            }
        }
        if (requestCode == 120) {
            if (Permissions.getWritePermission(PhotoPreviewActivity.this)) {
                getImagePreview();
            }
        }
    }
    private void showAlertDialog(String info) {
        showErrMessage(info);
    }
    /**
     * "重试" repeats the print button's network and printer checks and calls clipPhoto, which
     * resumes at the first unfinished step because failures leave the flags untouched. "取消" only
     * closes the dialog.
     */
    private void showErrMessage(String info) {
        final MessageDialog messageDialog = new MessageDialog(PhotoPreviewActivity.this);
        messageDialog.setTitle("提示");
        messageDialog.setMessage(info);
        messageDialog.setPositiveOnclickListener("重试", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                if (messageDialog != null && !isFinishing()) {
                    messageDialog.dismiss();
                }

                if (mIsArPhoto) {
                    if (!isNetworkAvailable()) {
                        showAlertDialog("未连接网络，请检查网络后再试");
                        return;
                    }
                }

                if (getPrinters() == null || getPrinters().size() == 0 || PrintService.printService == null) {
                    requestBTRelatedPermission();
                    return;
                }

                clipPhoto();
            }
        });
        messageDialog.setNegativeOnclickListener("取消", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                messageDialog.dismiss();

            }
        });
        if (!isFinishing()) {
            messageDialog.show();
        }
    }

    /**
     * The first decode reads only the size. The sample size is the larger of the photo-to-screen
     * ratios, used only when it is above 1, and truncated to int. Example: a 4000×3000 photo on a
     * 1080×1920 screen gives widthRatio 3.70 and heightRatio 1.56, so inSampleSize is 3.
     * initPhotoPreview reads only outWidth and outHeight from the result.
     */
    private BitmapFactory.Options getDecodeBitmapOption() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mDisplayedPhotoFilePath, opts);
        int bmpWidth = opts.outWidth;
        int bmpHeight = opts.outHeight;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        LogUtil.LogD("getDecodeBitmapOption, opts.outWidth:" + opts.outWidth + ",opts.outHeight:" + opts.outHeight);
        float sampleSize = 1;
        float widthRatio = bmpWidth/(float)screenWidth;
        float heightRatio = (float) bmpHeight/(float)screenHeight;
        if (widthRatio >= heightRatio) {
            if (widthRatio > 1) {
                sampleSize = widthRatio;
            }
        } else if (widthRatio < heightRatio) {
            if (heightRatio > 1) {
                sampleSize = heightRatio;
            }
        }

        opts.inSampleSize = (int) sampleSize;
        opts.inJustDecodeBounds = false;//注意这次要把options.inJustDecodeBounds 设为 false,否则图片不会真正的加载
        return opts;

    }
    /**
     * Sets up a fixed frame: no grid, watermark overlay only for AR photos, no frame stroke, and
     * rotate, scale and translate gestures turned off. The ratio is then chosen and the image
     * loaded. It runs again after each edit and before each print, and each run loads the image
     * with a new destination file.
     */
    private void initPhotoPreview() {
        mCropView.getOverlayView().setShowCropGrid(false);
        mCropView.getOverlayView().enableWatermark(mIsArPhoto);
        mCropView.getOverlayView().setCropFrameStrokeWidth(0);
        mFrameImage = mCropView.getCropImageView();
        mFrameImage.setRotateEnabled(false);
        mFrameImage.setScaleEnabled(false);
        mFrameImage.setTranslateEnabled(false);

        BitmapFactory.Options opts = getDecodeBitmapOption();
        // Stored pixel size picks the frame: wider than tall gives 1.6, otherwise 1/1.6 (0.625),
        // which includes square photos. For example, 3000×2000 gives 1.6, and with EXIF rotation
        // 90 it becomes 0.625 below.
        if (opts.outHeight < opts.outWidth) {
            mFrameImage.setTargetAspectRatio(1.6f);
        } else {
            mFrameImage.setTargetAspectRatio(1/1.6f);
        }

        int photoRotation = PictureUtils.getExifOrientation(mDisplayedPhotoFilePath);
        LogUtil.LogD("initPhotoPreview, the rotate of mDisplayedPhotoFilePath:" + mDisplayedPhotoFilePath + " is:" + photoRotation);
        // An EXIF rotation of 90 or 270 means the stored pixel size is swapped relative to what is shown,
        // so the frame ratio is inverted. Square photos need no change.
        if ((photoRotation  == 90 || photoRotation == 270) && opts.outHeight != opts.outWidth) {
            mFrameImage.setTargetAspectRatio(1/mFrameImage.getTargetAspectRatio());
        }
        setImageFilePath();
    }
    /**
     * The crop destination is a new file named after the current millisecond count, placed in the
     * edit thumbnail directory. clipPhoto later receives it as resultUri. Any exception here is
     * only logged, and the frame is left without an image.
     */
    private void setImageFilePath() {
        Uri source = Uri.fromFile(new File(mDisplayedPhotoFilePath));
        String destFileName = String.format("%d.jpg", System.currentTimeMillis());
        String destDir = PictureUtils.getSaveEditThumbnailDir(this) + File.separator + destFileName;
        Uri destination = Uri.fromFile(new File(destDir));
        try {
            mFrameImage.setImageUri(source, destination);
            mFrameImage.setAdjustViewBounds(false);
        } catch (Exception e) {
            LogUtil.LogD("error happens when setImageUri");
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Replaces loadingDialog with a new one each call. On success, showSuccessToast runs, the ids
     * are stored in the order shown, and uploadARVideo follows. If a later key is missing, the
     * JSONException leaves mArEffectId already set, so a retry goes straight to the video upload.
     */
    private void createAREffect() {
        loadingDialog = new LoadingDialog(PhotoPreviewActivity.this);
        loadingDialog.setMessage("上传AR图片");
        if (!isFinishing() && loadingDialog != null) {
            loadingDialog.show();
        }
        ARFacade.getInstance(this).createAREffect(mUploadPhotoFilePath, new ARFacade.ARRequestCallback() {
            @Override
            public void onFinished(int retCode, JSONObject retObject) {
                try {
                    if (loadingDialog != null && !isFinishing()) {
                        loadingDialog.dismiss();
                    }
                    // Any non-zero retCode is a failure. The comment field is read first, so a
                    // response without it ends in the JSONException catch with the generic message.
                    // Codes 1004, 1020 and 2001 each get their own message, a "timeout" comment
                    // gets the network message, and anything else the generic one.
                    if (retCode != 0) {
                        String comment = retObject.getString("comment");
                        LogUtil.LogD("upload ar photo fail:" + comment + " retCode:" + retCode);
                        if (retCode == 1004) {
                            AppErrorRecordFacade.getInstance(getApplicationContext()).
                                    addNetworkErrorLog("图片已存在，请选择其他视频截图" + ",error code:" + retCode, "Hiar");
                            showErrMessage("图片已存在，请选择其他视频截图");
                        } else if (retCode == 1020) {
                            AppErrorRecordFacade.getInstance(getApplicationContext()).
                                    addNetworkErrorLog("你上传的图片已经超过数量限制" + ",error code:" + retCode, "Hiar");
                            showErrMessage("你上传的图片已经超过数量限制");
                        }else if (retCode == 2001) {
                            AppErrorRecordFacade.getInstance(getApplicationContext()).
                                    addNetworkErrorLog("服务器忙，请重试" + retCode, "Hiar");
                            showErrMessage("服务器忙，请重试");
                        }  else if (comment.equalsIgnoreCase("timeout")) {
                            AppErrorRecordFacade.getInstance(getApplicationContext()).
                                    addNetworkErrorLog("上传AR识别图片超时，请检查网络" + ",error code:" + retCode, "Hiar");
                            showErrMessage("上传AR识别图片超时，请检查网络");
                        } else {
                            AppErrorRecordFacade.getInstance(getApplicationContext()).
                                    addNetworkErrorLog("上传AR识别图片失败" + ",error code:" + retCode, "Hiar");
                            showErrMessage("上传AR识别图片失败");
                        }
                        return;
                    }
                    showSuccessToast("上传AR识别图片成功", 2);
                    mArEffectId = retObject.getString("ar_effect_id");
                    mArEffectName = retObject.getString("ar_name");
                    mTargetId = retObject.getString("targetId");
                    mPhotoId = retObject.getString("ar_photo_id");
                    uploadARVideo();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrMessage("上传AR识别图片失败");
                }
            }
        });
    }
    /**
     * Uploads the compressed video for the current effect. printBtn is made clickable again on
     * every outcome.
     */
    private void uploadARVideo() {
        loadingDialog = new LoadingDialog(PhotoPreviewActivity.this);
        loadingDialog.setMessage("上传AR视频");
        if (!isFinishing() && loadingDialog != null) {
            loadingDialog.show();
        }
        ARFacade.getInstance(this).uploadARVideo(mCompressedVideoFilePath, mArEffectId, new ARFacade.ARRequestCallback() {
            @Override
            public void onFinished(int retCode, JSONObject retObject) {
                if (loadingDialog != null && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                printBtn.setClickable(true);
                if (retCode == 0) {
                    try {
                       // The data field is itself a JSON string. Its content object is turned back
                       // into text and parsed again for group and filename, and these are joined
                       // to the ar_resource_url prefix, for example prefix + "g1/v.mp4". commit
                       // writes the preference before the method returns.
                       videoId = retObject.getString("id");
                        String data = retObject.getString("data");
                        data = new JSONObject(data).getJSONObject("content").toString();

                        String group = new JSONObject(data).getString("group");
                        String filename = new JSONObject(data).getString("filename");

                        String videoUrl = getString(R.string.ar_resource_url)+group+"/"+filename;
                        sp.edit().putString("GLIDE_VIDEO_URL", videoUrl).commit();
                    } catch (JSONException e) {
                        // A parse failure here is only printed. The upload still counts as done,
                        // and the print goes ahead.
                        e.printStackTrace();
                    }
                    mUploadVideoOk = true;
                    // The resource download is started and not awaited; saving and printing follow
                    // at once.
                    startDownloadARResources();
                    savePrintedPhoto();
                    if (getPrinters() == null || getPrinters().size() == 0 || PrintService.printService == null) {
                        requestBTRelatedPermission();
                        return;
                    }
                    printPhoto(mWatermarkedFilePath, 1, getPrinters().get(0));
                } else {
                    // A reply without comment ends in the catch below, which only prints the stack
                    // trace, so no dialog appears and the loading dialog is already gone.
                    try {
                        String comment = retObject.getString("comment");
                        LogUtil.LogD("upload video fail,retCode:" + retCode + " comment" + comment);
                        if ("timeout".equalsIgnoreCase(comment)) {
                            AppErrorRecordFacade.getInstance(getApplicationContext()).
                                    addNetworkErrorLog("上传视频超时，请检查网络" + ",error code:" + retCode, "Hiar");
                            showErrMessage("上传视频超时，请检查网络");
                        } else {
                            AppErrorRecordFacade.getInstance(getApplicationContext()).
                                    addNetworkErrorLog("上传视频失败" + ",error code:" + retCode, "Hiar");
                            showErrMessage("上传视频失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Stores one copy per print run in the printed-photo directory: the watermarked file for AR
     * photos, the cropped file otherwise. It does nothing when that path is empty or a copy is
     * already saved.
     */
    private void savePrintedPhoto() {
        String photoPath;
        if (mIsArPhoto) {
            photoPath = mWatermarkedFilePath;
        } else {
            photoPath = mClipedPhotoFilePath;
        }
        if (TextUtils.isEmpty(photoPath)) {
            return;
        }
        if (mPhotoSaved) {
            return;
        }
        String dstFileDir = PictureUtils.getPrintedPhotoDir(PhotoPreviewActivity.this);
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
        // The name is the millisecond count plus the source photo's extension, for example
        // "/a/IMG_1.png" gives "<millis>.png". The source path must contain a dot; otherwise
        // lastIndexOf returns -1 and substring(-1) throws.
        String dstFilePath = PictureUtils.saveImageToSDForEdit(bitmap, dstFileDir, System.currentTimeMillis() + mSrcPhotoFilePath.substring(mSrcPhotoFilePath.lastIndexOf(".")));

        if (bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
        // For plain photos mPhotoId is still null and videoId is empty.
        SavePrintPhoto.savePrintedPhoto(PhotoPreviewActivity.this,dstFilePath,mPhotoId,videoId);

        mPhotoSaved = true;
        showSavedToast();
    }
    private void showSavedToast() {
        ToastCompat toast = new ToastCompat(PhotoPreviewActivity.this);
        View toastView = getLayoutInflater().inflate(R.layout.toast_msg, null);
        TextView msg = (TextView) toastView.findViewById(R.id.toast_msg_msg);
        msg.setText("图片已保存至我打印过的照片");
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
        if (!isFinishing()) {
            toast.show();
        }
    }
    /**
     * The callback only acts on retCode 0, handing the zip path to ARFragment. Load errors are
     * logged, exceptions in between are dropped, and the print flow does not depend on the result.
     */
    private void startDownloadARResources() {
        ARFacade.getInstance(PhotoPreviewActivity.this).downloadARResources(mArEffectId, mTargetId, mArEffectName, new ARFacade.ARRequestCallback() {
            @Override
            public void onFinished(int retCode, JSONObject retObject) {
                if (retCode == 0) {
                    try {
                        ARFragment.asyncLoadCloudPackageWithPath(retObject.getString("zipFilePath"), PhotoPreviewActivity.this,
                                new ARFragment.LoadModelCallback() {
                                    @Override
                                    public void onComplete() {

                                    }

                                    @Override
                                    public void onError(String s) {
                                        LogUtil.LogD(String.format("add local ar zip fail: %s", s));
                                    }
                                });
                    } catch (Exception e) {

                    }
                }
            }
        });
    }
    /**
     * Every caller here passes 1 copy and the first printer. The preview is reloaded first, which
     * also sets a new crop destination. Then PrintStatusActivity receives the device name, file
     * path and count, and its result returns under REQUEST_CODE_PRINT_PHOTO.
     */
    private void printPhoto(final String filePath, int copyNumber, PrintDevice printDevice) {
        if (!mPhotoSaved) {
            savePrintedPhoto();
        }
        initPhotoPreview();
        Intent intent = new Intent(PhotoPreviewActivity.this, PrintStatusActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PrintDeviceName", printDevice.getDeviceName());
        intent.putExtra("PrintFilePath", filePath);
        intent.putExtra("PrintNumber", copyNumber);
        startActivityForResult(intent, REQUEST_CODE_PRINT_PHOTO);
    }
}
