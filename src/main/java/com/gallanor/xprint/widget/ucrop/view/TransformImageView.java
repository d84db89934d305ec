/*
 * Holds the photo's transform in mCurrentImageMatrix and loads the photo. setImageUri decodes on
 * the calling thread through decodeBitmap and sets the result as a FastBitmapDrawable. If the view
 * already has a size, it calls onImageLaidOut at once; otherwise requestLayout lets onLayout make
 * that call, which reports onLoadComplete. The post methods change the matrix, push a copy to the
 * ImageView and report the new scale or angle to the listener.
 */
package com.gallanor.xprint.widget.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gallanor.xprint.widget.ucrop.callback.BitmapLoadCallback;
import com.gallanor.xprint.widget.ucrop.model.ExifInfo;
import com.gallanor.xprint.widget.ucrop.util.FastBitmapDrawable;

import java.io.IOException;

/**
 * An ImageView that shows a photo through its own matrix (scale, rotate, translate) and loads the
 * photo from a file Uri, turned upright by its EXIF orientation and sampled down to the max
 * bitmap size.
 */
public class TransformImageView extends ImageView {

    /**
     * Scratch array reused by getCurrentScale and getCurrentAngle so each read does not allocate.
     */
    private final float[] mMatrixValues = new float[9];
    protected final Matrix mCurrentImageMatrix = new Matrix();
    protected int mThisWidth, mThisHeight;
    protected TransformImageListener mTransformImageListener;
    /**
     * Decoded but not yet laid out makes onLayout call onImageLaidOut even when the size did not
     * change.
     */
    protected boolean mBitmapDecoded = false;
    protected boolean mBitmapLaidOut = false;
    /**
     * 0 until getMaxBitmapSize fills it in.
     */
    private int mMaxBitmapSize = 0;
    private String mImageOutputPath;

    /**
     * Told when the photo is loaded and laid out (or failed to load), and on every rotation or
     * scale of the image.
     */
    public interface TransformImageListener {

        void onLoadComplete();

        void onLoadFailure(@NonNull Exception e);

        void onRotate(float currentAngle);

        void onScale(float currentScale);

    }

    public TransformImageView(Context context) {
        this(context, null);
    }

    public TransformImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransformImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransformImageListener(TransformImageListener transformImageListener) {
        mTransformImageListener = transformImageListener;
    }

    /**
     * 0 or less: the larger of 2048 and the screen diagonal.
     */
    public void setMaxBitmapSize(int maxBitmapSize) {
        mMaxBitmapSize = maxBitmapSize;
    }

    public int getMaxBitmapSize() {
        // On a 1080 x 1920 screen the diagonal is about 2202, which beats 2048. The result is
        // stored back, so the computation runs once.
        if (mMaxBitmapSize <= 0) {
            int w = getResources().getDisplayMetrics().widthPixels;
            int h = getResources().getDisplayMetrics().heightPixels;
            mMaxBitmapSize = Math.max(2048, (int) Math.sqrt(w * w + h * h));
        }
        return mMaxBitmapSize;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Wrapped so that getViewBitmap can get the bitmap back.
        setImageDrawable(new FastBitmapDrawable(bitmap));
    }

    public String getImageOutputPath() {
        return mImageOutputPath;
    }

    /**
     * Loads the photo at imageUri; the crop is later written to outputUri.
     */
    public void setImageUri(@NonNull Uri imageUri, Uri outputUri) throws Exception {
        decodeBitmap(imageUri, outputUri, new BitmapLoadCallback() {
            @Override
            public void onBitmapLoaded(@NonNull Bitmap bitmap, @NonNull ExifInfo exifInfo, @NonNull String imageInputPath, String imageOutputPath) {
                mImageOutputPath = imageOutputPath;
                mBitmapDecoded = true;
                // Cleared so the new photo gets its own onImageLaidOut call.
                mBitmapLaidOut = false;
                setImageBitmap(bitmap);
                if (getWidth() > 0 && getHeight() > 0) {
                    mThisWidth = getWidth();
                    mThisHeight = getHeight();
                    onImageLaidOut();
                } else {
                    requestLayout();
                }
            }

            @Override
            public void onFailure(@NonNull Exception bitmapWorkerException) {
                if (mTransformImageListener != null) {
                    mTransformImageListener.onLoadFailure(bitmapWorkerException);
                }
            }
        });
    }

