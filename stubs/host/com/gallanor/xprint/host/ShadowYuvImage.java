/*
 * Encodes NV21 frames only: any other format returns false here, whereas YuvImage also encodes
 * YUY2.
 */
package com.gallanor.xprint.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stands in for the phone's NV21 to JPEG encoder (YuvImage.compressToJpeg), which Robolectric
 * leaves out: converts the frame's rectangle to RGB (BT.601) and encodes it with Bitmap.
 * Register with @Config(shadows = ShadowYuvImage.class).
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        if (real.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = real.getYuvData();
        int w = real.getWidth(), h = real.getHeight();
        int[] pixels = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int lum = (data[y * w + x] & 0xff) - 16;
                int uv = w * h + (y / 2) * w + (x / 2) * 2;
                int v = (data[uv] & 0xff) - 128, u = (data[uv + 1] & 0xff) - 128;
                int r = clamp((298 * lum + 409 * v + 128) >> 8);
                int g = clamp((298 * lum - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * lum + 516 * u + 128) >> 8);
                pixels[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : c > 255 ? 255 : c;
    }
}
