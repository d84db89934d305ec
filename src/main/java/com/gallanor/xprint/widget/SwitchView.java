/*
 * Draws a pill-shaped on/off switch: green with the white knob at the right end when on, light
 * grey with the knob at the left when off. A finished tap reaches performClick. With no listener
 * the view flips its own state. With a listener it only reports which way the user asked to go,
 * and the look changes only when the listener calls setOpened. isOpened is the only state onDraw
 * reads, and setOpened both changes it and redraws.
 */
package com.gallanor.xprint.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 开关：点一下只通知监听者 toggleToOn / toggleToOff，由监听者调 setOpened 决定开关状态；
 * 没有监听者时自己切换。
 */
public class SwitchView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean isOpened = false;
    private OnStateChangedListener listener;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOpened(boolean isOpened) {
        this.isOpened = isOpened;
        invalidate();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 48 by 28 dp, for example 96 by 56 px at density 2; resolveSize keeps that
        // unless the parent's spec is exact or caps it lower.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        rect.set(0, 0, w, h);
        paint.setColor(isOpened ? Color.rgb(0x4c, 0xd9, 0x64) : Color.rgb(0xe5, 0xe5, 0xe5));
        // A corner radius of half the height turns both ends into full semicircles.
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        // A radius 2 px under half the height leaves a 2 px ring of track colour around the knob.
        // Its centre sits half a height in from the chosen end, so it stays inside the rounded
        // end.
        float r = h / 2 - 2;
        canvas.drawCircle(isOpened ? w - h / 2 : h / 2, h / 2, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift of the finger counts as a tap, so pressing or moving never toggles.
        // Returning true for every action keeps the rest of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // With a listener, the direction is chosen from the current state and isOpened is left
        // alone, so a listener that never calls setOpened leaves the switch where it was.
        if (listener == null) {
            setOpened(!isOpened);
        } else if (isOpened) {
            listener.toggleToOff(this);
        } else {
            listener.toggleToOn(this);
        }
        return super.performClick();
    }

    public interface OnStateChangedListener {
        void toggleToOn(SwitchView view);

        void toggleToOff(SwitchView view);
    }
}
