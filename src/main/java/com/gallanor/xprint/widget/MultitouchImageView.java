/*
 * Shows a photo behind a crop frame drawn over a dimmed mask, lets callers scale, tilt, rotate and
 * flip it through the view's image matrix, and renders the framed result into a new bitmap.
 * setBitmap centres the bitmap in the area above the edit bar and sets the frame orientation.
 * Setting the orientation or the frame pattern reruns adjustBorderAndVisibleRect, which recomputes
 * margins, border sizes and mVisibleRect. onDraw paints the mask and border around that rectangle,
 * plus a three-by-three grid when no pattern is chosen. The fixed-step scale methods set the flags
 * my_code, hen_code and rotate_code, which generateFinalBitmap reads to pick the vertical offset
 * at which it draws the photo.
 */
package com.gallanor.xprint.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.LogUtil;

public class MultitouchImageView extends AppCompatImageView {
    /**
     * Source photo. rotate, rotateVertically, rotateHorizontal, the portrait branch of
     * adjustBorderAndVisibleRect, onDraw and generateFinalBitmap all read its width and height.
     */
    private Bitmap mBitmap;
    /**
     * Copy of the image matrix taken when the first or the second finger goes down; it is the
     * baseline for that gesture.
     */
    private Matrix mSavedMatrix = new Matrix();
    public static final int Mode_None = 0;
    public static final int Mode_Drag = 1;
    public static final int Mode_Zoom = 2;
    /**
     * One of Mode_None, Mode_Drag or Mode_Zoom, as switched by onTouchEvent when fingers go down
     * and up.
     */
    private int mMode = Mode_None;
    /**
     * Distance and angle between the first two pointers, captured when the second finger lands.
     */
    private float mDistance = 0f;
    private float mAngleWhenTouchBegin = 0f;
    private Matrix mResultMatrix = new Matrix();
    private PointF mPoint;
    /**
     * Centring translation applied in setBitmap. generateFinalBitmap subtracts it again, and the
     * portrait-bitmap branch of adjustBorderAndVisibleRect reuses x_offset as the side margin.
     */
    private float x_offset;
    private float y_offset;

    /**
     * Copies the values into a lazily created RectF, so later changes to the caller's rectangle do
     * not move the frame.
     */
    public void setVisibleRect(RectF rectF) {
        if (mVisibleRect == null) {
            mVisibleRect = new RectF();
        }
        mVisibleRect.set(rectF);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int editBarHeight = getResources().getDimensionPixelSize(R.dimen.edit_photo_edit_bar_height);
        // Usable height excludes the edit bar, so the photo is centred in the space above it.
        int maxHeight = screenHeight - editBarHeight;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int maxWidth = screenWidth;
        // Both operands are ints, so the halving truncates toward zero before widening to float.
        // For example, (1080 - 801) / 2 gives 139, and a bitmap wider than the screen gives a
        // negative offset, such as (1080 - 1201) / 2 = -60.
        x_offset = (maxWidth - bitmap.getWidth()) / 2;
        y_offset = (maxHeight - bitmap.getHeight()) / 2;
        LogUtil.LogD("xOffsetAtFirst:" + x_offset + " yOffsetAtFirst:" + y_offset);
        Matrix matrix = getImageMatrix();
        // postTranslate adds the offset after whatever transform the view's matrix already holds,
        // rather than replacing it.
        matrix.postTranslate(x_offset, y_offset);
        setImageMatrix(matrix);
        LogUtil.LogD("matrix when set bitmap:" + getImageMatrix().toShortString());
        // A bitmap counts as landscape only when its height is less than its width, so a square
        // bitmap gets a portrait frame. This call also recomputes borders and the visible rect.
        setmFrameOrientation(bitmap.getHeight() < bitmap.getWidth() ? FRAME_ORIENTATION.FRAME_ORIENTATION_LANDSCAPE : FRAME_ORIENTATION.FRAME_ORIENTATION_PORTRAIT);
    }

    public boolean hasBitmap() {
        return mBitmap != null;
    }

