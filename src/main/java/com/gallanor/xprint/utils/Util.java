/*
 * Converts bitmaps to byte arrays in three ways: full-quality PNG, a top-left square crop encoded
 * as JPEG, or a quality-lowering loop that stops once the output fits a byte limit.
 */
package com.gallanor.xprint.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class Util {

    /**
     * Bitmap 转字节数组
     *
     * @param isRecycle 是否回收bitmap
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean isRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (isRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Crops to the top-left square whose side is the shorter edge; a 300x500 bitmap yields its top
     * 300x300 pixels. The RGB_565 copy drops alpha, and the cropped copy is always recycled once
     * encoded.
     */
    public static byte[] bmpToByteArraySize(Bitmap bmp, boolean isRecycle) {
        Bitmap destBmp;
        int destHeight ;
        int destWidth ;
        // A square source takes the else branch with the same result.
        if(bmp.getHeight() > bmp.getWidth()){
            destHeight = bmp.getWidth();
            destWidth = bmp.getWidth();
        }else {
            destHeight = bmp.getHeight();
            destWidth = bmp.getHeight();
        }
        destBmp = Bitmap.createBitmap(destWidth,destHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(destBmp);
        canvas.drawBitmap(bmp, new Rect(0,0,destWidth,destHeight), new Rect(0,0,destWidth,destHeight), null);
        if (isRecycle) {
            bmp.recycle();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        destBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        destBmp.recycle();

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            destHeight = bmp.getHeight();
            destWidth = bmp.getHeight();
        }
        return result;
    }
    /**
     * Bitmap 转字节数组
     *
     * @param size 设置压缩数据大小
     */
    public static byte[] bmpToByteArray(Bitmap bmp, int size) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int options = 100;
        // The first pass is PNG, which ignores the quality value; every later pass re-encodes as
        // JPEG at the current options and then lowers it by 10.
        bmp.compress(Bitmap.CompressFormat.PNG, options, output);
        while (output.toByteArray().length > size) {
            // Trace: 100 gives PNG, then JPEG at 100, 90 and so on down to 20, after which options
            // is 10 and the loop breaks. The lowest quality tried is therefore 20, and the result
            // can still exceed size.
            if (options == 10) {
                break;
            }
            output.reset();//清空output
            //以当前质量重新按JPEG压缩
            bmp.compress(Bitmap.CompressFormat.JPEG, options, output);
            options -= 10;
        }

        return output.toByteArray();
    }
}
