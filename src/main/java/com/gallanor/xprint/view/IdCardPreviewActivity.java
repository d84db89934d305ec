/*
 * Shows a preview of an ID-card photo sheet and sends a print version of it to a connected
 * printer. onCreate, once write permission is available, runs getIdCardPreview, which decodes the
 * photo from the intent path into the static mSrcPhoto, picks the photo size from the intent's
 * card type and wires the back and print buttons. While the ImageView has no drawable, each layout
 * pass tries to draw the 1000-pixel-wide preview through getLayout and the nine-argument
 * layoutPhoto. The print button draws a fixed 640x1024 sheet through getLayouttwo and
 * layoutPhoto(1, 1), saves it and starts PrintStatusActivity. Missing printers and permissions are
 * routed through dialogs that request permissions or open system settings.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.utils.SavePrintPhoto;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.Permissions;
import com.gallanor.xprint.widget.SingleDialog;
import com.gallanor.xprint.widget.ToastCompat;

import java.util.Locale;

public class IdCardPreviewActivity extends BaseView {
    /**
     * Prefix for the URI that points the app-details settings screen at this package.
     */
    private static final String PACKAGE_URL_SCHEME = "package:";

    static boolean usePrintServicePlugin;
    /**
     * Intent extras read by getIdCardPreview: a file path decoded with BitmapFactory, and a
     * serializable ChooseIDCardSizeActivity.ID_CARD_TYPE that selects photoSize.
     */
    public static final String EXTRA_PHOTO_FILE_PATH = "FILE_PATH";
    public static final String EXTRA_PHOTO_SIZE_TYPE = "SIZE_TYPE";

    @BindView(R.id.id_card_preview_img)
    public ImageView mPreviewImg = null;
    /**
     * Sheet outline for the on-screen preview, 54 by 86; width is the shorter side, so getLayout
     * treats height as the long side.
     */
    Size paperSize;
    Size photoSize;
    /**
     * Larger outline, 56.14 by 89.82, used only for the print bitmap through getLayouttwo and
     * layoutPhoto(1, 1).
     */
    Size paperSizeNum;
    final int margin = 0;
    /**
     * Gap added to each photo dimension to form a grid cell; photos are drawn 1 unit in from the
     * cell's top-left line, so with a value of 2 each photo has 1 unit to spare on every side.
     */
    final int whitespace = 2;
    /**
     * Static, so it is shared by every instance of this activity; a newer instance replaces it,
     * while mOwnPhoto keeps this instance's own decode for onDestroy.
     */
    private static Bitmap mSrcPhoto = null;
    /**
     * The photo this instance decoded; only this one is recycled in onDestroy.
     */
    private Bitmap mOwnPhoto = null;
    private ChooseIDCardSizeActivity.ID_CARD_TYPE mSelectedIdCardType;
    private Paint mBorderPaint;
    /**
     * Set by savePrintedPhoto so repeated prints from the same screen add only one copy to the
     * printed-photos folder.
     */
    private boolean mPhotoSaved = false;
    /**
     * Request code for PrintStatusActivity; under it, onActivityResult reacts to the
     * RESUTL_CODE_PROCESS_PHOTO__ERROR and RESUTL_CODE_NO_PRINTER results.
     */
    public static final int REQUEST_CODE_PRINT_PHOTO = 1024;

    public static final int RESUTL_CODE_PRINTER_ERROR = 100;
    public static final int RESUTL_CODE_PROCESS_PHOTO__ERROR = 200;
    public static final int RESUTL_CODE_NO_PRINTER = 300;

    /**
     * Maps the card type to the photo's width and height in the same units as paperSize. WORLD and
     * SMALL_TWO share 35 by 45; any other value, including null, leaves photoSize as it was, and
     * getLayout and layoutPhoto dereference it.
     */
    private void getPhotoSize(ChooseIDCardSizeActivity.ID_CARD_TYPE type) {
        if (type == ChooseIDCardSizeActivity.ID_CARD_TYPE.US) {
            photoSize = new Size(51, 51);
        } else if (type == ChooseIDCardSizeActivity.ID_CARD_TYPE.JP) {
            photoSize = new Size(45, 45);
        } else if (type == ChooseIDCardSizeActivity.ID_CARD_TYPE.WORLD || type == ChooseIDCardSizeActivity.ID_CARD_TYPE.SMALL_TWO) {
            photoSize = new Size(35, 45);
        } else if (type == ChooseIDCardSizeActivity.ID_CARD_TYPE.SMALL_ONE) {
            photoSize = new Size(22, 32);
        } else if (type == ChooseIDCardSizeActivity.ID_CARD_TYPE.ONE) {
            photoSize = new Size(25, 35);
        } else if (type == ChooseIDCardSizeActivity.ID_CARD_TYPE.BIG_ONE) {
            photoSize = new Size(35, 48);
        } else if (type == ChooseIDCardSizeActivity.ID_CARD_TYPE.TWO) {
            photoSize = new Size(35, 49);
        }
    }

    /**
     * Width and height pair in sheet units; toString truncates both to ints, so 56.14 by 89.82
     * prints as 56X89.
     */
    class Size {
        public float width;
        public float height;

        public Size() {
        }

        public Size(float width, float height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%dX%d", (int) this.width, (int) this.height);
        }

    }

    /**
     * Entry point for the no-printer case. Above API 21, a missing fine-location grant first shows
     * an explanation dialog that then requests location and Bluetooth permissions; otherwise it
     * goes straight to the printer-not-connected dialog.
     */
    private void requestBTRelatedPermission() {
        if (Build.VERSION.SDK_INT > 21) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //申请权限
                showRestartPermisionAfter();
            } else {
                //有权限，直接执行功能操作
                showConfirmDilago();
            }
        } else {
            //有权限，直接执行功能操作
            showConfirmDilago();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // REQUEST_CODE_FOR_BT_PERMISSION comes from the location/Bluetooth request in
        // showRestartPermisionAfter. 110 is handled as the storage-write result.
        switch (requestCode) {
            // Only grantResults[0] is examined. A grant leads to the connect dialog; on denial,
            // shouldShowRequestPermissionRationale decides between the settings dialog and running
            // the request flow again.
            case REQUEST_CODE_FOR_BT_PERMISSION:
                // An empty grantResults array is ignored, so nothing happens when the request ends
                // without an answer.
                if (grantResults.length != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //用户同意，执行操作
                        showConfirmDilago();
                    } else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(IdCardPreviewActivity.this, permissions[0])) {
                            //用户不同意，而且又选着了不再提示，报错
                            showRestartPermision();
                        } else {
                            //用户不同意，再次请求权限
                            requestBTRelatedPermission();
                        }
                    }
                }
                break;
            case 110:
                // As above, only the first result decides; a grant builds the preview directly.
                if (grantResults.length != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //用户同意，执行操作
                        getIdCardPreview();
                    } else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(IdCardPreviewActivity.this, permissions[0])) {
                            //用户不同意，而且又选着了不再提示，报错
                            Permissions.showRestartPermision(IdCardPreviewActivity.this);
                        } else {
                            //用户不同意，再次检查写权限
                            if (Permissions.getWritePermission(this)) {
                                getIdCardPreview();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Explains why location access is needed; its OK button requests fine and coarse location plus
     * BLUETOOTH and BLUETOOTH_ADMIN under REQUEST_CODE_FOR_BT_PERMISSION, and the answer returns
     * through onRequestPermissionsResult.
     */
    private void showRestartPermisionAfter() {
        final SingleDialog singleDialog = new SingleDialog(this);
        singleDialog.setTitle("重要提示");
        String permissionMessage = getResources().getString(R.string.permission_after);
        singleDialog.setMessage(permissionMessage);
        String ok = getResources().getString(R.string.permission_ok);
        singleDialog.setPositiveOnclickListener(ok, new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                ActivityCompat.requestPermissions(IdCardPreviewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_CODE_FOR_BT_PERMISSION);
                // The isFinishing checks here and in the other dialogs keep a dialog from being
                // shown or dismissed once the activity is finishing.
                if (!isFinishing() && (singleDialog != null)) {
                    singleDialog.dismiss();
                }
            }
        });
        if (!isFinishing()) {
            singleDialog.show();
        }
    }

    /**
     * Shown after a denial with no rationale to show; its only button opens this app's settings
     * page via startSystemSettings.
     */
    private void showRestartPermision() {
        final SingleDialog singleDialog = new SingleDialog(this);
        singleDialog.setTitle("请打开定位权限");
        final String permissionMessage = getResources().getString(R.string.permission_message);
        singleDialog.setMessage(permissionMessage);
        String permissionmove = getResources().getString(R.string.permission_move);
        singleDialog.setPositiveOnclickListener(permissionmove, new SingleDialog.onPositiveOnclickListener() {
                    @Override
                    public void onPositiveClick() {
                        startSystemSettings();
                        if (!isFinishing() && (singleDialog != null)) {
                            singleDialog.dismiss();
                        }
                    }
                }
        );
        if (!isFinishing()) {
            singleDialog.show();
        }
    }

    /**
     * 启动当前应用设置页面
     */
    private void startSystemSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Produces package: followed by the application id, the form
        // ACTION_APPLICATION_DETAILS_SETTINGS needs to open this app's page.
        Uri uri = Uri.parse(PACKAGE_URL_SCHEME + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Printer-not-connected dialog: the positive button closes it and opens the system Bluetooth
     * settings, and the negative one only closes it.
     */
    private void showConfirmDilago() {
        final MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle("提示");
        messageDialog.setMessage("打印机未连接，请查看连接");
        messageDialog.setPositiveOnclickListener("前往设置", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                if (!isFinishing()) {
                    messageDialog.dismiss();
                }
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });
        messageDialog.setNegativeOnclickListener("稍后连接", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                if (!isFinishing()) {
                    messageDialog.dismiss();
                }
            }
        });
        if (!isFinishing()) {
            messageDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PRINT_PHOTO) {
            // The dialog is not cancelable, so the only way out is back to HomeActivity; CLEAR_TOP
            // with SINGLE_TOP reuses an existing HomeActivity and removes the activities above it,
            // and this one also finishes itself.
            if (resultCode == RESUTL_CODE_PROCESS_PHOTO__ERROR) {
                final SingleDialog singleDialog = new SingleDialog(this);
                singleDialog.setCancelable(false);
                singleDialog.setTitle("提示");
                singleDialog.setMessage("处理图片出错，请选择其他照片打印");
                String returnHomePage = "返回首页";
                singleDialog.setPositiveOnclickListener(returnHomePage, new SingleDialog.onPositiveOnclickListener() {
                    @Override
                    public void onPositiveClick() {
                        if (!isFinishing() && (singleDialog != null)) {
                            singleDialog.dismiss();
                        }
                        Intent intent = new Intent(IdCardPreviewActivity.this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("gotoHome", 1);
                        startActivity(intent);
                        finish();
                    }
                });
                singleDialog.show();
            } else if (resultCode == RESUTL_CODE_NO_PRINTER) {
                // The print screen reported no printer, so the same permission and connection flow
                // as the print button runs.
                requestBTRelatedPermission();
            }
        } else if (requestCode == 120) {
            // Write permission is checked again, and the preview is built only when the check now
            // reports true.
            if (Permissions.getWritePermission(this)) {
                getIdCardPreview();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_card_photo_preview);
        ButterKnife.bind(this);
        Log.e("this is card", "cardpreview");

        // Without write permission the preview is not built here; it is built later from the 110
        // permission result or the 120 activity result.
        if (Permissions.getWritePermission(this)) {
            getIdCardPreview();
        }
    }

    /**
     * Builds all of the screen's state; it can run from onCreate or from a later callback once
     * write permission is available.
     */
    private void getIdCardPreview() {
        paperSize = new Size(54f, 86f);
        paperSizeNum = new Size(56.14f, 89.82f);

        mSrcPhoto = BitmapFactory.decodeFile(getIntent().getStringExtra(EXTRA_PHOTO_FILE_PATH));
        mOwnPhoto = mSrcPhoto;
        // finish() only schedules the close and does not return from this method, so setup below
        // still runs; setPreviewImage and layoutPhoto skip drawing while mSrcPhoto is null.
        if (mSrcPhoto == null) {
            showToast("获取证件照效果图出错", 2);
            finish();
        }

        // getPhotoSize must run before any layout call, since getLayout and getLayouttwo divide by
        // photoSize's fields.
        mSelectedIdCardType = (ChooseIDCardSizeActivity.ID_CARD_TYPE) getIntent().getSerializableExtra(EXTRA_PHOTO_SIZE_TYPE);
        getPhotoSize(mSelectedIdCardType);

        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoBack();
            }
        });

        findViewById(R.id.tittle_bar_menu).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_IDPhotoPreviewVC_printer") {
            @Override
            public void onNoDoubleClick(View v) {
                // With no known printer nothing is rendered; the permission and connection flow
                // runs instead.
                if (getPrinters() == null || getPrinters().size() == 0) {
                    requestBTRelatedPermission();
                    return;
                }

                // Renders the fixed 640x1024 print sheet; scale 1 keeps the 56.14 by 89.82 outline
                // unchanged.
                Bitmap photo = layoutPhoto(1, 1);

                // Written to the edit-thumbnail directory under the current millisecond time, such
                // as 1234.jpg; both the printed-photos copy and PrintStatusActivity read this
                // path.
                String printPhotoFilePath = PictureUtils.saveImageToSDForEdit(photo,
                        PictureUtils.getSaveEditThumbnailDir(IdCardPreviewActivity.this),
                        String.format("%d.jpg", System.currentTimeMillis()));

                // The sheet is recycled once it is on disk, because the later steps only use the
                // file path.
                if (photo != null && !photo.isRecycled()) {
                    photo.recycle();
                }
                if (!mPhotoSaved) {
                    savePrintedPhoto(printPhotoFilePath);
                }

                Intent intent = new Intent(IdCardPreviewActivity.this,
                        PrintStatusActivity.class);
                intent.putExtra("PrintFilePath", printPhotoFilePath);
                // The first printer in getPrinters() receives the job, and a single copy is
                // requested.
                intent.putExtra("PrintDeviceName", getPrinters().get(0).getDeviceName());
                intent.putExtra("PrintNumber", 1);

                startActivityForResult(intent, REQUEST_CODE_PRINT_PHOTO);
            }
        });

        mBorderPaint = new Paint();
        DashPathEffect DashPath = new DashPathEffect(
                new float[]{1, 1}, 0);// 第一个1表示线段长度，第二个1表示间隔长度
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setPathEffect(DashPath);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(0.1f);
        mBorderPaint.setSubpixelText(true);
        mBorderPaint.setColor(Color.GRAY);

        // The preview is drawn only after layout and only while the ImageView has no drawable, so
        // once a bitmap is set, later layout passes leave it in place.
        mPreviewImg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) mPreviewImg.getDrawable();
                if (bitmapDrawable == null) {
                    Log.e("this is card", "cardpreview111");
                    setPreviewImage();
                }
            }
        });

    }


    /**
     * Decodes the saved print file again and writes a copy into the printed-photos directory,
     * named with the current millisecond time plus the source's extension taken from its last dot,
     * so 1234.jpg yields a .jpg suffix. It then registers the copy through SavePrintPhoto with
     * empty extra values, sets mPhotoSaved and shows the saved toast.
     */
    private void savePrintedPhoto(String file) {
        String printedPhotoDir = PictureUtils.getPrintedPhotoDir(this);

        Bitmap photo = BitmapFactory.decodeFile(file);

        String newPath = PictureUtils.saveImageToSDForEdit(photo,
                printedPhotoDir, System.currentTimeMillis() + file.substring(file.lastIndexOf(".")));

        if (photo != null && !photo.isRecycled()) {
            photo.recycle();
        }

        SavePrintPhoto.savePrintedPhoto(this, newPath, "", "");
        mPhotoSaved = true;

        showSavedToast();
    }

    /**
     * Custom-view toast built from R.layout.toast_msg through ToastCompat and shown for the short
     * duration.
     */
    private void showSavedToast() {
        LogUtil.LogD("activity to show toast:" + this.toString());
        ToastCompat toast = new ToastCompat(IdCardPreviewActivity.this);
        View view = getLayoutInflater().inflate(R.layout.toast_msg, null);
        TextView msg = view.findViewById(R.id.toast_msg_msg);
        msg.setText("图片已保存至我打印过的照片");
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();

    }

    public void onGoBack() {
        finish();
    }

    /**
     * Grid chosen by getLayout or getLayouttwo: rows run along the sheet height and cols along its
     * width. isPortrait true means the counts are for upright photos, and false means they were
     * computed for photos turned sideways. layoutPhoto(1, 1) swaps the fields in place.
     */
    class Layout {
        public int rows;
        public int cols;
        public boolean isPortrait;

        public Layout(int rows, int cols, boolean isPortrait) {
            this.rows = rows;
            this.cols = cols;
            this.isPortrait = isPortrait;
        }

    }

    /**
     * Counts how many cells fit on paperSize in each orientation, truncating each count with an
     * int cast, and keeps the orientation that fits more, preferring upright on a tie. For 35 by
     * 45 photos, upright gives 86/47=1 row by 54/37=1 col and sideways gives 86/37=2 rows by
     * 54/47=1 col, so the result is 2 rows, 1 col, isPortrait false. For 22 by 32, upright fits 2
     * by 2=4 against 3 by 1=3 sideways, so upright wins.
     */
    private Layout getLayout() {
        int rows;
        int cols;

        int numberOfLayoutedPhotoOnLonggerSide;
        int numberOfLayoutedPhotoOnShorterSide;

        rows = (int) ((paperSize.height - margin) / (photoSize.height + whitespace));
        cols = (int) ((paperSize.width - margin) / (photoSize.width + whitespace));

        numberOfLayoutedPhotoOnLonggerSide = rows * cols;

        //swap row and col to get another layout in landscape
        rows = (int) ((paperSize.height - margin) / (photoSize.width + whitespace));
        cols = (int) ((paperSize.width - margin) / (photoSize.height + whitespace));

        numberOfLayoutedPhotoOnShorterSide = rows * cols;

        if (numberOfLayoutedPhotoOnLonggerSide >= numberOfLayoutedPhotoOnShorterSide) {
            rows = (int) ((paperSize.height - margin) / (photoSize.height + whitespace));
            cols = (int) ((paperSize.width - margin) / (photoSize.width + whitespace));
            return new Layout(rows, cols, true);
        } else {
            rows = (int) ((paperSize.height - margin) / (photoSize.width + whitespace));
            cols = (int) ((paperSize.width - margin) / (photoSize.height + whitespace));
            return new Layout(rows, cols, false);
        }

    }

    /**
     * Same choice as getLayout, measured on paperSizeNum. For 35 by 45 photos, upright fits
     * 89.82/47=1 by 56.14/37=1 and sideways fits 89.82/37=2 by 56.14/47=1, giving 2 rows, 1 col,
     * isPortrait false.
     */
    private Layout getLayouttwo() {
        int rows;
        int cols;

        int numberOfLayoutedPhotoOnLonggerSide;
        int numberOfLayoutedPhotoOnShorterSide;

        rows = (int) ((paperSizeNum.height - margin) / (photoSize.height + whitespace));
        cols = (int) ((paperSizeNum.width - margin) / (photoSize.width + whitespace));

        numberOfLayoutedPhotoOnLonggerSide = rows * cols;

        //swap row and col to get another layout in landscape
        rows = (int) ((paperSizeNum.height - margin) / (photoSize.width + whitespace));
        cols = (int) ((paperSizeNum.width - margin) / (photoSize.height + whitespace));

        numberOfLayoutedPhotoOnShorterSide = rows * cols;

        if (numberOfLayoutedPhotoOnLonggerSide >= numberOfLayoutedPhotoOnShorterSide) {
            rows = (int) ((paperSizeNum.height - margin) / (photoSize.height + whitespace));
            cols = (int) ((paperSizeNum.width - margin) / (photoSize.width + whitespace));
            return new Layout(rows, cols, true);
        } else {
            rows = (int) ((paperSizeNum.height - margin) / (photoSize.width + whitespace));
            cols = (int) ((paperSizeNum.width - margin) / (photoSize.height + whitespace));
            return new Layout(rows, cols, false);
        }

    }

    /**
     * Draws the print sheet into a fixed 640 by 1024 bitmap, with the canvas scaled so the
     * paperSizeNum outline times scalex and scaley fills it; at scale 1, 640/56.14 and 1024/89.82
     * both come to about 11.40 pixels per unit. Returns null when the shared source photo is
     * missing or recycled.
     */
    private Bitmap layoutPhoto(float scalex, float scaley) {

        if (mSrcPhoto == null || mSrcPhoto.isRecycled()) {
            return null;
        }

        Layout layout = getLayouttwo();

        float paperWidth = paperSizeNum.width * scalex;
        float paperHeight = paperSizeNum.height * scaley;

        float photoWidth = photoSize.width;
        float photoHeight = photoSize.height;
        float sx;
        float sy;
        int bitmapHeight;
        int bitmapWidth;
        bitmapWidth = 640;
        bitmapHeight = 1024;
        sx = bitmapWidth / paperWidth;
        sy = bitmapHeight / paperHeight;
        LogUtil.LogD("scalex:" + sx + " scaley:" + sy);

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.scale(sx, sy);

        Paint paint = new Paint();
        DashPathEffect DashPath = new DashPathEffect(
                new float[]{1, 1}, 0);// 第一个1表示线段长度，第二个1表示间隔长度
        paint.setAntiAlias(true);
        paint.setPathEffect(DashPath);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.1f);
        paint.setSubpixelText(true);
        paint.setColor(Color.GRAY);

        float leftPadding = 0;
        float rightPadding = 0;
        float topPadding = 0;
        float bottomPadding = 0;

        // A sideways layout rotates the canvas 90 degrees clockwise and shifts it by the sheet
        // width, which maps a point (x, y) to (paperWidth - y, x). It then lays out in the rotated
        // frame with width and height, and rows and cols, swapped. For 35 by 45 photos, that frame
        // is 89.82 wide and 56.14 high and holds 1 row of 2 photos.
        if (!layout.isPortrait) {
            canvas.rotate(90);
            canvas.translate(0, -paperWidth);
            float tmp = paperWidth;
            paperWidth = paperHeight;
            paperHeight = tmp;

            int tmpInt = layout.cols;
            layout.cols = layout.rows;
            layout.rows = tmpInt;
        }

        // Padding centres the grid. In that case leftPadding is (89.82 - 37*2)/2 = 7.91 and
        // topPadding is (56.14 - 47)/2 = 4.57; rightPadding and bottomPadding are the opposite
        // edge coordinates, not widths.
        leftPadding = (paperWidth - (photoWidth + whitespace) * layout.cols) / 2;
        rightPadding = paperWidth - leftPadding;

        topPadding = (paperHeight - (photoHeight + whitespace) * layout.rows) / 2;
        bottomPadding = paperHeight - topPadding;

        // Each row draws its top line and, for every column, that column's left line over the full
        // grid height; photos go into cells inset by 1 unit from those lines.
        for (int row = 0; row < layout.rows; ++row) {
            canvas.drawLine(leftPadding, topPadding + (photoHeight + whitespace) * row, rightPadding,
                    topPadding + (photoHeight + whitespace) * row, paint);


            for (int col = 0; col < layout.cols; ++col) {
                canvas.drawLine(leftPadding + (photoWidth + whitespace) * col, topPadding,
                        leftPadding + (photoWidth + whitespace) * col, bottomPadding, paint);

                // 照片位置
                RectF dst = new RectF();

                dst.left = leftPadding + 1f + (photoWidth + whitespace) * col;
                dst.top = topPadding + 1f + (photoHeight + whitespace) * row;
                dst.right = dst.left + photoWidth;
                dst.bottom = dst.top + photoHeight;

                // A null source rectangle stretches the whole photo into dst, so the printed
                // aspect ratio follows photoSize, not the decoded bitmap.
                canvas.drawBitmap(mSrcPhoto, null, dst, paint);
            }
        }

        // 右侧和底部边框
        canvas.drawLine(rightPadding, topPadding, rightPadding, bottomPadding, paint);
        canvas.drawLine(leftPadding, bottomPadding, rightPadding, bottomPadding, paint);


        return bitmap;
    }

    /**
     * Preview renderer with explicit sizes. The output is targetWidth pixels wide, or 12 pixels
     * per unit when targetWidth is 0 or less, and keeps the sheet's aspect: with 1000 and a 54 by
     * 86 sheet it is 1000 by 1592 at a uniform scale of about 18.52. Unlike layoutPhoto(scalex,
     * scaley), a true isPortrait here triggers the rotation, which is why setPreviewImage passes
     * !layout.isPortrait.
     */
    private Bitmap layoutPhoto(float paperHeight, float paperWidth, boolean isPortrait, int cols, int rows, float photoHeight, float photoWidth, Bitmap photo, int targetWidth) {
        if (targetWidth <= 0)
            targetWidth = (int) (paperWidth * 12);

        int targetHeight = (int) (targetWidth * paperHeight / paperWidth);
        float widthScale = targetWidth / paperWidth;

        Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.scale(widthScale, widthScale);

        Paint paint = new Paint();
        DashPathEffect DashPath = new DashPathEffect(
                new float[]{1, 1}, 0);// 第一个1表示线段长度，第二个1表示间隔长度
        paint.setAntiAlias(true);
        paint.setPathEffect(DashPath);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.1f);
        paint.setSubpixelText(true);
        paint.setColor(Color.LTGRAY);


        Paint photoPaint = new Paint();
        photoPaint.setAntiAlias(true);
        photoPaint.setStyle(Paint.Style.STROKE);
        photoPaint.setStrokeWidth(0.2f);
        photoPaint.setSubpixelText(true);
        photoPaint.setColor(Color.LTGRAY);

        float leftPadding = 0;
        float topPadding = 0;


        // rotate(90) followed by translate(0, -paperWidth) maps (x, y) to (paperWidth - y, x), so
        // the swapped frame still lands inside the bitmap.
        if (isPortrait) { // rotate 90 clockwise
            canvas.rotate(90);
            canvas.translate(0, -paperWidth);

            // 旋转90度后，行列值及纸张宽高互换
            float temp = rows;
            rows = cols;
            cols = (int) temp;
            temp = paperWidth;
            paperWidth = paperHeight;
            paperHeight = temp;
        }

        float photoHeightWithWhitespace = photoHeight + whitespace;
        float photoWidthWithWhitespace = photoWidth + whitespace;

        // Math.ceil rounds the leftover space up before it is halved. For 35 by 45 photos in the
        // rotated 86 by 54 frame with 1 row of 2, topPadding = ceil(54 - 47)/2 = 3.5 and
        // leftPadding = ceil(86 - 74)/2 = 6, so the photos start at x 7 and 44.
        topPadding = (float) (Math.ceil(paperHeight - rows * photoHeightWithWhitespace) / 2);
        leftPadding = (float) (Math.ceil(paperWidth - cols * photoWidthWithWhitespace) / 2);
        LogUtil.LogD("left is:" + leftPadding);

        for (int row = 0; row < rows; ++row) {
            canvas.drawLine(leftPadding, topPadding + photoHeightWithWhitespace * row, paperWidth - leftPadding,
                    topPadding + photoHeightWithWhitespace * row, paint);

            for (int col = 0; col < cols; ++col) {
                float startX = leftPadding + photoWidthWithWhitespace * col;
                canvas.drawLine(startX, topPadding, startX, paperHeight - topPadding, paint);

                // The 1f offset is half the whitespace, so each photo leaves 1 unit free on either
                // side of its cell.
                float left = leftPadding + 1f + photoWidthWithWhitespace * col;
                // NOTE: the bottom here doesn't minus whitespace
                float top = topPadding + 1f + photoHeightWithWhitespace * row;
                float right = left + photoWidth;
                float bottom = top + photoHeight;
                RectF photoRect = new RectF(left, top, right, bottom);
                canvas.drawBitmap(photo, null, photoRect, paint);
            }
        }

        // right and bottom border lines
        float right = paperWidth - leftPadding;
        float bottom = paperHeight - topPadding;
        canvas.drawLine(right, topPadding, right, bottom, paint);
        canvas.drawLine(leftPadding, bottom, right, bottom, paint);
        LogUtil.LogD("bitmap width:" + bitmap.getWidth());
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the photo this instance decoded; a photo decoded by a newer instance is left alone.
        if (mOwnPhoto != null && !mOwnPhoto.isRecycled()) {
            mOwnPhoto.recycle();
        }
    }

    /**
     * Picks the grid on paperSize and renders the preview 1000 pixels wide. When mSrcPhoto is null
     * nothing is set and the ImageView stays empty, so the layout listener tries again on the next
     * pass.
     */
    private void setPreviewImage() {
        Log.e("this is card", "cardpreview222");
        Layout layout = getLayout();
        if (mSrcPhoto != null) {
            Log.e("this is card", "cardpreview333");
            Bitmap bitmap = layoutPhoto(paperSize.height, paperSize.width, !layout.isPortrait, layout.cols, layout.rows, photoSize.height, photoSize.width, mSrcPhoto, 1000);
            if (bitmap != null) {
                Log.e("this is card", "cardpreview4444");
                mPreviewImg.setImageBitmap(bitmap);
            }
        }
    }
}