    public void clearBitmap() {
        // Does nothing when no bitmap was set.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    /**
     * 对图片进行倾斜变换，图片中心固定，然后把图片尺寸变换到裁剪区域尺寸
     *
     * @param degree 斜度
     */
    public void rotate(float degree) {
        // max rotate 45 degree
        if (degree > 45) {
            // Clamps the tilt to the range -45 to 45 degrees.
            degree = 45;
        }
        if (degree < -45) {
            degree = -45;
        }

        // 获取图片是否横放还是竖放
        boolean isBitmapHorizontal = mBitmap.getWidth() > mBitmap.getHeight();
        // 求出旋转后的外接矩形边长
        double rotatedRectHeight;
        double rotatedRectWidth;
        // The long side is always treated as the width, so a portrait bitmap has its sides swapped
        // here.
        if (isBitmapHorizontal) {
            rotatedRectWidth = mBitmap.getWidth();
            rotatedRectHeight = mBitmap.getHeight();
        } else {
            rotatedRectWidth = mBitmap.getHeight();
            rotatedRectHeight = mBitmap.getWidth();
        }
        double diagonal = Math.sqrt(rotatedRectHeight * rotatedRectHeight + rotatedRectWidth * rotatedRectWidth);
        // 求出当前矩形边长与对角线的夹角
        double angle = 90 - Math.toDegrees(Math.atan(rotatedRectWidth / rotatedRectHeight));

        double scaledRectSide;
        // Negative tilts use their magnitude, so the size is symmetric in direction; cos(90 - x)
        // equals sin(x). For 400x300 (diagonal 500) at 0 degrees this gives 500 * sin(36.87) =
        // 300, and at 10 degrees it gives 500 * sin(46.87) ≈ 365.
        if (degree < 0) {
            scaledRectSide = diagonal * Math.cos(Math.toRadians(90 - (angle + -1 * degree)));
        } else {
            scaledRectSide = diagonal * Math.cos(Math.toRadians(90 - (angle + degree)));
        }
        float scale;
        // The side is compared with the rect's height for landscape bitmaps and with its width
        // otherwise. With a visible height of 300 and no tilt, the scale is 1.
        if (isBitmapHorizontal) {
            scale = (float) (scaledRectSide / mVisibleRect.height());
        } else {
            scale = (float) (scaledRectSide / mVisibleRect.width());
        }
        // A fresh matrix replaces the whole image matrix, including the centring, flips and
        // earlier scales. It scales first and then rotates, both about the visible rect's centre.
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale, mVisibleRect.centerX(), mVisibleRect.centerY());
        matrix.postRotate(degree, mVisibleRect.centerX(), mVisibleRect.centerY());
        setImageMatrix(matrix);
    }

