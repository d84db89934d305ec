/*
 * Draws an animated AR scanning overlay on a translucent SurfaceView from a background thread.
 * When the surface is created, bitmaps, paints and text bounds are loaded, two infinite animators
 * start, and a render thread begins a loop of about one frame per 60 ms that locks the canvas,
 * calls draw() and posts the frame. The animators only write circleValue and outAlpha, which
 * draw() reads to rotate two rings in opposite directions and pulse a third. draw() also paints a
 * dim mask with a round hole, and shows either the default notice or, for about four seconds after
 * showNotice(), the timeout tip. surfaceDestroyed stops the loop and joins the thread before
 * stopping the animators.
 */
package com.drasarex.sdk.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.drasarex.sdk.R;

/**
 * 识别动画
 */
public class SurfaceScanView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private SurfaceHolder mHolder;
    private Canvas mCanvas;
    private Thread mThread;
    /**
     * Volatile because it is set on the UI thread in surfaceCreated and surfaceDestroyed, and
     * polled by the render loop in run().
     */
    private volatile boolean isRunning;
    /** 默认提示 **/
    private String notice = "将AR图放入框中，即可自动扫描";
    /** 超时提示 **/
    private String tips = "什么都没找到，换个地方试试";

    private Paint paint, paint_notice;
    private Context context;

    private ValueAnimator circleAnimator;

    /**
     * Current ring angle in degrees, 0 to 359. The outer ring is drawn rotated by its negative and
     * the inner ring by its positive value.
     */
    private float circleValue;

    //外圈
    private Bitmap rotateOuter;
    // 内圈
    private Bitmap rotateInner;
    private Bitmap outerCircle;
    private int centerCircleWidthPx;
    private int centerCircleLeft;
    private int centerCircleTop;
    /**
     * Alpha from 0 to 255 for the pulsing outermost ring, written by outCircleAnimator.
     */
    private int outAlpha;
    private int circleSpaceDp = 10;
    /**
     * Inset of the inner ring from each side of the outer ring, e.g. 10 dp at density 2 gives 20
     * px.
     */
    private int circleSpacePx;
    private ValueAnimator outCircleAnimator;
    private int scanWidthPx = 0;
    private Rect outSrcRect, inSrcRect, outCircleSrcRect;
    private Rect outCircleDstRect;
    private RectF outDstRect, inDstRect;

    private String bgColor = "#88000000";

    private Rect bgRect;

    private Bitmap bgBitmap;
    private Rect bounds, tipsRect;
    /**
     * Taken from the measure specs in onMeasure; they size the mask bitmap and center every ring.
     */
    private int bgWidth = 0, bgHeight;

    private Bitmap time_outBitmap;

    //动画
    private ValueAnimator tipsAni;
    /**
     * True while the timeout tip is shown instead of the default notice; cleared when tipsAni
     * ends.
     */
    private boolean isTips = false;

    public SurfaceScanView(Context context) {
        this(context, null);
    }

    public SurfaceScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        mHolder = getHolder();
        // Registering this view makes surfaceCreated and surfaceDestroyed start and stop the
        // render thread.
        mHolder.addCallback(this);
        // 设置画布  背景透明
        mHolder.setFormat(PixelFormat.TRANSLUCENT);
        setFocusable(true);
        setFocusableInTouchMode(true);
        //设置常亮
        setKeepScreenOn(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        rotateInner = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_bg_scan_inner);
        rotateOuter = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_bg_scan_out);
        outerCircle = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_bg_scan_out_circle);
        time_outBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_tips_bg);
        // Source rects cover each whole bitmap, so drawBitmap scales the full image into the
        // destination rects computed in draw().
        outSrcRect = new Rect(0, 0, rotateOuter.getWidth(), rotateOuter.getHeight());
        inSrcRect = new Rect(0, 0, rotateInner.getWidth(), rotateInner.getHeight());
        outCircleSrcRect = new Rect(0, 0, outerCircle.getWidth(), outerCircle.getHeight());
        outCircleDstRect = new Rect();
        outDstRect = new RectF();
        inDstRect = new RectF();
        bgRect = new Rect();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        paint_notice = new Paint();
        paint_notice.setStrokeWidth(3.0f);
        paint_notice.setTextSize(dp2px(13));
        paint_notice.setColor(Color.WHITE);
        paint_notice.setTextAlign(Paint.Align.LEFT);

        circleSpacePx = (int) dp2px(circleSpaceDp);
        bounds = new Rect();
        // Text bounds are measured once here so draw() can center each string by half its width.
        paint_notice.getTextBounds(notice, 0, notice.length(), bounds);
        tipsRect = new Rect();
        paint_notice.getTextBounds(tips, 0, tips.length(), tipsRect);

        // Animators are created before the thread starts, so stopAni() on destroy finds them set.
        startAni();
        isRunning = true;
        mThread = new Thread(this);
        mThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isRunning = false;
        try {
            // Waits for run() to leave its loop so no frame is drawn after the surface is gone; an
            // interrupt is re-flagged on the current thread.
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        stopAni();
    }


    public void stopAni() {
        circleAnimator.end();
        circleAnimator.cancel();
        outCircleAnimator.cancel();
        if (tipsAni != null) {
            tipsAni.cancel();
        }
    }

    public void release() {
        rotateOuter.recycle();
        rotateInner.recycle();
        outerCircle.recycle();
        bgBitmap.recycle();
        time_outBitmap.recycle();
    }

    public void startAni() {
        // One 3500 ms sweep from 0 to 359 degrees, restarted forever, drives both ring rotations.
        circleAnimator = ValueAnimator.ofFloat(0f, 359f).setDuration(3500);
        circleAnimator.setRepeatMode(ValueAnimator.RESTART);
        circleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (getVisibility() == View.VISIBLE) {
                    circleValue = (float) valueAnimator.getAnimatedValue();
                }
            }
        });
        // Alpha goes from 0 to 255 and back to 0 in each 3500 ms cycle, peaking at 1750 ms.
        outCircleAnimator = ValueAnimator.ofInt(0, 255, 0).setDuration(3500);
        outCircleAnimator.setRepeatMode(ValueAnimator.RESTART);
        outCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        outCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                outAlpha = (int) valueAnimator.getAnimatedValue();
            }
        });
        outCircleAnimator.start();
        circleAnimator.start();
    }

    public void showNotice() {
        startTips();
        isTips = true;
        invalidate();
    }

    private void startTips() {
        // The animated value is not read; the animator acts as a timer. A repeat count of 1 plays
        // it twice, so the tip shows for about 4000 ms.
        tipsAni = ValueAnimator.ofFloat(0, 1).setDuration(2000);
        tipsAni.setRepeatCount(1);
        tipsAni.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // onAnimationEnd also fires after cancel(), so stopAni() hides the tip too.
                isTips = false;
            }
        });
        tipsAni.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Spec sizes are used as the drawing area; draw() centers everything in this width and
        // height.
        bgWidth = MeasureSpec.getSize(widthMeasureSpec);
        bgHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * dp转换px
     *
     * @param dp
     * @return px
     */
    public float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }


    private Bitmap createBg() {
        bgRect.set(0, 0, bgWidth, bgHeight);
        // ARGB_4444 keeps an alpha channel, which the punched hole needs.
        Bitmap out = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(out);
        paint.setColor(Color.parseColor("#0000ff"));
        // The circle's color matters only through its alpha. With SRC_OUT, the following rectangle
        // keeps its mask color only where the circle left the bitmap empty, leaving a transparent
        // disc of diameter centerCircleWidthPx in the middle.
        c.drawCircle(bgWidth / 2, bgHeight / 2, centerCircleWidthPx / 2, paint);
        paint.setColor(Color.parseColor(bgColor));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        c.drawRect(bgRect, paint);
        // Resetting drops the Xfermode and color so later bitmap draws with this shared paint are
        // not affected; the three flags from surfaceCreated are then restored.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        return out;
    }

    @Override
    public void run() {
        while (isRunning) {
            // Each pass locks, draws and posts one frame while holding the holder lock.
            synchronized (mHolder) {
                try {
                    mCanvas = mHolder.lockCanvas();
                    // A null canvas means the surface cannot be drawn, so the loop ends instead of
                    // spinning.
                    if (mCanvas == null) {
                        break;
                    }
                    draw();
                    if (lastTime == 0) {
                        lastTime = System.currentTimeMillis();
                    }
                    // lastTime is set after the previous sleep. If locking and drawing took 15 ms,
                    // the thread sleeps 45 ms, giving about one frame per 60 ms; slower frames
                    // skip the sleep.
                    long delay = 60 - (System.currentTimeMillis() - lastTime);
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                    lastTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Posting in finally releases the canvas even when draw() or the sleep throws.
                    if (mCanvas != null) {
                        mHolder.unlockCanvasAndPost(mCanvas);
                    }

                }
            }
        }

    }

    long lastTime = 0;

    private volatile boolean needDraw = true;

    @Override
    public void setVisibility(int visibility) {
        // Only the needDraw flag changes here; the render thread picks it up on its next frame.
        if (visibility == VISIBLE) {
            needDraw = true;
        } else {
            needDraw = false;
        }
    }

    private void draw() {
        // While hidden, each frame is cleared to transparent, so whatever lies behind the surface
        // shows through.
        if (!needDraw) {
            mCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            return;
        }
        // Sizes follow the width. For example, width 1080 at density 2 gives a center ring of 1080
        // − 220 = 860 px and a pulsing ring of 1080 − 40 = 1040 px.
        centerCircleWidthPx = (int) (bgWidth - dp2px(110f));
        scanWidthPx = (int) (bgWidth - dp2px(20f));


        // The mask is built once, on the first visible frame, from the measured size and then
        // reused.
        if (bgBitmap == null) {
            bgBitmap = createBg();
        }
        //清屏
        mCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);

        //遮罩背景
        mCanvas.drawBitmap(bgBitmap, 0, 0, paint);
        // 居中
        centerCircleLeft = (bgWidth - centerCircleWidthPx) / 2;
        // With a 1080 × 1920 view and an 860 px ring, the ring's top-left corner is at (110, 530).
        centerCircleTop = (bgHeight - centerCircleWidthPx) / 2;
        //旋转外环
        if (rotateOuter != null) {
            outDstRect.set(centerCircleLeft, centerCircleTop, centerCircleWidthPx + centerCircleLeft,
                    centerCircleTop + centerCircleWidthPx);
            mCanvas.save();
            // Rotation is about the view center, which is also the ring center, so the ring spins
            // in place.
            mCanvas.rotate(-circleValue, bgWidth / 2, bgHeight / 2);
            mCanvas.drawBitmap(rotateOuter, outSrcRect, outDstRect, paint);
            mCanvas.restore();
        }
        //旋转内环
        if (rotateInner != null) {
            // The inner ring is inset on all sides; with a 20 px inset it spans 130 to 950
            // horizontally in the example above.
            inDstRect.set(centerCircleLeft + circleSpacePx, centerCircleTop + circleSpacePx, centerCircleWidthPx - circleSpacePx + centerCircleLeft,
                    centerCircleWidthPx - circleSpacePx + centerCircleTop);
            mCanvas.save();
            mCanvas.rotate(circleValue, bgWidth / 2, bgHeight / 2);
            mCanvas.drawBitmap(rotateInner, inSrcRect, inDstRect, paint);
            mCanvas.restore();
        }

        //最外层闪动环
        if (outerCircle != null) {
            // The 1040 px square is centered on the 860 px ring by shifting it out by half the
            // difference: left = 110 − 90 = 20, right = 20 + 1040 = 1060.
            outCircleDstRect.set(centerCircleLeft - (scanWidthPx - centerCircleWidthPx) / 2,
                    centerCircleTop - (scanWidthPx - centerCircleWidthPx) / 2,
                    centerCircleLeft - (scanWidthPx - centerCircleWidthPx) / 2 + scanWidthPx,
                    centerCircleTop - (scanWidthPx - centerCircleWidthPx) / 2 + scanWidthPx);
            paint.setAlpha(outAlpha);
            mCanvas.drawBitmap(outerCircle, outCircleSrcRect, outCircleDstRect, paint);
        }

        // Alpha is reset so the tip bitmap and later frames are not drawn with the pulse alpha.
        paint.setAlpha(255);

        if (isTips) {
            // The tip background is centered horizontally 92 dp from the top, and its text
            // baseline sits at 108 dp, the same line as the default notice.
            mCanvas.drawBitmap(time_outBitmap, getMeasuredWidth() / 2 - time_outBitmap.getWidth() / 2, dp2px(92f), paint);
            mCanvas.drawText(tips, getMeasuredWidth() / 2 - tipsRect.width() / 2, dp2px(108f), paint_notice);
        } else {
            mCanvas.drawText(notice, getMeasuredWidth() / 2 - bounds.width() / 2, dp2px(108f), paint_notice);
        }
    }
}
