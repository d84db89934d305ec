/*
 * Darkens the whole view except a transparent circular window in the middle. It frames that window
 * with a scaled ring bitmap and shows a centred line of text near the top. onMeasure records the
 * size, and onDraw draws nothing until that size is known. Once it is, onDraw lays everything out
 * from the width alone and draws a cached dimmed background. showNotice swaps the text for a
 * second message on a backdrop bitmap, and a two-pass animator later switches it back and redraws.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.drasarex.sdk.R;

public class NewScanView extends View {
	private Bitmap outerCircle;
	/**
	 * bgWidth stays 0 until onMeasure runs, and onDraw uses that to skip drawing; the circle sizes
	 * and offsets are recomputed on every draw.
	 */
	private int bgWidth = 0, bgHeight, centerCircleWidthPx, centerCircleLeft, centerCircleTop;
	private Bitmap bgBitmap,time_outBitmap;
	private Rect outCircleSrcRect,outCircleDstRect,bgRect,tipsRect,bounds;
	private Paint paint;
	private Paint paint_notice;
	private String notice = "", tips = "", bgColor = "#88000000";
	private int scanWidthPx = 0;
	private Context context;
	/**
	 * isTips selects which message onDraw shows; showNotice sets it and the tips animator's end
	 * callback clears it.
	 */
	private boolean isTips = false;
	private ValueAnimator tipsAni;

	public NewScanView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}
	public void release(){
		outerCircle.recycle();
		time_outBitmap.recycle();
	}

	public NewScanView(Context context) {
		this(context, null);
	}

	public NewScanView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		notice = context.getString(R.string.ar_scan_tip);
		tips = context.getString(R.string.ar_scan_not_found_tip);
		outerCircle = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_bg_scan_out_circle);
		time_outBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_tips_bg);
		outCircleSrcRect = new Rect(0, 0, outerCircle.getWidth(), outerCircle.getHeight());
		outCircleDstRect = new Rect();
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
		bounds = new Rect();
		// Each text's bounds are measured once here and used in onDraw to centre it horizontally.
		paint_notice.getTextBounds(notice, 0, notice.length(), bounds);

		tipsRect = new Rect();
		paint_notice.getTextBounds(tips, 0, tips.length(), tipsRect);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bgWidth == 0) {
			return;
		}
		// Example at density 2 with bgWidth 720: the window is 720 - 220 = 500 px and the ring 720
		// - 40 = 680 px.
		centerCircleWidthPx = (int) (bgWidth - dp2px(110));
		scanWidthPx = (int) (bgWidth - dp2px(20));
		//背景图
		if (bgBitmap == null || bgBitmap.getWidth() != bgWidth || bgBitmap.getHeight() != bgHeight) {
			bgBitmap = createBg();
		}
		canvas.drawBitmap(bgBitmap, 0, 0, paint);

		centerCircleLeft = (bgWidth - centerCircleWidthPx) / 2;
		centerCircleTop = (bgHeight - centerCircleWidthPx) / 2;

		if (outerCircle != null) {
			// The ring is centred on the window and scanWidthPx wide; with the numbers above, left
			// is 110 - 90 = 20 and right is 110 + 590 = 700.
			outCircleDstRect.set(centerCircleLeft - (scanWidthPx - centerCircleWidthPx) / 2,
					centerCircleTop - (scanWidthPx - centerCircleWidthPx) / 2,
					centerCircleLeft + (scanWidthPx + centerCircleWidthPx) / 2,
					centerCircleTop + (scanWidthPx + centerCircleWidthPx) / 2);
			canvas.drawBitmap(outerCircle, outCircleSrcRect, outCircleDstRect, paint);
		}

		if (isTips) {
			// The backdrop top sits 92 dp down and the text baseline 108 dp down, both centred on
			// the measured width.
			canvas.drawBitmap(time_outBitmap, getMeasuredWidth() / 2 - time_outBitmap.getWidth() / 2, dp2px(92), paint);
			canvas.drawText(tips, getMeasuredWidth() / 2 - tipsRect.width() / 2, dp2px(108), paint_notice);
		} else {
			canvas.drawText(notice, getMeasuredWidth() / 2 - bounds.width() / 2, dp2px(108), paint_notice);
		}
	}


	private Bitmap createBg() {
		bgRect.set(0, 0, bgWidth, bgHeight);
		// The blue circle is only a mask: SRC_OUT keeps the rectangle's colour only where the
		// destination is transparent, so the circle ends fully clear and everything else gets
		// bgColor.
		Bitmap bitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(Color.parseColor("#0000ff"));
		canvas.drawCircle(bgWidth / 2, bgHeight / 2, centerCircleWidthPx / 2, paint);
		paint.setColor(Color.parseColor(bgColor));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

		canvas.drawRect(bgRect, paint);
		// paint is shared with onDraw, so its colour and transfer mode are cleared and its flags
		// restored before returning.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		return bitmap;
	}

	private void startTips() {
		// Cancelling an earlier tips animator runs its end callback, which clears isTips;
		// showNotice sets the flag only after this returns, so the new message survives.
		stopAni();
		tipsAni = ValueAnimator.ofFloat(0, 1).setDuration(2000);
		// One repeat gives two 2000 ms passes, so the message stays about 4 seconds.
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
		startTips();
		isTips = true;
		invalidate();
	}
}