    private void decodeBitmap(Uri imageUri, Uri outputUri, BitmapLoadCallback callback) {
        String path = imageUri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions. If the file cannot be decoded, they come back
        // as -1, the loop never runs, and the second decode yields null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The sample size doubles until the longest side fits: 4000 x 3000 with a limit of 2202
        // stops at 2, since 4000 / 2 = 2000.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > getMaxBitmapSize()) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            callback.onFailure(new IllegalArgumentException("Bitmap could not be decoded from the Uri: " + imageUri));
            return;
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            // On IOException the orientation stays normal.
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // no EXIF: shown as stored
        }
        // Only the three pure rotations are turned; mirrored orientations map to 0 and are shown
        // as stored.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            // createBitmap can hand back the same object, so the original is recycled only when a
            // new bitmap was made.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        callback.onBitmapLoaded(bitmap, new ExifInfo(orientation), path,
                outputUri == null ? null : outputUri.getPath());
    }

    /**
     * The bitmap on screen (after any flip or filter put into the drawable), or null.
     */
    public Bitmap getViewBitmap() {
        if (getDrawable() instanceof FastBitmapDrawable) {
            return ((FastBitmapDrawable) getDrawable()).getBitmap();
        }
        return null;
    }

    public float getCurrentScale() {
        mCurrentImageMatrix.getValues(mMatrixValues);
        // The scale is the length of the first column, so rotation does not change it: scale 2
        // turned 90° has MSCALE_X 0 and MSKEW_Y 2, giving 2.
        return (float) Math.sqrt(Math.pow(mMatrixValues[Matrix.MSCALE_X], 2) + Math.pow(mMatrixValues[Matrix.MSKEW_Y], 2));
    }

    public float getCurrentAngle() {
        mCurrentImageMatrix.getValues(mMatrixValues);
        // For a rotation by θ, MSKEW_X is -s·sin θ and MSCALE_X is s·cos θ, so atan2 yields -θ and
        // the negation gives θ. At 90°, atan2(-s, 0) = -90, which returns 90.
        return (float) -Math.toDegrees(Math.atan2(mMatrixValues[Matrix.MSKEW_X], mMatrixValues[Matrix.MSCALE_X]));
    }

    public void postTranslate(float deltaX, float deltaY) {
        // Zero deltas skip the redraw and the listener call.
        if (deltaX != 0 || deltaY != 0) {
            mCurrentImageMatrix.postTranslate(deltaX, deltaY);
            applyImageMatrix();
        }
    }

    public void postScale(float deltaScale, float px, float py) {
        if (deltaScale != 0) {
            mCurrentImageMatrix.postScale(deltaScale, deltaScale, px, py);
            applyImageMatrix();
            if (mTransformImageListener != null) {
                mTransformImageListener.onScale(getCurrentScale());
            }
        }
    }

    public void postRotate(float deltaAngle, float px, float py) {
        if (deltaAngle != 0) {
            mCurrentImageMatrix.postRotate(deltaAngle, px, py);
            applyImageMatrix();
            if (mTransformImageListener != null) {
                mTransformImageListener.onRotate(getCurrentAngle());
            }
        }
    }

    protected void applyImageMatrix() {
        // A copy is handed over, so later edits to mCurrentImageMatrix do not share an object with
        // the one given to the ImageView.
        setImageMatrix(new Matrix(mCurrentImageMatrix));
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on a size change or for a decoded photo not yet laid out, and only once a drawable
        // is set and the width is positive.
        if ((changed || (mBitmapDecoded && !mBitmapLaidOut)) && getDrawable() != null && getWidth() > 0) {
            mThisWidth = getWidth();
            mThisHeight = getHeight();
            onImageLaidOut();
        }
    }

    /**
     * The view has a size and the photo is set: the photo is ready to be shown.
     */
    protected void onImageLaidOut() {
        mBitmapLaidOut = true;
        if (mTransformImageListener != null) {
            mTransformImageListener.onLoadComplete();
        }
    }
}