    /**
     * Relies on getWidth and getHeight, which stay 0 until layout, so a call before layout yields
     * a degenerate rectangle.
     */
    private void adjustBorderAndVisibleRect() {
        if (mFrameOrientation == FRAME_ORIENTATION.FRAME_ORIENTATION_PORTRAIT) {
            // 竖直方向放置
            if (mBitmap.getWidth() >= mBitmap.getHeight()) {
                // A landscape or square photo in a portrait frame gets equal margins on all sides
                // from a single dimension.
                mHorizontalMargin = getResources().getDimensionPixelSize(R.dimen.edit_photo_portrait_photo_margin_left);
                // 计算一个margin，让四边的空白一样
                mVerticalMargin = getResources().getDimensionPixelSize(R.dimen.edit_photo_portrait_photo_margin_left);
            } else {
                // A portrait photo takes the blank strip left by setBitmap's horizontal centring
                // as its side margin.
                mHorizontalMargin = (int) x_offset;
                mVerticalMargin = getResources().getDimensionPixelSize(R.dimen.edit_photo_portrait_photo_margin_left) +
                        getResources().getDimensionPixelSize(R.dimen.feedback_problem_item_margin_left);
            }
            if (mFramePattern == FRAME_PATTERN.FRAME_PATTER_NONE) {
                // With no pattern, the border shrinks to 3-pixel lines.
                mHorizontalBorderWidth = 3;
                mBottomBorderHeight = 3;
                mTopBorderHeight = 3;
            } else if (mFramePattern == FRAME_PATTERN.FRAME_PATTER_NORMAL) {
                mTopBorderHeight = getResources().getDimensionPixelSize(R.dimen.edit_photo_top_border_height_in_portrait_normal);
                mBottomBorderHeight = mTopBorderHeight;
                mHorizontalBorderWidth = mTopBorderHeight;
            } else {
                mTopBorderHeight = getResources().getDimensionPixelSize(R.dimen.edit_photo_top_border_height_in_portrait_polaroid);
                mHorizontalBorderWidth = getResources().getDimensionPixelSize(R.dimen.edit_photo_border_width_in_portrait_polaroid);
                // The polaroid bottom fills the height left under a square photo area whose side
                // is the inner width. For a 1080x1600 view with border 40, margin 60, vertical
                // margin 100 and top 40, the side is 1080 - 80 - 120 = 880, and the bottom is 1600
                // - 880 - 200 - 40 = 480.
                mBottomBorderHeight = getHeight() - (getWidth() - mHorizontalBorderWidth * 2 - mHorizontalMargin * 2) - 2 * mVerticalMargin - mTopBorderHeight;
            }
        } else {
            // 横向放置
            mHorizontalMargin = 0;
            // Centres a 3:2 band (height = width * 2 / 3) and then adds the normal portrait top
            // border. For a 1080x1600 view, (1600 - 720) / 2 = 440 plus that dimension, using
            // integer arithmetic.
            mVerticalMargin = (getHeight() - getWidth() * 2 / 3) / 2 + getResources().getDimensionPixelSize(R.dimen.edit_photo_top_border_height_in_portrait_normal);
            Log.e("this is mVerticalMargin", mVerticalMargin + "---");
            if (mFramePattern == FRAME_PATTERN.FRAME_PATTER_NONE) {
                mHorizontalBorderWidth = 3;
                mBottomBorderHeight = 3;
                mTopBorderHeight = 3;
            } else if (mFramePattern == FRAME_PATTERN.FRAME_PATTER_NORMAL) {
                mTopBorderHeight = getResources().getDimensionPixelSize(R.dimen.edit_photo_top_border_height_in_landscape_normal);
                mBottomBorderHeight = mTopBorderHeight;
                mBordWidth = getResources().getDimensionPixelSize(R.dimen.edit_photo_border_width_in_landscape_normal);
                mHorizontalBorderWidth = mBordWidth;
            } else {
                mBordWidth = getResources().getDimensionPixelSize(R.dimen.edit_photo_border_width_in_landscape_polaroid);
                mHorizontalBorderWidth = mBordWidth;
                mTopBorderHeight = getResources().getDimensionPixelSize(R.dimen.edit_photo_top_border_height_in_landscape_polaroid);
                mBottomBorderHeight = getResources().getDimensionPixelSize(R.dimen.edit_photo_bottom_border_height_in_landscape_polaroid);
            }
        }
        RectF visibleRect = new RectF();
        // Left and right insets use mBordWidth, which only the landscape normal and polaroid
        // branches change; the other branches keep its earlier value, which starts at 10.
        visibleRect.left = mHorizontalMargin + mBordWidth;
        visibleRect.top = mVerticalMargin + mTopBorderHeight;
        visibleRect.right = getWidth() - mBordWidth - mHorizontalMargin;
        visibleRect.bottom = getHeight() - mVerticalMargin - mBottomBorderHeight;
        LogUtil.LogD("rect to string:" + visibleRect.toString());
        setVisibleRect(visibleRect);
        invalidate();
    }

    /**
     * Flags read only by generateFinalBitmap. my_code is set by portrait bitmaps, hen_code by
     * landscape bitmaps, and rotate_code by xuanzhuangHen and xuanzhuangSen.
     */
    private int my_code = 0;
    private int hen_code = 0;
    private int rotate_code = 0;

    //竖
    public void rotateVertically() {
        // Scales compound on the current matrix about the view centre. rotateHorizontal uses the
        // inverse factors (2.5 × 0.4 = 1 and 0.6667 × 1.5 ≈ 1), so calling one after the other
        // restores the scale, while repeated calls to one method keep multiplying.
        boolean isBitmapHorizontal = mBitmap.getWidth() > mBitmap.getHeight();
        if (isBitmapHorizontal) {
            Matrix matrix = getImageMatrix();
            matrix.postScale(2.5f, 2.5f, getWidth() / 2, getHeight() / 2);
            hen_code = 1;
            setImageMatrix(matrix);
            invalidate();
        } else {
            Matrix matrix = getImageMatrix();
            matrix.postScale(0.6666666667f, 0.6666666667f, getWidth() / 2, getHeight() / 2);
            my_code = 0;
            setImageMatrix(matrix);
            invalidate();
        }
    }

