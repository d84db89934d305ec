/*
 * Builds the crop widget from two full-size children and wires them both ways. Aspect ratio
 * changes from the image view reach OverlayView.setTargetAspectRatio, and rectangle updates from
 * the overlay reach GestureCropImageView.setCropRect. The overlay is added last, so it draws on
 * top and receives touches first.
 */
package com.gallanor.xprint.widget.ucrop.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.gallanor.xprint.widget.ucrop.callback.CropBoundsChangeListener;
import com.gallanor.xprint.widget.ucrop.callback.OverlayViewChangeListener;

/**
 * The crop widget: the photo (GestureCropImageView) under the overlay (OverlayView), kept to the
 * same crop rectangle.
 */
public class UCropView extends FrameLayout {

    private GestureCropImageView mGestureCropImageView;
    /**
     * Final, because resetCropImageView replaces only the image view.
     */
    private final OverlayView mViewOverlay;

    public UCropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGestureCropImageView = new GestureCropImageView(context);
        mViewOverlay = new OverlayView(context);
        addView(mGestureCropImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mViewOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Wired only after both children exist, since each listener calls into the other view.
        setListenersToViews();
    }

    private void setListenersToViews() {
        mGestureCropImageView.setCropBoundsChangeListener(new CropBoundsChangeListener() {
            @Override
            public void onCropAspectRatioChanged(float cropRatio) {
                mViewOverlay.setTargetAspectRatio(cropRatio);
            }
        });
        mViewOverlay.setOverlayViewChangeListener(new OverlayViewChangeListener() {
            @Override
            public void onCropRectUpdated(RectF cropRect) {
                // Reads the field when the callback fires, so after resetCropImageView the updates
                // go to the new image view.
                mGestureCropImageView.setCropRect(cropRect);
            }
        });
    }

    public GestureCropImageView getCropImageView() {
        return mGestureCropImageView;
    }

    public OverlayView getOverlayView() {
        return mViewOverlay;
    }

    /**
     * Puts a fresh crop view (no photo, no transform) in place of the current one.
     */
    public void resetCropImageView() {
        removeView(mGestureCropImageView);
        mGestureCropImageView = new GestureCropImageView(getContext());
        // The new view has no crop-bounds listener until this call, and it gets no crop rectangle
        // until the overlay next reports one.
        setListenersToViews();
        // Index 0 puts the new view back beneath the overlay.
        addView(mGestureCropImageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
