/*
 * Draws the crop overlay and, in freestyle mode, edits the crop rectangle by touch. mCropViewRect
 * is the shared state. setupCropBounds centres the largest rectangle of the target ratio once both
 * a view size (onLayout) and a ratio (setTargetAspectRatio) are known, and corner drags in
 * onTouchEvent resize it. Both paths report the rectangle through
 * OverlayViewChangeListener.onCropRectUpdated, but a drag reports only when the finger lifts or
 * the gesture is cancelled. onDraw paints in layers: dimming outside the rectangle or circle, then
 * the mask, the watermark, the grid and the frame.
 */
package com.gallanor.xprint.widget.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.ucrop.callback.OverlayViewChangeListener;

/**
 * Drawn over the crop view: dims everything outside the crop rectangle and draws its frame and
 * grid, the ID-photo mask (setResourcePhoto) and the AR watermark (enableWatermark) inside it.
 * With freestyle crop on, the corners of the rectangle can be dragged.
 */
public class OverlayView extends View {

    /**
     * The same instance is returned by getCropViewRect and passed to the listener, so holders see
     * later changes to it.
     */
    private final RectF mCropViewRect = new RectF();
    /**
     * Width divided by height of the crop rectangle.
     */
    private float mTargetAspectRatio;
    /**
     * View size captured in onLayout; both stay 0 until the first layout with a size change.
     */
    private int mThisWidth, mThisHeight;
    private boolean mFreestyleCropEnabled = false;
    private int mDimmedColor;
    private boolean mCircleDimmedLayer = false;
    private boolean mShowCropFrame = true, mShowCropGrid = true;
    private int mCropGridRowCount = 2, mCropGridColumnCount = 2;
    private final Paint mCropFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCropGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mCircularPath = new Path();
    private Drawable mResourcePhoto;
    private boolean mWatermarkEnabled = false;
    private Bitmap mWatermark;
    /**
     * Index of the corner being dragged, in the order top-left, top-right, bottom-right,
     * bottom-left; -1 when no drag is active.
     */
    private int mCurrentTouchCorner = -1;
    private OverlayViewChangeListener mCallback;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDimmedColor = getResources().getColor(R.color.ucrop_color_default_dimmed);
        mCropFramePaint.setStyle(Paint.Style.STROKE);
        mCropFramePaint.setColor(getResources().getColor(R.color.ucrop_color_default_crop_frame));
        mCropFramePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width));
        mCropGridPaint.setColor(getResources().getColor(R.color.ucrop_color_default_crop_grid));
        mCropGridPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width));
    }

    public void setOverlayViewChangeListener(OverlayViewChangeListener callback) {
        mCallback = callback;
    }

    public RectF getCropViewRect() {
        return mCropViewRect;
    }

    public void setFreestyleCropEnabled(boolean freestyleCropEnabled) {
        mFreestyleCropEnabled = freestyleCropEnabled;
    }

    public void setDimmedColor(int dimmedColor) {
        mDimmedColor = dimmedColor;
    }

    public void setCircleDimmedLayer(boolean circleDimmedLayer) {
        mCircleDimmedLayer = circleDimmedLayer;
    }

    public void setShowCropFrame(boolean showCropFrame) {
        mShowCropFrame = showCropFrame;
    }

    public void setCropFrameColor(int color) {
        mCropFramePaint.setColor(color);
    }

    public void setCropFrameStrokeWidth(int width) {
        mCropFramePaint.setStrokeWidth(width);
    }

    public void setShowCropGrid(boolean showCropGrid) {
        mShowCropGrid = showCropGrid;
    }

    public void setCropGridRowCount(int crowGridRowCount) {
        mCropGridRowCount = crowGridRowCount;
    }

    public void setCropGridColumnCount(int cropGridColumnCount) {
        mCropGridColumnCount = cropGridColumnCount;
    }

    public void setCropGridColor(int color) {
        mCropGridPaint.setColor(color);
    }

    public void setCropGridStrokeWidth(int width) {
        mCropGridPaint.setStrokeWidth(width);
    }

    /**
     * The mask picture (e.g. the ID-photo head outline) stretched over the crop rectangle; 0 for
     * none.
     */
    public void setResourcePhoto(int drawableRes) {
        // A resource id of 0 clears the mask.
        mResourcePhoto = drawableRes == 0 ? null : getResources().getDrawable(drawableRes);
        invalidate();
    }

    /**
     * Shows the AR mark at the lower left of the crop rectangle, where it is put on the printed
     * photo.
     */
    public void enableWatermark(boolean enable) {
        mWatermarkEnabled = enable;
        // Decoded only once and kept when the watermark is later disabled, so enabling it again
        // does no decoding.
        if (enable && mWatermark == null) {
            mWatermark = BitmapFactory.decodeResource(getResources(), R.mipmap.xp_ar_mark);
        }
        invalidate();
    }

    public void setTargetAspectRatio(float targetAspectRatio) {
        mTargetAspectRatio = targetAspectRatio;
        // Before the first layout there is no size, so onLayout builds the bounds later from the
        // stored ratio.
        if (mThisWidth > 0) {
            setupCropBounds();
            postInvalidate();
        }
    }

    private void setupCropBounds() {
        // In a 1080 x 1920 view with ratio 0.75, height is 1440 and fits, so halfDiff 240 gives
        // (0, 240, 1080, 1680). With ratio 0.5, height 2160 is too tall, so width 960 and halfDiff
        // 60 give (60, 0, 1020, 1920).
        int height = (int) (mThisWidth / mTargetAspectRatio);
        if (height > mThisHeight) {
            int width = (int) (mThisHeight * mTargetAspectRatio);
            int halfDiff = (mThisWidth - width) / 2;
            mCropViewRect.set(halfDiff, 0, width + halfDiff, mThisHeight);
        } else {
            int halfDiff = (mThisHeight - height) / 2;
            mCropViewRect.set(0, halfDiff, mThisWidth, height + halfDiff);
        }
        if (mCallback != null) {
            mCallback.onCropRectUpdated(mCropViewRect);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only when the size changed, so a freestyle rectangle survives layouts that keep the
        // size.
        if (changed) {
            mThisWidth = getWidth();
            mThisHeight = getHeight();
            if (mTargetAspectRatio > 0) {
                setupCropBounds();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the bounds exist.
        if (mCropViewRect.isEmpty()) {
            return;
        }
        // save and restore keep the clip to the dimming step, so the later layers can draw inside
        // the rectangle.
        canvas.save();
        mCircularPath.reset();
        if (mCircleDimmedLayer) {
            mCircularPath.addCircle(mCropViewRect.centerX(), mCropViewRect.centerY(),
                    Math.min(mCropViewRect.width(), mCropViewRect.height()) / 2, Path.Direction.CW);
        } else {
            mCircularPath.addRect(mCropViewRect, Path.Direction.CW);
        }
        // DIFFERENCE removes the rectangle or circle (radius half the shorter side) from the clip,
        // so drawColor fills only the area outside it.
        canvas.clipPath(mCircularPath, Region.Op.DIFFERENCE);
        canvas.drawColor(mDimmedColor);
        canvas.restore();

        if (mResourcePhoto != null) {
            Rect bounds = new Rect();
            // Drawable bounds are integers, so the float rectangle is rounded.
            mCropViewRect.round(bounds);
            mResourcePhoto.setBounds(bounds);
            mResourcePhoto.draw(canvas);
        }
        if (mWatermarkEnabled && mWatermark != null) {
            // Same place and size as on the print: the dimens are for a 640 x 1024 photo
            // (1024 x 640 landscape).
            boolean landscape = mCropViewRect.width() > mCropViewRect.height();
            // A portrait rectangle 540 px wide gives ratio 540 / 640 = 0.84375, and every
            // dimension and margin is multiplied by it.
            float ratio = mCropViewRect.width() / (landscape ? 1024f : 640f);
            float markWidth = getResources().getDimensionPixelOffset(R.dimen.edit_photo_water_mark_width) * ratio;
            float markHeight = getResources().getDimensionPixelOffset(R.dimen.edit_photo_water_mark_height) * ratio;
            float left = mCropViewRect.left + getResources().getDimensionPixelSize(R.dimen.edit_photo_water_mark_margin_left) * ratio;
            float bottom = mCropViewRect.bottom - getResources().getDimensionPixelSize(R.dimen.edit_photo_water_mark_margin_bottom) * ratio;
            // A null source draws the whole bitmap into a box anchored at the bottom-left margin
            // point.
            canvas.drawBitmap(mWatermark, null, new RectF(left, bottom - markHeight, left + markWidth, bottom), null);
        }
        if (mShowCropGrid) {
            // n lines split the rectangle into n + 1 equal bands: two rows in a 900 px tall
            // rectangle sit at top + 300 and top + 600.
            for (int i = 1; i <= mCropGridRowCount; i++) {
                float y = mCropViewRect.top + mCropViewRect.height() * i / (mCropGridRowCount + 1);
                canvas.drawLine(mCropViewRect.left, y, mCropViewRect.right, y, mCropGridPaint);
            }
            for (int i = 1; i <= mCropGridColumnCount; i++) {
                float x = mCropViewRect.left + mCropViewRect.width() * i / (mCropGridColumnCount + 1);
                canvas.drawLine(x, mCropViewRect.top, x, mCropViewRect.bottom, mCropGridPaint);
            }
        }
        // A stroke width of 0 would draw as a one-pixel hairline, so it is skipped instead.
        if (mShowCropFrame && mCropFramePaint.getStrokeWidth() > 0) {
            canvas.drawRect(mCropViewRect, mCropFramePaint);
        }
    }

    /**
     * Freestyle crop: a finger put down near a corner drags that corner; the opposite corner
     * stays.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touches fall through to the view beneath.
        if (!mFreestyleCropEnabled || mCropViewRect.isEmpty()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Reach of 30 dp around each corner.
                float touchArea = 30 * getResources().getDisplayMetrics().density;
                float[] corners = {mCropViewRect.left, mCropViewRect.top, mCropViewRect.right, mCropViewRect.top,
                        mCropViewRect.right, mCropViewRect.bottom, mCropViewRect.left, mCropViewRect.bottom};
                mCurrentTouchCorner = -1;
                // The loop does not stop at the first hit, so if several corners are in reach, the
                // one with the highest index wins.
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(x - corners[i * 2], y - corners[i * 2 + 1]) < touchArea) {
                        mCurrentTouchCorner = i;
                    }
                }
                // Returning false for a touch that misses every corner means no later events of
                // that gesture come here.
                return mCurrentTouchCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentTouchCorner < 0) {
                    return false;
                }
                // Clamped so a corner cannot be dragged outside the view.
                x = Math.min(Math.max(x, 0), mThisWidth);
                y = Math.min(Math.max(y, 0), mThisHeight);
                RectF moved = new RectF(mCropViewRect);
                // Corners 0 and 3 lie on the left edge, and corners 0 and 1 on the top edge.
                if (mCurrentTouchCorner == 0 || mCurrentTouchCorner == 3) {
                    moved.left = x;
                } else {
                    moved.right = x;
                }
                if (mCurrentTouchCorner < 2) {
                    moved.top = y;
                } else {
                    moved.bottom = y;
                }
                // Both sides must stay at least 60 dp, and a move that breaks this is rejected,
                // not clamped. At density 3 that is 180 px.
                float minSize = 2 * 30 * getResources().getDisplayMetrics().density;
                if (moved.width() >= minSize && moved.height() >= minSize) {
                    mCropViewRect.set(moved);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The image view is told only once, at the end of a drag, not on every move.
                if (mCurrentTouchCorner >= 0 && mCallback != null) {
                    mCallback.onCropRectUpdated(mCropViewRect);
                }
                mCurrentTouchCorner = -1;
                return true;
        }
        return false;
    }
}