    //横
    public void rotateHorizontal() {
        boolean isBitmapHorizontal = mBitmap.getWidth() > mBitmap.getHeight();
        if (isBitmapHorizontal) {
            Matrix matrix = getImageMatrix();
            matrix.postScale(0.4f, 0.4f, getWidth() / 2, getHeight() / 2);
            hen_code = 0;
            setImageMatrix(matrix);
            invalidate();
        } else {
            Matrix matrix = getImageMatrix();
            matrix.postScale(1.5f, 1.5f, getWidth() / 2, getHeight() / 2);
            my_code = 1;
            setImageMatrix(matrix);
            invalidate();
        }
    }


    /**
     * The 0.5 here and the 2 in xuanzhuangSen cancel out when the two are called in turn.
     */
    public void xuanzhuangHen() {
        Matrix matrix = getImageMatrix();
        matrix.postScale(0.5f, 0.5f, getWidth() / 2, getHeight() / 2);
        rotate_code = 0;
        setImageMatrix(matrix);
        invalidate();
    }

    public void xuanzhuangSen() {
        Matrix matrix = getImageMatrix();
        matrix.postScale(2f, 2f, getWidth() / 2, getHeight() / 2);
        rotate_code = 1;
        setImageMatrix(matrix);
        invalidate();
    }

    public void rotatePhoto90Degree() {
        Matrix matrix = getImageMatrix();
        // Shifting right by one halves the non-negative view sizes, so the turn is about the view
        // centre and stacks on the current matrix.
        matrix.postRotate(90f, getWidth() >> 1, getHeight() >> 1);
        setImageMatrix(matrix);
        invalidate();
        LogUtil.LogD("after rotate matrix:" + getImageMatrix().toShortString());
    }

    public void flipPhoto() {
        Matrix matrix = getImageMatrix();
        // A horizontal scale of -1 about the view centre mirrors left to right; flipping twice
        // restores the image.
        matrix.postScale(-1, 1, getWidth() / 2, getHeight() / 2);
        setImageMatrix(matrix);
        LogUtil.LogD("after flip matrix:" + getImageMatrix().toShortString());
        invalidate();
    }

    public enum FRAME_ORIENTATION {
        FRAME_ORIENTATION_LANDSCAPE, FRAME_ORIENTATION_PORTRAIT
    }

    public enum FRAME_PATTERN {
        FRAME_PATTER_NORMAL, FRAME_PATTER_POLAROID, FRAME_PATTER_NONE
    }

    /**
     * The frame is recomputed and redrawn at once.
     */
    public void setFramePattern(FRAME_PATTERN frame_pattern) {
        mFramePattern = frame_pattern;
        adjustBorderAndVisibleRect();
    }

    public void setmFrameOrientation(FRAME_ORIENTATION mFrameOrientation) {
        this.mFrameOrientation = mFrameOrientation;
        adjustBorderAndVisibleRect();
    }

    public RectF getVisibleRect() {
        return mVisibleRect;
    }

    private RectF mVisibleRect;
    private int mHorizontalMargin;
    private int mVerticalMargin;
    private int mBottomBorderHeight;
    private int mHorizontalBorderWidth;
    private int mTopBorderHeight;

