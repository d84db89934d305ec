/*
 * A `TextureView` that, once given a width:height ratio, measures itself to keep that ratio.
 * `setAspectRatio` stores the two terms and requests a new layout, and `onMeasure` then applies
 * them. While either term is zero, the view takes the size its parent offers.
 */
package com.gallanor.xprint.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    /**
     * A zero in either field means no ratio has been set.
     */
    private int mRatioWidth = 0; //用户设置的View宽高比
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * 设置view的宽和高的比，通常应调用该方法来对view的比例进行初始化
     */
    public void setAspectRatio(int width, int height){
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        // An unchanged ratio returns early, so no extra layout pass is started.
        if (mRatioWidth == width && mRatioHeight == height){
            return;
        }

        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }


    /**
     * Measure功能
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        //如果未设置过AutoFitTextureView的宽和高比例，直接使用MeasureSpec中的尺寸
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            /**
             * 按 mRatioWidth:mRatioHeight 的比例由height推算所需宽度，与实际宽度比较
             */
            if (width < mRatioWidth * height / mRatioHeight){
                setMeasuredDimension(mRatioWidth * height / mRatioHeight, height); //height保持不变，width按比例调整。
            } else {
                setMeasuredDimension(width, mRatioHeight * width / mRatioWidth); //width保持不变，height按比例调整。
            }
        }

    }
}
