/*
 * Vertical index of 26 letters plus "#", each given an equal slice of the view's height.
 * dispatchTouchEvent maps the finger's y to a slice. It reports a letter to the listener and shows
 * it in the optional text view only when the letter differs from the last one. choose holds that
 * index so onDraw can highlight it. Lifting or cancelling clears choose and hides the text view.
 */
package com.gallanor.xprint.widget.Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 列表右侧的字母索引条：按下或滑到某个字母时回调该字母，并在 setTextView 给的视图里显示它，抬手后隐藏。
 */
public class SideBar extends View {

    /**
     * Order is shared by drawing and hit testing: index i is the i-th slice from the top, with "#"
     * last.
     */
    private static final String[] b = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * -1 means no letter is under the finger; any other value is an index into b.
     */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView mTextDialog;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 sp, so the size follows the user's font scale through scaledDensity.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float singleHeight = getHeight() * 1f / b.length;
        for (int i = 0; i < b.length; i++) {
            paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xff) : Color.GRAY);
            // A baseline at three quarters of the slice puts the letter roughly in its middle;
            // with height 540 each slice is 20 px and letter 0 sits on baseline 15.
            canvas.drawText(b[i], getWidth() / 2f, singleHeight * i + singleHeight * 0.75f, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The letter under the finger: the bar's height is split evenly among the letters.
        int c = (int) (event.getY() / getHeight() * b.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // Example: height 540, y 100 gives 100 / 540 * 27 = 5, so "F". Positions beyond
                // the bottom give 27 or more and are ignored, but the int cast truncates toward
                // zero, so a point just above the top still yields 0, "A". Comparing with choose
                // sends each letter once while the finger stays on it.
                if (c != choose && c >= 0 && c < b.length) {
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(b[c]);
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(b[c]);
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                    choose = c;
                    invalidate();
                }
                break;
        }
        // Every action is consumed here, so the whole gesture stays on the bar.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
