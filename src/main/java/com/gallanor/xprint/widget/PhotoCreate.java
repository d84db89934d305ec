/*
 * Tiles a source bitmap into a grid on a fixed 640×1024 white bitmap, with the grid measured in
 * page units derived from the cell size in paperSizeNum. getLayouttwo first picks portrait or
 * landscape by comparing how many cells each orientation yields. layoutPhoto then scales the
 * canvas from page units to pixels, rotates it for landscape, centers the grid and stretches the
 * source into every cell. whitespace and margin are fixed at 0 by the constructor, so cells touch
 * each other and the page edges.
 */
package com.gallanor.xprint.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import com.gallanor.xprint.utils.LogUtil;

import java.util.Locale;

public class PhotoCreate {

    final int whitespace; // 纸与图像纸面之间无间距
    final int margin;// 图像与图像之间无间距
    /**
     * Size of one cell in page units; layoutPhoto also multiplies it by leftX and leftY to get the
     * page size.
     */
    Size paperSizeNum;

    public PhotoCreate() {
        whitespace = 0;  //纸与图像之远间无间距
        margin = 0;  //图像与图像之间无间距
        paperSizeNum = new Size(54.0F, 86.0F);
    }

    /**
     * leftX and leftY count cells across and down, so the page is leftX·width by leftY·height; the
     * result is always 640×1024 pixels, whatever the page size.
     */
    public Bitmap layoutPhoto(Bitmap bitmap, float leftX, float leftY) {
        int PicWidth = 640;
        int PicHeight = 1024;
        Layout layouttwo = getLayouttwo();

        float pageWidth = leftX * paperSizeNum.width;
        float pageHeight = leftY * paperSizeNum.height;
        // Maps page units to pixels on each axis; with leftX = 1 the page is 54 units wide and
        // scalex = 640 / 54 ≈ 11.85, so one cell fills the width.
        float scalex = PicWidth / pageWidth;
        float scaley = PicHeight / pageHeight;
        LogUtil.LogD("scalex:" + scalex + " scaley:" + scaley);
        Bitmap canvasBitmap = Bitmap.createBitmap(PicWidth, PicHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.scale(scalex, scaley);// 放大或缩小图片

        Paint paint = new Paint();
        float[] intervals = new float[]{1.0f, 1.0f};//分别是实线部分和空白部分的长度
        DashPathEffect dashPathEffect = new DashPathEffect(intervals, 0);
        paint.setAntiAlias(true);//抗锯齿设置
        paint.setPathEffect(dashPathEffect);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.1f);//设置线宽
        paint.setSubpixelText(true);
        paint.setColor(Color.GRAY);
        // The landscape branch rotates the canvas 90° and shifts it back into view, then swaps
        // rows and cols; the portrait branch swaps the page sizes so that pageWidth holds the
        // vertical extent, which the next line uses to center the rows.
        if (!layouttwo.isPortrait) {
            canvas.rotate(+90);
            canvas.translate(0, -pageWidth);
            int temp = layouttwo.cols;
            layouttwo.cols = layouttwo.rows;
            layouttwo.rows = temp;
        } else {
            float temp = pageHeight;
            pageHeight = pageWidth;
            pageWidth = temp;
        }

        // lm is the top offset and lt the left offset that center the grid; with leftX = leftY = 1
        // in portrait, lm = (86 − 86) / 2 = 0 and lt = (54 − 54) / 2 = 0, so the single cell is
        // drawn at (0, 0, 54, 86).
        float lm = whitespace + (pageWidth - layouttwo.rows * (margin + paperSizeNum.height)) / (float) 2;
        float lt = whitespace + (pageHeight - layouttwo.cols * (margin + paperSizeNum.width)) / (float) 2;

        for (int i = 0; i < layouttwo.rows; i++) {
            for (int j = 0; j < layouttwo.cols; j++) {
                float left = j * (paperSizeNum.width + margin) + lt;
                float top = i * (paperSizeNum.height + margin) + lm;
                float right = left + paperSizeNum.width;
                float bottom = top + paperSizeNum.height;
                // A null source rectangle means the whole source bitmap is stretched into the cell
                // rectangle.
                canvas.drawBitmap(bitmap,
                        null,
                        new RectF(left, top, right, bottom), paint);
            }
        }
        return canvasBitmap;
    }


    /**
     * 选择能排下更多张数的方向（竖排或横排）
     */
    private Layout getLayouttwo() {
        Layout layout1;
        Layout layout2;
        int rows1 = (int) ((paperSizeNum.height - whitespace) /
                (paperSizeNum.height + margin));
        int cols1 = (int) ((paperSizeNum.width - whitespace) /
                (paperSizeNum.width + margin));
        int rows2 = (int) ((paperSizeNum.height - whitespace) /
                (paperSizeNum.width + margin));
        int cols2 = (int) ((paperSizeNum.width - whitespace) /
                (paperSizeNum.height + margin));
        layout1 = new Layout(rows1, cols1, true);
        layout2 = new Layout(rows2, cols2, false);
        // With the constructor's values, rows1 = 86/86 = 1, cols1 = 54/54 = 1, rows2 = 86/54 = 1
        // and cols2 = 54/86 = 0, so portrait wins; on a tie portrait is also chosen.
        return rows1 * cols1 >= rows2 * cols2 ? layout1 : layout2;
    }

    class Size {
        public float width, height;

        public Size() {
        }

        public Size(float w, float h) {
            width = w;
            height = h;
        }

        @Override
        public String toString() {
            // Both sides are truncated to whole numbers, so the constructor's cell prints as
            // "54X86".
            return String.format(Locale.US, "%dX%d", (int) width, (int) height);
        }
    }

    class Layout {
        public int rows, cols;
        public boolean isPortrait;

        public Layout(int rows, int cols, boolean isPortrait) {
            this.rows = rows;
            this.cols = cols;
            this.isPortrait = isPortrait;
        }
    }
}
