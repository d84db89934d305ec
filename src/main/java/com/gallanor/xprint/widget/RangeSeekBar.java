/*
 * Draws a horizontal trimming bar with two arrow thumbs and lets the user drag them to pick a time
 * range. The only position state is the two thumb centers in pixels; onTouchEvent moves them,
 * onDraw paints masks, frame bars and arrows from them, and mapXposition2TimePosition turns them
 * into times by scaling against mMaxTimePosition. Hit zones, limits and the mapping all use the
 * display width, not the view's measured width. setMaxTimePosition should run before any drag:
 * until then the maximum is 0, every mapped time is 0, and the minimum gap is 0. Each touch-down
 * and each move reports the current left and right times to the registered listener.
 */
package com.gallanor.xprint.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gallanor.xprint.R;

public class RangeSeekBar extends View {
    private static final String TAG = "RangeSeekBar";
    /**
     * Set on touch-down and cleared on up or cancel; during a move any value other than MIN,
     * including null, drags the right thumb.
     */
    private Thumb pressedThumb;

    private OnRangeSeekBarChangeListener listener;

    /**
     * Arrow bitmaps; drawThumb decodes them again on every draw to match the current UI status.
     */
    private Bitmap thumbImageLeft;
    private Bitmap thumbImageRight;

    /**
     * Holds the previous event's x, so each move applies only the change since the last event.
     */
    private float mDownMotionX;

    private Paint normalStatusBgPaint;
    private Paint editStatusBgPaint;

    private Paint maskpPaint;
    /**
     * Time at the right end of the track; it scales every mapped time and caps the right thumb
     * during drags.
     */
    private long mMaxTimePosition;
    /**
     * Lower limit that the left thumb's time must not go below during a drag.
     */
    private long mMinTimePosition;

    private final int UI_STATUS_NORMAL = 1;
    private final int UI_STATUS_EIDT = 2;

    /**
     * 当前UI的状态， 默认正常状态
     */
    private int mCurrentUIStatus = UI_STATUS_NORMAL;

    /**
     * 左边界的x像素位置
     */
    private int xCenterPositionOfLeftThumb = 0;

    /**
     * 右边界的x像素位置
     */
    private int xCenterPositionOfRightThumb = 0;

    public RangeSeekBar(Context context) {
        super(context);
        init();
    }

    public RangeSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RangeSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        thumbImageLeft = BitmapFactory.decodeResource(getResources(), R.mipmap.xp_ar_edit_video_arrow_white_lift);
        thumbImageRight = BitmapFactory.decodeResource(getResources(), R.mipmap.xp_ar_edit_video_arrow_white_right);

        maskpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskpPaint.setStyle(Paint.Style.FILL);
        maskpPaint.setColor(Color.parseColor("#B0000000"));

        normalStatusBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalStatusBgPaint.setStyle(Paint.Style.FILL);
        normalStatusBgPaint.setColor(Color.parseColor("#19ffffff"));


        int startColor = Color.parseColor("#7b58fe");
        int endColor = Color.parseColor("#956cff");

