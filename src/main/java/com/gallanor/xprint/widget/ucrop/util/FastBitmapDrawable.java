/*
 * Wraps one Bitmap. draw scales the whole bitmap into the current bounds with bitmap filtering,
 * and the intrinsic size is the bitmap's pixel size. setBitmap resets the bounds to the new
 * bitmap's size and requests a redraw, replacing any bounds a host set earlier.
 */
package com.gallanor.xprint.widget.ucrop.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws one bitmap into its bounds. The bitmap can be swapped in place (flip,
 * filter preview) while the crop view keeps its matrix.
 */
public class FastBitmapDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mBitmap;
    /**
     * Kept beside the paint so getAlpha returns what was set; starts fully opaque at 255.
     */
    private int mAlpha = 255;

    public FastBitmapDrawable(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        // A missing or recycled bitmap draws nothing instead of reaching drawBitmap.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mPaint.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the alpha or pixels, so hosts do not treat it
        // as hiding what lies behind.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // 0 with no bitmap, matching getIntrinsicHeight.
        return mBitmap == null ? 0 : mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap == null ? 0 : mBitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // With a null bitmap the old bounds stay and draw shows nothing.
        if (bitmap != null) {
            setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidateSelf();
    }
}
