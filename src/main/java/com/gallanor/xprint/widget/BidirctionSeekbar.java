/*
 * A horizontal slider with a track and a round thumb that starts centred and reports signed
 * progress changes while it is dragged. A drag starts only when the finger goes down on the thumb.
 * Each move shifts the thumb by the finger's delta, clamps it inside the view, recomputes progress
 * from the thumb's position and reports the difference from the last value. `onDraw` highlights
 * the track between the centre and the thumb. `onSizeChanged` recentres the thumb, so its position
 * always relates to the current width.
 */
package com.gallanor.xprint.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.gallanor.xprint.R;

public class BidirctionSeekbar extends View {

    private Paint mNormalPaint;
    private Paint mPressedPaint;
    private Paint mThumbPaint;
    /**
     * The x of the last touch event, used for the hit test on down and as the base for each move's
     * delta.
     */
    private float mLastTouchX;

    private final int MODE_NORMAL = 1;
    private final int MODE_PRESSED = 2;
    /**
     * The mode only changes the thumb's colour in `onDraw`.
     */
    private int mCurrentMode = MODE_NORMAL;

    private int mThumbRadius, mGapBetweenLineAndThumb;
    private int mMinProgress = 0;
    private int mMaxProgress = 90;
    private int mCurrentProgress = 45;
    /**
     * The last progress sent to the listener; the next report is measured against it.
     */
    private int mPreviousProgress = mCurrentProgress;

    /**
     * In pixels from the left edge; a drag keeps it between `mThumbRadius` and width minus
     * `mThumbRadius`.
     */
    private int mCurrentCenterPositionOfThumb; //The current center position of the thumb. It indicates the progress.
    private OnProgressChangeListener mProgressChangeListener;

    public interface OnProgressChangeListener {
        /**
         * Receives a delta, not an absolute value; it can be 0 when a move is too small to change
         * the integer progress.
         */
        void onProgressChanged(int progress);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mProgressChangeListener = listener;
    }

    public BidirctionSeekbar(Context context) {
        this(context, null);
    }

