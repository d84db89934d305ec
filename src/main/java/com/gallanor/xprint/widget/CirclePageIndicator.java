/*
 * Draws one dot per page of a bound ViewPager in a centered row, the current page opaque white and
 * the others translucent white. It registers itself as the pager's page change listener, takes the
 * current page from onPageSelected or setCurrentItem and redraws, and forwards every page event to
 * the one listener set through setOnPageChangeListener. Nothing is drawn until setViewPager gives
 * a pager that has an adapter.
 */
package com.gallanor.xprint.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 引导页的圆点指示器：每页一个圆点，当前页实心白色，其余半透明。绑定 ViewPager 后才有圆点。
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius of 3dp: at density 3 it is 9 px.
     */
    private float mRadius;
    private ViewPager mViewPager;
    /**
     * A single outer listener; each setOnPageChangeListener call replaces it.
     */
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 3 * getResources().getDisplayMetrics().density;
        mPaintPage.setColor(0x66FFFFFF);
        mPaintFill.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height fits one dot plus padding, with the sum truncated to an int: radius 8.25 px gives
        // 0 + 16.5 + 1 = 17.5, so 17 px.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        // Width is whatever the parent offers; only the height is resolved against the wanted
        // size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        // Centers are three radii apart, leaving a gap of one radius between dots.
        float step = 3 * mRadius;
        // left is the first dot's center: width 300, 4 pages, radius 9 gives step 27 and (300 -
        // 81) / 2 = 109.5, so centers at 109.5, 136.5, 163.5 and 190.5.
        float left = (getWidth() - (count - 1) * step) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns early so the listener is not added twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Detaching from the previous pager stops its events moving these dots.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs a pager bound first; the pager's own onPageSelected may also update the page, and
        // the assignment below sets it directly either way.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The page is updated and redrawn before the outer listener hears of it.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
