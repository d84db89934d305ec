/*
 * Draws the item's text into a bitmap sized to its measured width and font height, copies the
 * pixels into a byte array and gives them to the engine as a label. paint() is the hook that
 * subclasses such as GPLink extend.
 */
package com.drasarex.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.data.Item;

import java.nio.ByteBuffer;

/**
 * The item's content drawn as text in its colour (white by default) at its size in sp.
 */
public class GPText extends GPWidget {
    protected final Context context;

    public GPText(Item item, Context context) {
        super(item);
        this.context = context;
    }

    protected Paint paint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse.
        paint.setColor(arItem.getColor() == null ? Color.WHITE : Color.parseColor(arItem.getColor()));
        int size = arItem.getSize() > 0 ? arItem.getSize() : 16;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                context.getResources().getDisplayMetrics()));
        return paint;
    }

    @Override
    protected boolean load() {
        String text = arItem.getContent() == null ? "" : arItem.getContent();
        Paint paint = paint();
        Paint.FontMetrics fm = paint.getFontMetrics();
        int w = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // The height spans ascent to descent; ascent is negative, so drawing at baseline -ascent
        // puts the tops of the glyphs at y 0. Both sizes are at least 1 because createBitmap
        // rejects zero.
        int h = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -fm.ascent, paint);
        // ARGB_8888 uses four bytes per pixel, so a 100x20 label needs 8000 bytes.
        ByteBuffer pixels = ByteBuffer.allocate(w * h * 4);
        bitmap.copyPixelsToBuffer(pixels);
        bitmap.recycle();
        Game.Instance().addSimpleLabel(mId, w, h, pixels.array(), true, false);
        return true;
    }
}
