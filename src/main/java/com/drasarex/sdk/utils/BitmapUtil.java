package com.drasarex.sdk.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BitmapUtil {

    /**
     * Reads the given area of the current GL surface. GL rows run bottom-up and pixels are RGBA,
     * so rows are flipped and red and blue swapped into ARGB.
     */
    public static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) {
        int[] source = new int[w * h];
        int[] pixels = new int[w * h];
        IntBuffer buffer = IntBuffer.wrap(source);
        buffer.position(0);
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int p = source[row * w + col];
                pixels[(h - row - 1) * w + col] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtil.Loge("save bitmap " + path + ": " + e);
            return false;
        }
    }

    /**
     * PNG bytes of the bitmap, recycling it afterwards when asked.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) bitmap.recycle();
        return out.toByteArray();
    }
}
