/*
 * Runs a single-photo editing screen on top of a crop view, in one of three modes picked by an int
 * intent extra: adjust (free rotation from a seekbar, 90-degree turns, mirroring and reset),
 * filter (GPU filter thumbnails applied to the full image), or paper orientation (crop frame
 * switched between 10:16 and 16:10). onCreate shows the mode's panel, applies crop options from
 * extras in processOptions, then setImageData loads the photo asynchronously. The load callback
 * stores the decoded bitmap in mOriginBitmap, which reset, the filter gallery and the filtered
 * save all read, so they only work once loading has completed. Confirming either saves gpuImage's
 * output (filter mode) or crops through the crop view, and returns a file path under
 * "edit_photo_file_path". Load or crop failures return result code 96 carrying the throwable.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.LogMessageList;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.widget.BidirctionSeekbar;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.OnClicks;
import com.gallanor.xprint.widget.filter.FilterImageItem;
import com.gallanor.xprint.widget.filter.MagicEarlyBirdFilter;
import com.gallanor.xprint.widget.filter.MagicHefeFilter;
import com.gallanor.xprint.widget.filter.MagicHudsonFilter;
import com.gallanor.xprint.widget.filter.MagicInkwellFilter;
import com.gallanor.xprint.widget.filter.MagicLordkelvinFilter;
import com.gallanor.xprint.widget.filter.MagicToasterFilter;
import com.gallanor.xprint.widget.filter.MagicValenciaFilter;
import com.gallanor.xprint.widget.filter.MagicXproIIFilter;
import com.gallanor.xprint.widget.ucrop.callback.BitmapCropCallback;
import com.gallanor.xprint.widget.ucrop.model.AspectRatio;
import com.gallanor.xprint.widget.ucrop.util.FastBitmapDrawable;
import com.gallanor.xprint.widget.ucrop.view.GestureCropImageView;
import com.gallanor.xprint.widget.ucrop.view.OverlayView;
import com.gallanor.xprint.widget.ucrop.view.TransformImageView;
import com.gallanor.xprint.widget.ucrop.view.UCropView;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class PhotoEditActivityV2 extends BaseView {
    /**
     * Intent extra keys: the path of the photo to edit and the int that selects the editing mode.
     */
    public static final String EXTRA_PHOTO_FILE_PATH = "PHOTO_FILE_PATH";
    public static final String EXTRA_FUNCTION_PATH = "FUNCTION_PATH";

    /**
     * Mode values for EXTRA_FUNCTION_PATH; any other value, including the -1 used when the extra
     * is absent, falls into the orientation mode in onCreate.
     */
    public static final int EXTRA_FUNCTION_PATH_ADJUST = 100;
    public static final int EXTRA_FUNCTION_PATH_FILTER = 200;
    public static final int EXTRA_FUNCTION_PATH_ORIENTATION = 300;

    /**
     * Bit flags for allowed gestures, so ALL equals SCALE | ROTATE (0x01 | 0x02 = 0x03).
     */
    public static final int NONE = 0x00;//无
    public static final int SCALE = 0x01;//缩放
    public static final int ROTATE = 0x02;//旋转
    public static final int ALL = 0x03;//缩放和旋转

    /**
     * Quality 100 is the top of Bitmap.compress's 0-100 range; processOptions can replace both
     * defaults from extras.
     */
    public static final int DEFAULT_COMPRESS_QUALITY = 100;
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    private static final String TAG = "UCropActivity";
    /**
     * Exact length an allowed-gestures array from the intent must have before processOptions
     * accepts it.
     */
    private static final int TABS_COUNT = 3;
    private int mCurrentFunctionPath = -1;//用户点击的当前功能

    /**
     * Starts at -1 so the first tap on any filter item, position 0 included, passes the
     * same-position check in the item click handler.
     */
    private int mSelectFilterIndex = -1;//保存用户最近一次选中的滤镜index
    /**
     * Toggled by flipPhotos and cleared by reset; combined with the current angle it decides
     * whether the reset text is shown.
     */
    private boolean mIsPhotoFlipped = false;//照片是否翻转过
    @BindView(R.id.photo_edit_adjust_group)
    public LinearLayout mAdjustGroup;//调整功能

    @BindView(R.id.photo_edit_frame_group)
    public LinearLayout mFrameGroup;//相纸方向功能

    @BindView(R.id.edit_filter_group)
    public LinearLayout mFilterGroup;//滤镜功能

    @BindView(R.id.edit_photo_reset_text)
    public TextView mResetTextView;//重置

    @BindView(R.id.edit_photo_function_text)
    public TextView mFunctionTextView;//功能名称

    @BindView(R.id.photo_edit_rotate_group)
    public ImageView photo_edit_rotate_group;//rotate 90

    @BindView(R.id.photo_edit_flip_group)
    public ImageView photo_edit_flip_group;//flip group

    @BindView(R.id.photo_edit_landscape_group)
    public LinearLayout photo_edit_landscape_group;//Landscape group

    @BindView(R.id.photo_edit_portrait_group)
    public LinearLayout photo_edit_portrait_group;//portrait group

    @BindView(R.id.photo_edit_seekbar)
    public BidirctionSeekbar mSeekbar;//Bidirctionseekbar

    @BindView(R.id.photo_edit_portrait_txt)
    public TextView mPortraitTextView;//竖版显示

    @BindView(R.id.photo_edit_landscape_txt)
    public TextView mLandscapeTextView;//横版显示

    @BindView(R.id.photo_edit_portrait_img) public ImageView mPortraitImg;
    @BindView(R.id.photo_edit_landscape_img) public ImageView mLandscapeIme;

    @BindView(R.id.photo_clip_ok_btn)
    public TextView photo_clip_ok_btn;//完成按钮

    @BindView(R.id.photo_clip_cancel_btn)
    public TextView photo_clip_cancel_btn;//取消按钮

    @BindView(R.id.edit_filter_recyclerview)
    public RecyclerView mFilterRecyclerView;//滤镜

    private FilterAdapter mFilterAdaptor;//滤镜ScrollerAdatper
    private UCropView mUCropView;
    private GestureCropImageView mGestureCropImageView;
    private OverlayView mOverlayView;

    private String mPhotoFilePath;

    /**
     * Used by cropAndSaveImage in the OK handler; the filter path does not use them.
     */
    private Bitmap.CompressFormat mCompressFormat = DEFAULT_COMPRESS_FORMAT;
    private int mCompressQuality = DEFAULT_COMPRESS_QUALITY;
    /**
     * Replaced by processOptions only when the intent supplies an array of exactly TABS_COUNT
     * entries.
     */
    private int[] mAllowedGestures = new int[]{SCALE, ROTATE, ALL};

    /**
     * A new dialog is created on each OK tap and each filter selection, so this field refers to
     * the latest one.
     */
    private LoadingDialog loadingDialog;//调整矫正的对话框

    /**
     * Filter thumbnails in the order of the filter list, appended by GPUImage's callback;
     * onDestroy recycles each one still alive.
     */
    private List<Bitmap> mFilterBitmaps = new LinkedList<>();
    private View mBlockingView; //截图时用的蒙层
    /**
     * True while the photo is mirrored or its angle is not 0; recomputed after every rotate, flip
     * and seekbar change.
     */
    private boolean mPhotoAdjusted = false;

    /**
     * The crop view's drawable bitmap captured in onLoadComplete; it stays null until the photo
     * has loaded.
     */
    private Bitmap mOriginBitmap;

    private int filpFlag = 0;//0代表没翻转
    /**
     * Created only in initGallery, which runs only in filter mode, so it is null in the other two
     * modes.
     */
    private GPUImage gpuImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit);
        // Must come before any use of the @BindView fields below, which are null until bound.
        ButterKnife.bind(this);
        mUCropView = (UCropView) findViewById(R.id.ucrop);
        mGestureCropImageView = mUCropView.getCropImageView();
        // Gesture rotation is turned off, so the angle changes only through the seekbar and the
        // 90-degree button.
        mGestureCropImageView.setRotateEnabled(false);
        mOverlayView = mUCropView.getOverlayView();

        Intent intent = getIntent();
        mPhotoFilePath = intent.getStringExtra(EXTRA_PHOTO_FILE_PATH);
        mCurrentFunctionPath = intent.getIntExtra(EXTRA_FUNCTION_PATH,-1);

        // Exactly one of the three panels is made visible, and the title text names the mode.
        if (mCurrentFunctionPath == EXTRA_FUNCTION_PATH_ADJUST){
            mAdjustGroup.setVisibility(View.VISIBLE);
            mFrameGroup.setVisibility(View.GONE);
            mFilterGroup.setVisibility(View.GONE);
            mFunctionTextView.setText("调整");
        }else if(mCurrentFunctionPath == EXTRA_FUNCTION_PATH_FILTER){
            mAdjustGroup.setVisibility(View.GONE);
            mFrameGroup.setVisibility(View.GONE);
            mFilterGroup.setVisibility(View.VISIBLE);
            mFunctionTextView.setText("滤镜");
        }else{
            mAdjustGroup.setVisibility(View.GONE);
            mFrameGroup.setVisibility(View.VISIBLE);
            mFilterGroup.setVisibility(View.GONE);
            mFunctionTextView.setText("相纸方向");
            // Orientation mode decodes only the bounds to highlight a button before the photo
            // loads; a square image is highlighted as landscape here, then onLoadComplete's >=
            // test switches it to portrait.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPhotoFilePath,options);
            if(options.outHeight>options.outWidth){
                mPortraitTextView.setTextColor(getResources().getColor(R.color.edit_photo_menu_selected));
                mLandscapeTextView.setTextColor(getResources().getColor(android.R.color.white));
                mPortraitImg.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_vertical_chosen));//设置图片，注意该图片不用分大小，本身就是根据设备的分辨率读取相应大小图片
                mLandscapeIme.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_horizontal_normal));//设置图片，注意该图片不用分大小，本身就是根据设备的分辨率读取相应大小图片
            }else{
                mLandscapeTextView.setTextColor(getResources().getColor(R.color.edit_photo_menu_selected));
                mPortraitTextView.setTextColor(getResources().getColor(android.R.color.white));
                mPortraitImg.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_vertical_normal));//设置图片，注意该图片不用分大小，本身就是根据设备的分辨率读取相应大小图片
                mLandscapeIme.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_horizontal_chosen));//设置图片，注意该图片不用分大小，本身就是根据设备的分辨率读取相应大小图片
            }
        }
        // processOptions must run before setImageData; any target aspect ratio it sets is later
        // overwritten by onLoadComplete's 16:10 or 10:16 choice.
        processOptions(intent);
        setImageData();
        //点击事件
        photo_clip_cancel_btn.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTImageEditVC_cancel") {
            @Override
            public void onNoDoubleClick(View v) {
                // Cancel returns RESULT_CANCELED with an empty intent and no file path.
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        photo_clip_ok_btn.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTImageEditVC_finish") {
            @Override
            public void onNoDoubleClick(View v) {
                // The filter path saves synchronously from gpuImage. All other paths crop through
                // the crop view asynchronously below.
                if (mCurrentFunctionPath == EXTRA_FUNCTION_PATH_FILTER){
                    // Renders the full-size original with whichever filter was last set on
                    // gpuImage; the result is the whole image, not the region inside the crop
                    // frame.
                    Bitmap filterBitmap = gpuImage.getBitmapWithFilterApplied();
                    Matrix matrix = new Matrix();
                    int width = filterBitmap.getWidth();
                    int height = filterBitmap.getHeight();
                    int finalWidth = mOriginBitmap.getWidth();
                    int finalHeight = mOriginBitmap.getHeight();
                    // Scales the rendered bitmap to the original's size around its centre; for
                    // example a 1000x800 render of a 1000x800 original gives factors 1.0 and 1.0,
                    // so the copy is unscaled.
                    matrix.postScale((float)finalWidth/width,(float)finalHeight/height,width/2,height/2);
                    filterBitmap = Bitmap.createBitmap(filterBitmap,0,0,finalWidth,finalHeight,matrix,true);
                    // The file written into the edit thumbnail directory is returned under the
                    // same key the crop path uses, so callers read one key whatever the mode.
                    String filepath = PictureUtils.saveImageToSD(filterBitmap,PictureUtils.getSaveEditThumbnailDir(PhotoEditActivityV2.this));
                    Intent intent = new Intent();
                    intent.putExtra("edit_photo_file_path",filepath);
                    setResult(RESULT_OK,intent);
                    finish();
                }else{
                    // Not cancelable, so the user can't dismiss it while the crop runs; it is
                    // shown only if the activity is not already finishing.
                    loadingDialog = new LoadingDialog(PhotoEditActivityV2.this);
                    loadingDialog.setMessage("图片处理中");
                    loadingDialog.setCancelable(false);
                    if (!isFinishing()){
                        if (loadingDialog!=null){
                            loadingDialog.show();
                        }
                    }
                    // Crops and saves asynchronously; the dialog stays up until one of the two
                    // callbacks dismisses it.
                    mGestureCropImageView.cropAndSaveImage(mCompressFormat, mCompressQuality, new BitmapCropCallback() {
                        @Override
                        public void onBitmapCropped(@NonNull Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                            LogUtil.LogD("crop bitmap ok");
                            if (loadingDialog!= null && !isFinishing()){
                                loadingDialog.dismiss();
                            }
                            // setResultUri sets RESULT_OK with the saved path and finishes on its
                            // own; the finish call after it also ends the activity.
                            setResultUri(resultUri, mGestureCropImageView.getTargetAspectRatio(), offsetX, offsetY, imageWidth, imageHeight);
                            PhotoEditActivityV2.this.finish();
                        }

                        @Override
                        public void onCropFailure(@NonNull Throwable t) {
                            LogUtil.LogD("crop bitmap failed:" + t.getMessage());
                            if (loadingDialog!= null && !isFinishing()){
                                loadingDialog.dismiss();
                            }
                            // setResultError only sets the result code and extra; the finish that
                            // follows delivers it to the caller.
                            setResultError(t);
                            PhotoEditActivityV2.this.finish();
                        }
                    });
                }
            }
        });

        // Flip and rotate buttons live in the adjust panel; each listener gets an event name as
        // its second argument.
        photo_edit_flip_group.setOnClickListener(new OnClicks(this, "TAP_EVENT_HTImageEditVC_Xflip") {
            @Override
            public void signClick(View v) {
                flipPhotos();
            }
        });

        photo_edit_rotate_group.setOnClickListener(new OnClicks(this,"TAP_EVENT_HTImageEditVC_leftRotate") {
            @Override
            public void signClick(View v) {
                rotatePhoto90Degrees();
            }
        });

        // Portrait and landscape buttons switch the crop frame's aspect ratio in orientation mode.
        photo_edit_portrait_group.setOnClickListener(new OnClicks(this,"TAP_EVENT_HTImageEditVC_vertical") {
            @Override
            public void signClick(View v) {
                portraitPhotos();
            }
        });

        photo_edit_landscape_group.setOnClickListener(new OnClicks(this,"TAP_EVENT_HTImageEditVC_horizontal") {
            @Override
            public void signClick(View v) {
                landscapePhotos();
            }
        });

        mSeekbar.setOnProgressChangeListener(new BidirctionSeekbar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress) {
                // Passes the seekbar's reported progress straight to postRotate, then enlarges the
                // image as needed so it still covers the crop frame after turning.
                mGestureCropImageView.postRotate(progress);
                mGestureCropImageView.setImageToWrapCropBounds(false);//当旋转时，将图片的大小等比例放大
                // Reset stays visible while the photo is mirrored or still at a non-zero angle.
                mPhotoAdjusted = mIsPhotoFlipped || (mGestureCropImageView.getCurrentAngle() != 0);
                mResetTextView.setVisibility(mPhotoAdjusted ? View.VISIBLE : View.INVISIBLE);
            }
        });

        mResetTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the unfiltered, unmirrored original captured at load, then undoes the
                // current transform.
                mGestureCropImageView.setImageBitmap(mOriginBitmap);
                float angle = mGestureCropImageView.getCurrentAngle();
                float scale = mGestureCropImageView.getCurrentScale();
                // Rotating by the negative of the current angle brings it to 0; for an angle of
                // -90 this posts +90.
                mGestureCropImageView.postRotate(-1*angle);
                // Scaling by minScale / currentScale returns to the minimum scale; for example min
                // 1.25 and current 2.5 give a factor of 0.5 about the crop frame's centre.
                mGestureCropImageView.postScale(mGestureCropImageView.getMinScale()/scale,
                        mOverlayView.getCropViewRect().centerX(),mOverlayView.getCropViewRect().centerY());
                mGestureCropImageView.setImageToWrapCropBounds(false);
                mSeekbar.reset();
                mResetTextView.setVisibility(View.INVISIBLE);
                // The seekbar and flip flag are cleared too, so the next rotation starts from a
                // neutral state.
                mIsPhotoFlipped = false;
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any running transform animations of the crop view while the activity is not
        // visible.
        if (mGestureCropImageView != null) {
            mGestureCropImageView.cancelAllAnimations();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Filter thumbnails are recycled only if not already recycled, since recycle on a recycled
        // bitmap is pointless.
        for (Bitmap b : mFilterBitmaps) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }

        // The original is recycled and cleared after the thumbnails; gpuImage is released last.
        if (mOriginBitmap!= null && !mOriginBitmap.isRecycled()) {
            mOriginBitmap.recycle();
            mOriginBitmap = null;
        }
        if (gpuImage != null) {
            // Releases the image GPUImage holds. This is only reached in filter mode, the only
            // path that creates gpuImage.
            gpuImage.deleteImage();
        }
    }

    /**
     * 初始化滤镜选择界面
     * @param bitmap 取原图的缩略图处理
     */
    private void initGallery(final Bitmap bitmap) {
        // Filters and names are paired by index, nine of each; index 0 is the plain
        // GPUImageFilter, which draws the image unchanged and matches the first name.
        final List<GPUImageFilter> gpuImageFilterList = new ArrayList<>();
        gpuImageFilterList.add(new GPUImageFilter());
        gpuImageFilterList.add(new MagicHudsonFilter(getApplicationContext()));
        gpuImageFilterList.add(new MagicInkwellFilter(getApplicationContext()));
        gpuImageFilterList.add(new MagicEarlyBirdFilter(getApplicationContext()));
        gpuImageFilterList.add(new MagicHefeFilter(getApplicationContext()));
        gpuImageFilterList.add(new MagicLordkelvinFilter(getApplicationContext()));
        gpuImageFilterList.add(new MagicToasterFilter(getApplicationContext()));
        gpuImageFilterList.add(new MagicValenciaFilter(getApplicationContext()));
        gpuImageFilterList.add(new MagicXproIIFilter(getApplicationContext()));
        final String[] strFilterNames = {"原图","蓝调","黑白","暖棕","黄昏","秋意","红颜","清新","浓厚"};

        //取滤镜小图标
        int desireHeightPixel = getResources().getDimensionPixelOffset(R.dimen.edit_photo_edit_filter_item_height);

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Matrix matrix = new Matrix();
        // Uniform factor from target and source height; for example a 120 px item height and a
        // 1600x1200 bitmap give 0.075, so the thumbnail is about 90x120.
        float desimensionScale = desireHeightPixel/(float)height;
        matrix.postScale(desimensionScale,desimensionScale,width/2,height/2);
        final Bitmap scaledFilterBitmap = Bitmap.createBitmap(bitmap,0,0,width,height,matrix,true);

        gpuImage = new GPUImage(getApplicationContext());
        // The full-size original goes into gpuImage, not the thumbnail, and item clicks and the
        // OK button render from it. gpuImage stays null unless this method has run, which happens
        // only in filter mode.
        gpuImage.setImage(mOriginBitmap);
        // GPUImage renders the small bitmap once per filter and reports each result through the
        // callback; after the last one arrives the scaled source is recycled.
        GPUImage.getBitmapForMultipleFilters(scaledFilterBitmap, gpuImageFilterList, new GPUImage.ResponseListener<Bitmap>() {
            @Override
            public void response(Bitmap item) {
                mFilterBitmaps.add(item);
                if (mFilterBitmaps.size() == gpuImageFilterList.size()){
                    if (scaledFilterBitmap != null && !scaledFilterBitmap.isRecycled()) {
                        scaledFilterBitmap.recycle();
                    }
                }
            }
        });

        // Items are built from the thumbnails present in mFilterBitmaps at this point, taking the
        // name with the same index for each.
        final List<FilterImageItem> filterImageItemList = new LinkedList<>();
        for (int i = 0;i<mFilterBitmaps.size();i++){
            FilterImageItem filterImageItem = new FilterImageItem(strFilterNames[i],mFilterBitmaps.get(i));
            filterImageItemList.add(filterImageItem);
        }

        //水平显示
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Horizontal list so the filter thumbnails scroll side by side.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mFilterRecyclerView.setLayoutManager(linearLayoutManager);

        mFilterAdaptor = new FilterAdapter(this,filterImageItemList);
        mFilterRecyclerView.setAdapter(mFilterAdaptor);
        mFilterAdaptor.setOnItemClickListener(new FilterAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping the selected item again does nothing, so the full-size image is not
                // rendered twice.
                if (mSelectFilterIndex == position){
                    return;
                }
                mSelectFilterIndex = position;
                // Records the selection as a log entry with a time in whole seconds.
                LogMessageList.LogList logList = new LogMessageList.LogList();
                logList.event_id = "TAP_EVENT_HTImageEditVC_effectSlect";
                logList.create_time = System.currentTimeMillis()/1000;
                LogMessageList.addLogMessage(logList,getApplicationContext());

                loadingDialog = new LoadingDialog(PhotoEditActivityV2.this);
                // The filter is applied to the full-size image gpuImage holds, not to the
                // thumbnail, so the preview matches what OK saves.
                gpuImage.setFilter(gpuImageFilterList.get(position));
                Bitmap handledBitmap = gpuImage.getBitmapWithFilterApplied();
                if (loadingDialog!= null && !isFinishing()){
                    loadingDialog.dismiss();
                }
                // The filtered bitmap is put into the existing drawable rather than loaded as a
                // new image through the view, then the view is redrawn and refit to the crop
                // frame.
                FastBitmapDrawable drawable = (FastBitmapDrawable)mGestureCropImageView.getDrawable();
                if (drawable!= null){
                    drawable.setBitmap(handledBitmap);
                    mGestureCropImageView.invalidate();
                    mGestureCropImageView.setImageToWrapCropBounds();
                }
            }
        });

    }

    /**
     * Computes a sample size that keeps the decoded image within the screen's pixel size, using a
     * bounds-only decode first.
     */
    private BitmapFactory.Options getDecodeBitmapOption(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mPhotoFilePath,options);//返回null，但是options有值
        int originWidth = options.outWidth;
        int originHeight = options.outHeight;
        LogUtil.LogD("PhotoEditActivity,getDecodeBitmapOption,origin photo width:"+options.outWidth
                +",origin photo height:"+options.outHeight);
        int desireWidth = getResources().getDisplayMetrics().widthPixels;//最大到屏幕分辨率
        int desireHeight = getResources().getDisplayMetrics().heightPixels;

        // The larger of the two ratios wins when above 1; for example a 4000x3000 photo on a
        // 1080x1920 screen gives 3.70 and 1.56, so ratio is 3.70.
        float widthRatio = originWidth/(float)desireWidth;
        float heightRatio = originHeight/(float)desireHeight;
        float ratio = 1;
        if (widthRatio>=heightRatio && widthRatio>1){
            ratio = widthRatio;
        }else if(widthRatio<heightRatio && heightRatio>1){
            ratio = heightRatio;
        }else{
            ratio = 1;
        }

        // Rounding up gives 4 in that example; BitmapFactory applies sample sizes as powers of 2,
        // rounding others down. Ratios of 1 or less leave the size at 1.
        options.inSampleSize = (int)Math.ceil(ratio);
        options.inJustDecodeBounds = false;
        return options;
    }

    private void setImageData() {
        // The output file is named from the current time in milliseconds, placed in the edit
        // thumbnail directory.
        Uri inputUri = Uri.fromFile(new File(mPhotoFilePath));
        String outputUriFile = PictureUtils.getSaveEditThumbnailDir(this) + File.separator +
                String.format("%d.jpg", System.currentTimeMillis());
        Uri outputUri = Uri.fromFile(new File(outputUriFile));
        if (inputUri != null && outputUri != null) {
            try {
                // The listener only reacts to loading; rotate and scale events are ignored.
                mGestureCropImageView.setTransformImageListener(new TransformImageView.TransformImageListener() {
                    @Override
                    public void onRotate(float currentAngle) {
                    }

                    @Override
                    public void onScale(float currentScale) {
                    }

                    @Override
                    public void onLoadComplete() {
                        LogUtil.LogD("setImageUri callback");
                        FastBitmapDrawable drawable = (FastBitmapDrawable)mGestureCropImageView.getDrawable();
                        // The decoded bitmap is read back from the crop view's drawable, so it
                        // reflects whatever size the crop view loaded.
                        mOriginBitmap = drawable.getBitmap();
                        // Wider images get a 16:10 frame, all others 10:16; portraitPhotos and
                        // landscapePhotos compare against these same expressions.
                        if (mOriginBitmap.getHeight()<mOriginBitmap.getWidth()){
                            mGestureCropImageView.setTargetAspectRatio(16/(float)10);
                        }else {
                            mGestureCropImageView.setTargetAspectRatio(10/(float)16);
                        }
                        // Square images count as portrait here, so the portrait button is
                        // highlighted for them.
                        if (mOriginBitmap.getHeight()>=mOriginBitmap.getWidth()){
                            mPortraitTextView.setTextColor(getResources().getColor(R.color.edit_photo_menu_selected));
                            mLandscapeTextView.setTextColor(getResources().getColor(android.R.color.white));
                            mPortraitImg.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_vertical_chosen));//设置图片，注意该图片不用分大小，本身就是根据设备的分辨率读取相应大小图片
                            mLandscapeIme.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_horizontal_normal));//设置图片，注意该图片不用分大小，本身就是根据设备的分辨率读取相应大小图片
                        }else{
                            mLandscapeTextView.setTextColor(getResources().getColor(R.color.edit_photo_menu_selected));
                            mPortraitTextView.setTextColor(getResources().getColor(android.R.color.white));
                            mPortraitImg.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_vertical_normal));
                            mLandscapeIme.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_horizontal_chosen));
                        }
                        // Fades the crop view in over 300 ms once the image is ready.
                        mUCropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
                        // Only filter mode builds the gallery, so gpuImage is only set on this
                        // path.
                        if (mCurrentFunctionPath == EXTRA_FUNCTION_PATH_FILTER){
                            initGallery(mOriginBitmap);//初始化滤镜界面
                        }
                        // Detaches itself so later events on the view do not run this setup again.
                        mGestureCropImageView.setTransformImageListener(null);
                    }

                    @Override
                    public void onLoadFailure(@NonNull Exception e) {
                        // Load failure reports the exception as a result and closes the screen.
                        LogUtil.LogD("load photo failed:" + e.getMessage());
                        setResultError(e);
                        finish();
                    }
                });
                // Loading starts here and completes through the listener set above.
                mGestureCropImageView.setImageUri(inputUri, outputUri);//读取原始图片资源
            } catch (Exception e) {
                // Any exception thrown while starting the load ends the screen with an error
                // result.
                LogUtil.LogD("error happens when setImageUri:"+e.getMessage());
                setResultError(e);
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Copies crop settings from intent extras onto the crop and overlay views, falling back to
     * defaults for each extra that is absent.
     */
    private void processOptions(@NonNull Intent intent) {
        // Bitmap compression options
        final String compressionFormatName = intent.getStringExtra("android.support.compat.CompressionFormatName");
        Bitmap.CompressFormat compressFormat = null;
        // Enum valueOf throws IllegalArgumentException for a name that is not a CompressFormat
        // constant.
        if (!TextUtils.isEmpty(compressionFormatName)) {
            compressFormat = Bitmap.CompressFormat.valueOf(compressionFormatName);
        }
        mCompressFormat = (compressFormat == null) ? DEFAULT_COMPRESS_FORMAT : compressFormat;

        mCompressQuality = intent.getIntExtra("android.support.compat.CompressionQuality", DEFAULT_COMPRESS_QUALITY);

        // Gestures options
        int[] allowedGestures = intent.getIntArrayExtra("android.support.compat.AllowedGestures");
        if (allowedGestures != null && allowedGestures.length == TABS_COUNT) {
            mAllowedGestures = allowedGestures;
        }
        // Crop image view options
        mGestureCropImageView.setMaxBitmapSize(intent.getIntExtra("android.support.compat.MaxBitmapSize", 0));
        mGestureCropImageView.setMaxScaleMultiplier(intent.getFloatExtra("android.support.compat.MaxScaleMultiplier", 10.0F));
        mGestureCropImageView.setImageToWrapCropBoundsAnimDuration(intent.getIntExtra("android.support.compat.ImageToCropBoundsAnimDuration", 500));

        // Overlay view options
        mOverlayView.setFreestyleCropEnabled(intent.getBooleanExtra("android.support.compat.FreeStyleCrop", false));
        mOverlayView.setDimmedColor(intent.getIntExtra("android.support.compat.DimmedLayerColor", getResources().getColor(R.color.ucrop_color_default_dimmed)));
        mOverlayView.setCircleDimmedLayer(intent.getBooleanExtra("android.support.compat.CircleDimmedLayer", false));
        mOverlayView.setShowCropFrame(intent.getBooleanExtra("android.support.compat.ShowCropFrame", true));
        mOverlayView.setCropFrameColor(intent.getIntExtra("android.support.compat.CropFrameColor", getResources().getColor(R.color.ucrop_color_default_crop_frame)));
        mOverlayView.setCropFrameStrokeWidth(intent.getIntExtra("android.support.compat.CropFrameStrokeWidth", getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width)));
        // The grid is hidden whatever the extras say; row, column, colour and width are still
        // applied.
        mOverlayView.setShowCropGrid(false);
        mOverlayView.setCropGridRowCount(intent.getIntExtra("android.support.compat.CropGridRowCount", 2));
        mOverlayView.setCropGridColumnCount(intent.getIntExtra("android.support.compat.CropGridColumnCount", 2));
        mOverlayView.setCropGridColor(intent.getIntExtra("android.support.compat.CropGridColor", getResources().getColor(R.color.ucrop_color_default_crop_grid)));
        mOverlayView.setCropGridStrokeWidth(intent.getIntExtra("android.support.compat.CropGridStrokeWidth", getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width)));

        // Aspect ratio options
        float aspectRatioX = intent.getFloatExtra("android.support.compat.AspectRatioX", 0.0F);
        float aspectRatioY = intent.getFloatExtra("android.support.compat.AspectRatioY", 0.0F);

        int aspectRatioSelectedByDefault = intent.getIntExtra("android.support.compat.AspectRatioSelectedByDefault", 0);
        ArrayList<AspectRatio> aspectRatioList = intent.getParcelableArrayListExtra("android.support.compat.AspectRatioOptions");

        // Explicit X and Y ratios win, then the list entry at the default index if within range,
        // else 0; for example X 4 and Y 3 give 1.333.
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            mGestureCropImageView.setTargetAspectRatio(aspectRatioX / aspectRatioY);
        } else if (aspectRatioList != null && aspectRatioSelectedByDefault < aspectRatioList.size()) {
            mGestureCropImageView.setTargetAspectRatio(aspectRatioList.get(aspectRatioSelectedByDefault).getAspectRatioX() /
                    aspectRatioList.get(aspectRatioSelectedByDefault).getAspectRatioY());
        } else {
            mGestureCropImageView.setTargetAspectRatio(0);
        }

        // Result bitmap max size options
        int maxSizeX = intent.getIntExtra("android.support.compat.MaxSizeX", 0);
        int maxSizeY = intent.getIntExtra("android.support.compat.MaxSizeY", 0);

        // A maximum result size is applied only when both dimensions are positive; otherwise the
        // view keeps its own limits.
        if (maxSizeX > 0 && maxSizeY > 0) {
            mGestureCropImageView.setMaxResultImageSizeX(maxSizeX);
            mGestureCropImageView.setMaxResultImageSizeY(maxSizeY);
        }
    }

    /**
     * Lazily creates a full-size clickable view, which consumes touches on whatever it covers once
     * added to a layout.
     */
    private void addBlockingView() {
        if (mBlockingView == null) {
            mBlockingView = new View(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mBlockingView.setLayoutParams(lp);
            mBlockingView.setClickable(true);
        }
    }

    protected void setResultUri(Uri uri, float resultAspectRatio, int imageWidth, int imageHeight,int offsetX,
                                int offsetY) {
        // The result carries the file path of the URI, not the URI string.
        String uriString = uri.getPath();
        if (filpFlag != 0){
            // When the flag is set, the cropped file is decoded, mirrored and saved again as a new
            // file, and that file's path is returned instead.
            Bitmap scaledBitmap = BitmapFactory.decodeFile(uriString);
            LogUtil.LogD("clip the fliped photo");
            Matrix matrix = new Matrix();
            // A -1 in the x-scale slot mirrors the bitmap left to right, with no rotation or
            // translation.
            matrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,scaledBitmap.getWidth(),
                    scaledBitmap.getHeight(), matrix, true);

            uriString = PictureUtils.saveImageToSD(scaledBitmap,PictureUtils.getSaveEditThumbnailDir(this));
            // The mirrored copy is recycled once it has been written to storage.
            if (scaledBitmap != null && !scaledBitmap.isRecycled()){
                scaledBitmap.recycle();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("edit_photo_file_path",uriString);
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void setResultError(Throwable throwable) {
        // Result code 96 carries the throwable, which is Serializable, under the error key.
        setResult(96, new Intent().putExtra("android.support.compat.Error", throwable));
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface GestureTypes {
    }

    /**
     * Switches the crop frame to 10:16 and highlights the portrait button.
     */
    public void portraitPhotos(){//竖版显示
        // The exact float comparison works because onLoadComplete and this method set the ratio
        // with the same expression, giving the same 0.625.
        if (10/(float)16 != mGestureCropImageView.getTargetAspectRatio()){
            LogUtil.LogD("portraitPhotos mGestureCropImageView scale "+mGestureCropImageView.getCurrentScale());
            // The image is halved about the frame centre before the frame changes, then grown back
            // just enough to cover the new frame.
            mGestureCropImageView.postScale((float)1/2,mOverlayView.getCropViewRect().centerX(),
                    mOverlayView.getCropViewRect().centerY());
            mGestureCropImageView.setTargetAspectRatio(10/(float)16);
            mGestureCropImageView.setImageToWrapCropBounds(false);
        }
        mPortraitTextView.setTextColor(getResources().getColor(R.color.edit_photo_menu_selected));
        mLandscapeTextView.setTextColor(getResources().getColor(android.R.color.white));
        mPortraitImg.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_vertical_chosen));//设置图片，注意该图片不用分大小，本身就是根据设备的分辨率读取相应大小图片
        mLandscapeIme.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_horizontal_normal));//设置图片，注意该图片不用分大小，本身就是根据设备的分辨率读取相应大小图片
    }

    public void landscapePhotos(){//横版显示
        // Only acts when the frame is not already 16:10, so repeated taps leave the image
        // untouched.
        if (16/(float)10 != mGestureCropImageView.getTargetAspectRatio()){
            // Brings the scale close to the minimum; for example min 1.0 and current 2.0 give 0.6,
            // leaving a scale of 1.2 before the wrap step enlarges it further if the frame is not
            // covered.
            float scaleFactor = mGestureCropImageView.getMinScale()/mGestureCropImageView.getCurrentScale()+(float)0.1;
            LogUtil.LogD("landscapePhotos need to scale "+scaleFactor);
            mGestureCropImageView.setTargetAspectRatio(16/(float)10);//默认16，10
            mGestureCropImageView.postScale(scaleFactor,mOverlayView.getCropViewRect().centerX(),
                    mOverlayView.getCropViewRect().centerY());//矫正照片大小
            mGestureCropImageView.setImageToWrapCropBounds(false);
        }
        mLandscapeTextView.setTextColor(getResources().getColor(R.color.edit_photo_menu_selected));
        mPortraitTextView.setTextColor(getResources().getColor(android.R.color.white));
        mPortraitImg.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_vertical_normal));//设置图片，注意该图片不用分大小，本身就是根据设备的分辨率读取相应大小图片
        mLandscapeIme.setImageDrawable(getResources().getDrawable(R.mipmap.xp_edit_pic_cut_horizontal_chosen));//设置图片，注意该图片不用分大小，本身就是根据设备的分辨率读取相应大小图片
    }

    public void rotatePhoto90Degrees(){ //矫正时旋转90度的效果
        // Each tap turns the image 90 degrees counter-clockwise relative to its current angle.
        mGestureCropImageView.postRotate(-90);//左旋
        // Halving first and then wrapping lets the image shrink or grow to fit the frame after the
        // turn.
        mGestureCropImageView.postScale((float)1/2,mOverlayView.getCropViewRect().centerX(),
                mOverlayView.getCropViewRect().centerY());//矫正照片大小
        mGestureCropImageView.setImageToWrapCropBounds(false);
        mPhotoAdjusted = mIsPhotoFlipped || (mGestureCropImageView.getCurrentAngle() != 0);
        mResetTextView.setVisibility(mPhotoAdjusted ? View.VISIBLE : View.INVISIBLE);
    }

    public void flipPhotos(){//矫正时水平翻转照片
        // The flag flips first so the reset visibility below reflects the new state.
        mIsPhotoFlipped = !mIsPhotoFlipped;
        mPhotoAdjusted = mIsPhotoFlipped || (mGestureCropImageView.getCurrentAngle() != 0);
        mResetTextView.setVisibility(mPhotoAdjusted ? View.VISIBLE : View.INVISIBLE);

        // Returns early when the view has no bitmap; the flag has already been toggled by then.
        Bitmap origin = mGestureCropImageView.getViewBitmap();
        if (origin == null){
            return;
        }
        Matrix matrix = new Matrix();
        // When the image sits near a quarter turn, mirroring the bitmap vertically appears as a
        // horizontal mirror on screen; for example an angle of -90 gives abs(-90 % 360) = 90, so
        // the vertical flip is used, while 30 uses the horizontal one.
        float rotate_angle = Math.abs(mGestureCropImageView.getCurrentAngle() % 360);
        LogUtil.LogD("current rotate angle:"+rotate_angle);
        if (rotate_angle>45 && rotate_angle<135
                || rotate_angle>225 && rotate_angle<315){
            matrix.postScale(1, -1); //镜像垂直翻转
        }else{
            matrix.postScale(-1, 1); //镜像水平翻转
        }
        Bitmap scaledBitmap = Bitmap.createBitmap(origin, 0, 0,origin.getWidth(),
                origin.getHeight(), matrix, true);

        FastBitmapDrawable drawable = (FastBitmapDrawable)mGestureCropImageView.getDrawable();
        // In filter mode gpuImage must hold the flipped bitmap too, because filter previews and
        // the saved result are rendered from its image rather than from the drawable.
        if (mCurrentFunctionPath == EXTRA_FUNCTION_PATH_FILTER){
            gpuImage.setImage(scaledBitmap);
        }
        // Replaces the drawable's bitmap in place and redraws, then refits the image to the crop
        // frame.
        drawable.setBitmap(scaledBitmap);
        mGestureCropImageView.invalidate();//重新绘制
        mGestureCropImageView.setImageToWrapCropBounds(false);
    }
}
