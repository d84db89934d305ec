/*
 * Extends TransformImageView, whose mCurrentImageMatrix maps the drawable's pixels into view
 * coordinates. When the image is laid out, the crop rectangle is fitted into the view at
 * mTargetAspectRatio and centred. mMinScale becomes the smallest scale at which the photo covers
 * it, and the photo is placed at that scale over it. setImageToWrapCropBounds restores that
 * coverage after gestures, either at once or as an animation posted frame by frame.
 * cropAndSaveImage first snaps the photo into coverage, then renders the area under the rectangle
 * into a new bitmap and compresses it to the output path.
 */
package com.gallanor.xprint.widget.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.gallanor.xprint.widget.ucrop.callback.BitmapCropCallback;
import com.gallanor.xprint.widget.ucrop.callback.CropBoundsChangeListener;
import com.gallanor.xprint.widget.ucrop.util.CubicEasing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps a crop rectangle of the target aspect ratio centred in the view, keeps the photo covering
 * it, and writes the part of the photo under it to the output file.
 */
public class CropImageView extends TransformImageView {

    /**
     * Zero means "use the photo's width / height", resolved once a drawable exists.
     */
    public static final float SOURCE_IMAGE_ASPECT_RATIO = 0f;

    /**
     * In view coordinates; it stays empty until the first layout or setCropRect, and several
     * methods return early while it is.
     */
    protected final RectF mCropRect = new RectF();
    private float mTargetAspectRatio;
    /**
     * mMaxScale is mMinScale times this, so a min of 0.25 allows up to 2.5.
     */
    private float mMaxScaleMultiplier = 10.0f;
    private float mMinScale, mMaxScale;
    /**
     * 0 means no limit; the limit applies only when both are positive.
     */
    private int mMaxResultImageSizeX = 0, mMaxResultImageSizeY = 0;
    /**
     * Milliseconds; 0 or less makes the wrap jump without animating.
     */
    private long mImageToWrapCropBoundsAnimDuration = 500;
    private CropBoundsChangeListener mCropBoundsChangeListener;
    /**
     * Only the latest animation runnable is held, which is what cancelAllAnimations removes.
     */
    private Runnable mWrapCropBoundsRunnable;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Crops the photo under the crop rectangle, at the photo's own resolution (reduced to the max
     * result size if one is set), and writes it to the output Uri given with setImageUri.
     */
    public void cropAndSaveImage(@NonNull Bitmap.CompressFormat compressFormat, int compressQuality,
                                 BitmapCropCallback cropCallback) {
        // Stops any wrap animation and snaps the photo to cover the rectangle, so the output has
        // no empty border and the matrix read below is final.
        cancelAllAnimations();
        setImageToWrapCropBounds(false);
        Bitmap viewBitmap = getViewBitmap();
        // These cases report failure through the callback instead of throwing; the callback itself
        // is dereferenced, so it cannot be null.
        if (viewBitmap == null || viewBitmap.isRecycled() || !mBitmapLaidOut || mCropRect.isEmpty()
                || getImageOutputPath() == null) {
            cropCallback.onCropFailure(new IllegalStateException("no image to crop"));
            return;
        }
        float scale = getCurrentScale();
        // Output size in photo pixels: a 900×600 px rectangle at scale 0.5 gives 1800×1200.
        int width = Math.round(mCropRect.width() / scale);
        int height = Math.round(mCropRect.height() / scale);
        if (mMaxResultImageSizeX > 0 && mMaxResultImageSizeY > 0
                && (width > mMaxResultImageSizeX || height > mMaxResultImageSizeY)) {
            // Shrinks by the tighter ratio to keep the shape: limits 1000×1000 on 1800×1200 give
            // min(0.556, 0.833), so 1000×667.
            float resize = Math.min(mMaxResultImageSizeX / (float) width, mMaxResultImageSizeY / (float) height);
            width = Math.round(width * resize);
            height = Math.round(height * resize);
        }
        Matrix inverse = new Matrix();
        // The crop rectangle mapped back into photo pixels; only its left and top are used, for
        // the callback.
        mCurrentImageMatrix.invert(inverse);
        RectF imageCropRect = new RectF(mCropRect);
        inverse.mapRect(imageCropRect);

        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        // The translate puts the rectangle's corner at 0,0 and the scale then stretches its size
        // to width×height, since the canvas applies the later call to points first.
        canvas.scale(width / mCropRect.width(), height / mCropRect.height());
        canvas.translate(-mCropRect.left, -mCropRect.top);
        // Drawing through the view's own matrix keeps rotation and zoom exactly as shown on
        // screen.
        canvas.drawBitmap(viewBitmap, mCurrentImageMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        File outFile = new File(getImageOutputPath());
        OutputStream out = null;
        try {
            // If the directories cannot be made, opening the stream throws and reaches the catch
            // below.
            if (outFile.getParentFile() != null) {
                outFile.getParentFile().mkdirs();
            }
            out = new FileOutputStream(outFile);
            // A false from compress becomes an IOException so it takes the same failure path.
            if (!cropped.compress(compressFormat, compressQuality, out)) {
                throw new IOException("could not write the cropped image");
            }
        } catch (IOException e) {
            cropCallback.onCropFailure(e);
            return;
        } finally {
            // Runs on both paths, so the temporary bitmap is freed even when writing fails.
            cropped.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reports the file, the crop's top-left in photo pixels and the output size, which is
        // smaller than the photo area when the max size applied.
        cropCallback.onBitmapCropped(Uri.fromFile(outFile), Math.round(imageCropRect.left),
                Math.round(imageCropRect.top), width, height);
    }

    public float getTargetAspectRatio() {
        return mTargetAspectRatio;
    }

    /**
     * 0 (SOURCE_IMAGE_ASPECT_RATIO) takes the photo's own ratio once it is loaded.
     */
    public void setTargetAspectRatio(float targetAspectRatio) {
        // Before a drawable exists the value, 0 included, is only stored; onImageLaidOut resolves
        // 0 later.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            mTargetAspectRatio = targetAspectRatio;
            return;
        }
        if (targetAspectRatio == SOURCE_IMAGE_ASPECT_RATIO) {
            // A 4000×3000 photo gives 1.333.
            mTargetAspectRatio = drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
        } else {
            mTargetAspectRatio = targetAspectRatio;
        }
        // Crop rectangle and scale limits are rebuilt only after layout; the photo matrix is left
        // as it is.
        if (mBitmapLaidOut) {
            setupCropRect();
            calculateImageScaleBounds();
        }
        // The listener hears the resolved ratio, never 0 once a drawable exists.
        if (mCropBoundsChangeListener != null) {
            mCropBoundsChangeListener.onCropAspectRatioChanged(mTargetAspectRatio);
        }
    }

    /**
     * The overlay's crop rectangle (view coordinates) becomes this view's.
     */
    public void setCropRect(RectF cropRect) {
        // An empty rectangle is ignored, which also keeps the ratio below from dividing by a zero
        // height.
        if (cropRect.isEmpty()) {
            return;
        }
        // The target ratio follows the given shape, and setupCropRect is not called, so the
        // rectangle keeps the position it was given.
        mTargetAspectRatio = cropRect.width() / cropRect.height();
        mCropRect.set(cropRect);
        // Scale limits follow the new size, and the photo snaps at once to cover it.
        if (mBitmapLaidOut) {
            calculateImageScaleBounds();
            setImageToWrapCropBounds(false);
        }
    }

    public void setCropBoundsChangeListener(CropBoundsChangeListener cropBoundsChangeListener) {
        mCropBoundsChangeListener = cropBoundsChangeListener;
    }

    public void setMaxResultImageSizeX(int maxResultImageSizeX) {
        mMaxResultImageSizeX = maxResultImageSizeX;
    }

    public void setMaxResultImageSizeY(int maxResultImageSizeY) {
        mMaxResultImageSizeY = maxResultImageSizeY;
    }

    public void setImageToWrapCropBoundsAnimDuration(long imageToWrapCropBoundsAnimDuration) {
        mImageToWrapCropBoundsAnimDuration = imageToWrapCropBoundsAnimDuration;
    }

    public void setMaxScaleMultiplier(float maxScaleMultiplier) {
        mMaxScaleMultiplier = maxScaleMultiplier;
    }

    public float getMinScale() {
        return mMinScale;
    }

    public float getMaxScale() {
        return mMaxScale;
    }

    /**
     * Rotates about the centre of the crop rectangle.
     */
    public void postRotate(float deltaAngle) {
        postRotate(deltaAngle, mCropRect.centerX(), mCropRect.centerY());
    }

    public void cancelAllAnimations() {
        // Each animation frame posts the next, so removing the pending one ends the animation.
        removeCallbacks(mWrapCropBoundsRunnable);
    }

    public void setImageToWrapCropBounds() {
        setImageToWrapCropBounds(true);
    }

    /**
     * Moves and, if needed, enlarges the photo so that it covers the whole crop rectangle.
     */
    public void setImageToWrapCropBounds(boolean animate) {
        // Does nothing until the image is laid out with a non-empty rectangle.
        if (!mBitmapLaidOut || mCropRect.isEmpty() || getDrawable() == null) {
            return;
        }
        float width = getDrawable().getIntrinsicWidth();
        float height = getDrawable().getIntrinsicHeight();
        Matrix inverse = new Matrix();
        mCurrentImageMatrix.invert(inverse);
        RectF bounds = new RectF(mCropRect);
        inverse.mapRect(bounds);
        // The zoom needed for the rectangle to fit inside the photo, floored at 1 so it only zooms
        // in: a rectangle spanning 1200 photo px over a 1000 px wide photo needs 1.2.
        final float deltaScale = Math.max(1f, Math.max(bounds.width() / width, bounds.height() / height));
        final Matrix target = new Matrix(mCurrentImageMatrix);
        // target is the matrix after that zoom about the crop centre; mapping the rectangle back
        // through it shows how far it still overhangs.
        target.postScale(deltaScale, deltaScale, mCropRect.centerX(), mCropRect.centerY());
        target.invert(inverse);
        bounds.set(mCropRect);
        inverse.mapRect(bounds);
        // Overhang in photo pixels: a left edge at -30 gives dx 30, and an overhang on the right
        // gives a negative dx.
        float dx = bounds.left < 0 ? -bounds.left : bounds.right > width ? width - bounds.right : 0;
        float dy = bounds.top < 0 ? -bounds.top : bounds.bottom > height ? height - bounds.bottom : 0;
        final float[] move = {-dx, -dy};
        // mapVectors turns the photo-pixel shift into view space, applying scale and rotation
        // without translation. The sign is flipped because the photo moves opposite to the
        // rectangle.
        target.mapVectors(move);
        // Returns before cancelling, so a running animation continues when coverage already holds.
        if (deltaScale == 1f && move[0] == 0 && move[1] == 0) {
            return;
        }
        cancelAllAnimations();
        if (!animate || mImageToWrapCropBoundsAnimDuration <= 0) {
            // Scale before translate matches the order in which move was worked out from target.
            mCurrentImageMatrix.postScale(deltaScale, deltaScale, mCropRect.centerX(), mCropRect.centerY());
            mCurrentImageMatrix.postTranslate(move[0], move[1]);
            applyImageMatrix();
            return;
        }
        // Each frame is rebuilt from start instead of stacking on the last one, so no drift builds
        // up and the final frame equals the instant path.
        final Matrix start = new Matrix(mCurrentImageMatrix);
        final long startTime = SystemClock.uptimeMillis();
        final float duration = mImageToWrapCropBoundsAnimDuration;
        mWrapCropBoundsRunnable = new Runnable() {
            @Override
            public void run() {
                // Capping time at duration makes the last frame use fraction 1 and land exactly on
                // the target.
                float time = Math.min(duration, SystemClock.uptimeMillis() - startTime);
                float fraction = CubicEasing.easeOut(time, 0, 1, duration);
                float scale = 1 + (deltaScale - 1) * fraction;
                mCurrentImageMatrix.set(start);
                mCurrentImageMatrix.postScale(scale, scale, mCropRect.centerX(), mCropRect.centerY());
                mCurrentImageMatrix.postTranslate(move[0] * fraction, move[1] * fraction);
                applyImageMatrix();
                if (time < duration) {
                    // The runnable reposts itself until the duration has passed.
                    post(this);
                }
            }
        };
        post(mWrapCropBoundsRunnable);
    }

    @Override
    protected void onImageLaidOut() {
        Drawable drawable = getDrawable();
        // Resolves the source-ratio choice now that the drawable's size is known.
        if (mTargetAspectRatio == SOURCE_IMAGE_ASPECT_RATIO) {
            mTargetAspectRatio = drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
        }
        setupCropRect();
        calculateImageScaleBounds();
        // Reset discards any earlier zoom, pan or rotation. A 4000×3000 photo on a 1000×750
        // rectangle gets min scale 0.25 and exactly fills it, centred.
        mCurrentImageMatrix.reset();
        mCurrentImageMatrix.postScale(mMinScale, mMinScale);
        mCurrentImageMatrix.postTranslate(mCropRect.centerX() - drawable.getIntrinsicWidth() * mMinScale / 2,
                mCropRect.centerY() - drawable.getIntrinsicHeight() * mMinScale / 2);
        applyImageMatrix();
        if (mCropBoundsChangeListener != null) {
            mCropBoundsChangeListener.onCropAspectRatioChanged(mTargetAspectRatio);
        }
        // The base call comes last, after the rectangle, limits and matrix are set.
        super.onImageLaidOut();
    }

    private void setupCropRect() {
        // Full width is tried first. If the height that needs is too tall, full height is used
        // with the width centred: a 1080×1500 view at ratio 0.5 needs 2160, so the width is 750 at
        // 165..915. The int casts truncate.
        int height = (int) (mThisWidth / mTargetAspectRatio);
        if (height > mThisHeight) {
            int width = (int) (mThisHeight * mTargetAspectRatio);
            int halfDiff = (mThisWidth - width) / 2;
            mCropRect.set(halfDiff, 0, width + halfDiff, mThisHeight);
        } else {
            int halfDiff = (mThisHeight - height) / 2;
            mCropRect.set(0, halfDiff, mThisWidth, height + halfDiff);
        }
    }

    private void calculateImageScaleBounds() {
        Drawable drawable = getDrawable();
        // With no photo size the old limits stay, avoiding division by zero.
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
        }
        // The larger ratio makes both sides reach the crop edges: a 1000×750 rectangle on a
        // 2000×3000 photo gives max(0.5, 0.25) = 0.5.
        mMinScale = Math.max(mCropRect.width() / drawable.getIntrinsicWidth(),
                mCropRect.height() / drawable.getIntrinsicHeight());
        mMaxScale = mMinScale * mMaxScaleMultiplier;
    }
}