        // This runs from the constructor, before the view is measured, so the gradient spans the
        // outer frame height.
        Shader mShader = new LinearGradient(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_outter_frame_height), new int[]{endColor, startColor}, null, Shader.TileMode.CLAMP);
        editStatusBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        editStatusBgPaint.setShader(mShader);

        int paddingLeftArray = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_margin_left);
        int arrawWidth = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_width);
        // Both thumbs start at the outer limits, half an arrow plus the margin in from each screen
        // edge, so the full range is selected at first.
        xCenterPositionOfLeftThumb = paddingLeftArray + arrawWidth / 2;
        xCenterPositionOfRightThumb = getResources().getDisplayMetrics().widthPixels - (paddingLeftArray + arrawWidth / 2);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int width = screenWidth;
        //如果宽度未指定，使用默认值screenWidth
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_outter_frame_height);
        //如果高度未指定，使用外框高度作为默认值
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int time = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_outter_frame_height);
        int innerFrameHeight = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_innner_frame_height);

        // Thickness of the top and bottom bars: for example, a 60 px outer frame and a 50 px inner
        // frame give 5 px each.
        int paddingFrameHeight = (time - innerFrameHeight) / 2;


        // 底色
        Paint currentIntervalBgPaint;
        if (mCurrentUIStatus == UI_STATUS_NORMAL) {
            currentIntervalBgPaint = normalStatusBgPaint;
        } else {
            currentIntervalBgPaint = editStatusBgPaint;
        }

        int paddingLeftArray = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_margin_left);
        int arrawWidth = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_width);

        // Left edge of the left thumb block, at the same offset the thumb center has from x = 0,
        // so the mask covers only what lies past the block.
        int xLeftThumb = xCenterPositionOfLeftThumb - paddingLeftArray - arrawWidth / 2; // 左边界left坐标


        // 画灰色蒙版，在左边界左侧
        canvas.drawRect(0, 0, xLeftThumb, getHeight(), maskpPaint);

        // 画灰色蒙版，在右边界右侧
        canvas.drawRect(xCenterPositionOfRightThumb + paddingLeftArray + arrawWidth / 2, 0, getWidth(), getHeight(), maskpPaint);

        // 画 上 framer
        canvas.drawRect(xCenterPositionOfLeftThumb + paddingLeftArray + arrawWidth / 2, 0, xCenterPositionOfRightThumb - paddingLeftArray - arrawWidth / 2, paddingFrameHeight, currentIntervalBgPaint);

        // 画下 framer
        canvas.drawRect(xCenterPositionOfLeftThumb + paddingLeftArray + arrawWidth / 2, getHeight() - paddingFrameHeight, xCenterPositionOfRightThumb - paddingLeftArray - arrawWidth / 2, getHeight(), currentIntervalBgPaint);

        // 画左边界
        canvas.drawRect(xCenterPositionOfLeftThumb - paddingLeftArray - arrawWidth / 2, 0, xCenterPositionOfLeftThumb + paddingLeftArray + arrawWidth / 2, getHeight(), currentIntervalBgPaint);

        // 画右边界
        canvas.drawRect(xCenterPositionOfRightThumb - paddingLeftArray - arrawWidth / 2, 0, xCenterPositionOfRightThumb + paddingLeftArray + arrawWidth / 2, getHeight(), currentIntervalBgPaint);


        // 画缩略图，
        drawThumb(xCenterPositionOfLeftThumb, canvas, true);

        // 画缩略图，
        drawThumb(xCenterPositionOfRightThumb, canvas, false);
    }

    /**
     * Draws the arrow for one thumb centered horizontally on xPos and vertically in the view.
     */
    private void drawThumb(float xPos, Canvas canvas, boolean isLeft) {
        int resourceLift;
        int resourceRight;

        int arrawWidth = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_width);

        int arrawHeight = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_height);


        int yPos = (getHeight() - arrawHeight) / 2;

        // The edit status switches to black arrows over the gradient; the normal status uses white
        // arrows.
        if (mCurrentUIStatus == UI_STATUS_EIDT) {
            resourceLift = R.mipmap.xp_ar_edit_video_arrow_black_lift;
            resourceRight = R.mipmap.xp_ar_edit_video_arrow_black_right;
        } else {
            resourceLift = R.mipmap.xp_ar_edit_video_arrow_white_lift;
            resourceRight = R.mipmap.xp_ar_edit_video_arrow_white_right;
        }

        thumbImageLeft = BitmapFactory.decodeResource(getResources(), resourceLift);
        thumbImageRight = BitmapFactory.decodeResource(getResources(), resourceRight);

        canvas.drawBitmap(isLeft ? thumbImageLeft : thumbImageRight, xPos - arrawWidth / 2,
                yPos, null);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Masking drops the pointer-index bits, so secondary-pointer events reach their own cases
        // and are ignored.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 获取MotionEvent相对于自身的左边位置
                mDownMotionX = ev.getX();

                // 判断触摸事件是发生在左边界还是右边界
                pressedThumb = evalPressedThumb(mDownMotionX);

                if (pressedThumb == null) {
                    // Returning false on a touch-down that misses both thumbs means the view does
                    // not receive the rest of that gesture.
                    return false;
                }

                setPressed(true);
                invalidate();
                if (listener != null) {
                    // Status 0 reports the current range at the start of a drag, before any
                    // movement.
                    listener.onRangeSeekBarValuesChanged(this, mapXposition2TimePosition(xCenterPositionOfLeftThumb), mapXposition2TimePosition(xCenterPositionOfRightThumb), 0, pressedThumb);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pressedThumb = null;
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                //蒙版的状态要发生变化 变成编辑状态
                mCurrentUIStatus = UI_STATUS_EIDT;
                setPressed(true);
                final float x = ev.getX();
                // 记录偏移量
                int deltaX = (int) (x - mDownMotionX);
                // 拖动之后更新mDownMotionX
                mDownMotionX = ev.getX();


                int paddingLeftArray = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_margin_left);
                int arrawWidth = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_width);

                // Same limits as the starting positions in init, so a thumb can be dragged back to
                // the ends but not past them.
                int minXPosition = paddingLeftArray + arrawWidth / 2;
                int maxXPosition = getResources().getDisplayMetrics().widthPixels - (paddingLeftArray + arrawWidth / 2);

                if (pressedThumb == Thumb.MIN) {
                    int xPosition = xCenterPositionOfLeftThumb + deltaX;
                    // The left thumb moves only if its gap to the right thumb stays at least
                    // mMinWidthForClipedViewLength and its clamped time is at least mMinTimePosition.
                    // It is then clamped to minXPosition.
                    if (xCenterPositionOfRightThumb - xPosition >= mMinWidthForClipedViewLength && mapXposition2TimePosition(Math.max(minXPosition, xPosition)) >= mMinTimePosition) {
                        // 当前X轴坐标的位置
                        xCenterPositionOfLeftThumb += deltaX;

                        // This assignment replaces the sum from the line above with the clamped
                        // xPosition, which is the same sum before clamping.
                        xCenterPositionOfLeftThumb = Math.max(minXPosition, xPosition);
                    }
                } else {
                    int xPosition = xCenterPositionOfRightThumb + deltaX;
                    // Mirror of the left rule: the clamped time must not exceed mMaxTimePosition, and
                    // the result is clamped to maxXPosition.
                    if (xPosition - xCenterPositionOfLeftThumb >= mMinWidthForClipedViewLength && mapXposition2TimePosition(Math.min(xPosition, maxXPosition)) <= mMaxTimePosition) {
                        xCenterPositionOfRightThumb += deltaX;
                        xCenterPositionOfRightThumb = Math.min(xPosition, maxXPosition);
                    }
                }
                // Redraws and reports status 2 even when neither thumb moved because a limit
                // rejected the step.
                invalidate();
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, mapXposition2TimePosition(xCenterPositionOfLeftThumb), mapXposition2TimePosition(xCenterPositionOfRightThumb), 2, pressedThumb);
                }
                break;
        }
        // Every action other than a missed touch-down is consumed, so the moves and the up of a
        // drag keep arriving.
        return true;
    }

    /**
     * The inverse of the limits: a center at the offset maps to 0, and one at screen width minus
     * offset maps to mMaxTimePosition; the result is truncated to int.
     */
    private int  mapXposition2TimePosition(int xCenterPositionOfThumb) {
        int paddingLeftArray = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_margin_left);
        int arrawWidth = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_width);
        int offset = paddingLeftArray + arrawWidth / 2;
        // time = max * (x - offset) / (screenWidth - 2 * offset), offset being margin plus half an
        // arrow. mMaxTimePosition is long, so the product is computed in long. With max 10000 ms,
        // a 1080 px screen and a 40 px offset, x = 540 maps to 10000 * 500 / 1000 = 5000.
        return (int) (mMaxTimePosition * (xCenterPositionOfThumb - offset) / ((getResources().getDisplayMetrics().widthPixels) - 2 * offset));
    }


    /**
     * Returns the thumb whose hit zone contains touchX, or null when neither does.
     */
    private Thumb evalPressedThumb(float touchX) {

        boolean minThumbPressed = isInThumbRange(touchX, xCenterPositionOfLeftThumb);
        boolean maxThumbPressed = isInThumbRange(touchX, xCenterPositionOfRightThumb);

        if (minThumbPressed && maxThumbPressed) {

            // 如果左边界和右边界都是被选中的
            return (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
        } else if (minThumbPressed) {
            return Thumb.MIN;
        } else if (maxThumbPressed) {
            return Thumb.MAX;
        }
        return null;
    }

    /**
     * Open interval of margin plus half an arrow on each side of the center: with a 40 px offset
     * and a center at 40, only 0 < x < 80 hits.
     */
    private boolean isInThumbRange(float touchX, double xCenterPosition) {
        int paddingLeftArray = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_margin_left);
        int arrawWidth = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_width);
        return touchX > xCenterPosition - ((paddingLeftArray + arrawWidth / 2)) && touchX < xCenterPosition + (paddingLeftArray + arrawWidth / 2);
    }

    /**
     * Smallest allowed pixel gap between the two centers, set by setMaxTimePosition to the width
     * that 3000 ms spans.
     */
    private int mMinWidthForClipedViewLength = 0;

    /**
     * During a drag, this value is compared against the left thumb's time.
     */
    public void setMinimalTimePosition(int millisecond) {
        mMinTimePosition = millisecond;
    }

    public void setMaxTimePosition(int millisecond) {
        this.mMaxTimePosition = millisecond;
        // The gap scales 3000 ms over the full screen width: a 10000 ms maximum on a 1080 px
        // screen gives 3000 × 1080 / 10000 = 324 px, and a maximum of 0 throws ArithmeticException
        // from the long division.
        mMinWidthForClipedViewLength = (int) ((3 * 1000L) * (getResources().getDisplayMetrics().widthPixels) / mMaxTimePosition);
    }


    /**
     * Times are computed from the current centers on each call, truncated to int and widened to
     * long.
     */
    public long getMinlTimePosition() {
        return mapXposition2TimePosition(xCenterPositionOfLeftThumb);
    }

    public long getMaxTimePosition() {
        return mapXposition2TimePosition(xCenterPositionOfRightThumb);
    }

    /**
     * Raw pixel centers, not times.
     */
    public long getCenterPositionOfLeftThumb() {
        return xCenterPositionOfLeftThumb;
    }

    public long getCenterPositionOfRightThumb() {
        return xCenterPositionOfRightThumb;
    }

    public enum Thumb {
        MIN, MAX
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public interface OnRangeSeekBarChangeListener {
        /**
         * @param status    0:  默认状态  2:拖动状态
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int status, Thumb thumbPose);
    }
}