    /**
     * Runs only after a visible rect exists; the mask and border are drawn on top of the image
     * that super.onDraw paints.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mVisibleRect == null) {
            return;
        }
        Paint filledPaint = new Paint();
        filledPaint.setARGB(0, 255, 255, 255);
        filledPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight(), filledPaint);
        // These four strips cover the left margin, the top margin, the right margin and the bottom
        // margin, darkening everything outside the frame.
        canvas.drawRect(0, 0, mHorizontalMargin, getHeight(), mMaskPaint);
        canvas.drawRect(mHorizontalMargin, 0, getWidth(), mVerticalMargin, mMaskPaint);
        canvas.drawRect(getWidth() - mHorizontalMargin, mVerticalMargin, getWidth(), getHeight(), mMaskPaint);
        canvas.drawRect(mHorizontalMargin, getHeight() - mVerticalMargin, getWidth() - mHorizontalMargin, getHeight(), mMaskPaint);

        // 左
        canvas.drawRect(mHorizontalMargin, mVerticalMargin,
                mHorizontalMargin + mBordWidth, getHeight() - mVerticalMargin,
                mBorderPaint);
        // 上
        canvas.drawRect(mHorizontalMargin + mBordWidth, mVerticalMargin,
                getWidth() - mHorizontalMargin - mBordWidth, mVerticalMargin + mTopBorderHeight,
                mBorderPaint);
        // 右
        canvas.drawRect(getWidth() - mHorizontalMargin - mBordWidth, mVerticalMargin,
                getWidth() - mHorizontalMargin, getHeight() - mVerticalMargin,
                mBorderPaint);
        // 下
        canvas.drawRect(mHorizontalMargin, getHeight() - mVerticalMargin - mBottomBorderHeight,
                getWidth() - mHorizontalMargin - mBordWidth, getHeight() - mVerticalMargin,
                mBorderPaint);
        Log.e("this is photo", mBitmap.getWidth() + "---" + mBitmap.getHeight());

        padding_width = mHorizontalMargin;
        padding_height = mVerticalMargin;

        //无边框时的九宫格线绘制
        if (mFramePattern == FRAME_PATTERN.FRAME_PATTER_NONE) {
            float width = mVisibleRect.width();
            float height = mVisibleRect.height();
            //横线
            canvas.drawRect(mVisibleRect.left, mVisibleRect.top + height / 3, mVisibleRect.right, mVisibleRect.top + height / 3 + 1, mBorderPaint);
            canvas.drawRect(mVisibleRect.left, mVisibleRect.top + height * 2 / 3, mVisibleRect.right, mVisibleRect.top + height * 2 / 3 + 1, mBorderPaint);
            //竖线
            canvas.drawRect(mVisibleRect.left + width / 3, mVisibleRect.top, mVisibleRect.left + width / 3 + 1, mVisibleRect.bottom, mBorderPaint);
            canvas.drawRect(mVisibleRect.left + width * 2 / 3, mVisibleRect.top, mVisibleRect.left + width * 2 / 3 + 1, mVisibleRect.bottom, mBorderPaint);
        }
    }

    private float move_int = 0;
    private float move_up = 0;
    private float move_down = 1;

    private float mDownX;
    private float mDownY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer-index bits, so a second finger is reported as
        // ACTION_POINTER_DOWN whatever its index.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mMode = Mode_Drag;
                mDownX = event.getX();
                mDownY = event.getY();
                mSavedMatrix.set(getImageMatrix());
                break;
            //两只手指按在屏幕上时触发
            case MotionEvent.ACTION_POINTER_DOWN:
                mMode = Mode_Zoom;
                mDistance = getDistance(event);
                mAngleWhenTouchBegin = getAngle(event);
                mPoint = getMidPoint(event);
                // Re-snapshots the matrix so that a zoom starts from the state at the moment the
                // second finger landed.
                mSavedMatrix.set(getImageMatrix());
                break;
            //手指离开屏幕时触发
            case MotionEvent.ACTION_UP:
                move_down *= move_int;
                Log.e("this is move_right111", move_down + "");
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mMode = Mode_None;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == Mode_Zoom) {
                } else if (mMode == Mode_Drag) {
                }
                break;
        }
        // Returning true claims the gesture, so this view keeps receiving the later move and up
        // events.
        return true;
    }

    /**
     * transform two points' distance to a float value
     */
    public float getDistance(MotionEvent event) {
        // Reads pointer indices 0 and 1, so the event needs at least two pointers. Pointers at
        // (0,0) and (3,4) give 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * get middle point between two points
     */
    @SuppressLint("FloatMath")
    public PointF getMidPoint(MotionEvent event) {
        // Averages the first two pointers; (0,0) and (4,6) give (2,3).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        return new PointF(x / 2, y / 2);
    }

    /**
     * get rotate angle of two points
     */
    public float getAngle(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        // atan2 returns -180 to 180 degrees. Because screen y grows downward, dx = 1 and dy = 1
        // gives 45 degrees, clockwise on screen.
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Side inset and side-border width, used both for drawing and for the visible rect.
     */
    private int mBordWidth = 10;

    /**
     * Color.parseColor reads these strings as #AARRGGBB.
     */
    private final String DEFAULT_BORDER_COLOR_ID = "#FFFFFFFF";
    private final String DEFAULT_MASK_COLOR_ID = "#D0000000";
    private final String DEFAULT_BACKGROUND_COLOR_ID = "#00FFFFFF";
    private Paint mBorderPaint;
    private Paint mMaskPaint;
    private FRAME_PATTERN mFramePattern = FRAME_PATTERN.FRAME_PATTER_NONE;
    private FRAME_ORIENTATION mFrameOrientation = FRAME_ORIENTATION.FRAME_ORIENTATION_LANDSCAPE;

    /**
     * Both constructors build the paints that onDraw needs.
     */
    public MultitouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MultitouchImageView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        createBorderPaint(context);
        createBackgroundPaint(context);
    }

    private void createBorderPaint(Context context) {
        mBorderPaint = new Paint();
        mBorderPaint.setColor(Color.parseColor(DEFAULT_BORDER_COLOR_ID));
        mBorderPaint.setStyle(Paint.Style.FILL);
    }

    private void createBackgroundPaint(Context context) {
        mMaskPaint = new Paint();
        mMaskPaint.setColor(Color.parseColor(DEFAULT_MASK_COLOR_ID));
    }

    /**
     * The output equals the visible rect plus both side borders and the top and bottom borders. A
     * 900x600 rect with side 20, top 30 and bottom 30 gives 940x660; the (int) casts truncate
     * fractions.
     */
    public Bitmap generateFinalBitmap() {
        // 第一步，裁拍出一个newBitmap
        float width = mVisibleRect.width() + 2 * mHorizontalBorderWidth;
        float height = mVisibleRect.height() + mTopBorderHeight + mBottomBorderHeight;

        Bitmap newBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.save();
        // Works on a copy, so the view's own matrix is untouched; removing setBitmap's centring
        // keeps the photo from being shifted by its on-screen position.
        Matrix matrix = new Matrix(getImageMatrix());
        LogUtil.LogD("matrix when generate bitmap:" + getImageMatrix().toShortString());
        matrix.postTranslate(-x_offset, -y_offset);
        float[] p = new float[9];
        matrix.getValues(p);
        canvas.setMatrix(matrix);
        // The photo is centred horizontally and placed at 1/3, 1/5 or 1/2 of the spare height,
        // depending on the flags. In each case both rotate_code branches draw at the same spot and
        // differ only in the logged text. For example, with width 940 and height 660, an 800x600
        // bitmap lands at x 70 and y 20 at one third.
        if (my_code == 1) {
            if (rotate_code == 0) {
                canvas.drawBitmap(mBitmap, (width - mBitmap.getWidth()) / 2, (height - mBitmap.getHeight()) / 3, null);
                Log.e("this is canvas", ((width - mBitmap.getWidth()) / 2) + "--" + ((height - mBitmap.getHeight()) / 3));
            } else {
                canvas.drawBitmap(mBitmap, (width - mBitmap.getWidth()) / 2, (height - mBitmap.getHeight()) / 3, null);
                Log.e("this is canvas", width + "--" + height + "222");
            }
        } else {
            if (hen_code == 1) {
                if (rotate_code == 0) {
                    canvas.drawBitmap(mBitmap, (width - mBitmap.getWidth()) / 2, (height - mBitmap.getHeight()) / 5, null);
                    Log.e("this is canvas", width + "--" + height + "333");
                } else {
                    canvas.drawBitmap(mBitmap, (width - mBitmap.getWidth()) / 2, (height - mBitmap.getHeight()) / 5, null);
                    Log.e("this is canvas", width + "--" + height + "444");
                }
            } else {
                if (rotate_code == 0) {
                    canvas.drawBitmap(mBitmap, (width - mBitmap.getWidth()) / 2, (height - mBitmap.getHeight()) / 2, null);
                    Log.e("this is canvas", width + "--" + height + "555");
                } else {
                    canvas.drawBitmap(mBitmap, (width - mBitmap.getWidth()) / 2, (height - mBitmap.getHeight()) / 2, null);
                    Log.e("this is canvas", width + "--" + height + "666");
                }
            }
        }
        // Pairs with the earlier save.
        canvas.restore();
        return newBitmap;
    }

    private float padding_width = 0;
    private float padding_height = 0;
}