    public BidirctionSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        mThumbRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.5f, getResources().getDisplayMetrics());
        mGapBetweenLineAndThumb = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BidirctionSeekbar);
        // When the attributes are absent, the styled values default to 0 and 100, replacing the
        // field initializers of 0 and 90.
        mMinProgress = typedArray.getInt(1, 0);
        mMaxProgress = typedArray.getInt(0, 100);
        typedArray.recycle();
        // With a min of 0 and a max of 100, the starting progress is 50.
        mCurrentProgress = (mMinProgress + mMaxProgress) / 2;
        mPreviousProgress = mCurrentProgress;
    }

    public int getMinProgress() {
        return mMinProgress;
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is always the parent's spec size; height follows the spec only in EXACTLY mode and
        // is otherwise based on the thumb diameter.
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int resultHeight = specSizeHeight;
        if (specModeHeight == MeasureSpec.EXACTLY) {
            resultHeight = MeasureSpec.makeMeasureSpec(specSizeHeight, MeasureSpec.EXACTLY);
        } else if (specModeHeight == MeasureSpec.AT_MOST) {
            resultHeight = MeasureSpec.makeMeasureSpec(mThumbRadius * 2, MeasureSpec.AT_MOST);

        } else {
            resultHeight = MeasureSpec.makeMeasureSpec(mThumbRadius * 2, MeasureSpec.EXACTLY);
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resultHeight);
    }

    private void initPaint() {
        mNormalPaint = new Paint();
        mNormalPaint.setStyle(Paint.Style.FILL);
        mNormalPaint.setColor(Color.parseColor("#7bffffff"));
        mNormalPaint.setAntiAlias(true);

        mPressedPaint = new Paint();
        mPressedPaint.setStyle(Paint.Style.FILL);
        mPressedPaint.setColor(Color.parseColor("#795dfe"));
        mPressedPaint.setAntiAlias(true);

        mThumbPaint = new Paint();
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setAntiAlias(true);
        mThumbPaint.setColor(Color.parseColor("#ffffff"));
    }

    /**
     * Recentres the thumb and resyncs both progress values without notifying the listener. For a
     * range of 100 and a width of 600, progress is 100*300/600 = 50. It needs a laid-out view,
     * because a width of zero makes the division throw `ArithmeticException`.
     */
    public void reset() {
        mCurrentCenterPositionOfThumb = getWidth() / 2;
        invalidate();
        mCurrentProgress = (mMaxProgress - mMinProgress) * mCurrentCenterPositionOfThumb / getWidth();
        mPreviousProgress = mCurrentProgress;
    }

    private boolean isThumbPressed() {
        // The hit test is horizontal only and strict, so a touch exactly one radius from the
        // centre misses.
        return mLastTouchX > mCurrentCenterPositionOfThumb - mThumbRadius && mLastTouchX < mCurrentCenterPositionOfThumb + mThumbRadius;
    }

    private void changeCurrentThumbPosition(float offset) {
        // The compound `+=` narrows the sum to int, so the fraction of each move is dropped.
        mCurrentCenterPositionOfThumb += offset;
        mCurrentCenterPositionOfThumb = Math.max(mThumbRadius, mCurrentCenterPositionOfThumb);
        mCurrentCenterPositionOfThumb = Math.min(getWidth() - mThumbRadius, mCurrentCenterPositionOfThumb);

        // For a range of 100, a width of 600 and a thumb at 450, progress is 75; if it was 50
        // before, the listener gets 25.
        mCurrentProgress = (mMaxProgress - mMinProgress) * mCurrentCenterPositionOfThumb / getWidth();
        if (mProgressChangeListener != null) {
            mProgressChangeListener.onProgressChanged(mCurrentProgress - mPreviousProgress);
        }
        mPreviousProgress = mCurrentProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The track is a 4-pixel band centred vertically.
        int lineTop = getHeight() / 2 - 2;
        int lineBottom = getHeight() / 2 + 2;

        /**
         * Draw the grey line on the left side of the thumb.
         */
        canvas.drawRect(0, lineTop, Math.max(0, mCurrentCenterPositionOfThumb - mGapBetweenLineAndThumb - mThumbRadius), lineBottom, mNormalPaint);
        /**
         * Draw the grey line on the right side of the thumb.
         */
        canvas.drawRect(mCurrentCenterPositionOfThumb + mGapBetweenLineAndThumb + mThumbRadius, lineTop, getWidth(), lineBottom, mNormalPaint);

        // A centred thumb draws no highlight; otherwise the highlight runs from the thumb's edge
        // to the middle.
        if (mCurrentCenterPositionOfThumb != getWidth() / 2) {
            /**
             * Draw the blue line on the right side
             */
            if (mCurrentCenterPositionOfThumb < getWidth() / 2) {
                canvas.drawRect(mCurrentCenterPositionOfThumb + mGapBetweenLineAndThumb + mThumbRadius, lineTop, getWidth() / 2, lineBottom, mPressedPaint);
            } else {
                /**
                 * Draw the blue line on the left side
                 */
                canvas.drawRect(getWidth() / 2, lineTop, mCurrentCenterPositionOfThumb - mGapBetweenLineAndThumb - mThumbRadius, lineBottom, mPressedPaint);
            }
        }
        /**
         * Draw the thumb
         */
        canvas.drawCircle(mCurrentCenterPositionOfThumb, getHeight() / 2, mThumbRadius, mCurrentMode == MODE_NORMAL ? mThumbPaint : mPressedPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change recentres the thumb and discards its old position; the progress fields
        // are not updated here.
        mCurrentCenterPositionOfThumb = w / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getX();
                if (isThumbPressed()) {
                    mCurrentMode = MODE_PRESSED;
                    invalidate();
                } else {
                    // Returning false on a down outside the thumb means this view receives no
                    // further events from that gesture.
                    result = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The delta is taken from the previous event, not from the down point, so the
                // moves add up.
                float deltaX = event.getX() - mLastTouchX;
                mLastTouchX = event.getX();
                changeCurrentThumbPosition(deltaX);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling only restores the resting look; the thumb stays where it
                // was dropped.
                mCurrentMode = MODE_NORMAL;
                invalidate();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
}
