/*
 * Turns touches into moves of the photo's matrix. onTouchEvent handles rotation itself from the
 * angle between the first two pointers, then hands every event to a GestureDetector, whose scroll
 * pans the photo. If scaling is enabled, it also hands the event to a ScaleGestureDetector, which
 * zooms about the two-finger midpoint. The midpoint fields are written before the detectors run,
 * so scale and rotate steps pivot on the current midpoint. A new touch first calls
 * cancelAllAnimations, and lifting the last finger calls setImageToWrapCropBounds.
 */
package com.gallanor.xprint.widget.ucrop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The crop view the user handles: one finger moves the photo, two fingers pinch and turn it.
 * Each gesture can be switched off; on lifting the fingers the photo goes back to cover the crop
 * rectangle.
 */
public class GestureCropImageView extends CropImageView {

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /**
     * Midpoint of pointers 0 and 1, refreshed on every multi-touch event and used as the pivot for
     * both scaling and rotation.
     */
    private float mMidPntX, mMidPntY;
    /**
     * NaN means there is no earlier two-finger angle, so the first multi-touch event only records
     * an angle and rotates nothing.
     */
    private float mLastAngle = Float.NaN;
    private boolean mIsRotateEnabled = true, mIsScaleEnabled = true, mIsTranslateEnabled = true;

    public GestureCropImageView(Context context) {
        this(context, null);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mIsTranslateEnabled) {
                    // Scroll distances are the previous minus the current position, so they are
                    // negated to make the photo follow the finger.
                    postTranslate(-distanceX, -distanceY);
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // A step that would pass the maximum is dropped whole, not clamped: with a current
                // scale of 4.8, a maximum of 5 and a factor of 1.1, the result would be 5.28, so
                // nothing is applied.
                if (getCurrentScale() * factor <= getMaxScale()) {
                    postScale(factor, mMidPntX, mMidPntY);
                }
                return true;
            }
        });
    }

    public void setRotateEnabled(boolean rotateEnabled) {
        mIsRotateEnabled = rotateEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        mIsScaleEnabled = scaleEnabled;
    }

    public void setTranslateEnabled(boolean translateEnabled) {
        mIsTranslateEnabled = translateEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mask strips the pointer index bits so only the action itself is compared.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            cancelAllAnimations();
        }
        // Only pointers 0 and 1 are read; any further fingers have no effect on the midpoint or
        // the angle.
        if (event.getPointerCount() > 1) {
            mMidPntX = (event.getX(0) + event.getX(1)) / 2;
            mMidPntY = (event.getY(0) + event.getY(1)) / 2;
            float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
            if (mIsRotateEnabled && !Float.isNaN(mLastAngle)) {
                postRotate(angle - mLastAngle, mMidPntX, mMidPntY);
            }
            mLastAngle = angle;
        } else {
            // Cleared when one finger remains, so a second finger put down later does not rotate
            // by the gap from the old angle.
            mLastAngle = Float.NaN;
        }
        // The gesture detector always sees the event and checks the translate flag in its
        // listener, while the scale detector is skipped entirely when scaling is off.
        mGestureDetector.onTouchEvent(event);
        if (mIsScaleEnabled) {
            mScaleDetector.onTouchEvent(event);
        }
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            setImageToWrapCropBounds();
        }
        return true;
    }
}
