/*
 * Dims the view outside a transparent circular window and draws two ring bitmaps in that window
 * turning in opposite directions. A glow ring around them pulses in opacity, and a centred message
 * sits near the top. init loads the bitmaps, measures both texts and starts the two looping
 * animators at construction. The rotation animator triggers redraws only while the view is
 * visible, and each onDraw reads the latest angle and alpha. showNotice shows the alternate
 * message until its own animator ends.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.drasarex.sdk.R;

public class ScanView extends View {
	private Bitmap rotateInner, rotateOuter, outerCircle;
	/**
	 * circleSpaceDp is the inner ring's inset from the outer ring on each side, converted once to
	 * pixels in init.
	 */
	private int bgWidth = 0, bgHeight, circleSpaceDp = 10, circleSpacePx, centerCircleWidthPx, centerCircleLeft, centerCircleTop;
	private RectF outDstRect, inDstRect;
	private Bitmap bgBitmap, time_outBitmap;
	private Rect outSrcRect, inSrcRect, outCircleSrcRect, outCircleDstRect, bgRect, bounds, tipsRect;
	private Paint paint;
	private Paint paint_notice;
	private int outAlpha;
	private ValueAnimator circleAnimator, outCircleAnimator, tipsAni;
	/**
	 * circleValue is the rotation angle in degrees and outAlpha the glow alpha from 0 to 255;
	 * animator callbacks write both and onDraw reads them.
	 */
	private float circleValue;
	private String bgColor = "#33000000", notice = "将AR图放入框中，即可自动扫描", tips = "什么都没找到，换个地方试试";
	private int scanWidthPx = 0;
	private Context context;
	private boolean isTips = false;

	public ScanView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}

	/**
	 * Recycled bitmaps cannot be drawn again, so this belongs after the view stops drawing.
	 */
	public void release() {
		rotateOuter.recycle();
		rotateInner.recycle();
		outerCircle.recycle();
		// the background is only created on the first draw
		if (bgBitmap != null) {
			bgBitmap.recycle();
		}
		time_outBitmap.recycle();

	}

	public ScanView(Context context) {
		this(context, null);
	}

	public ScanView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		rotateInner = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_bg_scan_inner);
		rotateOuter = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_bg_scan_out);
		outerCircle = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_bg_scan_out_circle);
		time_outBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_tips_bg);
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
		paint_notice.setStrokeWidth(3);
		paint_notice.setTextSize(dp2px(13));
		paint_notice.setColor(Color.WHITE);
		paint_notice.setTextAlign(Paint.Align.LEFT);
		circleSpacePx = (int) dp2px(circleSpaceDp);
		bounds = new Rect();
		paint_notice.getTextBounds(notice, 0, notice.length(), bounds);

		tipsRect = new Rect();
		paint_notice.getTextBounds(tips, 0, tips.length(), tipsRect);

		// Animation starts in the constructor, before measuring; onDraw skips frames until bgWidth
		// is set.
		startAni();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bgWidth == 0) {
			return;
		}
		centerCircleWidthPx = (int) (bgWidth - dp2px(110));
		scanWidthPx = (int) (bgWidth - dp2px(20));
		//背景图
		if (bgBitmap == null) {
			bgBitmap = createBg();
		}
		canvas.drawBitmap(bgBitmap, 0, 0, paint);

		centerCircleLeft = (bgWidth - centerCircleWidthPx) / 2;
		centerCircleTop = (bgHeight - centerCircleWidthPx) / 2;

		//外面大圈旋转
		if (rotateOuter != null) {
			outDstRect.set(centerCircleLeft, centerCircleTop, (centerCircleWidthPx + centerCircleLeft), (centerCircleTop + centerCircleWidthPx));
			canvas.save();
			// Rotating about the view centre between save and restore turns only this bitmap; the
			// negative angle turns the outer ring counterclockwise while the inner ring turns
			// clockwise.
			canvas.rotate(-circleValue, bgWidth / 2, bgHeight / 2);
			canvas.drawBitmap(rotateOuter, outSrcRect, outDstRect, paint);
			canvas.restore();
		}
		//里面小圈旋转
		if (rotateInner != null) {
			// Example at density 2 with a 500 px window: the inset is 20 px per side, so the inner
			// ring is 460 px square.
			inDstRect.set(centerCircleLeft + circleSpacePx, centerCircleTop + circleSpacePx,
					centerCircleWidthPx - circleSpacePx + centerCircleLeft,
					centerCircleWidthPx - circleSpacePx + centerCircleTop);
			canvas.save();
			canvas.rotate(circleValue, bgWidth / 2, bgHeight / 2);
			canvas.drawBitmap(rotateInner, inSrcRect, inDstRect, paint);
			canvas.restore();

		}
		//发光圆圈
		if (outerCircle != null) {
			// The left and top edges sit half the size difference outside the window, and the
			// right and bottom add the full scanWidthPx, so the ring is scanWidthPx square and
			// centred.
			outCircleDstRect.set(centerCircleLeft - (scanWidthPx - centerCircleWidthPx) / 2,
					centerCircleTop - (scanWidthPx - centerCircleWidthPx) / 2,
					centerCircleLeft - (scanWidthPx - centerCircleWidthPx) / 2 + scanWidthPx,
					centerCircleTop - (scanWidthPx - centerCircleWidthPx) / 2 + scanWidthPx);
			// The shared paint carries the pulsing alpha for this bitmap only; it is put back to
			// 255 below so the tips backdrop draws opaque.
			paint.setAlpha(outAlpha);
			canvas.drawBitmap(outerCircle, outCircleSrcRect, outCircleDstRect, paint);
		}

		paint.setAlpha(255);
		if (isTips) {
			canvas.drawBitmap(time_outBitmap, getMeasuredWidth() / 2 - time_outBitmap.getWidth() / 2, dp2px(92), paint);
			canvas.drawText(tips, getMeasuredWidth() / 2 - tipsRect.width() / 2, dp2px(108), paint_notice);
		} else {
			canvas.drawText(notice, getMeasuredWidth() / 2 - bounds.width() / 2, dp2px(108), paint_notice);
		}
	}


	private Bitmap createBg() {
		bgRect.set(0, 0, bgWidth, bgHeight);
		Bitmap bitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(Color.parseColor("#0000ff"));
		canvas.drawCircle(bgWidth / 2, bgHeight / 2, centerCircleWidthPx / 2, paint);
		paint.setColor(Color.parseColor(bgColor));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

		canvas.drawRect(bgRect, paint);
		// Clearing the transfer mode and setting opaque black returns the shared paint to normal,
		// so bitmap draws in onDraw are not faded by bgColor's alpha.
		paint.setXfermode(null);
		paint.setColor(Color.BLACK);
		return bitmap;
	}

	public void startAni() {
		// One turn from 0 to 359 degrees every 2500 ms, restarting forever.
		circleAnimator = ValueAnimator.ofFloat(0, 359).setDuration(2500);
		circleAnimator.setRepeatMode(ValueAnimator.RESTART);
		circleAnimator.setRepeatCount(ValueAnimator.INFINITE);
		circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Updates while not visible are dropped, so the angle freezes and no redraws are
				// requested until the view is visible again.
				if (getVisibility() == View.VISIBLE) {
					circleValue = (float) animation.getAnimatedValue();
					invalidate();
				}
			}
		});

		// Alpha rises from 0 to 255 and falls back within the same 2500 ms; this listener does not
		// invalidate, so new values appear on the redraws driven by the rotation animator.
		outCircleAnimator = ValueAnimator.ofInt(0, 255, 0).setDuration(2500);
		outCircleAnimator.setRepeatMode(ValueAnimator.RESTART);
		outCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
		outCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				outAlpha = (int) animation.getAnimatedValue();
			}
		});
		outCircleAnimator.start();
		circleAnimator.start();
	}

	private void startTips() {
		tipsAni = ValueAnimator.ofFloat(0, 1).setDuration(2000);
		// Two 2000 ms passes keep the alternate message about 4 seconds before the end callback
		// clears isTips and redraws.
		tipsAni.setRepeatCount(1);
		tipsAni.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				isTips = false;
				invalidate();
			}
		});
		tipsAni.start();
	}

	public void stopAni() {
		circleAnimator.end();
		circleAnimator.cancel();
		outCircleAnimator.cancel();
		if (tipsAni != null) {
			tipsAni.cancel();
		}
	}

	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The spec sizes serve as the drawing size; bgHeight only positions the window vertically.
		bgWidth = MeasureSpec.getSize(widthMeasureSpec);
		bgHeight = MeasureSpec.getSize(heightMeasureSpec);
	}

	public float dp2px(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public void showNotice() {
		// isTips is set after the animator starts, and invalidate shows the alternate message at
		// once.
		startTips();
		isTips = true;
		invalidate();
	}
}
